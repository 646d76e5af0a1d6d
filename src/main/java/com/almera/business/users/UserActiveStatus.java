/*
 * Reports to the resource service which device the logged-in user is active on, and asks whether a
 * given user is active on another device. sendActiveStatus schedules a self-repeating runnable
 * that sends user_send_active at once and then every three minutes, until stopSendActiveStatus
 * removes it; replies to those requests are ignored. checkActiveStatus sends user_check_active and
 * hands the parsed answer to the OnUserActiveStatus listener. Failed checks are retried through
 * shared fields holding the last uid and a failure count. Both requests use the app-wide cookie
 * store taken from GlobalData.
 */
package com.almera.business.users;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.almera.model.global.GlobalData;
import com.almera.security.AESEncryption;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 使用者移動狀態
 *
 */
public class UserActiveStatus {
	private GlobalData _global;
	private Context _context;
	private AESEncryption _aesEncrypt;
	private OnUserActiveStatus _listener;
	private PersistentCookieStore _cookieStore;
	private Thread _thread;
	private Handler _handler;
	private boolean _isRunning;
	/**
	 * Uid of the latest checkActiveStatus call, reused when whenFail retries or reports the final
	 * failure.
	 */
	private long _checkActiveStatusUID;
	// http錯誤次數
	private int _checkActiveStatusErrorCount;
	
	public UserActiveStatus (Context context) {
		// The context must be the GlobalData object itself; any other Context makes this cast
		// throw ClassCastException.
		_global = (GlobalData) context;
		_context = context;
		_aesEncrypt = new AESEncryption();
		_cookieStore = _global.getCookieStore();
	}
	
	public void sendActiveStatus() {
		// The Handler is created lazily on the first call and binds to the calling thread's
		// Looper, so that thread must have one; the periodic sends then run on it.
		if (_handler == null)
			_handler = new Handler();
		
		int timeout = 3 * 60 * 1000;	// 3分鐘
		if (_thread == null) {
			_thread = new Thread() {
				
				@Override
				public void run() {
					doSendActiveStatus();
					// Re-posting itself after each send keeps the cycle going: the first run at 0
					// ms, then one every 180000 ms (3 * 60 * 1000).
					_handler.postDelayed(this, timeout);
				}
			};
			_handler.postDelayed(_thread, 0);
		} else {
			// A repeated call drops the pending run and starts a new one at once, so two timers
			// never stack.
			_handler.removeCallbacks(_thread);
			_handler.postDelayed(_thread, 0);
		}
		_isRunning = true;
	}
	
	public interface OnUserActiveStatus {
		void onUserCheckActiveStatus(long aUid, boolean isSuccess, int resultCode, String deviceName, String osVersion, String activeTime);
	}
	
	public void setOnUserActiveStatusListener(OnUserActiveStatus listener) {
		_listener = listener;
	}
	
	public void stopSendActiveStatus() {
		// Only the pending post is removed; a request already sent still completes, and
		// sendActiveStatus can restart the cycle later.
		if (_isRunning) {
			_handler.removeCallbacks(_thread);
			_isRunning = false;
		}
	}
	
	public boolean isRunning() {
		return _isRunning;
	}
	
	// 定時發送目前使用者在哪個裝置上正在看影片
	private void doSendActiveStatus() {
		// Nothing is sent while logged out, but the runnable still re-posts itself, so sending
		// resumes on the first tick after login.
		if (_global.getUserInfo().getIsLogin() == false)
			return;
		
		try {
			RequestParams params = new RequestParams();
			params.put("cmd", "user_send_active");
			params.put("uid", _global.getUserInfo().getUserId());
			params.put("device_name", com.almera.common.Util.getDeviceName());
			params.put("os_version", "Android " + com.almera.common.Util.getOsReleaseVersion());
			params.put("ts", com.almera.common.Util.getCurrentUnixTimestamp());
			
			AsyncHttpClient httpClient = new AsyncHttpClient();
			httpClient.setCookieStore(_cookieStore);
			httpClient.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseHandler_sendActiveStatus());
		} catch (Exception e) { }
	}
	
	// 不回傳回來
	public class HttpResponseHandler_sendActiveStatus extends TextHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
		}
	}
	
	/**
	 * 檢查使用者在哪個裝置上正在看影片
	 * @param aUid 使用者id
	 */
	public void checkActiveStatus(long aUid) {
		// 已登入時只檢查目前登入的使用者
		if (_global.getUserInfo().getIsLogin() == true && _global.getUserInfo().getUserId() != aUid) {
			// When logged out, any uid passes this guard and is checked.
			return;
		}
		
		try {
			// Stored before sending so a failure can retry or report with the same uid; a second
			// check started before the first ends overwrites it.
			_checkActiveStatusUID = aUid;
			
			RequestParams params = new RequestParams();
			params.put("cmd", "user_check_active");
			// Unlike user_send_active, this request sends the uid AES-encrypted and hex-encoded.
			params.put("uid", AESEncryption.bytesToHex(_aesEncrypt.encrypt(Long.toString(aUid))));
			params.put("device_name", com.almera.common.Util.getDeviceName());
			params.put("os_version", "Android " + com.almera.common.Util.getOsReleaseVersion());
			params.put("ts", com.almera.common.Util.getCurrentUnixTimestamp());
			
			AsyncHttpClient httpClient = new AsyncHttpClient();
			httpClient.setCookieStore(_cookieStore);
			httpClient.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseHandler_checkActiveStatus());
		} catch (Exception e) { }
	}
	
	private class HttpResponseHandler_checkActiveStatus extends JsonHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// Any JSON object reply clears the retry count, even if its fields then fail to parse.
			_checkActiveStatusErrorCount = 0;
			boolean isSuccess;
			int resultCode;
			long uid;
			String deviceName;
			String osVersion;
			String activeTime;
			
			try {
				// A missing IS_SUCCESS or RESULT_CODE key throws into the empty catch, so the
				// listener is not called at all.
				isSuccess = response.getBoolean("IS_SUCCESS");
				resultCode = response.getInt("RESULT_CODE");
				uid = 0;
				deviceName = null;
				osVersion = null;
				activeTime = null;
				
				// On success only UID is read; result code 10 carries the other device's name, OS
				// version and active time; any other failure leaves uid 0 and the three strings
				// null.
				if (isSuccess == true)
					uid = response.getLong("UID");
				else if (resultCode == 10) {	// 目前有在其他裝置使用中
					deviceName = response.getString("DEVICE_NAME");
					osVersion = response.getString("OS_VERSION");
					activeTime = response.getString("ACTIVE_TIME");
				}
				
				if (_listener != null)
					_listener.onUserCheckActiveStatus(uid, isSuccess, resultCode, deviceName, osVersion, activeTime);
			} catch (Exception e) { }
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
		public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONArray errorResponse) {
			whenFail();
		}
		
		private void whenFail() {
			// Retries three times, then reports: failures one to three raise the count to 1, 2, 3
			// and resend; the fourth in a row resets it to 0 and calls the listener with isSuccess
			// false and result code 100.
			if (_checkActiveStatusErrorCount < 3) {
				_checkActiveStatusErrorCount++;
				checkActiveStatus(_checkActiveStatusUID);
			} else {
				_checkActiveStatusErrorCount = 0;
				
				if (_listener != null)
					_listener.onUserCheckActiveStatus(_checkActiveStatusUID, false, 100, null, null, null);
			}
		}
	}
}
