/*
 * Tries to log the user in silently from credentials saved by an earlier login. login reads the
 * stored authentication flag and uid: flag 1 replays the saved login name and password through
 * UserHttp, whose results come back to this object as its UserTasksListener; flag 2 sends its own
 * user_login_fb request with the saved email and Facebook uid. The listener hears
 * onLoginByPassCancel when nothing is tried or an attempt fails, and onLoginBypassStart followed
 * by a finish call when an attempt is made. The FB request is guarded by a 12-second timer and by
 * flags shared between cancel, the timer and the reply handler.
 */
package com.almera.business.users;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.almera.common.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.model.AppConfigDB;
import com.almera.model.global.GlobalData;
import com.almera.security.AESEncryption;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 尚未登入前會判斷是否是「會員登入」或「FB登入」<br>
 * 要判斷是否取消登入繞過<br>
 *
 */
public class UserLoginBypass implements UserHttp.UserTasksListener {

	private Context _context;
	/**
	 * Delay in milliseconds, 12000, after which an unanswered FB request is cancelled by the
	 * timer.
	 */
	private int _cancelHttpTimeout;	// 取消webAuthen http時間設定
	private GlobalData _global;
	private AppConfigDB _appCfgDB;
	private AESEncryption _aesEncrypt;
	/**
	 * Created on the first password bypass and reused afterwards, with this object as its only
	 * listener.
	 */
	private UserHttp _userHttp;
	
	/**
	 * Set by cancel and cleared when a new FB request starts; a late FB reply that finds it set
	 * reports cancel instead of logging in.
	 */
	private boolean _isHttpCancel;		// 設定取消webAuthen http失敗
	/**
	 * Set only when an FB reply reports success; once true, the timer no longer cancels the
	 * request.
	 */
	private boolean _isHttpResponse;	// 設定已回應webAuthen http
	private Handler _handlerWebAuthen;
	private Runnable _runnableWebAuthen;	// webAuthen http auto cancel 取消timer
	private AsyncHttpClient _webAuthenHttpClient;
	private OnUserLoginBypassListener _listener;
	
	public interface OnUserLoginBypassListener {
		void onLoginByPassCancel();
		void onLoginBypassStart();
		/**
		 * 使用者登入bypass完成
		 * @param aIsSuccess
		 * @param aResultCode
		 * @param aJSONObj
		 */
		void onLoginBypassFinish(boolean aIsSuccess, int aResultCode, JSONObject aJSONObj);
		void onLoginBypassFinishFB(boolean aIsSuccess, int aResultCode, JSONObject aJSONObj);
	}
	
	public UserLoginBypass(GlobalData aGlobal, Context aContext) {
		_cancelHttpTimeout = 12 * 1000;	// 12秒
		_context = aContext;
		_global = aGlobal;
		_appCfgDB = new AppConfigDB(_context);
	}
	
	public void setOnUserLoginBypassListener(OnUserLoginBypassListener aListener) {
		_listener = aListener;
	}
	
	/**
	 * 取消登入繞過
	 */
	public void cancel() {
		// 判斷UserHttp是否為null，否則會當掉
		if (_userHttp != null)
			_userHttp.cancelLogin();
		
		// The FB request is not aborted here; this flag instead turns its eventual reply into
		// onLoginByPassCancel.
		_isHttpCancel = true;
		_isHttpResponse = false;
	}
	
