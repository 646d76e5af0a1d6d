/*
 * Holds a title and a message set before showing, and writes them into its own layout when the
 * dialog is first created.
 */
package com.almera.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.almera.app.R;

/**
 * A notice with a title and a message.
 */
public class DialogStickyNote extends Dialog {
	private CharSequence _title;
	private String _message;

	public DialogStickyNote(Activity activity) {
		super(activity, R.style.dialogStyle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_sticky_note);
		((TextView) findViewById(R.id.txtDlgTitle)).setText(_title);
		((TextView) findViewById(R.id.txtMessage)).setText(_message);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Only stored, not passed to the super class, so no window title is set; the text reaches
		// the view in onCreate, which runs once, so set it before the first show.
		_title = title;
	}

	public void setMessage(String message) {
		_message = message;
	}
}
