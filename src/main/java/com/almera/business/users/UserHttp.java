/*
 * Sends the register, login and logout commands to the resource service and turns their JSON
 * replies into changes to the shared user state in GlobalData and the stored login settings in
 * AppConfigDB. Each command first cancels its own earlier client, then builds RequestParams,
 * attaches the app-wide cookie store and sends with a HttpResponseHandler. Every JSON object reply
 * goes to parseJSONResponse, which branches on the CMD field of the reply, updates state and then
 * notifies the single UserTasksListener. Transport failures and replies missing required fields
 * both end in onUserTasksHttpError.
 */
package com.almera.business.users;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.almera.common.Device;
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
 * 使用者http連線
 *
 */
public class UserHttp {
	
	private GlobalData _global;
	private Context _context;
	/**
	 * Holds the stored credentials, authentication flag and module settings that parseJSONResponse
	 * reads and resets.
	 */
	private AppConfigDB _appConfigDB;
	private AESEncryption _aesEncrypt;
	/**
	 * The last client created for each command, kept so the matching cancel method can abort it.
	 */
	private AsyncHttpClient _httpClientsLogin;
	private AsyncHttpClient _httpClientsLogout;
	private AsyncHttpClient _httpClientsRegister;
	private UserTasksListener _listener;
	
	// 註冊、登入、登出 task 的 listener
	public interface UserTasksListener {
		void onUserTasksHttpError();
		/**
		 * cmd is the CMD value read from the reply, and aJsonObj is the whole reply object.
		 */
		void onUserTasksFinish(String cmd, boolean aIsSuccess, int aResultCode, JSONObject aJsonObj);
	}
	
	public UserHttp(GlobalData aGlobal, Context aContext) {
		_global = aGlobal;
		_appConfigDB = new AppConfigDB(aContext);
		_aesEncrypt = new AESEncryption();
		_context = aContext;
	}
	
	/**
	 * 設定 UserTasks Listener
	 * @param listener
	 */
	public void setListener(UserTasksListener listener) {
		_listener = listener;
	}
	