	/**
	 * 登入繞過 : <br>
	 * 1) : 如果會員已登入，則取消登入bypass<br>
	 * 2+) : 如果會員尚未登入，則查詢 flag = 1, uid, fbuid
	 * 2-1) : 如果flag = 1，會取出使用者帳號密碼進行登入
	 * 3-1) : 取出使用者會員登入帳號密碼<br>
	 * 4-1) : loginname & pwd，不為空值，則執行登入bypass<br>
	 * 2-2) : 如果flag = 2，會取出使用者FB帳號密碼進行登入
	 * 3-2) : 取出使用者FB登入帳號密碼<br>
	 * 4-2) : email & fbuid，不為空值，則執行登入bypass<br>
	 * 2-else) : 上述條件無法達成，則取消登入繞過<br>
	 */
	public void login() {
		if (_global.getUserInfo().getIsLogin() == true) {
			// 決策1)
			if (_listener != null)
				_listener.onLoginByPassCancel();
		} else {
			// A null record means no earlier login was saved, so the bypass is cancelled.
			String[] authenFlag = _appCfgDB.getAuthenFlag();
			if (authenFlag == null) {
				if (_listener != null)
					_listener.onLoginByPassCancel();
			} else {
				// 決策2+)
				int flag = Integer.parseInt(authenFlag[0]);
				// The record holds flag, uid and FB uid as strings in that order; a non-numeric
				// entry throws NumberFormatException out of login to the caller.
				long uid = Long.parseLong(authenFlag[1]);
				long fbuid = Long.parseLong(authenFlag[2]);
				
				// A uid of 0 or less, such as the 0, 0, 0 a successful logout in UserHttp stores,
				// falls through to cancel.
				if (uid > 0) {
					String loginName;
					String pwd;
					String email;
					String[] authenCredentials;
					
					if (flag == 1) {	// 決策2-1)
						authenCredentials = _appCfgDB.getAuthenCredentials();
						
						// Exactly three stored entries are required although only the first two
						// are read; any other length, or an empty name or password, falls through
						// to cancel.
						if (authenCredentials != null && authenCredentials.length == 3) {	// 決策3-1)
							// 決策4-1)
							// DB的使用者會員登入帳號密碼依照順序為 loginname, pwd
							loginName = authenCredentials[0];
							pwd = authenCredentials[1];
							
							if ((loginName != null && loginName.length() > 0) && (pwd != null && pwd.length() > 0)) {	// 決策4-1-1)
								// 執行登入繞過
								doLogin(loginName, pwd);
								// Returning skips the cancel below; the listener has already heard
								// onLoginBypassStart and later hears a finish or a cancel.
								return;
								
							}
						}
					} else if (flag == 2 && fbuid > 0) {	// 決策2-2)
						authenCredentials = _appCfgDB.getAuthenCredentialsFB();
						// The FB path needs a positive FB uid from the flag record and a non-empty
						// email, the only entry read from this record.
						if (authenCredentials != null && authenCredentials.length == 3) {	// 決策3-2)
							// DB的使用者FB登入帳號密碼依照順序為 email, fbuid
							email = authenCredentials[0];
							
							if (email != null && email.length() > 0) {	// 決策4-2)
								// 執行登入繞過
								doLoginFB(email, fbuid);
								return;
							}
						}
					}
				}
				
				// 決策2-else)
				if (_listener != null) {
					_listener.onLoginByPassCancel();
				}
			}
		}
	}
	
	/**
	 * Reuses UserHttp.login, so request, encryption and reply parsing match an interactive login;
	 * onLoginBypassStart fires after the request is queued.
	 */
	private void doLogin(String aLoginName, String aPwd) {
		if (_userHttp == null) {
			_userHttp = new UserHttp(_global, _context);
			_userHttp.setListener(this);
		}
		
		_userHttp.login(aLoginName, aPwd);
		if (_listener != null)
			_listener.onLoginBypassStart();
	}
	
