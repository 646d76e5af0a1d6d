/*
 * Shows a splash screen while it makes sure a user is logged in and then loads app data. If the
 * user is not logged in, run() starts a UserLoginBypass login. Its cancel and finish callbacks
 * both lead to initialData(), which asks PrepareData to fetch and store data. The result is
 * broadcast as an ACTION_MAIN intent whose FINISH_SPLASHSCREEN extra is true only on success
 * without a user cancel, and the activity then finishes. Two timers run alongside the fetch: one
 * reveals a waiting message at 6.5 s, and the other gives up at 18 s. The back key can also end
 * the wait early.
 */
package com.almera.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almera.business.users.UserLoginBypass;
import com.almera.common.Util;
import com.almera.model.IPrepareDataListener;
import com.almera.model.PrepareData;
import com.almera.model.global.GlobalData;
import com.almera.widget.CircularProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity implements IPrepareDataListener, UserLoginBypass.OnUserLoginBypassListener {
	private String _customMsg;
	private boolean _autoLogin;
	/**
	 * Reset to false by each initialData() and set true by onPrepareDataResult; both delayed
	 * timers read it to decide whether they still need to act.
	 */
	private boolean _isResponse;
	/**
	 * Set by the back key; it forces a successful result to be broadcast as false.
	 */
	private boolean _isUserCancel = false;
	private boolean _isPrepareDataSuccess = false;
	/**
	 * Set only after a successful load; afterwards the back key no longer broadcasts a cancel.
	 */
	private boolean _isLoadDataCompleted;
	private Toast _toastMsg = null;
	private UserLoginBypass _loginByPass;
	private GlobalData _global;
	// Class
	private PrepareData _pd;
	// Form controls
	private ViewGroup _layoutProgress;
	private CircularProgressBar _pgbLoading;
	private TextView _txtMsg;
	private TextView _txtCustomMsg;
	private ImageView _imgLogo;

	public interface SplashScreenOnFinish {
		public void onSplashScreenFinish(boolean isFinish);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_global = ((GlobalData) getApplication());

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		setContentView(R.layout.activity_splashscreen);

		Intent intent = this.getIntent();
		if (intent.hasExtra("CUSTOM_MSG"))
			_customMsg = intent.getStringExtra("CUSTOM_MSG");

		if (intent.hasExtra("AUTO_LOGIN")) {
			_autoLogin = true;
		}

		_layoutProgress = (ViewGroup) this.findViewById(R.id.layoutProgress);
		_pgbLoading = (CircularProgressBar) this.findViewById(R.id.pgbLoading);
		_txtMsg = (TextView) this.findViewById(R.id.txtMsg);
		_txtMsg.setVisibility(View.GONE);
		_imgLogo = (ImageView) this.findViewById(R.id.imgLogo);

		// The custom message view is looked up and shown only for a non-empty CUSTOM_MSG extra, so
		// _txtCustomMsg stays null otherwise.
		if (_customMsg != null && !_customMsg.isEmpty()) {
			_txtCustomMsg = (TextView) findViewById(R.id.txtCustomMsg);
			_txtCustomMsg.setText(_customMsg);
			_txtCustomMsg.setVisibility(View.VISIBLE);
		}

		// The listener is attached before run(), so a fetch started from any path reports back to
		// onPrepareDataResult.
		_pd = new PrepareData(this.getApplication());
		_pd.setListener(this);

		run();

	}

	private void run() {
		if (_global.getUserInfo().getIsLogin() == false) {
			if (_loginByPass == null)
				_loginByPass = new UserLoginBypass(_global, getApplication());
			// The login object is created once and reused on later runs; cancel() is called before
			// each login().
			_loginByPass.setOnUserLoginBypassListener(this);
			_loginByPass.cancel();
			_loginByPass.login();
		}
		else
			initialData();
	}

	private void initialData() {
		_isPrepareDataSuccess = false;
		_isUserCancel = false;
		_pd.fetchAndStoreData();
		_isResponse = false;

		// Handler work on the same thread
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (_isResponse == false)
					_txtMsg.setVisibility(View.VISIBLE);
			}
		}, 6500L);

		// After 18 s with no result, give up: broadcast FINISH_SPLASHSCREEN=false and close,
		// unless back has closed the screen already.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (_isResponse == false && !isFinishing()) {
					Intent i = new Intent(Intent.ACTION_MAIN).putExtra("FINISH_SPLASHSCREEN", false);
					sendBroadcast(i);
					finish();
				}
			}
		}, 18000L);
	}

	@Override
	public void onPrepareDataResult(boolean result) {
		_isPrepareDataSuccess = result;
		_isResponse = true;
		if (_isPrepareDataSuccess) {
			_isLoadDataCompleted = true;

			_pgbLoading.setVisibility(View.GONE);
			_txtMsg.setVisibility(View.GONE);

			// This branch runs only when the load succeeded, so isFinish reduces to the opposite
			// of _isUserCancel.
			boolean isFinish = (_isUserCancel || !_isPrepareDataSuccess) ? false : true;

			Intent i = new Intent(Intent.ACTION_MAIN).putExtra("FINISH_SPLASHSCREEN", isFinish);
			sendBroadcast(i);
			finish();
		}
		else {
			Intent i = new Intent(Intent.ACTION_MAIN).putExtra("FINISH_SPLASHSCREEN", false);
			sendBroadcast(i);
			finish();
		}
	}

	@Override
	protected void onResume() {

		// The progress area stays hidden while the logo slides up. It reappears at 850 ms, just
		// after the 800-long slide that starts at 100 ms.
		_layoutProgress.setVisibility(View.GONE);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The height is read inside the delayed runnable, after layout has run. A 200 px
				// logo moves by -100, half its height.
				Util.animationSlideToTop(_imgLogo, 800, (int) ((_imgLogo.getHeight() * 0.5)) * -1);
			}
		}, 100);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				_layoutProgress.setVisibility(View.VISIBLE);
			}
		}, 850);

		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Cancelling the toast keeps a login error from staying on screen after the activity is
		// destroyed.
		if (_toastMsg != null) {
			_toastMsg.cancel();
			_toastMsg = null;
		}
		if (_pd != null)
			_pd.release();
		// A login still in flight must not go on to load data for a closed screen.
		if (_loginByPass != null)
			_loginByPass.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Volume keys and every key except a first back press go straight to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
			result = super.onKeyDown(keyCode, event);
		else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Before data has loaded, back marks the cancel, releases PrepareData and broadcasts
			// false. The default back handling then closes the screen.
			if (!_isLoadDataCompleted) {
				_isUserCancel = true;
				if (_pd != null)
					_pd.release();

				Intent i = new Intent(Intent.ACTION_MAIN).putExtra("FINISH_SPLASHSCREEN", false);
				sendBroadcast(i);
			}
			result = super.onKeyDown(keyCode, event);
		}
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Asks for a 32-bit RGBA window surface once the window is attached.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onLoginBypassStart() {
	}

	@Override
	public void onLoginByPassCancel() {
		// A cancelled login still goes on to load data.
		initialData();
	}

	@Override
	public void onLoginBypassFinish(boolean isSuccess, int resultCode, JSONObject jsonObj) {
		if (isSuccess == false) {
			String errMsg = null;
			try {
				switch (resultCode) {
				// Duplicated login
				case 10:
					errMsg = getResources().getString(R.string.msg_login_fail_dup_user);
					if (jsonObj.has("DEVICE_NAME") || jsonObj.has("OS_VERSION")) {
						errMsg += getResources().getString(R.string.msg_login_active_device);

						if (jsonObj.has("DEVICE_NAME") && !jsonObj.getString("DEVICE_NAME").trim().isEmpty())
							errMsg += jsonObj.getString("DEVICE_NAME");

						if (jsonObj.has("ACTIVE_TIME") && jsonObj.getInt("ACTIVE_TIME") > 0) {
							// ACTIVE_TIME is in seconds. For example, 90 becomes 90000 ms and is
							// formatted in the device's default time zone.
							long unixSeconds = jsonObj.getInt("ACTIVE_TIME");
							Date dt = new Date(unixSeconds * 1000L); // *1000 is to convert
																		// seconds to
																		// milliseconds
							SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
							String dtStr = df.format(dt);
							errMsg += "\nActive Time: " + dtStr;
						}
					}

					break;
				}

				if (errMsg != null) {
					if (_toastMsg != null)
						_toastMsg.cancel();
					_toastMsg = Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG);
					_toastMsg.show();
				}
			}
			catch (Exception ex) {
			}

		}
		// Data loading starts whatever the login outcome, even after a failure or a JSON error
		// that the catch block swallowed.
		initialData();
	}

	@Override
	public void onLoginBypassFinishFB(boolean isSuccess, int resultCode, JSONObject jsonObj) {
		// The FB variant reuses the same error handling and data loading.
		onLoginBypassFinish(isSuccess, resultCode, jsonObj);
	}

}
