/*
 * A dialog without a title whose only control is a refresh button; a click goes to whichever
 * listener is set at the time of the click.
 */
package com.almera.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.almera.app.R;

/**
 * A "please wait" dialog with a refresh button that tells its listener. Back closes it.
 */
public class DialogPleaseWait extends Dialog implements View.OnClickListener {
	public interface OnDialogRefreshButtonClickListener {
		public void onDialogRefreshButtonClick();
	}

	private OnDialogRefreshButtonClickListener _listener;

	public DialogPleaseWait(Activity activity) {
		super(activity, R.style.dialogStyle);
	}

	public void setListener(OnDialogRefreshButtonClickListener listener) {
		_listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the window rejects feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_please_wait);
		((ImageButton) findViewById(R.id.btnMsgRefresh)).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Without a listener a refresh click does nothing and the dialog stays open.
		if (_listener != null) {
			_listener.onDialogRefreshButtonClick();
		}
	}
}