	private void doLoginFB(String aEmail, long aFbuid) {
		// Both flags are reset so a cancel or success from an earlier attempt does not affect this
		// one.
		_isHttpCancel = false;
		_isHttpResponse = false;
		
		if (_aesEncrypt == null)
			_aesEncrypt = new AESEncryption();
		
		String pkgVerName = "";
		try {
			PackageInfo pkgInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
			pkgVerName = pkgInfo.versionName;
		} catch (Exception e) { }
		
		try {		
			RequestParams params = new RequestParams();
			params.put("cmd", "user_login_fb");
			params.put("fb_uid", AESEncryption.bytesToHex(_aesEncrypt.encrypt(Long.toString(aFbuid))));
			params.put("email", AESEncryption.bytesToHex(_aesEncrypt.encrypt(aEmail)));
			params.put("device_name", Util.getDeviceName());
			params.put("os_version", "Android " + Util.getOsReleaseVersion());
			params.put("ts", AESEncryption.bytesToHex(_aesEncrypt.encrypt(Long.toString(Util.getCurrentUnixTimestamp()))));
			params.put("app_version", pkgVerName);
			
			AsyncHttpClient httpClient = new AsyncHttpClient();
			_webAuthenHttpClient = httpClient;
			httpClient.setCookieStore(_global.getCookieStore());
			httpClient.get(_global.getWebConfig().getResServiceUrl(), params, new FBWebAuthenHttpResponseHandler());
			
			if (_listener != null)
				_listener.onLoginBypassStart();
			
			// 設定timer，逾時未回應則自動取消http連線
			if (_runnableWebAuthen == null) {
				// Made once and reused; it cancels only when no successful reply has arrived and
				// cancel was not called.
				_runnableWebAuthen = new Runnable() {
					
					@Override
					public void run() {
						if (_isHttpResponse == false && _isHttpCancel == false && _webAuthenHttpClient != null)
							_webAuthenHttpClient.cancelRequests(_context, true);
					}
				};
			}
			
			if (_handlerWebAuthen == null)
				_handlerWebAuthen = new Handler();
			
			// Removing the pending run first restarts the 12-second window for each request, so an
			// old timer cannot cut a new one short.
			_handlerWebAuthen.removeCallbacks(_runnableWebAuthen);
			_handlerWebAuthen.postDelayed(_runnableWebAuthen, _cancelHttpTimeout);
		} catch (Exception e) { }
	}
	
	private class FBWebAuthenHttpResponseHandler extends JsonHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,	JSONObject response) {
			boolean isSuccess;
			int resultCode;
			try {
				// A cancel request and a login completed meanwhile by another path are both
				// checked before the reply is read, and both are reported as cancel.
				if (_isHttpCancel) {
					if (_listener != null)
						_listener.onLoginByPassCancel();
				} else if (_global.getUserInfo().getIsLogin()) {	// 多一次判斷user是否已經登入
					if (_listener != null)
						_listener.onLoginByPassCancel();
				} else {
					isSuccess = response.getBoolean("IS_SUCCESS");
					resultCode = response.getInt("RESULT_CODE");
					if (isSuccess) {		
						// A successful reply fills the shared user info and stores the FB
						// credentials with flag 2, so the next login takes the FB branch again; a
						// missing key throws into the catch, which reports cancel.
						_isHttpResponse = true;
						// 設定登入自動設定
						_global.getUserInfo().setIsLogin(true);
						_global.getUserInfo().setUserId(response.getLong("UID"));
						_global.getUserInfo().setEmail(response.getString("EMAIL"));
						_global.getUserInfo().setDisplayName(response.getString("LOGIN_NAME"));
						_global.getUserInfo().getUserFacebook().setId(response.getString("FB_UID"));
						_global.getUserInfo().getUserFacebook().setEmail(response.getString("EMAIL"));
						_appCfgDB.setAuthenCredentialsFB(response.getString("EMAIL"), response.getString("FB_UID"));
						
						// 設定最近一次的登入資料
						_appCfgDB.setAuthenFlag(2, response.getLong("UID"), response.getLong("FB_ID"));
					}
					
					if (_listener != null)
						_listener.onLoginBypassFinishFB(isSuccess, resultCode, response);
				}
			} catch (Exception e) {
				if (_listener != null)
					_listener.onLoginByPassCancel();
			}
		}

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
			if (_listener != null)
				_listener.onLoginByPassCancel();
		}
	}

	@Override
	public void onUserTasksHttpError() {
		if (_listener != null)
			_listener.onLoginByPassCancel();
	}

	@Override
	public void onUserTasksFinish(String cmd, boolean aIsSuccess, int aResultCode, JSONObject aJsonObj) {
		// userhttp only process login
		if (cmd.equals("user_login")) {
			try {
				// Only a successful password login stores flag 1 with the new uid and FB uid 0, so
				// the next login replays these credentials.
				if (aIsSuccess) {
					// 設定最近一次的登入資料
					_appCfgDB.setAuthenFlag(1, aJsonObj.getLong("UID"), 0);
				}
			} catch (Exception e) { }
		}
		
		// The result is forwarded for every command, successful or not.
		if (_listener != null)
			_listener.onLoginBypassFinish(aIsSuccess, aResultCode, aJsonObj);
	}
}
