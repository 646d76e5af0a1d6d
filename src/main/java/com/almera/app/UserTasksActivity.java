/*
 * Shows the login, registration and forgot-password forms as three tabs in one full-screen
 * activity, with only the chosen tab's layout visible. Login and register check their fields, show
 * a progress dialog, send the request through UserHttp and start a 12-second timer that cancels
 * the request if no reply comes. onUserTasksFinish stops that timer; after a login it saves the
 * credentials and opens SplashScreenActivity, otherwise it shows an alert for the result code. One
 * alert dialog is shared by every message, and its click listener picks which field gets focus
 * using the tab index held by the tab listener.
 */
package com.almera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.almera.business.users.UserHttp;
import com.almera.model.AppConfigDB;
import com.almera.model.global.GlobalData;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 以分頁的方式, 組合Login/Register/ForgotPassword 的活動.
 *
 */

public class UserTasksActivity extends Activity implements View.OnClickListener,
		UserHttp.UserTasksListener {
	private UserHttp _users;
	private GlobalData _global;
	private AppConfigDB _appCfgDB;

	/**
	 * _tabs, _tabContents and _tabsContentTitle are parallel arrays: 0 is login, 1 is register, 2
	 * is forgot password. setSelectedTab uses the same index in all three.
	 */
	private ViewGroup[] _tabs;
	private ViewGroup[] _tabContents;
	private String[] _tabsContentTitle;
	private TextView _taskTitle;
	private TabItemClickListener _tabClickListener;
	/**
	 * Tab shown each time the activity resumes; it comes from the TAB_BUTTON_INDEX intent extra
	 * and is 0 when no extra is passed.
	 */
	private int _tabButtonIndex = 0;

	private EditText _txtEmailAddr_login, _txtPassword_login, _txtEmailAddr_reg, _txtPassword_reg,
			_txtPasswordConfirm_reg, _txtEmailAddr_forgotPass;

	private Button _btnLogin, _btnRegister, _btnForgotPass;

	/**
	 * The single alert dialog is reused for every validation and server message. Its OK button
	 * goes through this listener, which moves focus once the dialog closes.
	 */
	private AlertDialogClickListener _alertDialogClickListener;
	private AlertDialog _alertDlg;
	private ProgressDialog _progressDlg;

	/**
	 * Set to true when a reply arrives. The timeout runnable cancels the request only while both
	 * this flag and the matching cancel flag are still false.
	 */
	private boolean _isHttpLoginResponse;
	private boolean _isHttpRegisterResponse;

	/**
	 * Reset to false when each request starts. Both the timeout runnable and onUserTasksFinish
	 * check them, so a reply for a cancelled request is dropped.
	 */
	private boolean _isCancelLogin;
	private boolean _isCancelRegister;

	/**
	 * The handlers and runnables are created on the first request and reused after that. onDestroy
	 * removes any callbacks still pending.
	 */
	private Handler _handlerLoginTimeout;
	private Runnable _runnableLoginTimeout;
	private Handler _handlerRegisterTimeout;
	private Runnable _runnableRegisterTimeout;

	/**
	 * Delay in milliseconds before a request with no reply is cancelled: 12000 ms is 12 seconds.
	 */
	private int _cancelHttpTimeout = 12000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 隱藏狀態欄
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		setContentView(R.layout.activity_usertasks);
		// The cast only works if the application object is a GlobalData. UserHttp is built from it
		// and reports back to this activity through the listener.
		_global = (GlobalData) getApplication();
		_appCfgDB = new AppConfigDB(getApplication());
		_users = new UserHttp(_global, getApplication());
		_users.setListener(this);

		// 是否有 Intent參數傳入要顯示哪個Tab
		Intent intent = getIntent();
		if (intent.hasExtra("TAB_BUTTON_INDEX")) {
			_tabButtonIndex = intent.getIntExtra("TAB_BUTTON_INDEX", 0);
		}

		// 取得Tab button and content layout.
		_taskTitle = (TextView) findViewById(R.id.txt_taskTitle);
		_tabs = new ViewGroup[3];
		_tabs[0] = (ViewGroup) findViewById(R.id.tab1);
		_tabs[1] = (ViewGroup) findViewById(R.id.tab2);
		_tabs[2] = (ViewGroup) findViewById(R.id.tab3);
		_tabs[0].setClickable(true);
		_tabs[1].setClickable(true);
		_tabs[2].setClickable(true);

		_tabClickListener = new TabItemClickListener();

		// 加入 Click listener handler
		_tabs[0].setOnClickListener(_tabClickListener);
		_tabs[1].setOnClickListener(_tabClickListener);
		_tabs[2].setOnClickListener(_tabClickListener);

		// 用來顯示Tab Page對應的Layout
		_tabContents = new ViewGroup[3];
		_tabContents[0] = (ViewGroup) findViewById(R.id.layout_userLogin);
		_tabContents[1] = (ViewGroup) findViewById(R.id.layout_userRegister);
		_tabContents[2] = (ViewGroup) findViewById(R.id.layout_userForgotPwd);

		// Task Title
		_tabsContentTitle = new String[3];
		_tabsContentTitle[0] = getResources().getString(R.string.user_login_tab);
		_tabsContentTitle[1] = getResources().getString(R.string.user_register_tab);
		_tabsContentTitle[2] = getResources().getString(R.string.user_forgotpwd_tab);

		_btnLogin = (Button) findViewById(R.id.btnLogin);
		_btnRegister = (Button) findViewById(R.id.btnRegister);
		_btnForgotPass = (Button) findViewById(R.id.btnForgotPass);
		_btnLogin.setOnClickListener(this);
		_btnRegister.setOnClickListener(this);
		_btnForgotPass.setOnClickListener(this);

		_txtEmailAddr_login = (EditText) findViewById(R.id.txtEmailAddr_login);
		_txtPassword_login = (EditText) findViewById(R.id.txtPassword_login);

		_txtEmailAddr_reg = (EditText) findViewById(R.id.txtEmailAddr_reg);
		_txtPassword_reg = (EditText) findViewById(R.id.txtPassword_reg);
		_txtPasswordConfirm_reg = (EditText) findViewById(R.id.txtPasswordConfirm_reg);

		_txtEmailAddr_forgotPass = (EditText) findViewById(R.id.txtEmailAddr_forgotPass);

		_alertDialogClickListener = new AlertDialogClickListener();
		_alertDlg = new AlertDialog.Builder(this).create();

		_alertDlg.setTitle(getResources().getString(R.string.dlg_title_notice));
		_alertDlg.setButton("OK", _alertDialogClickListener);

		_progressDlg = new ProgressDialog(this);
		// Neither the back key nor a touch outside can close the progress dialog. It closes only
		// on a server reply or when the timeout fires.
		_progressDlg.setCancelable(false);
		_progressDlg.setCanceledOnTouchOutside(false);

		// Pressing Enter in the password field calls performClick. This runs the same validation
		// as tapping the login button. The register and forgot-password forms do the same below.
		_txtPassword_login.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					_btnLogin.performClick();
					return true;
				}
				return false;
			}
		});

		_txtPasswordConfirm_reg.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					_btnRegister.performClick();
					return true;
				}
				return false;
			}
		});

		_txtEmailAddr_forgotPass.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					_btnForgotPass.performClick();
					return true;
				}
				return false;
			}
		});

		// With a D-pad, focus wraps from the first tab to the last and back.
		_tabs[0].setNextFocusLeftId(_tabs[2].getId());
		_tabs[2].setNextFocusRightId(_tabs[0].getId());

		// Each form's focus moves in a loop: email, password(s), button, then back to email. Up
		// from the first field goes to the tab, and down from the button returns to it.
		_txtEmailAddr_login.setNextFocusUpId(_tabs[0].getId());
		_txtEmailAddr_login.setNextFocusLeftId(_btnLogin.getId());
		_txtEmailAddr_login.setNextFocusRightId(_txtPassword_login.getId());
		_txtPassword_login.setNextFocusLeftId(_txtEmailAddr_login.getId());
		_txtPassword_login.setNextFocusRightId(_btnLogin.getId());
		_btnLogin.setNextFocusLeftId(_txtPassword_login.getId());
		_btnLogin.setNextFocusRightId(_txtEmailAddr_login.getId());
		_btnLogin.setNextFocusDownId(_tabs[0].getId());

		_txtEmailAddr_reg.setNextFocusUpId(_tabs[1].getId());
		_txtEmailAddr_reg.setNextFocusLeftId(_btnRegister.getId());
		_txtEmailAddr_reg.setNextFocusRightId(_txtPassword_reg.getId());
		_txtPassword_reg.setNextFocusLeftId(_txtEmailAddr_reg.getId());
		_txtPassword_reg.setNextFocusRightId(_txtPasswordConfirm_reg.getId());
		_txtPasswordConfirm_reg.setNextFocusLeftId(_txtPassword_reg.getId());
		_txtPasswordConfirm_reg.setNextFocusRightId(_btnRegister.getId());
		_btnRegister.setNextFocusLeftId(_txtPasswordConfirm_reg.getId());
		_btnRegister.setNextFocusRightId(_txtEmailAddr_reg.getId());
		_btnRegister.setNextFocusDownId(_tabs[1].getId());

		_txtEmailAddr_forgotPass.setNextFocusUpId(_tabs[2].getId());
		_txtEmailAddr_forgotPass.setNextFocusLeftId(_btnForgotPass.getId());
		_txtEmailAddr_forgotPass.setNextFocusRightId(_btnForgotPass.getId());
		_btnForgotPass.setNextFocusLeftId(_txtEmailAddr_forgotPass.getId());
		_btnForgotPass.setNextFocusRightId(_txtEmailAddr_forgotPass.getId());
		_btnForgotPass.setNextFocusDownId(_tabs[2].getId());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The tab listener's index is set before the tab is shown, because the alert listener
		// reads it to choose a default field. Running this on every resume also reloads the saved
		// credentials into the login fields.
		_tabClickListener._selectedTabIndex = _tabButtonIndex;
		setSelectedTab(_tabButtonIndex);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only passes the change on to the superclass. Android calls this only for configuration
		// changes the activity has declared it handles itself; any other change recreates the
		// activity.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLogin) {
			login();
		}
		else if (v.getId() == R.id.btnRegister) {
			register();
		}
		else if (v.getId() == R.id.btnForgotPass) {
			forgotPassword();
		}
	}

	/**
	 * Removing the pending timeouts stops a runnable from showing dialogs after the activity is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		// 取消 Timer handler 
		if (_handlerLoginTimeout != null) {
			_handlerLoginTimeout.removeCallbacks(_runnableLoginTimeout);
		}
		if (_handlerRegisterTimeout != null) {
			_handlerRegisterTimeout.removeCallbacks(_runnableRegisterTimeout);
		}
		super.onDestroy();
	}

	/**
	 * Collects every problem into one message. The alert listener keeps only the first view passed
	 * to setViewToFocus. For example, if email and password are both empty, the message has two
	 * lines and focus goes to email.
	 */
	private void login() {
		String loginName, pwd;

		loginName = _txtEmailAddr_login.getText().toString();
		pwd = _txtPassword_login.getText().toString();

		StringBuilder sb = new StringBuilder();

		// An empty email skips the format check, so each field adds at most one email message.
		if (loginName.isEmpty()) {
			sb.append(getResources().getString(R.string.msg_req_email) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtEmailAddr_login);
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(loginName).matches()) {
			sb.append(getResources().getString(R.string.msg_login_email_format_error) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtEmailAddr_login);
		}
		if (pwd.isEmpty()) {
			sb.append(getResources().getString(R.string.msg_req_pwd) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtPassword_login);
		}
		if (sb.length() > 0) {
			_alertDlg.setIcon(R.drawable.ic_warning);
			_alertDlg.setMessage(sb.toString());
			_alertDlg.show();
		}
		else {
			// The progress dialog is shown before the request is sent, so it covers the whole time
			// the request is waiting for a reply.
			_progressDlg.setTitle(getResources().getString(R.string.msg_login_title) );
			_progressDlg.setMessage(getResources().getString(R.string.msg_please_wait) + "\t\t\t\n");
			_progressDlg.setIcon(R.drawable.ic_login);
			_progressDlg.show();
			doLogin();
		}
	}

	private void doLogin() {
		_isHttpLoginResponse = false;
		_isCancelLogin = false;
		// Writes flag 1 with zero values before the request. Only a successful reply writes the
		// real UID, in onUserTasksFinish.
		_appCfgDB.setAuthenFlag(1, 0L, 0L);
		String loginName, pwd;
		// The fields are read again here, not passed in. This lets the register-success path copy
		// credentials into the login fields and call doLogin directly, without validation.
		loginName = _txtEmailAddr_login.getText().toString();
		pwd = _txtPassword_login.getText().toString();
		_users.login(loginName, pwd);

		// 超過一段時間後會自動取消
		if (_runnableLoginTimeout == null) {
			_runnableLoginTimeout = new Runnable() {
				@Override
				public void run() {
					if (!_isHttpLoginResponse && !_isCancelLogin) {
						_users.cancelLogin();
						_progressDlg.dismiss();
						_alertDlg.setIcon(R.drawable.ic_warning);
						_alertDlg.setMessage(getString(R.string.http_user_cancel));
						_alertDlg.show();
					}
				}
			};
		}
		if (_handlerLoginTimeout == null) {
			_handlerLoginTimeout = new Handler();
		}
		// Removing the callback before posting restarts the 12-second window when a new request
		// starts, instead of queuing two timeouts.
		_handlerLoginTimeout.removeCallbacks(_runnableLoginTimeout);
		_handlerLoginTimeout.postDelayed(_runnableLoginTimeout, _cancelHttpTimeout);
	}

	/**
	 * Checks the fields the same way as login and adds a confirm-password check. The first field
	 * flagged gets focus.
	 */
	private void register() {
		String loginName, pwd, confirmPwd;
		loginName = _txtEmailAddr_reg.getText().toString();
		pwd = _txtPassword_reg.getText().toString();
		confirmPwd = _txtPasswordConfirm_reg.getText().toString();

		StringBuilder sb = new StringBuilder();

		if (loginName.isEmpty()) {
			sb.append(getResources().getString(R.string.msg_req_email) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtEmailAddr_reg);
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(loginName).matches()) {
			sb.append(getResources().getString(R.string.msg_login_email_format_error) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtEmailAddr_reg);
		}
		if (pwd.isEmpty()) {
			sb.append(getResources().getString(R.string.msg_req_pwd) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtPassword_reg);
		}
		if (confirmPwd.isEmpty()) {
			sb.append(getResources().getString(R.string.msg_req_confirm_pwd) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtPasswordConfirm_reg);
		}

		// The mismatch check runs only when both passwords are filled in. For example, "a" and "b"
		// with a valid email give one mismatch message with focus on the confirm field. Two empty
		// fields give two "required" messages and no mismatch.
		if (!pwd.isEmpty() && !confirmPwd.isEmpty() && !pwd.equals(confirmPwd)) {
			sb.append(getResources().getString(R.string.msg_miss_confirm_pwd) + "\n");
			_alertDialogClickListener.setViewToFocus(_txtPasswordConfirm_reg);
		}

		if (sb.length() > 0) {
			_alertDlg.setIcon(R.drawable.ic_warning);
			_alertDlg.setMessage(sb.toString());
			_alertDlg.show();
		}
		else {
			_progressDlg.setTitle( getResources().getString(R.string.msg_reg_title) );
			_progressDlg.setMessage(getResources().getString(R.string.msg_please_wait) + "\t\t\t\n");
			_progressDlg.setIcon(R.drawable.ic_user_register);
			_progressDlg.show();
			doReg();
		}
	}

	/**
	 * Works like doLogin with its own flags, handler and runnable, but does not touch the stored
	 * auth flag.
	 */
	private void doReg() {
		_isHttpRegisterResponse = false;
		_isCancelRegister = false;
		String loginName, pwd;
		loginName = _txtEmailAddr_reg.getText().toString();
		pwd = _txtPassword_reg.getText().toString();
		// Only the email and password are sent; the confirm field is checked only on this screen.
		_users.register(loginName, pwd);

		if (_runnableRegisterTimeout == null) {
			_runnableRegisterTimeout = new Runnable() {
				@Override
				public void run() {
					if (!_isHttpRegisterResponse && !_isCancelRegister) {
						_users.cancelRegister();
						_progressDlg.dismiss();
						_alertDlg.setIcon(R.drawable.ic_warning);
						_alertDlg.setMessage(getString(R.string.http_user_cancel));
						_alertDlg.show();
					}
				}
			};
		}
		if (_handlerRegisterTimeout == null) {
			_handlerRegisterTimeout = new Handler();
		}

		_handlerRegisterTimeout.removeCallbacks(_runnableRegisterTimeout);
		_handlerRegisterTimeout.postDelayed(_runnableRegisterTimeout, _cancelHttpTimeout);
	}

	/**
	 * No focus view is set here. On dismissal the alert listener falls back to the forgot-password
	 * email field because tab 2 is active.
	 */
	private void forgotPassword() {
		String email = _txtEmailAddr_forgotPass.getText().toString();

		StringBuilder sb = new StringBuilder();

		if (email.isEmpty()) {
			sb.append(getResources().getString(R.string.msg_req_email) + "\n");
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			sb.append(getResources().getString(R.string.msg_email_format_error) + "\n");
		}
		if (sb.length() > 0) {
			_alertDlg.setIcon(R.drawable.ic_warning);
			_alertDlg.setMessage(sb.toString());
			_alertDlg.show();
		}
		else
		{
			_alertDlg.setMessage(getResources().getString(R.string.module_not_implements));
			_alertDlg.show();
		}
	}

	@Override
	public void onUserTasksHttpError() {
	}

	/**
	 * Called with cmd "user_login" or "user_register". Any other cmd only closes the progress
	 * dialog.
	 */
	@Override
	public void onUserTasksFinish(String cmd, boolean isSuccess, int resultCode, JSONObject jsonObj) {
		String errMsg = null;
		// The progress dialog closes for every reply, whatever its outcome.
		if (_progressDlg != null) {
			_progressDlg.dismiss();
		}
		if (cmd.equals("user_login")) {
			// Setting the response flag and removing the callback together ensure the timeout
			// cannot show a cancel alert after this reply.
			_isHttpLoginResponse = true;
			if (_handlerLoginTimeout != null) {
				_handlerLoginTimeout.removeCallbacks(_runnableLoginTimeout);
			}
			if (_isCancelLogin) {
				_progressDlg.dismiss();
			}
			else {
				// On success the email is saved trimmed and the password as typed, then the UID
				// from the reply is stored before moving to the splash screen.
				if (isSuccess) {
					// Any exception here, such as a missing UID field, shows the generic login
					// failure message instead of leaving the screen.
					try {
						// remember auth parameters, if login success
						_appCfgDB.setAuthenCredentials(_txtEmailAddr_login.getText().toString().trim(), _txtPassword_login.getText().toString());
						_appCfgDB.setAuthenFlag(1, jsonObj.getLong("UID"), 0L);
						Intent intent = new Intent(this, SplashScreenActivity.class);
						startActivity(intent);
						finish();
					} catch (Exception e) {
						_alertDlg.setIcon(R.drawable.ic_warning);
						_alertDlg.setMessage(getResources().getString(R.string.msg_login_fail));
						_alertDlg.show();
					}
				}
				else {
					// Codes 2 and 3 send focus to the email field, and any unlisted code sends it
					// to the password field. Code 10 sets no focus view, so the alert listener
					// picks the first empty login field.
					switch (resultCode) {
					case 2:
						errMsg = getResources().getString(R.string.lang_login_fail_result_code_2);
						_alertDialogClickListener.setViewToFocus(_txtEmailAddr_login);
						break;
					case 3:
						errMsg = getResources().getString(R.string.lang_login_fail_result_code_3);
						_alertDialogClickListener.setViewToFocus(_txtEmailAddr_login);
						break;
					// The message is built as: base text, an active-device label, DEVICE_NAME,
					// then OS_VERSION and Active Time on new lines, each added only when present
					// and non-empty. If a JSON read throws, the text built so far is still shown.
					case 10:
						errMsg = getResources().getString(R.string.msg_login_fail_dup_user);
						// 獲取目前登入的 Device資料
						try {
							if (jsonObj.has("DEVICE_NAME") || jsonObj.has("OS_VERSION")) {
								errMsg = errMsg + getResources().getString(R.string.msg_login_active_device);
								if (jsonObj.has("DEVICE_NAME")) {
									if (!jsonObj.getString("DEVICE_NAME").trim().isEmpty()) {
										errMsg = errMsg + jsonObj.getString("DEVICE_NAME");
									}
								}
								if (jsonObj.has("OS_VERSION")) {
									if (!jsonObj.getString("OS_VERSION").trim().isEmpty()) {
										errMsg = errMsg + "\n" + jsonObj.getString("OS_VERSION");
									}
								}
								// 如果有返回 ACTIVE_TIME 則顯示 Active Time
								if (jsonObj.has("ACTIVE_TIME")) {
									if (jsonObj.getInt("ACTIVE_TIME") > 0) {
										// ACTIVE_TIME is in seconds. Multiplying by the long 1000l
										// gives milliseconds without int overflow; for example,
										// 86400 becomes 86,400,000 ms, one day after the epoch.
										// The result is shown in the device's default time zone.
										Date dt = new Date(jsonObj.getInt("ACTIVE_TIME") * 1000l);
										SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
										String dtStr = df.format(dt);
										errMsg = errMsg + "\nActive Time: " + dtStr;
									}
								}
							}
						} catch (Exception e) {
						}
						break;
					default:
						errMsg = getResources().getString(R.string.msg_login_fail);
						_alertDialogClickListener.setViewToFocus(_txtPassword_login);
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
		else if (cmd.equals("user_register")) {
			_isHttpRegisterResponse = true;
			if (_handlerRegisterTimeout != null) {
				_handlerRegisterTimeout.removeCallbacks(_runnableRegisterTimeout);
			}
			if (_isCancelRegister) {
				_progressDlg.dismiss();
			}
			else {
				if (isSuccess) {
					try {
						// if IS_LOGIN is true, the new account is already logged in. Otherwise, log in with the registered credentials.
						if (jsonObj.getBoolean("IS_LOGIN")) {
							Toast.makeText(this, getString(R.string.msg_req_success), Toast.LENGTH_LONG).show();
							Intent intent = new Intent(this, SplashScreenActivity.class);
							startActivity(intent);
							finish();
						}
						else {
							Toast.makeText(this, getString(R.string.msg_req_success), Toast.LENGTH_LONG).show();
							// setSelectedTab(0) first loads the saved credentials into the login
							// fields. The next two lines then overwrite them, so this order is
							// what makes doLogin send the new account's details.
							setSelectedTab(0); // bring login tab panel up
							_txtEmailAddr_login.setText(_txtEmailAddr_reg.getText());
							_txtPassword_login.setText(_txtPassword_reg.getText());
							doLogin();
						}
					} catch (Exception e) {
					}
				}
				else {
					// Codes 1 and 2 share one message. Any code not listed leaves errMsg null, and
					// then no alert is shown.
					switch (resultCode) {
					case 1:
					case 2:
						errMsg = getResources().getString(R.string.msg_fail_dup_login_name);
						_alertDialogClickListener.setViewToFocus(_txtEmailAddr_reg);
						break;
					case 10:
						errMsg = getResources().getString(R.string.msg_login_fail_dup_user);
						_alertDialogClickListener.setViewToFocus(_txtEmailAddr_reg);
						break;
					case 15: { // Register module disabled.
						errMsg = getResources().getString(R.string.msg_req_module_disable);
						_alertDialogClickListener.setViewToFocus(_txtEmailAddr_reg);
					}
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

	/**
	 * 依照Tab按鈕在集合的Index, 切換Tab按鈕與顯示對應的Tab內容Layout. <br>
	 * 同時會調整Tab的標題顯示文字..
	 *
	 * @param index Tab 按鈕的 Index
	 */
	private void setSelectedTab(int index) {
		// x counts the position in the loop. The chosen tab gets the selected background, its
		// layout and its title. Every other tab gets the plain background and its layout is set to
		// GONE, so only one form takes up space.
		int x = 0;
		for (ViewGroup tab : _tabs) { // tab 為 ViewGroup
			if (index == x) {
				_tabs[x].setBackgroundDrawable(getResources().getDrawable(R.drawable.my_tab_button_2));
				_tabContents[x].setVisibility(View.VISIBLE);
				_taskTitle.setText(_tabsContentTitle[index]);

				// On the login tab the button takes focus for now; the delayed runnable below then
				// moves focus to the right field.
				if (index == 0) {
					_btnLogin.requestFocusFromTouch();
					_btnLogin.requestFocus();
				}
				else {
					_tabs[x].requestFocus();
					_tabs[x].requestFocusFromTouch();
				}
			}
			else {
				if (x < _tabContents.length) {
					tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_tab_button_1));
					_tabContents[x].setVisibility(View.GONE);
				}
			}
			x++;
		}

		// The saved credentials are used only if getAuthenCredentials returns exactly three
		// entries. The password is filled in only when a saved email exists.
		if (index == 0) {
			String[] credentials = _appCfgDB.getAuthenCredentials();
			if (credentials.length == 3) {
				if (credentials[0] != null && !credentials[0].trim().isEmpty()) {
					_txtEmailAddr_login.setText(credentials[0].trim());
					if (credentials[1] != null && !credentials[1].trim().isEmpty()) {
						_txtPassword_login.setText(credentials[1].trim());
					}
				}
			}
			// Focus is posted with a 50 ms delay so it runs after this pass, once the tab's layout
			// is visible. It goes to email if email is empty, else to password if that is empty,
			// else to the login button.
			if (_txtEmailAddr_login.getText().toString().trim().isEmpty()) {

				// Email textbox 為空時, 延遲後把 Focus 給 Email textbox
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						_txtEmailAddr_login.requestFocusFromTouch();
						_txtEmailAddr_login.requestFocus();
					}
				}, 50L);
			}
			else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (_txtPassword_login.getText().toString().trim().isEmpty()) {
							_txtPassword_login.requestFocusFromTouch();
							_txtPassword_login.requestFocus();
						}
						else {
							_btnLogin.requestFocusFromTouch();
							_btnLogin.requestFocus();
						}
					}
				}, 50L);
			}
		}
		else if (index == 2) {
			// The register tab gets no delayed focus; the tab view itself was focused in the loop
			// above.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					_txtEmailAddr_forgotPass.requestFocusFromTouch();
					_txtEmailAddr_forgotPass.requestFocus();
				}
			}, 50L);
		}
	}

	/**
	 * Decides which field gets focus after the alert's OK button is pressed. A view set before the
	 * dialog wins; otherwise the first empty field of the active tab is used.
	 */
	public class AlertDialogClickListener implements DialogInterface.OnClickListener {
		private View viewToFocus = null;

		/**
		 * Only the first call takes effect until the dialog's OK handler clears the value. This is
		 * why the first failed check in a validation pass decides focus.
		 */
		public void setViewToFocus(View v) {
			if (viewToFocus == null) {
				viewToFocus = v;
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			int selectedTabIndex = _tabClickListener.getSelectedTabIndex();
			// 沒有設定, 按下Dlg按鈕後預設會跳到第一個空的textbox
			if (viewToFocus == null) {
				if (selectedTabIndex == 0) { // login tab
					if (_txtEmailAddr_login.getText().toString().trim().isEmpty()) {
						viewToFocus = _txtEmailAddr_login;
					}
					else {
						viewToFocus = _txtPassword_login;
					}
				}
				else if (selectedTabIndex == 1) {
					if (_txtEmailAddr_reg.getText().toString().trim().isEmpty()) {
						viewToFocus = _txtEmailAddr_reg;
					}
					else if (_txtPassword_reg.getText().toString().trim().isEmpty()) {
						viewToFocus = _txtPassword_reg;
					}
					else if (_txtPasswordConfirm_reg.getText().toString().trim().isEmpty()) {
						viewToFocus = _txtPasswordConfirm_reg;
					}
				}
				else if (selectedTabIndex == 2) {
					viewToFocus = _txtEmailAddr_forgotPass;
				}
			}
			if (viewToFocus != null) {
				// Focus is applied 50 ms after the dialog closes. viewToFocus is reset inside the
				// runnable so the next validation pass can set it again.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						viewToFocus.requestFocusFromTouch();
						viewToFocus.requestFocus();
						viewToFocus = null; // default 是空的, 表示不需要設定
					}
				}, 50L);

			}
		}
	}

	/**
	 * Maps the touched tab's view id to an index 0 to 2; any other id falls back to 0. The index
	 * is stored before the tab is shown so the alert listener reads the same value.
	 */
	public class TabItemClickListener implements View.OnClickListener {

		/**
		 * onResume also writes this field directly, so that opening a tab through the intent extra
		 * keeps it in step with the visible tab.
		 */
		private int _selectedTabIndex = 0;

		public int getSelectedTabIndex() {
			return _selectedTabIndex;
		}

		@Override
		public void onClick(View v) {

			int tabIndex = 0;
			int touchedViewId = v.getId();
			if (touchedViewId == R.id.tab1) {
				tabIndex = 0;
			}
			else if (touchedViewId == R.id.tab2) {
				tabIndex = 1;
			}
			else if (touchedViewId == R.id.tab3) {
				tabIndex = 2;
			}
			_selectedTabIndex = tabIndex;
			setSelectedTab(tabIndex);
		}
	}
}
