/*
 * Shows a dialog with three tabs: video player choice, app name and version with an update check,
 * and device details (app id and IP address). The constructor builds the non-view helpers,
 * onCreate inflates the layout, wires every listener, builds the helper dialogs and starts a
 * background lookup of this app's version. onStart restores the stored player number into the
 * widgets and the shared app config, then selects tab 0. SelfInstall reports update-check results
 * back through the listener methods, which close the progress dialog; dismiss cancels the pending
 * lookup.
 */
package com.almera.app.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.almera.app.R;
import com.almera.common.Device;
import com.almera.installer.SelfInstall;
import com.almera.lib.video.MXPlayer;
import com.almera.model.AppConfigDB;
import com.almera.model.global.GlobalData;

import java.util.List;

/**
 * Registers itself as the SelfInstall listener in the constructor, so the result of each update
 * check arrives in onApplicationVersionChanged or onApplicationIsUptodate.
 */
public class DialogAppInfo extends Dialog implements
		SelfInstall.SelfInstallListener {
	private Activity _activity;
	private GlobalData _global;
	private SelfInstall _selfInstall;

	private ViewGroup _layoutWrapper;
	private ViewGroup _layoutContent;
	private ViewGroup _layoutVideoPlayerSetting;
	private ViewGroup _layoutDialotWrapper;
	private ViewGroup _layoutDeviceWrapper;

	private TextView _txtAppInfo;
	private TextView _txtAppId;
	private TextView _txtIP;

	// tabs
	private TabItemClickListener _tabClickListener;
	/**
	 * The three tab arrays are parallel: index i of _tabs, _txtTabTitles and _tabContents belong
	 * to the same tab, and setSelectedTab relies on that shared order.
	 */
	private TextView[] _txtTabTitles;
	private ViewGroup[] _tabs;
	private ViewGroup[] _tabContents;

	// check for update dialog
	private ProgressDialog _progressDlg;
	private AlertDialog _alertDlg;
	private Button _btnCloseDialog;
	private Button _btnCheckForUpdate;
	/**
	 * Set only when the background lookup finds a matching package; otherwise it stays null.
	 */
	private PKInfo _pkInfo;
	private GetPackageInfoAsync _getPkInfoAsync;
	
	/**
	 * Holds the persisted player number; every change is also copied into the global app config so
	 * the running app and later launches agree.
	 */
	private AppConfigDB _appCfgDb;
	private ToggleButton _toggleBtnVideoPlayerNo;
	private RadioGroup _rdoPlayersGroup;
	private RadioButton _rdoAppPlayer;
	private RadioButton _rdoMXPlayer;
	/**
	 * Created lazily on the first click of the MX Player radio button.
	 */
	private MXPlayer _mxPlayer;
	private AlertDialog _dialogGooglePlay;

	/**
	 * Only the non-view collaborators are made here; _global and all widgets stay null until
	 * onCreate runs.
	 */
	public DialogAppInfo(Activity activity) {
		super(activity, R.style.dialogStyle);
		_activity = activity;
		_selfInstall = new SelfInstall(_activity);
		_selfInstall.setListener(this);
		_appCfgDb = new AppConfigDB(activity.getApplicationContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_app_info);

		// The cast assumes the activity's Application object is a GlobalData.
		this._global = (GlobalData) _activity.getApplication();

		_layoutWrapper = (ViewGroup) this.findViewById(R.id.layoutWrapper);
		// Alpha ranges from 0 to 255, so 0xA2 (162) leaves the wrapper about 64% opaque and 0xBF
		// (191) leaves the content about 75% opaque.
		_layoutWrapper.getBackground().setAlpha(0xA2);
		_layoutContent = (ViewGroup) this.findViewById(R.id.layoutContent);
		_layoutContent.getBackground().setAlpha(0xBF);
		_layoutVideoPlayerSetting = (ViewGroup) this
				.findViewById(R.id.layoutVideoPlayerSetting);
		_layoutDialotWrapper = (ViewGroup) this
				.findViewById(R.id.layoutDialotWrapper);
		_layoutDeviceWrapper = (ViewGroup) this
				.findViewById(R.id.layoutDeviceWrapper);
		_txtAppInfo = (TextView) this.findViewById(R.id.txtAppInfo);
		_txtAppId = (TextView) this.findViewById(R.id.txtAppId);
		_txtIP = (TextView) this.findViewById(R.id.txtIP);
		_txtAppId.setText(Device.getAppId());
		_txtIP.setText(Device.getIPAddress(true));

		// Built once and reused for every update check; the back key cancels it, but touching
		// outside it does not.
		_progressDlg = new ProgressDialog(_activity);
		_progressDlg.setTitle(_activity.getResources().getString(
				R.string.app_check_for_update_title)
				+ "\t");
		_progressDlg.setMessage(_activity.getResources().getString(
				R.string.app_check_for_update_title)
				+ "\t\t\t\n");
		_progressDlg.setIcon(R.drawable.ic_install);
		_progressDlg.setCancelable(true);
		_progressDlg.setCanceledOnTouchOutside(false);

		_alertDlg = new AlertDialog.Builder(_activity).create();
		_alertDlg.setIcon(R.drawable.ic_install);
		_alertDlg.setTitle(_activity.getResources().getString(
				R.string.app_check_for_update_title));
		// The handler is empty because an AlertDialog button already closes the dialog when
		// clicked.
		_alertDlg.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		_btnCloseDialog = (Button) this.findViewById(R.id.btnCloseDialog);
		_btnCheckForUpdate = (Button) this.findViewById(R.id.btnCheckForUpdate);

		_btnCloseDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogAppInfo.this.dismiss();
			}
		});
		_btnCheckForUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message is reset on every click because onApplicationVersionChanged
				// overwrites it with version text from the previous check.
				_selfInstall.checkSoftwareUpdate();
				_progressDlg
						.setMessage(_activity.getResources().getString(
								R.string.app_check_for_update_title)
								+ "\t\t\t\n");
				_progressDlg.show();
			}
		});

		_toggleBtnVideoPlayerNo = (ToggleButton) this.findViewById(R.id.toggleBtnVideoPlayerNo);
		_toggleBtnVideoPlayerNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToggleButton toggleBtn = (ToggleButton)v;
				// Checked means the in-app player (1) and unchecked means MX Player (2); the value
				// goes to both the database and the global config.
				boolean bIsAppPlayer = toggleBtn.isChecked();
				// 1 = app player, 2 = MX Player
				if(bIsAppPlayer) {
					_appCfgDb.setVideoPlayerNo(1);
					_global.getAppConfig().setVideoPlayerNo(1);
				}
				else {
					_appCfgDb.setVideoPlayerNo(2);
					_global.getAppConfig().setVideoPlayerNo(2);
				}
			}
		});
		
		_rdoPlayersGroup  = (RadioGroup)this.findViewById(R.id.rdoPlayersGroup);
		_rdoAppPlayer = (RadioButton)this.findViewById(R.id.rdoAppPlayer);
		_rdoMXPlayer = (RadioButton)this.findViewById(R.id.rdoMXPlayer);
		_rdoAppPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes only while checked, so clicking an already checked button just stores the
				// same value again.
				if(_rdoAppPlayer.isChecked()) {
					_appCfgDb.setVideoPlayerNo(1);
					_global.getAppConfig().setVideoPlayerNo(1);
				}
			}
		});
		_rdoMXPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_mxPlayer == null)
					_mxPlayer = new MXPlayer(_activity);
				// If MX Player is missing, the selection reverts to the app player, nothing is
				// saved, and the store prompt is shown instead.
				if(!_mxPlayer.isMXPlayerInstall(true)) {
					_rdoAppPlayer.setChecked(true);
					// _dialogGooglePlay is assigned later in onCreate, but clicks are dispatched
					// only after onCreate returns, so it exists by the time this runs.
					_dialogGooglePlay.show();
				}
				else {
					if(_rdoMXPlayer.isChecked()) {
						_appCfgDb.setVideoPlayerNo(2);
						_global.getAppConfig().setVideoPlayerNo(2);
					}
				}
			}
		});
		
		_dialogGooglePlay = new AlertDialog.Builder(_activity).create();
		_dialogGooglePlay.setIcon(R.drawable.ic_install);
		_dialogGooglePlay.setTitle(_activity.getResources().getString(R.string.mxplayer_notfound));
		_dialogGooglePlay.setMessage(_activity.getResources().getString(R.string.mxplayer_notfound));
		_dialogGooglePlay.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opening the market URI throws when no app can handle it; the dialog is then
				// closed and focus goes back to the app-player radio button.
				try {
					_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
				}
				catch (Exception e) {
					_dialogGooglePlay.dismiss();
					_rdoAppPlayer.setChecked(true);
					_rdoAppPlayer.requestFocusFromTouch();
					_rdoAppPlayer.requestFocus();
				}
			}
		});
		
		// Tab indices: 0 is video settings, 1 is app info, 2 is device.
		_tabs = new ViewGroup[3];
		this._tabs[0] = (ViewGroup) this.findViewById(R.id.tab1);
		this._tabs[1] = (ViewGroup) this.findViewById(R.id.tab2);
		this._tabs[2] = (ViewGroup) this.findViewById(R.id.tab3);
		_tabClickListener = new TabItemClickListener();
		_tabs[0].setOnClickListener(_tabClickListener);
		_tabs[1].setOnClickListener(_tabClickListener);
		_tabs[2].setOnClickListener(_tabClickListener);

		_txtTabTitles = new TextView[3];
		_txtTabTitles[0] = (TextView) this
				.findViewById(R.id.txtTabVideoSettingTitle);
		_txtTabTitles[1] = (TextView) this
				.findViewById(R.id.txtTabAppInfoTitle);
		_txtTabTitles[2] = (TextView) this
				.findViewById(R.id.txtTabAppDeviceTitle);
		// The order must match _tabs and _txtTabTitles, because setSelectedTab pairs them by
		// index.
		_tabContents = new ViewGroup[] { _layoutVideoPlayerSetting,
				_layoutDialotWrapper, _layoutDeviceWrapper };
		
		// Explicit focus targets let D-pad or remote navigation move between the radios, the
		// buttons and the tabs.
		_rdoAppPlayer.setNextFocusLeftId(R.id.tab2);
		_rdoAppPlayer.setNextFocusRightId(R.id.rdoMXPlayer);
		
		_rdoMXPlayer.setNextFocusLeftId(R.id.rdoAppPlayer);
		_rdoMXPlayer.setNextFocusRightId(R.id.btnCloseDialog);
		
		_btnCloseDialog.setNextFocusDownId(R.id.tab1);
		_btnCloseDialog.setNextFocusLeftId(R.id.rdoMXPlayer);
		_btnCloseDialog.setNextFocusRightId(R.id.tab1);

		_btnCheckForUpdate.setNextFocusLeftId(R.id.tab2);
		_btnCheckForUpdate.setNextFocusRightId(R.id.btnCloseDialog);

		// get app package info
		_getPkInfoAsync = new GetPackageInfoAsync();
		_getPkInfoAsync.execute();
	}

	/**
	 * Resets every tab to the unselected look, then highlights the chosen index and shows only its
	 * content. For example, setSelectedTab(1) hides contents 0 and 2 and shows content 1 with
	 * my_tab_button_2.
	 */
	private void setSelectedTab(int tabToSelect) {
		for (ViewGroup tab : _tabs) {
			tab.setBackgroundDrawable(_activity.getResources().getDrawable(
					R.drawable.my_tab_button_1));
		}
		for (TextView title : _txtTabTitles) {
			title.setTextColor(_activity.getResources().getColor(
					R.color.tab_button_fg));
		}
		int tabContentIdx = 0;
		for (ViewGroup contentTab : _tabContents) {
			if (tabToSelect == tabContentIdx) {
				this._tabs[tabContentIdx].setBackgroundDrawable(_activity
						.getResources()
						.getDrawable(R.drawable.my_tab_button_2));
				this._txtTabTitles[tabContentIdx].setTextColor(_activity
						.getResources().getColor(R.color.tab_button_select_fg));
				if (contentTab != null)
					contentTab.setVisibility(View.VISIBLE);
			} else {
				if (contentTab != null)
					contentTab.setVisibility(View.GONE);
			}
			// A null content entry ends the loop after its index is styled, so any later tabs keep
			// their previous visibility.
			if (contentTab == null)
				break;

			tabContentIdx += 1;
		}

	}

	/**
	 * Runs synchronously on the calling thread. It scans every installed package and returns the
	 * first whose label equals the app_name string, or null if none match.
	 */
	private PKInfo getPackageInfo() {
		PKInfo pkInfo = null;
		List<PackageInfo> pkInfoList = _activity.getPackageManager()
				.getInstalledPackages(0);
		for (PackageInfo pInfo : pkInfoList) {

			// Packages without a versionName are skipped before their label is loaded.
			if (pInfo.versionName != null) {
				String appName = pInfo.applicationInfo
						.loadLabel(_activity.getPackageManager()).toString();
				if (appName.equals(_activity.getString(R.string.app_name))) {
					pkInfo = new PKInfo(appName, pInfo.packageName,
							pInfo.versionName, pInfo.versionCode);
					break;
				}
			}
		}
		return pkInfo;
	}

	@Override
	protected void onStart() {
		// Any stored value other than 1 is shown as MX Player and normalised to 2 in the global
		// config; the database itself is not rewritten.
		int videoplayerno = _appCfgDb.getVideoPlayerNo();
		if(videoplayerno == 1) {
			_toggleBtnVideoPlayerNo.setChecked(true);
			_rdoAppPlayer.setChecked(true);
			_global.getAppConfig().setVideoPlayerNo(1);
		}
		else {
			_toggleBtnVideoPlayerNo.setChecked(false);
			_rdoMXPlayer.setChecked(true);
			_global.getAppConfig().setVideoPlayerNo(2);
		}
		// Tab 0 is selected on every start, whichever tab was open when the dialog was last
		// closed.
		setSelectedTab(0);// Start select first tab.
		super.onStart();
	}

	// <!--SelfInstallListener-->
	@Override
	public void onApplicationVersionChanged(SelfInstall.SelfInstallEventArgs arg) {
		// Builds text such as "<update message> V. 2.1" from the newest version name, then closes
		// the progress dialog.
		this._progressDlg.setMessage(_activity.getResources().getString(
				R.string.app_update_msg_1)
				+ " V. "
				+ arg.getLastVersionName() + "\t\t\t\n");
		this._progressDlg.dismiss();
	}

	@Override
	public void onApplicationIsUptodate() {
		// Reuses the single _alertDlg, so its message is replaced on each up-to-date result.
		this._progressDlg.dismiss();
		this._alertDlg
				.setMessage(_activity.getResources().getString(
						R.string.app_my_app_uptodate) + "\t\t\t\n");
		this._alertDlg.show();
	}

	// <!--SelfInstallListener-->

	@Override
	public void dismiss() {
		// The null check covers a dismiss before onCreate has run. cancel(true) interrupts a
		// running lookup, and AsyncTask then calls onCancelled instead of onPostExecute, so a
		// dismissed dialog gets no result.
		if (_getPkInfoAsync != null) {
			_getPkInfoAsync.cancel(true);
		}
		super.dismiss();
	}

	public void onPackageInfo(PKInfo pkInfo) {
		// A null result (no label matched) leaves the text and _pkInfo unchanged.
		if (pkInfo != null) {
			_pkInfo = pkInfo;
			this._txtAppInfo.setText(_pkInfo.getAppName() + " V."
					+ _pkInfo.getVersionName());
		}
	}

	/**
	 * Get package info.
	 */
	private class GetPackageInfoAsync extends AsyncTask<Void, PKInfo, PKInfo> {
		/**
		 * Runs on a worker thread and applies the same matching as getPackageInfo: the first
		 * package in list order with a versionName and a label equal to app_name wins.
		 */
		@Override
		protected PKInfo doInBackground(Void... param) {
			PKInfo pkInfo = null;
			List<PackageInfo> pkInfoList = _activity.getPackageManager()
					.getInstalledPackages(0);
			for (PackageInfo pInfo : pkInfoList) {

				if (pInfo.versionName != null) {
					String appName = pInfo.applicationInfo.loadLabel(
							_activity.getPackageManager()).toString();
					if (appName.equals(_activity
							.getString(R.string.app_name))) {
						pkInfo = new PKInfo(appName, pInfo.packageName,
								pInfo.versionName, pInfo.versionCode);
						break;
					}
				}
			}
			return pkInfo;
		}

		@Override
		protected void onPostExecute(PKInfo result) {
			// Delivered on the main thread, so updating the TextView from here is allowed.
			onPackageInfo(result);
		}
	}

	/**
	 * Value holder filled once through the constructor; the class exposes only getters.
	 */
	class PKInfo {
		private String _appName;
		private String _packageName;
		private String _versionName;
		private int _versionCode;

		public PKInfo(String appName, String packageName, String versionName,
				int versionCode) {
			this._appName = appName;
			this._packageName = packageName;
			this._versionName = versionName;
			this._versionCode = versionCode;
		}

		public String getAppName() {
			return _appName;
		}

		public String getPackageName() {
			return _packageName;
		}

		public String getVersionName() {
			return _versionName;
		}

		public int getVersionCode() {
			return _versionCode;
		}
	}
	
	/**
	 * TabItemClickListener
	 */
	public class TabItemClickListener implements View.OnClickListener {
		private int _selectedTabIndex = 0;
		private int _prevTabIndex = 0;

		public int getSelectedTabIndex() {
			return _selectedTabIndex;
		}

		@Override
		public void onClick(View v) {
			// Maps the clicked view's id to a tab index; any other id falls back to tab 0.
			int id = v.getId();
			if (id == R.id.tab1) {
				setSelectedTab(0);
			} else if (id == R.id.tab2) {
				setSelectedTab(1);
			} else if (id == R.id.tab3) {
				setSelectedTab(2);
			} else {
				setSelectedTab(0);
			}

		}
	}
}