	/**
	 * 執行登入動作
	 * @param aLoginName
	 * @param aPwd
	 */
	public void login(String aLoginName, String aPwd) {
		try {
			// Any earlier login still running on the saved client is cancelled before the new one
			// starts.
			cancelLogin();
			
			String pkgVerName = "";
			try {
				// The app's version name is sent as app_version; if the lookup fails, an empty
				// string is sent instead.
				PackageInfo pkgInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
				pkgVerName = pkgInfo.versionName;
			} catch (Exception myEx) {}
			 
			
			RequestParams params = new RequestParams();
			params.put("cmd", "user_login");
			// Timestamp, login name, password and app id are each AES-encrypted and hex-encoded;
			// device name, OS version and app version are sent as plain text.
			params.put("ts", AESEncryption.bytesToHex(_aesEncrypt.encrypt(Long.toString(com.almera.common.Util.getCurrentUnixTimestamp()))));
			params.put("login_name", AESEncryption.bytesToHex(_aesEncrypt.encrypt(aLoginName)));
			params.put("pwd", AESEncryption.bytesToHex(_aesEncrypt.encrypt(aPwd)));
			params.put("device_name", com.almera.common.Util.getDeviceName());
			params.put("os_version", "Android " + com.almera.common.Util.getOsReleaseVersion());
			params.put("app_version", pkgVerName);
			params.put("app_id", AESEncryption.bytesToHex(_aesEncrypt.encrypt(Device.getAppId())));
			
			AsyncHttpClient httpClient = new AsyncHttpClient();
			_httpClientsLogin = httpClient;
			httpClient.setCookieStore(_global.getCookieStore());
			// The result arrives later in HttpResponseHandler; an exception while building the
			// request is only printed, and the listener hears nothing.
			httpClient.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 取消登入
	 */
	public void cancelLogin() {
		if (_httpClientsLogin != null)
			_httpClientsLogin.cancelRequests(_context, true);
	}
	
	/**
	 * 執行會員註冊動作
	 * @param aLoginName
	 * @param aPwd
	 */
	public void register(String aLoginName, String aPwd) {
		try {
			cancelRegister();
			
			String pkgVerName = "";
			try {
				PackageInfo pkgInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
				pkgVerName = pkgInfo.versionName;
			} catch (Exception myEx) {}
			
			RequestParams params = new RequestParams();
			params.put("cmd", "user_register");
			params.put("ts", AESEncryption.bytesToHex(_aesEncrypt.encrypt(Long.toString(com.almera.common.Util.getCurrentUnixTimestamp()))));
			params.put("login_name", aLoginName);
			params.put("pwd", aPwd);
			params.put("device_name", com.almera.common.Util.getDeviceName());
			params.put("os_version", "Android " + com.almera.common.Util.getOsReleaseVersion());
			params.put("app_version", pkgVerName);
			
			AsyncHttpClient httpClient = new AsyncHttpClient();
			// Stored before sending so cancelRegister can abort this request.
			_httpClientsRegister = httpClient;
			httpClient.setCookieStore(_global.getCookieStore());
			// Posted, so that the login name and password stay out of the URL.
			httpClient.post(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseHandler());
		} catch (Exception e) {}
	}
	
	/**
	 * 取消註冊
	 */
	public void cancelRegister() {
		if (_httpClientsRegister != null)
			_httpClientsRegister.cancelRequests(_context, true);
	}
	
	/**
	 * 執行登出動作
	 */
	public void logout() {
		cancelLogout();
		
		RequestParams params = new RequestParams();
		params.put("cmd", "user_logout");
		// Not wrapped in try/catch like login and register, so an exception while building or
		// sending reaches the caller.
		params.put("uid", _global.getUserInfo().getUserId());
		
		AsyncHttpClient httpClient = new AsyncHttpClient();
		_httpClientsLogout = httpClient;
		httpClient.setCookieStore(_global.getCookieStore());
		httpClient.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseHandler());
	}
	
	/**
	 * 取消登出
	 */
	public void cancelLogout() {
		if (_httpClientsLogout != null)
			_httpClientsLogout.cancelRequests(_context, true);
	}
	
	public void forgotPassword(String aEmail) {
		cancelForgotPassword();
		
		RequestParams params = new RequestParams();
		params.put("cmd", "user_forgot_pwd");
		params.put("email", aEmail);
	}
	
	public void cancelForgotPassword() {
		
	}
	
	/**
	 * CMD, IS_SUCCESS and RESULT_CODE are read first; if any is missing, the catch reports
	 * onUserTasksHttpError instead of onUserTasksFinish.
	 */
	private void parseJSONResponse(JSONObject aJSONResponse) {
		try {
			String cmd = aJSONResponse.getString("CMD");
			boolean isSuccess = aJSONResponse.getBoolean("IS_SUCCESS");
			int resultCode = aJSONResponse.getInt("RESULT_CODE");
			
			if (cmd.equals("user_logout")) {	// 登出回傳
				// Only a successful logout clears cookies, in-memory user info and stored
				// credentials; a failed one reaches the listener below with nothing reset.
				if (isSuccess == true) {
					_global.getCookieStore().clear();
					_global.getUserInfo().reset();
					// 重設本機資料庫使用者登入設定
					_appConfigDB.resetAuthenCredentials();
					_appConfigDB.resetAuthenCredentialsFB();
					_appConfigDB.setAuthenFlag(0, 0, 0);
					
					// Other components learn of the logout through this ACTION_MAIN broadcast
					// carrying USER_TASKS = LOGOUT_SUCCESS.
					Intent it = new Intent(Intent.ACTION_MAIN).putExtra("USER_TASKS", "LOGOUT_SUCCESS");
					_context.sendBroadcast(it);
				}
			} else if (cmd.equals("user_login")) {	// 登入回傳
				if (isSuccess == true) {
					long uid = aJSONResponse.getLong("UID");
					_global.getUserInfo().setUserId(uid);
					_global.getUserInfo().setIsLogin(true);
					_global.getUserInfo().setDisplayName(aJSONResponse.getString("LOGIN_NAME"));
					
					// 檢查是否顯示18禁的電影
					int enable18 = Integer.parseInt(_appConfigDB.getConfig("MODULE_ENABLE", "MOVIE_18"));
					// The 18+ menu is shown only when both stored settings parse to 1; a value
					// that is not an integer throws, and the catch reports onUserTasksHttpError
					// instead of onUserTasksFinish.
					int show18 = Integer.parseInt(_appConfigDB.getConfig("CONFIG_OVERRIDE", "SHOW_18_MOVIES"));
					if (enable18 == 1 && show18 == 1)
						_global.getUserInfo().setShow18Menu(true);
					else
						_global.getUserInfo().setShow18Menu(false);
				}
			} else if (cmd.equals("user_register")) {	// 註冊回傳
				if (isSuccess == true) {
					// A registration can succeed without logging in; user id and name are taken
					// only when the reply's IS_LOGIN is true.
					_global.getUserInfo().setIsLogin(aJSONResponse.getBoolean("IS_LOGIN"));
					if (_global.getUserInfo().getIsLogin()) {
						_global.getUserInfo().setUserId(aJSONResponse.getLong("UID"));
						_global.getUserInfo().setDisplayName(aJSONResponse.getString("LOGIN_NAME"));
						
						// 檢查是否顯示18禁的電影
						int enable18 = Integer.parseInt(_appConfigDB.getConfig("MODULE_ENABLE", "MOVIE_18"));
						int show18 = Integer.parseInt(_appConfigDB.getConfig("CONFIG_OVERRIDE", "SHOW_18_MOVIES"));
						if (enable18 == 1 && show18 == 1)
							_global.getUserInfo().setShow18Menu(true);
						else
							_global.getUserInfo().setShow18Menu(false);
					}
				}
			}
			
			// The listener hears every parsed reply, successful or not, after the shared state has
			// already been updated.
			if (_listener != null)
				_listener.onUserTasksFinish(cmd, isSuccess, resultCode, aJSONResponse);
		} catch (Exception e) {
			if (_listener != null)
				_listener.onUserTasksHttpError();
		}
	}
	
	/**
	 * All three onFailure overloads, one per error body type, only notify the listener and leave
	 * user state unchanged.
	 */
	private class HttpResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			parseJSONResponse(response);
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
				_listener.onUserTasksHttpError();
		}
	};
}
