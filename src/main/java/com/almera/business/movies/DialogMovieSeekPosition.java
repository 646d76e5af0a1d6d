/*
 * Dialog that asks whether to play an item from the start or resume it at a stored position, then
 * reports the choice with the item id to a listener. The caller sets the id, position, title and
 * listener, then shows the dialog. onCreate routes both choices and the close button to onClick.
 * onStart and show apply the title and put focus on the resume choice. Any click dismisses the
 * dialog, but only the two choices call the listener.
 */
package com.almera.business.movies;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.almera.app.R;

public class DialogMovieSeekPosition extends Dialog implements View.OnClickListener {
	private Activity _activity;
	private Button _btnCloseDlg;
	private ViewGroup _layoutSelection1;
	private ViewGroup _layoutSelection2;
	private ViewGroup _layoutWrapper;
	private int _position;
	private long _id;
	private CharSequence _title;
	private DialogMovieSeekPositionListener _listener;
	private TextView _txtDlgTitle;

	public DialogMovieSeekPosition(Activity activity) {
		super(activity, R.style.dialogStyle);

		_activity = activity;
	}

	public void setListener(DialogMovieSeekPositionListener listener) {
		_listener = listener;
	}

	public void setSeekPosition(int position) {
		_position = position;
	}

	public int getSeekPosition() {
		return _position;
	}

	public void setId(long id) {
		_id = id;
	}

	public long getId() {
		return _id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_movie_seek_position);

		_txtDlgTitle = (TextView)findViewById(R.id.txtDlgTitle);
		_btnCloseDlg = (Button) this.findViewById(R.id.btnCloseDlg);
		_btnCloseDlg.setOnClickListener(this);

		_layoutWrapper = (ViewGroup)findViewById(R.id.layoutWrapper);
		_layoutWrapper.getBackground().setAlpha(162);

		_layoutSelection1 = (ViewGroup) findViewById(R.id.layoutSelection1);
		_layoutSelection2 = (ViewGroup) findViewById(R.id.layoutSelection2);
		_layoutSelection1.setOnClickListener(this);
		_layoutSelection2.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// This reapplies a title that was set before the views existed, now that the title view
		// has been found.
		setTitle(_title);

		if (_layoutSelection2 != null) {
			// Both calls are made so focus lands on the resume choice whether or not the device is
			// in touch mode.
			_layoutSelection2.requestFocus();
			_layoutSelection2.requestFocusFromTouch();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnCloseDlg) {
			dismiss();
		} else {
			if (_listener != null) {
				if (view.getId() == R.id.layoutSelection1) {
					// This choice means start from the beginning: it reports not resuming and
					// position 0, whatever position was set.
					_listener.onMoviePrepareSeekPosition(_id, false, 0);
				} else if (view.getId() == R.id.layoutSelection2) {
					_listener.onMoviePrepareSeekPosition(_id, true, _position);
				}
			}

			// The dialog is dismissed whether or not a listener is set.
			dismiss();
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		_title = title;

		// A null, empty or whitespace-only title falls back to the default dialog title string.
		if (_title == null || (_title != null && _title.toString().trim().isEmpty()))
			_title = _activity.getResources().getString(R.string.movie_seektime_dialog_title);

		// Before onCreate the title is only stored, and onStart applies it later.
		if (_txtDlgTitle != null)
			_txtDlgTitle.setText(_title);
	}

	@Override
	public void show() {
		super.show();

		if (_txtDlgTitle != null) {
			_txtDlgTitle.setText(_title);
		}

		if (_layoutSelection2 != null) {
			_layoutSelection2.requestFocus();
			_layoutSelection2.requestFocusFromTouch();
		}
	}

	public interface DialogMovieSeekPositionListener {
		void onMoviePrepareSeekPosition(long id, boolean isResumeMode, int seekPos);
	}
}
