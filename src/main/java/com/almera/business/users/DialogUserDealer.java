/*
 * Shows a two-tab dialog: the first tab takes an email and password and sends a login through
 * UserHttp, and the second checks an email for password recovery. Tab changes go through
 * setSelectedTab, which swaps backgrounds and visibility, fills in saved credentials on the login
 * tab and moves focus after a short delay. A login shows a progress dialog, calls UserHttp.login
 * and arms a timeout runnable. Whichever comes first, the onUserTasksFinish callback or the
 * timeout, ends the wait, guarded by the shared _isHttpLoginResponse and _isCancelLogin flags. All
 * notices use one reused alert whose OK button sends focus back to the field at fault.
 */
package com.almera.business.users;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.app.SplashScreenActivity;
import com.almera.model.AppConfigDB;
import com.almera.model.global.GlobalData;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DialogUserDealer extends Dialog implements View.OnClickListener, UserHttp.UserTasksListener {
	/**
	 * Handles OK on the shared alert by moving focus to an input field. The target is set by
	 * setViewToFocus, where the first caller wins, and it is cleared once focus is applied so the
	 * next alert can choose again.
	 */
	public class AlertDialogClickListener implements DialogInterface.OnClickListener {
		private View viewToFocus = null;
		
		public void setViewToFocus (View v) {
			// Keeps only the first view offered, so when both login fields are empty the email
			// field gets focus, not the password field.
			if (viewToFocus == null) viewToFocus = v;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reads the dialog's tab index, not the separate copy kept in TabItemClickListener.
			int selectedTabIndex = _selectedTabIndex;
			
			// With no target set, as after a timeout or a generic failure, one is picked from the
			// current tab: on tab 0 an empty email field wins and otherwise the password field; on
			// any other tab the recovery email field.
			if (viewToFocus == null) {
				if (selectedTabIndex == 0) {
					if (_txtEmailAddr_login.getText().toString().trim().isEmpty()) viewToFocus = _txtEmailAddr_login;
					else viewToFocus = _txtPassword_login;
				} else {
					viewToFocus = _txtEmailAddr_forgotPass;
				}
			}
			if (viewToFocus != null) {
				// The 50 ms post runs after this click handler has returned, and the target is
				// cleared inside the runnable only after it has been used.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						viewToFocus.requestFocusFromTouch();
						viewToFocus.requestFocus();
						viewToFocus = null;
					}
				}, 50);
			}
		}
	}
	
	/**
	 * Maps a click on either tab header to index 0 or 1, falling back to 0 for any other id, and
	 * passes it to setSelectedTab. Its own _selectedTabIndex shadows the dialog's field;
	 * setSelectedTab updates the dialog's one.
	 */
	public class TabItemClickListener implements View.OnClickListener {
		private int _selectedTabIndex = 0;
		
		public int getSelectedTabIndex () { return _selectedTabIndex; }
		
		@Override
		public void onClick(View view) {
			int tabId      = view.getId();
			int tabIndex = 0;

			if (tabId == R.id.tab1) tabIndex = 0;
			else if (tabId == R.id.tab2) tabIndex = 1;
			_selectedTabIndex = tabIndex;
			setSelectedTab(tabIndex);
		}
	}
	
    private Runnable _runnableLoginTimeout;   // Thoi gian cho login
    private int _cancelHttpTimeout = 12000;   // milliseconds

    private Activity _activity;
    private GlobalData _global;
    private UserHttp _users;
    private AppConfigDB _appCfgDB;
    private AlertDialogClickListener _alertDialogClickListener;
    private TabItemClickListener _tabClickListener;
    private AlertDialog _alertDlg;

    /**
     * doLogin resets both flags to false. _isHttpLoginResponse becomes true when the login reply
     * arrives, and the timeout runnable acts only while both flags are false.
     */
    private boolean _isHttpLoginResponse, _isCancelLogin;
    private Handler _handlerLoginTimeout;
    
    private ViewGroup _layoutWrapper;
    private ViewGroup _layoutContent;
    private ViewGroup _layoutContent1;
    private ViewGroup _layoutContent2;
    
    private Button _btnCloseDialog;
    private Button _btnLogin;
    private Button _btnForgotPass;
    
    private EditText _txtEmailAddr_login;
    private EditText _txtPassword_login;
    private EditText _txtEmailAddr_forgotPass;
    
    private TextView[] _txtTabTitles;
    private ViewGroup[] _tabs;
    private ViewGroup[] _tabContents;
    private ProgressDialog _progressDlg;
    /**
     * Set by setStartTabIndex before the dialog is shown and by setSelectedTab. onStart applies
     * it, and AlertDialogClickListener reads it.
     */
    private int _selectedTabIndex = 0;
    
    /**
     * Creates the non-UI helpers in the constructor so setStartTabIndex can be called before show.
     * Registering as the UserHttp listener routes login results to onUserTasksFinish.
     */
    public DialogUserDealer(Activity activity) {
        super(activity, R.style.dialogStyle);
        _activity = activity;
        _global = (GlobalData) _activity.getApplication();
        _appCfgDB = new AppConfigDB(_activity.getApplication());
        _users = new UserHttp(_global, _activity.getApplication());
        _users.setListener(this);
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_user_dealer);
        
        _global = (GlobalData) _activity.getApplication();
        _layoutWrapper = (ViewGroup) findViewById(R.id.layoutWrapper);
        // Alpha runs from 0 to 255, so 162 and 191 leave the wrapper and content backgrounds
        // partly see-through.
        _layoutWrapper.getBackground().setAlpha(162);
        _layoutContent = (ViewGroup) findViewById(R.id.layoutContent);
        _layoutContent.getBackground().setAlpha(191);
        _layoutContent1 = (ViewGroup) findViewById(R.id.layoutContent1);
        _layoutContent2 = (ViewGroup) findViewById(R.id.layoutContent2);
        _btnLogin = (Button) findViewById(R.id.btnLogin);
        _btnForgotPass = (Button) findViewById(R.id.btnForgotPass);
        _btnLogin.setOnClickListener(this);
        _btnForgotPass.setOnClickListener(this);
        
        _txtEmailAddr_login = (EditText) findViewById(R.id.txtEmailAddr_login);
        _txtPassword_login = (EditText) findViewById(R.id.txtPassword_login);
        _txtEmailAddr_forgotPass = (EditText) findViewById(R.id.txtEmailAddr_forgotPass);
        
        // Back and outside touches cannot dismiss this dialog, so only the login reply or the
        // timeout closes it.
        _progressDlg = new ProgressDialog(_activity);
        _progressDlg.setCancelable(false);
        _progressDlg.setCanceledOnTouchOutside(false);
        
        _alertDialogClickListener = new AlertDialogClickListener();
        // One alert is built here and reused for every notice. Each caller sets the icon and
        // message before show.
        _alertDlg = new AlertDialog.Builder(_activity).create();
        _alertDlg.setTitle(_activity.getResources().getString(R.string.dlg_title_notice));
        _alertDlg.setButton("OK", _alertDialogClickListener);
        
        _btnCloseDialog = (Button) findViewById(R.id.btnCloseDialog);
        _btnCloseDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUserDealer.this.dismiss();
			}
        });
        
        // The index order must match _tabContents and TabItemClickListener: 0 is the login tab and
        // 1 is password recovery.
        _tabs = new ViewGroup[2];
        _tabs[0] = (ViewGroup) findViewById(R.id.tab1);
        _tabs[1] = (ViewGroup) findViewById(R.id.tab2);
        _tabClickListener = new TabItemClickListener();
        _tabs[0].setOnClickListener(_tabClickListener);
        _tabs[1].setOnClickListener(_tabClickListener);
        
        _txtTabTitles = new TextView[2];
        _txtTabTitles[0] = (TextView) findViewById(R.id.txtTabTitle1);
        _txtTabTitles[1] = (TextView) findViewById(R.id.txtTabTitle2);
        
        _tabContents = new ViewGroup[] { _layoutContent1, _layoutContent2 };
        
        // A key-down of Enter in the password field clicks the login button; key-up and all other
        // keys return false and pass through.
        _txtPassword_login.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rc = false;
				
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						_btnLogin.performClick();
						rc = true;
					}
				}
				return rc;
			}
        });
        
        // Explicit focus links let D-pad or keyboard navigation cycle within each tab, and the
        // close button leads back to the first tab.
        _tabs[0].setNextFocusLeftId(_tabs[1].getId());
        _tabs[1].setNextFocusRightId(_tabs[0].getId());
        
        _txtEmailAddr_login.setNextFocusUpId(_tabs[0].getId());
        _txtEmailAddr_login.setNextFocusLeftId(_tabs[0].getId());
        _txtEmailAddr_login.setNextFocusRightId(_txtPassword_login.getId());
		_txtPassword_login.setNextFocusLeftId(_txtEmailAddr_login.getId());
		_txtPassword_login.setNextFocusRightId(_btnLogin.getId());
		_btnLogin.setNextFocusLeftId(_txtPassword_login.getId());
		_btnLogin.setNextFocusRightId(_tabs[0].getId());
        _btnLogin.setNextFocusDownId(_btnCloseDialog.getId());
		
        _txtEmailAddr_forgotPass.setNextFocusUpId(_tabs[1].getId());
        _txtEmailAddr_forgotPass.setNextFocusLeftId(_tabs[1].getId());
        _txtEmailAddr_forgotPass.setNextFocusRightId(_btnForgotPass.getId());
        _btnForgotPass.setNextFocusLeftId(_txtEmailAddr_forgotPass.getId());
        _btnForgotPass.setNextFocusRightId(_tabs[1].getId());
        _btnForgotPass.setNextFocusDownId(_btnCloseDialog.getId());
        
        _btnCloseDialog.setNextFocusDownId(_tabs[0].getId());
        _btnCloseDialog.setNextFocusRightId(_tabs[0].getId());
    }
    
    /**
     * Takes effect only if called before the dialog starts, because onStart applies it. An index
     * other than 0 or 1 hides both content panes and schedules no focus.
     */
    public void setStartTabIndex(int index) {
    	_selectedTabIndex = index;
    }
    
    /**
     * Shows the chosen tab's content with the selected background and hides the other tab, then
     * schedules focus. On the login tab, saved credentials are loaded first, and focus goes to the
     * first empty field or, when both are filled, to the login button.
     */
    private void setSelectedTab(int index) {
		int x = 0;

		for (ViewGroup vg : _tabs) {
			if (index == x) {
				_tabs[x].setBackgroundDrawable(_activity.getResources().getDrawable(R.drawable.my_tab_button_2));
				_tabContents[x].setVisibility(View.VISIBLE);

				// This focus is only temporary; the delayed runnables posted below replace it.
				if (index == 0) {
					_btnLogin.requestFocusFromTouch();
					_btnLogin.requestFocus();
				} else {
					_tabs[x].requestFocus();
					_tabs[x].requestFocusFromTouch();
				}
				_selectedTabIndex = index;
			} else {
				if (x < _tabContents.length) {
					vg.setBackgroundDrawable(_activity.getResources().getDrawable(R.drawable.my_tab_button_1));
					_tabContents[x].setVisibility(View.GONE);
				}
			}
			x++;
		}
    	
		if (index == 0) {
			// Prefill happens only when the stored array has exactly three entries and the first
			// is non-blank; the password is filled only when the second is also non-blank. For
			// example, an array whose first entry is an email and whose second is blank fills just
			// the email, and focus then lands on the password field.
			String[] credentials = _appCfgDB.getAuthenCredentials();
			
			if (credentials.length == 3 && credentials[0] != null && !credentials[0].trim().isEmpty()) {
				_txtEmailAddr_login.setText(credentials[0].trim());
				if (credentials[1] != null && !credentials[1].trim().isEmpty()) _txtPassword_login.setText(credentials[1].trim());
			}
			if (_txtEmailAddr_login.getText().toString().trim().isEmpty()) {
				// The 50 ms delay makes these focus requests run after the ones in the loop above
				// and after the dialog's start-up.
				new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					_txtEmailAddr_login.requestFocusFromTouch();
					_txtEmailAddr_login.requestFocus();
				}
				}, 50);
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (_txtPassword_login.getText().toString().trim().isEmpty()) {
							_txtPassword_login.requestFocusFromTouch();
							_txtPassword_login.requestFocus();
						} else {
							_btnLogin.requestFocusFromTouch();
							_btnLogin.requestFocus();
						}
					}
				}, 50);
			}
		} else if (index == 1) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					_txtEmailAddr_forgotPass.requestFocusFromTouch();
					_txtEmailAddr_forgotPass.requestFocus();
				}
			}, 50);
		}
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs each time the dialog is shown, so the start tab and the credential prefill are
		// applied again.
		setSelectedTab(_selectedTabIndex);
	}
	
    @Override
    public void dismiss() {
        // Removes a pending timeout so it cannot show an alert after the dialog has gone.
        if (_handlerLoginTimeout != null)
            _handlerLoginTimeout.removeCallbacks(_runnableLoginTimeout);

        super.dismiss();
    }

	@Override
	public void onClick(View view) {
    	if (view.getId() == R.id.btnLogin)
    		login();
    	else if(view.getId() == R.id.btnForgotPass)
    		forgotPassword();
	}
	
	/**
	 * Checks only for empty text, with no trimming, so spaces count as input. All missing values
	 * go into one alert; otherwise a progress dialog is shown and doLogin sends the request.
	 */
	private void login ()
	{
		String loginName = _txtEmailAddr_login.getText().toString();
		String pwd       = _txtPassword_login.getText().toString();
		StringBuilder sb = new StringBuilder();

		if (loginName.isEmpty()) {
			sb.append(_activity.getResources().getString(R.string.msg_req_email) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtEmailAddr_login);
		}
		if (pwd.isEmpty()) {
			sb.append(_activity.getResources().getString(R.string.msg_req_pwd) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtPassword_login);
		}
		if (sb.length() > 0) {
	        _alertDlg.setIcon(R.drawable.ic_warning);
	        _alertDlg.setMessage(sb.toString());
	        _alertDlg.show();
		} else {
			_progressDlg.setTitle(_activity.getResources().getString(R.string.msg_login_title));
			_progressDlg.setMessage(_activity.getResources().getString(R.string.msg_please_wait) + "\t\t\t\n");
	        _progressDlg.setIcon(R.drawable.ic_login);
	        _progressDlg.show();
			
			doLogin ();
		}
	}
	
	/**
	 * Resets both flags before sending, so the new attempt does not see a reply from an earlier
	 * one. The second argument of setAuthenFlag is 0 here and is replaced by the server's UID on
	 * success.
	 */
	private void doLogin ()
	{
        _isHttpLoginResponse = false;
        _isCancelLogin = false;
        _appCfgDB.setAuthenFlag(1, 0, 0);
        
        final String loginName = _txtEmailAddr_login.getText().toString();
        final String pwd       = _txtPassword_login.getText().toString();
        
        _users.login(loginName, pwd);
        
        // The timeout runnable is created once and reused, so removeCallbacks always targets the
        // same instance.
        if (_runnableLoginTimeout == null) {
            // Cancels the login and shows an error when no response arrives in time
            _runnableLoginTimeout = new Runnable() {
                public void run() {
                    // Does nothing if the reply has already arrived.
                    if (!_isHttpLoginResponse && !_isCancelLogin) {
                        _users.cancelLogin();
                        _progressDlg.dismiss();
                        _alertDlg.setIcon(R.drawable.ic_warning);
                        _alertDlg.setMessage(_activity.getString(R.string.http_user_cancel));
                        _alertDlg.show();
                    }
                }
            };
        }

        if (_handlerLoginTimeout == null)
        	_handlerLoginTimeout = new Handler();

        // Removing first leaves only one pending timeout when login is pressed again. With
        // _cancelHttpTimeout at 12000, it fires 12 seconds after the request.
        _handlerLoginTimeout.removeCallbacks(_runnableLoginTimeout);
        _handlerLoginTimeout.postDelayed(_runnableLoginTimeout, _cancelHttpTimeout);
	}
	
	/**
	 * Requires a non-empty text that matches Patterns.EMAIL_ADDRESS. For a valid address the alert
	 * shows the module_not_implements text, and no request is sent.
	 */
	private void forgotPassword ()
	{
		String email = _txtEmailAddr_forgotPass.getText().toString();
		StringBuilder sb = new StringBuilder();

		if (email.isEmpty()) {
			sb.append(_activity.getResources().getString(R.string.msg_req_email) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtEmailAddr_forgotPass);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			sb.append(_activity.getResources().getString(R.string.msg_email_format_error) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtEmailAddr_forgotPass);
		}
		if (sb.length() > 0) {
	        _alertDlg.setIcon(R.drawable.ic_warning);
	        _alertDlg.setMessage(sb.toString());
	        _alertDlg.show();
		} else {
			_alertDlg.setMessage(_activity.getResources().getString(R.string.module_not_implements));
			_alertDlg.show();
		}
	}

	@Override public void onUserTasksHttpError() {}
	
	@Override
	public void onUserTasksFinish(String cmd, boolean isSuccess, int resultCode, JSONObject jsonObj) {
		if (_progressDlg != null) _progressDlg.dismiss();
		
		if (cmd.equals("user_login")) {
			// Marks the reply as arrived and drops the pending timeout, so the timeout alert
			// cannot also appear.
			_isHttpLoginResponse = true;
			if (_handlerLoginTimeout != null) _handlerLoginTimeout.removeCallbacks(_runnableLoginTimeout);
	
			if (_isCancelLogin) {
				_progressDlg.dismiss();
			} else {
				if (isSuccess) {
					try {
						// Stores the trimmed email and the untrimmed password, which the login tab
						// fills in next time, and puts the reply's UID into the auth flag. If UID
						// is missing the call throws, and the generic failure alert shows instead
						// of SplashScreenActivity opening.
						_appCfgDB.setAuthenCredentials(_txtEmailAddr_login.getText().toString().trim(), _txtPassword_login.getText().toString());
						_appCfgDB.setAuthenFlag(1, jsonObj.getLong ("UID"), 0);
	                    
						Intent intent = new Intent(_activity, SplashScreenActivity.class);
	                    _activity.startActivity(intent);
	                    dismiss();
					} catch (Exception e) {
						_alertDlg.setIcon(R.drawable.ic_warning);
						_alertDlg.setMessage(_activity.getResources().getString(R.string.msg_login_fail));
						_alertDlg.show();
					}
				} else {
					String errMsg = null;
					
					// Result codes 2, 3 and 10 choose their own messages and send focus back to
					// the email field. Any other code gives the generic failure text and leaves
					// focus to AlertDialogClickListener's fallback.
					switch (resultCode) {
					case 2:
						errMsg = _activity.getResources().getString(R.string.lang_login_fail_result_code_2);
						_alertDialogClickListener.setViewToFocus(_txtEmailAddr_login);
						break;
					case 3:
						errMsg = _activity.getResources().getString(R.string.lang_login_fail_result_code_3);
						_alertDialogClickListener.setViewToFocus(_txtEmailAddr_login);
						break;
					case 10:
						errMsg = _activity.getResources().getString(R.string.msg_login_fail_dup_user); 
						_alertDialogClickListener.setViewToFocus(_txtEmailAddr_login);
						try {
							// For code 10, any device details in the reply are appended. JSON
							// errors are swallowed, so the base message still shows.
							if (jsonObj.has("DEVICE_NAME") || jsonObj.has("OS_VERSION")) {
								errMsg = errMsg + _activity.getResources().getString(R.string.msg_login_active_device);
								if (jsonObj.has("DEVICE_NAME") && !jsonObj.getString("DEVICE_NAME").trim().isEmpty())
									errMsg = errMsg + jsonObj.getString("DEVICE_NAME");
		
								if (jsonObj.has("OS_VERSION") && !jsonObj.getString("OS_VERSION").trim().isEmpty())
									errMsg = errMsg + "\n" + jsonObj.getString("OS_VERSION");
								
								if (jsonObj.has("ACTIVE_TIME") && jsonObj.getInt("ACTIVE_TIME") > 0) {
									// ACTIVE_TIME is taken as seconds and multiplied by 1000L; for
									// example, 90 becomes 90000 ms after the epoch. The result is
									// formatted in the device's default time zone.
									Date dt = new Date (jsonObj.getInt("ACTIVE_TIME")*1000L);
									SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
									String dtStr = df.format(dt);
									errMsg = errMsg + "\nActive Time: "+dtStr;
								}
							}
						} catch (Exception e) {}
						
						break;
					default:
						errMsg = _activity.getResources().getString(R.string.msg_login_fail);
						break;
					}
					
					if (errMsg != null) {
						_alertDlg.setIcon(R.drawable.ic_warning);
						_alertDlg.setMessage(errMsg);
						_alertDlg.show();
					}
				}
			}
		}
	}
}
