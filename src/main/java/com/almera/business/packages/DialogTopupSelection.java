/*
 * A themed dialog with a close button and two selectable panels. Choosing the first panel reports
 * "TOPUP" to the listener, choosing the second reports "UPDATE_PACKAGE", and either choice then
 * dismisses the dialog. A title given through setTitle before the first show replaces the default
 * that onCreate supplies. onStart writes the title into the view and focuses the second panel when
 * the user has more than 24 points.
 */
package com.almera.business.packages;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.model.global.GlobalData;

public class DialogTopupSelection  extends Dialog implements View.OnClickListener  {

	private DialogTopupSelectionListener _listener;

	private Activity  _activity;
	private GlobalData _global;
	private TextView   _txtDlgTitle;
	private CharSequence _title;
	private Button     _btnCloseDlg;
	private ViewGroup  _layoutWrapper;
	private ViewGroup  _layoutSelection1;
	private ViewGroup  _layoutSelection2;

	public DialogTopupSelection(Activity activity) {
		super(activity, R.style.dialogStyle);

		_activity = activity;
		// The activity's application must be a GlobalData, otherwise this cast throws.
		_global = (GlobalData)_activity.getApplication();
	}

	public void setListener(DialogTopupSelectionListener listener) {
		_listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_topup_selection);

		// Default title, unless setTitle gave one before the dialog was first shown.
		if (_title == null) _title = _activity.getResources().getString(R.string.vip_required);

		_txtDlgTitle = (TextView) findViewById(R.id.txtDlgTitle);

		_btnCloseDlg = (Button) findViewById(R.id.btnCloseDlg);
		_btnCloseDlg.setOnClickListener(this);

		_layoutWrapper = (ViewGroup) findViewById(R.id.layoutWrapper);
		// An alpha of 0xA2 (162 of 255) leaves the wrapper background about 64% opaque; the
		// panels' 0xAC (172) leaves them about 67% opaque.
		_layoutWrapper.getBackground().setAlpha(0xA2);
		_layoutSelection1 = (ViewGroup) findViewById(R.id.layoutSelection1);
		_layoutSelection2 = (ViewGroup) findViewById(R.id.layoutSelection2);
		_layoutSelection1.getBackground().setAlpha(0xAC);
		_layoutSelection2.getBackground().setAlpha(0xAC);
		_layoutSelection1.setOnClickListener(this);
		_layoutSelection2.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		_txtDlgTitle.setText(_title);

		// Users with 25 points or more get focus on the second panel, and everyone else gets it on
		// the first.
		if (_global.getUserInfo().getPoints() > 24)
			_layoutSelection2.requestFocus();
		else
			_layoutSelection1.requestFocus();

		super.onStart();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCloseDlg) {
			dismiss();
		}
		else {
			if (_listener != null) {
				// Any view other than the close button and the two panels still sends "TOPUP".
				// With no listener set, a click only dismisses the dialog.
				String cmd = "TOPUP";
				if (v.getId() == R.id.layoutSelection1)
					cmd = "TOPUP";
				else if (v.getId() == R.id.layoutSelection2)
					cmd = "UPDATE_PACKAGE";

				_listener.onTopupSelection(cmd);
			}

			dismiss();
		}
	}

	/**
	 * Overrides Dialog.setTitle without calling super. The value is only stored and reaches the
	 * view in onStart, so a call made while the dialog is showing appears the next time it starts.
	 */
	@Override
	public void setTitle(CharSequence title) {
		_title = title;
	}

	public interface DialogTopupSelectionListener {
		void onTopupSelection(String cmd);
	}
}
