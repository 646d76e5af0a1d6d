/*
 * A dialog that lets the signed-in user set a password. It checks the typed text, posts it to the
 * configured service URL using the app's cookie store, and reports the outcome in a shared alert
 * dialog. save() begins each attempt by calling cancelSetPwd(), which aborts any earlier request,
 * removes the pending timeout and clears the response flags. It then shows a progress dialog and
 * arms a 15-second timeout on a Handler. The response handler and the timeout runnable both check
 * _isHttpResponse, so whichever runs first decides which message appears.
 */
package com.almera.business.users;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.almera.app.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.model.global.GlobalData;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogSetFBUserPassword extends Dialog {
	private Activity _activity;
	private GlobalData _global;
	private ViewGroup _layoutWrapper, _layoutDialotWrapper;
	private Button _btnCloseDialog, _btnSave;
	private EditText _txtUserPassword;
	private ProgressDialog _progressDlg;
	private AlertDialog _alertDlg;
	private TextView _txtLoginName, _txtDialogTitle;
	private String _displayLoginName;
	private DialogInterface.OnDismissListener _onDismissListener;
	
	private AsyncHttpClient _asyncHttpClient;
	
	/**
	 * _isHttpResponse is set by every success or failure callback and read by the timeout
	 * runnable, so a timeout that fires after a reply shows nothing. cancelSetPwd clears both
	 * flags before each new request.
	 */
	private boolean _isHttpResponse, _isHttpCancel;	
	private Runnable _runnableTimeout;
	private Handler _handlerTimeout;
	/**
	 * Delay in milliseconds before the timeout runnable fires after a request is posted.
	 */
	private int _cancelHttpTimeout = 15000; // 15 seconds
	/**
	 * Only a reply whose IS_SUCCESS is true sets this, and nothing clears it afterwards, so it
	 * stays true for the life of this dialog.
	 */
	private boolean _isWorkSuccess;
	
	public DialogSetFBUserPassword(Activity activity) {
		super(activity, R.style.dialogStyle);
		_activity = activity;
		// Casts the application to GlobalData, which supplies the user id, cookie store and
		// service URL used by save().
		_global = (GlobalData) _activity.getApplication();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_set_fb_user_password);
		
		_layoutWrapper = (ViewGroup) findViewById(R.id.layoutWrapper);
		_layoutWrapper.getBackground().setAlpha(162);
		
		_txtUserPassword = (EditText) findViewById(R.id.txtUserPassword);
		
		// One AlertDialog is reused for the empty-input, result and timeout messages, so each
		// caller sets the icon and message before calling show().
		_alertDlg = new AlertDialog.Builder(_activity).create();
		_alertDlg.setTitle(_activity.getResources().getString(R.string.dialog_set_pwd_alert_dialog_title));
		_alertDlg.setButton("OK", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   // After a successful save, OK also closes this dialog. After a warning only the
			   // alert closes, so the user can edit the password and retry.
			   if (_isWorkSuccess) {
				   dismiss();
			   }
		   }
		});

		_progressDlg = new ProgressDialog(_activity);
		_progressDlg.setTitle(_activity.getResources().getString(R.string.msg_please_wait));
		_progressDlg.setMessage(_activity.getResources().getString(R.string.msg_please_wait) + "\t\n");
		_progressDlg.setIcon(R.drawable.ic_login);
		_progressDlg.setCancelable(true); // Cho phep tat hop thoai
		_progressDlg.setCanceledOnTouchOutside(false); // Khong cho phep cham vao ben ngoai de tat
		
		_btnCloseDialog = (Button) findViewById(R.id.btnCloseDialog);
		_btnCloseDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel(); // tip: will call to onCancel
				dismiss();
			}
		});
		
		_btnSave = (Button) findViewById(R.id.btnSave);
		_btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		
		_layoutDialotWrapper = (ViewGroup) findViewById(R.id.layoutDialotWrapper);
		_layoutDialotWrapper.getBackground().setAlpha(191);
		
		_txtLoginName = (TextView) findViewById(R.id.txtLoginName); 
		_txtDialogTitle = (TextView) findViewById(R.id.txtDialogTitle);
		_txtDialogTitle.getBackground().setAlpha(191);
		
		// Thiet lap Focus
		_txtUserPassword.setNextFocusRightId(_btnSave.getId());
		_btnSave.setNextFocusRightId(_btnCloseDialog.getId());
		
		_btnCloseDialog.setNextFocusLeftId(_btnSave.getId());
		_btnCloseDialog.setNextFocusRightId(_txtUserPassword.getId());
		_btnCloseDialog.setNextFocusDownId(_txtUserPassword.getId());
	}

	@Override
	public void onStart() {
		// Before onCreate has run, the text view is null, so a name passed earlier through
		// setDisplayLoginName is only stored; it is written to the view here.
		if (_txtLoginName != null) {
			this.setDisplayLoginName(_displayLoginName);
		}
		super.onStart();
	}
	
	/**
	 * Safe to call before or after the dialog is created: the name is always kept in
	 * _displayLoginName and copied to the view once the view exists.
	 */
	public void setDisplayLoginName(String loginName) {
		_displayLoginName = loginName;
		if (_txtLoginName != null) {
			_txtLoginName.setText(_displayLoginName);
		}
	}
	
	private void save() {
		// Cancel any pending request
		cancelSetPwd();
		
		// Trimming makes whitespace-only input count as empty, and surrounding spaces are not
		// sent.
		String pwd = _txtUserPassword.getText().toString().trim();
		
		// Returns before any progress dialog, request or timeout is set up.
		if (pwd.isEmpty()) {
			_alertDlg.setIcon(R.drawable.ic_warning);
			_alertDlg.setMessage(_activity.getResources().getString(R.string.pwd_required));
			_alertDlg.show();
			return;
		}
		
		_progressDlg.show();
		
		RequestParams params = new RequestParams();
		params.put("cmd", "user_set_pwd_for_fb_user");
		params.put("uid", _global.getUserInfo().getUserId());
		params.put("pwd", pwd);
		
		// Send set-password request to App server, the password in the body and not in the URL
		_asyncHttpClient = new AsyncHttpClient();
		_asyncHttpClient.setCookieStore(_global.getCookieStore());
		_asyncHttpClient.post(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseHandler());
		
		// Timeout: cancel the request if no response arrives in time
		if (_runnableTimeout == null) {
			_runnableTimeout = new Runnable() {		
				@Override
				public void run() {
					// Does nothing once a reply has arrived. Otherwise it aborts the request and
					// replaces the progress dialog with a notice.
					if (!_isHttpResponse && !_isHttpCancel) {
						if (_asyncHttpClient != null) {
							_asyncHttpClient.cancelRequests(getContext(), true);
						}
						
						_progressDlg.dismiss();
						_alertDlg.setIcon(R.drawable.ic_warning);
						_alertDlg.setTitle(_activity.getResources().getString(R.string.dlg_title_notice));
						_alertDlg.setMessage(_activity.getResources().getString(R.string.http_user_cancel));
						_alertDlg.show();
					}			
				}
			};
		}
		
		if (_handlerTimeout == null) {
			_handlerTimeout = new Handler();
		}
		// Removing before posting keeps a single pending timeout, measured from the latest
		// request, even when Save is pressed repeatedly.
		_handlerTimeout.removeCallbacks(_runnableTimeout); // cancel all current _runnableTimeout in queue
		_handlerTimeout.postDelayed(_runnableTimeout, _cancelHttpTimeout);
	}
	
	public void cancelSetPwd() {
		// Any exception is swallowed, so save() always goes on to send the new request.
		try {
			if (_asyncHttpClient != null) {
				_asyncHttpClient.cancelRequests(this.getContext(), true);
			}
			
			_asyncHttpClient = null;
			
			if (_handlerTimeout != null) {
				_handlerTimeout.removeCallbacks(_runnableTimeout);
			}
			
			// Without this reset, the flag left by the previous reply would stop the next
			// request's timeout from ever showing its notice.
			_isHttpResponse = false;
			_isHttpCancel = false;
		} catch (Exception e) {}
	}
	
	// Handles the set-password response
	private class HttpResponseHandler extends JsonHttpResponseHandler {
		public HttpResponseHandler() {}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
			_isHttpResponse = true;
			_progressDlg.dismiss();
			
			try {
				// getBoolean throws JSONException if the key is missing or not a boolean. The
				// catch only prints the trace; the progress dialog has already been dismissed.
				if (obj.getBoolean("IS_SUCCESS")) {
					_isWorkSuccess = true;
					_alertDlg.setIcon(R.drawable.ic_heart);
					_alertDlg.setMessage(_activity.getResources().getString(R.string.success_set_pwd));
					_alertDlg.show();
				} else {
					_alertDlg.setIcon(R.drawable.ic_warning);
					_alertDlg.setMessage(_activity.getResources().getString(R.string.fail_set_pwd));
					_alertDlg.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * All three failure overloads (text, JSON object or JSON array body) lead to the same
		 * whenFail message.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			whenFail();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			whenFail();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			whenFail();
		}

		private void whenFail() {
			// Setting the flag stops the pending timeout from showing a second message after this
			// one.
			_isHttpResponse = true;
			_progressDlg.dismiss();
			
			_alertDlg.setIcon(R.drawable.ic_warning);
			_alertDlg.setMessage(_activity.getResources().getString(R.string.msg_fail_operation));
			_alertDlg.show();
		}
	}
}
