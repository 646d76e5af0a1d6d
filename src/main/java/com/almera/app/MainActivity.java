/*
 * Runs the home screen: a TV menu grid and a movie menu grid under three tabs, a toolbar of
 * dialogs, a network-error panel and an overlay that takes channel numbers from a remote. On
 * create it checks the connection and either shows the error panel with a refresh button or hands
 * off to a splash activity. The splash activity reports back by broadcast, and the receiver then
 * fills the grids through renderMenu and, for a logged-in user, starts the active-status sender.
 * setSelectedTab writes currTabIndex, and onResume and the config broadcast read it back. A paid
 * channel chosen on the overlay routes the user to a top-up, login or dealer dialog, and their
 * listener callbacks start the matching activity.
 */
package com.almera.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almera.app.info.DialogAppInfo;
import com.almera.app.nav.DialogUserMenu;
import com.almera.app.nav.MenuItemData;
import com.almera.app.nav.MenuMovieAdapter;
import com.almera.app.nav.MenuTVAdapter;
import com.almera.business.channels.ChannelData;
import com.almera.business.movies.DialogMovieSearch;
import com.almera.business.packages.DialogTopupSelection;
import com.almera.business.users.DialogLoginSelection;
import com.almera.business.users.DialogUserDealer;
import com.almera.business.users.UserActiveStatus;
import com.almera.common.Connectivity;
import com.almera.common.DialogStickyNote;
import com.almera.common.Util;
import com.almera.installer.SelfInstall;
import com.almera.model.AppConfigDB;
import com.almera.model.UserData;
import com.almera.model.global.GlobalData;
import com.almera.remoteControls.RemoteControl;
import com.almera.remoteControls.RemoteControlDisplay;

import java.io.File;

public class MainActivity extends Activity implements
		DialogMovieSearch.SearchButtonClickListener, DialogInterface.OnDismissListener,
		RemoteControlDisplay.OnRemoteControlListener, DialogTopupSelection.DialogTopupSelectionListener,
		DialogLoginSelection.DialogLoginSelectionListener {
	private static final String PREF_KEY_SHORTCUT_ADDED = "PREFS_FOOTBALLHD_SHORTCUT_ADDED";
	public static final String PREFS_NAME = "PREFS_FOOTBALLHD_SHORTCUT";
	private DialogAppInfo dialogAppInfo;
	private ImageButton btnAppInfo;
	private GridView grdMenuTV;
	private GridView grdMenuMovie;
	/**
	 * Set to true by the first back press and cleared by a timer 3500 ms later. A second back
	 * press while it is true goes on to the default handling.
	 */
	private boolean _pressBackToExit;

	private TableLayout tblTabs;
	/**
	 * Holds two entries while tabs holds three. The schedules tab at index 2 has no content panel,
	 * so setSelectedTab checks indexes against this length.
	 */
	private ViewGroup[] tabContents;
	private ViewGroup[] tabs;
	private TabItemClickListener tabClickListener;
	private ImageButton btnMovieSearch;

	private DialogMovieSearch dialogMovieSearch;
	private IntentFilter mainActionFilter;
	private BroadcastReceiver bReceiver;

	private RemoteControl remoteControl;
	private RemoteControlDisplay remoteControlDisplay;
	private GlobalData _global;
	private ImageButton _btnNavUmenu;
	private DialogUserMenu dialogUserMenu;
	private UserData userData;
	private ViewGroup layoutWrapper;
	private ImageButton btnRefresh;
	private ViewGroup layoutNetworkError;
	private ImageButton btnOverflowRefresh;
	private TextView txtNetworkErrorInfo;
	private AppConfigDB appCfgDb;
	private UserActiveStatus userActiveStatus;
	private DialogStickyNote dialogStickyNote;
	private DialogTopupSelection dialogTopupSelection;
	private DialogLoginSelection dlgLoginSelection;
	private DialogUserDealer dialogUserDealer;

	private MenuMovieAdapter _menuMovieAdapter;
	private MenuTVAdapter _menuTVAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.activity_main);
		_global = (GlobalData) getApplication();
		userData = new UserData(getApplication());
		appCfgDb = new AppConfigDB(getApplication());
		userActiveStatus = new UserActiveStatus(getApplication());

		grdMenuTV = (GridView) findViewById(R.id.grdMenuTV);
		grdMenuMovie = (GridView) findViewById(R.id.grdMenuMovie);
		grdMenuTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				MenuItemData playlist = (MenuItemData) adapterView
						.getItemAtPosition(position);
				Intent intent = null;
				// A menu id of -1 opens the channel list with no category. Any other id opens
				// ChannelActivity filtered by that id as CAT_ID.
				if (playlist.getMenuId() == -1) {
					intent = new Intent(MainActivity.this,
							ChannelsActivity.class);
				} else {
					intent = new Intent(MainActivity.this,
							ChannelActivity.class);
					intent.putExtra("CAT_ID", playlist.getMenuId());
				}
				if (intent != null)
					startActivity(intent);
			}
		});
		grdMenuMovie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				MenuItemData playlist = (MenuItemData) adapterView
						.getItemAtPosition(position);
				Intent intent = new Intent(MainActivity.this,
						MovieActivity.class);
				intent.putExtra("CAT_ID", playlist.getMenuId());
				intent.putExtra("TITLE", playlist.getMenuTitle());
				// Hands over the adapter's whole movie menu as a JSON string. This needs
				// _menuMovieAdapter to be set, which holds once renderMenu has given the grid its
				// adapter, since the grid has no items to click before then.
				intent.putExtra("JSON_STR_MOVIE_MENU", _menuMovieAdapter
						.getJSONMovieMenu().toString());
				startActivity(intent);
			}
		});

		tblTabs = (TableLayout) findViewById(R.id.tblTabs);
		// All three tab headers share one listener, which maps the clicked view's id to an index.
		tabs = new ViewGroup[3];
		tabs[0] = (ViewGroup) findViewById(R.id.tab1);
		tabs[1] = (ViewGroup) findViewById(R.id.tab2);
		tabs[2] = (ViewGroup) findViewById(R.id.tab3);
		tabs[0].setClickable(true);
		tabs[1].setClickable(true);
		tabs[2].setClickable(true);
		tabClickListener = new TabItemClickListener();
		tabs[0].setOnClickListener(tabClickListener);
		tabs[1].setOnClickListener(tabClickListener);
		tabs[2].setOnClickListener(tabClickListener);
		tabContents = new ViewGroup[2];
		tabContents[0] = (ViewGroup) findViewById(R.id.layoutContentTV);
		tabContents[1] = (ViewGroup) findViewById(R.id.layoutContentMovie);

		layoutNetworkError = (ViewGroup) findViewById(R.id.layoutNetworkError);
		layoutWrapper = (ViewGroup) findViewById(R.id.layoutWrapper);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		txtNetworkErrorInfo = (TextView) findViewById(R.id.txtNetworkErrorInfo);

		dialogStickyNote = new DialogStickyNote(this);
		dialogStickyNote.setTitle("ประกาศ ปรับปรุงระบบ");
		dialogStickyNote
				.setMessage("ปิดปรับปรุงระบบดูหนังทั้งหมดตั้งแต่เวลา 12.00 - 18.00 น");

		remoteControl = new RemoteControl();
		remoteControlDisplay = (RemoteControlDisplay) findViewById(R.id.remoteControlDisplay);
		remoteControlDisplay.setOnRemoteControlListener(this);

		// Runs before the receiver and the splash hand-off, so the first-launch flag is already
		// false when other code reads it.
		checkFirstLaunch();

		mainActionFilter = new IntentFilter("android.intent.action.MAIN");
		// Checks the extras in a fixed order, so an intent that carries several of the known
		// extras runs only the first branch that matches.
		bReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("FINISH_SPLASHSCREEN")) {
					boolean isOK = intent.getBooleanExtra("FINISH_SPLASHSCREEN",
							false);
					if (isOK) {
						// Copies the stored validity timestamp into the global user info before
						// renderMenu reads the user state.
						_global.getUserInfo().setValidDateUnixTS(
								userData.getValidateDateUnixTS());
						// The listener's index is only ever 0 or 1, because it is never updated
						// for the schedules tab.
						renderMenu(tabClickListener.getSelectedTabIndex());
						dialogUserMenu.refresh();
						if(_global.getUserInfo().getIsLogin())
						{
							// Skips the call when the sender is already running, so a repeated
							// splash result does not start a second one.
							if(!userActiveStatus.isRunning())
							{
								userActiveStatus.sendActiveStatus();
							}
						}
					} else {
						// The splash activity reported a failed download. The message goes into
						// the error panel, the menus are hidden and the refresh button is offered.
						txtNetworkErrorInfo
								.setText(getString(R.string.msg_download_data_incompleted));
						layoutNetworkError.setVisibility(View.VISIBLE);
						layoutWrapper.setVisibility(View.GONE);
						btnRefresh.setVisibility(View.VISIBLE);
						// Posting with a 100 ms delay lets the button's new visibility take effect
						// before focus is requested.
						grdMenuTV.postDelayed(new Runnable() {
							@Override
							public void run() {
								btnRefresh.requestFocusFromTouch();
								btnRefresh.requestFocus();
							}
						}, 100);
					}
				} else if (intent.hasExtra("CONNECTIVITY_CHANGE")) {
					intent.getIntExtra("CONNECTIVITY_CHANGE", -1);
					// Retries only when the error panel is showing and a fast connection is back.
					// It does this by clicking the overflow refresh, which restarts the splash.
					if (layoutNetworkError != null && layoutNetworkError
							.getVisibility() == View.VISIBLE
							&& isFastNetworkConnection()) {
						btnOverflowRefresh.performClick();
					}
				} else if (intent.hasExtra("USER_VIP_STATUS_CHANGED")) {

				}else if(intent.hasExtra("USER_LOGOUT")){
					userActiveStatus.stopSendActiveStatus();
					dialogUserMenu.refresh();
				}else if(intent.hasExtra("APP_CONFIG_CHANGED")){
					String configChanged=intent.getStringExtra("APP_CONFIG_CHANGED");
					// Only this override triggers a redraw. Both menus are rebuilt at the tab held
					// in currTabIndex.
					if(configChanged.equals("CONFIG_OVERRIDE:SHOW_18_MOVIES"))
					{
						renderMenu(currTabIndex);
					}
				}
			}
		};
		// From API 33 the not-exported flag keeps out broadcasts from other apps.
		Util.registerAppReceiver(this, bReceiver, mainActionFilter);

		btnOverflowRefresh = (ImageButton) findViewById(R.id.btnOverflowRefresh);
		btnOverflowRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Offline, this shows the error panel and focuses refresh. Online, it passes true
				// to startSplashScreen, so the splash runs even when the prepared data is current.
				if (!isFastNetworkConnection()) {
					btnRefresh.setVisibility(View.VISIBLE);
					layoutNetworkError.setVisibility(View.VISIBLE);
					layoutWrapper.setVisibility(View.GONE);
					grdMenuTV.postDelayed(new Runnable() {
						@Override
						public void run() {
							btnRefresh.requestFocusFromTouch();
							btnRefresh.requestFocus();
						}
					}, 100);
				} else {
					btnRefresh.setVisibility(View.GONE);
					startSplashScreen(true);
				}
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Delegates to the overflow refresh so that both buttons share one connectivity
				// check and one splash path.
				btnRefresh.setVisibility(View.GONE);
				btnOverflowRefresh.performClick();
			}
		});

		// Setup dialogs
		dialogUserMenu = new DialogUserMenu(this);
		dialogUserMenu.setOnDismissListener(this);

		_btnNavUmenu = (ImageButton) findViewById(R.id.btnNavUmenu);
		_btnNavUmenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialogUserMenu.show();
			}
		});

		// When offline at launch, the error panel and refresh button show instead of the splash.
		// The dialogs, toolbar listeners and focus links below are set up either way, so the
		// refresh path finds them.
		if (!isFastNetworkConnection()) {
			layoutNetworkError.setVisibility(View.VISIBLE);
			layoutWrapper.setVisibility(View.GONE);
			tblTabs.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
			grdMenuTV.postDelayed(new Runnable() {
				@Override
				public void run() {
					btnRefresh.requestFocusFromTouch();
					btnRefresh.requestFocus();
				}
			}, 100);
		} else {
			// With false, startSplashScreen may skip the splash and draw the menus directly when
			// the global data is already up to date.
			startSplashScreen(false);
			if(_global.getUserInfo().getIsLogin()){
				if(!userActiveStatus.isRunning())
				{
					userActiveStatus.sendActiveStatus();
				}
			}
		}
			
			dialogAppInfo = new DialogAppInfo(this);
			dialogAppInfo.setOnDismissListener(this);

			btnAppInfo = (ImageButton) findViewById(R.id.btnAppInfo);
			btnAppInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialogAppInfo.show();
				}
			});

			dialogMovieSearch = new DialogMovieSearch(this);
			dialogMovieSearch.setOnDismissListener(this);
			dialogMovieSearch.setListener(this);

			btnMovieSearch = (ImageButton) findViewById(R.id.btnMovieSearch);
			btnMovieSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialogMovieSearch.show();
				}
			});

			dialogTopupSelection = new DialogTopupSelection(this);
			dialogTopupSelection.setListener(this);

			dlgLoginSelection = new DialogLoginSelection(this);
			dlgLoginSelection.setListener(this);

			// Explicit focus navigation between the toolbar buttons and the tabs
			btnMovieSearch.setNextFocusUpId(btnAppInfo.getId());
			btnMovieSearch.setNextFocusLeftId(tabs[0].getId());
			btnMovieSearch.setNextFocusRightId(btnAppInfo.getId());
			btnMovieSearch.setNextFocusDownId(tabs[0].getId());

			btnAppInfo.setNextFocusUpId(btnOverflowRefresh.getId());
			btnAppInfo.setNextFocusRightId(btnOverflowRefresh.getId());
			btnAppInfo.setNextFocusDownId(tabs[0].getId());

			btnOverflowRefresh.setNextFocusUpId(_btnNavUmenu.getId());
			btnOverflowRefresh.setNextFocusRightId(_btnNavUmenu.getId());
			btnOverflowRefresh.setNextFocusDownId(tabs[0].getId());

			_btnNavUmenu.setNextFocusUpId(btnMovieSearch.getId());
			_btnNavUmenu.setNextFocusRightId(btnMovieSearch.getId());
			_btnNavUmenu.setNextFocusDownId(tabs[0].getId());

			tabs[0].setNextFocusLeftId(tabs[2].getId());
			tabs[2].setNextFocusRightId(tabs[0].getId());
			tabs[2].setNextFocusUpId(btnMovieSearch.getId());

			// Every direction points back to the refresh button itself, so the D-pad cannot move
			// focus off it while the error panel is showing.
			btnRefresh.setNextFocusLeftId(btnRefresh.getId());
			btnRefresh.setNextFocusRightId(btnRefresh.getId());
			btnRefresh.setNextFocusUpId(btnRefresh.getId());
			btnRefresh.setNextFocusDownId(btnRefresh.getId());

			createShortcutIcon();
	}

	@Override
	public void onStart() {
		// Runs on every start, before super.onStart, so player settings and the 18+ flag are
		// reloaded from the config store each time the screen becomes visible.
		initialAppConfig();
		super.onStart();
	}

	/**
	 * The index of the highlighted tab. Only setSelectedTab changes it, and only for an index that
	 * matches a tab.
	 */
	private int currTabIndex = 0;
	@Override
	protected void onResume() {
		// Same rule as in renderMenu: green for a VIP, red for a logged-in user without VIP, and
		// the plain icon when no one is logged in.
		if (_global.getUserInfo().getIsLogin()) {
			if (_global.getUserInfo().getIsVIP()) {
				_btnNavUmenu.setImageResource(R.drawable.ic_person_green);
			} else {
				_btnNavUmenu.setImageResource(R.drawable.ic_person_red);
			}
		} else {
			_btnNavUmenu.setImageResource(R.drawable.ic_person);
		}
		// Reapplies the tab highlight, content visibility and focus after returning from another
		// activity.
		setSelectedTab(currTabIndex);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases in teardown order: the receiver, the status sender, both adapters if they were
		// ever created, and then the remote overlay.
		unregisterReceiver(bReceiver);
		userActiveStatus.stopSendActiveStatus();
		if(_menuMovieAdapter!=null){
			_menuMovieAdapter.release();
		}
		if(_menuTVAdapter!=null){
			_menuTVAdapter.release();
		}
		remoteControlDisplay.terminate();
		super.onDestroy();
	}

	private Toast _toastExit = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Opens the user menu and still passes the key on to the default handling.
			dialogUserMenu.show();
			ret = super.onKeyDown(keyCode, event);
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (!_pressBackToExit) {
				_toastExit = Toast.makeText(getApplicationContext(),
						getString(R.string.press_back_twice_exist),
						Toast.LENGTH_LONG);
				_toastExit.show();
				_pressBackToExit = true;
				// The 3500 ms window matches the length of a Toast.LENGTH_LONG message. After it
				// runs out, the next back press starts the cycle again.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						_pressBackToExit = false;
						if (_toastExit != null)
							_toastExit.cancel();
					}
				}, 3500);
			} else {
				// Second press inside the window: the hint is cancelled and the key goes to the
				// default handling, which leaves the activity.
				if (_toastExit != null)
					_toastExit.cancel();
				_toastExit = null;
				ret = super.onKeyDown(keyCode, event);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sets a 32-bit RGBA format on the window once it is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Returns focus to the button that opened the dialog. Only the search, app-info and
		// user-menu dialogs registered this activity as their dismiss listener.
		if (dialog.equals(dialogMovieSearch)) {
			btnMovieSearch.requestFocusFromTouch();
			btnMovieSearch.requestFocus();
		} else if (dialog.equals(dialogAppInfo)) {
			btnAppInfo.requestFocusFromTouch();
			btnAppInfo.requestFocus();
		} else if (dialog.equals(dialogUserMenu)) {
			_btnNavUmenu.requestFocusFromTouch();
			_btnNavUmenu.requestFocus();
		}
	}

	@Override
	public void onSearchButtonClick(String keyword, String tags, long catId) {
		// The dialog is dismissed first. The keyword is cleared only after it has been copied into
		// the intent, so the next search opens empty.
		dialogMovieSearch.dismiss();
		Intent intent = new Intent(this, MovieActivity.class);
		intent.putExtra("CAT_ID", catId);
		intent.putExtra("TITLE", getString(R.string.movie_search_result_title));
		intent.putExtra("SEARCH_KEYWORD", keyword);
		intent.putExtra("JSON_STR_MOVIE_MENU", _menuMovieAdapter
				.getJSONMovieMenu().toString());
		dialogMovieSearch.setKeyword("");
		startActivity(intent);
	}

	/**
	 * For tab 3 (index 2), the listener highlights the tab, opens the schedules screen and
	 * restores the previous tab after 1000 ms. Example: on tab 2, clicking tab 3 calls
	 * setSelectedTab(2), which hides both content panels, then setSelectedTab(1) a second later.
	 * Both indexes change only for tabs 1 and 2, so getSelectedTabIndex never returns 2. An
	 * unknown view id falls back to index 0.
	 */
	public class TabItemClickListener implements View.OnClickListener {
		private int prevTabIndex = 0;
		private int selectedTabIndex = 0;

		public int getSelectedTabIndex() {
			return selectedTabIndex;
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			int tabIndex = 0;
			if (id == R.id.tab1) {
				tabIndex = 0;
			} else if (id == R.id.tab2) {
				tabIndex = 1;
			} else if (id == R.id.tab3) {
				tabIndex = 2;
			}
			setSelectedTab(tabIndex);
			if (tabIndex == 2) // Schedules
			{
				Intent intent = new Intent(MainActivity.this,
						SchedulesActivity.class);
				startActivity(intent);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setSelectedTab(prevTabIndex);
					}
				}, 1000);
			} else {
				selectedTabIndex = tabIndex;
				prevTabIndex = tabIndex;
			}
		}
	}

	/**
	 * Sets the user icon and shows the menus, then creates each adapter on the first call only and
	 * reuses it afterwards. Every call reloads both adapters' data and notifies their grids. The
	 * tab is then reselected, and a software-update check is posted 200 ms later so it runs after
	 * this pass.
	 */
	private void renderMenu(int selectedTabIndex) {
		if (_global.getUserInfo().getIsLogin()) {
			if (_global.getUserInfo().getIsVIP()) {
				_btnNavUmenu.setImageResource(R.drawable.ic_person_green);
			} else {
				_btnNavUmenu.setImageResource(R.drawable.ic_person_red);
			}
		} else {
			_btnNavUmenu.setImageResource(R.drawable.ic_person);
		}
		layoutNetworkError.setVisibility(View.GONE);
		layoutWrapper.setVisibility(View.VISIBLE);
		tblTabs.setVisibility(View.VISIBLE);

		if (_menuTVAdapter==null) {
			_menuTVAdapter = new MenuTVAdapter(getApplication(), _global);
			_menuTVAdapter.setLayout(R.layout.menu_tv_item);
			grdMenuTV.setAdapter(_menuTVAdapter);
		}
		_menuTVAdapter.prepareData();
		_menuTVAdapter.notifyDataSetChanged();

		if (_menuMovieAdapter==null) {
			_menuMovieAdapter = new MenuMovieAdapter(getApplication(), _global);
			_menuMovieAdapter.setLayout(R.layout.menu_movie_item);
			grdMenuMovie.setAdapter(_menuMovieAdapter);
		}
		_menuMovieAdapter.prepareData();
		_menuMovieAdapter.notifyDataSetChanged();

		setSelectedTab(selectedTabIndex);

		final SelfInstall sin = new SelfInstall(this);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				sin.checkSoftwareUpdate();
			}
		}, 200);
	}

	/**
	 * First resets each tab to the unselected drawable, then marks the chosen one, shows its
	 * content panel and hides the others. Example: i = 2 highlights schedules and hides both
	 * panels, because index 2 is beyond tabContents. An index outside 0 to 2 leaves every tab
	 * unselected, every panel hidden and currTabIndex unchanged.
	 */
	private void setSelectedTab(int i) {
		int x = 0;
		for (ViewGroup t : tabs) {
			t.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.my_tab_button_1));
			if (i == x) {
				currTabIndex=i;
				tabs[x].setBackgroundDrawable(getResources().getDrawable(
						R.drawable.my_tab_button_2));
				tabs[x].requestFocusFromTouch();
				tabs[x].requestFocus();
				if (x < tabContents.length) { // Can not have tab contents in
												// current tab.
					tabContents[x].setVisibility(View.VISIBLE);
				}
				if (i == 0) {
					// After 100 ms the first grid item is selected, but only if the grid already
					// has child views, so an empty grid leaves focus on the tab.
					grdMenuTV.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (grdMenuTV.getChildCount() > 0) {
								grdMenuTV.requestFocusFromTouch();
								grdMenuTV.setSelection(0);
							}
						}
					}, 100);
				} else if (i == 1) {
					grdMenuTV.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (grdMenuMovie.getChildCount() > 0) {
								grdMenuMovie.requestFocusFromTouch();
								grdMenuMovie.setSelection(0);
							}
						}
					}, 100);
				}
			} else {
				if (x < tabContents.length) { // Can not have tab contents in
												// current tab.
					tabContents[x].setVisibility(View.GONE);
				}
			}
			x++;
		}
	}

	/**
	 * All three areas are hidden first. Whichever path follows makes them visible again:
	 * renderMenu directly, or the splash result broadcast.
	 */
	private void startSplashScreen(boolean alwaysStart) {
		layoutNetworkError.setVisibility(View.GONE);
		tblTabs.setVisibility(View.GONE);
		layoutWrapper.setVisibility(View.GONE);

		if (_global.isPrepareDataUptodate() && !alwaysStart) {
			renderMenu(tabClickListener.getSelectedTabIndex());
		} else {
			Intent splashIntent = new Intent(this, SplashScreenActivity.class);
			startActivity(splashIntent);
		}
	}

	/**
	 * Tries Wi-Fi, then a fast connection, then Ethernet, and returns true at the first one that
	 * reports connected. Returns false only when all three fail.
	 */
	private boolean isFastNetworkConnection() {
		boolean isOK = false;
		isOK = Connectivity.isConnectedWifi(this);
		if (!isOK)
			isOK = Connectivity.isConnectedFast(this);
		if (!isOK)
			isOK = Connectivity.isConnectedEthernet(this);

		return isOK;
	}

	/**
	 * Clears the first-launch flag and deletes a leftover installer package from the app's apk
	 * directory, if one exists.
	 */
	private void checkFirstLaunch() {
		_global.setIsFirstLaunch(false);
		File apk = new File(_global.getMyApkDir(), "FootballHD.apk");
		if (apk.exists()) {
			apk.delete();
		}
	}

	private void initialAppConfig() {
		_global.getAppConfig().setVideoPlayerNo(appCfgDb.getVideoPlayerNo());
		_global.getAppConfig().setVideoDecodeMode(
				appCfgDb.getVideoDecodeMode());
		// Both stored values must parse to exactly 1 for the 18+ menu to show. For example, a
		// module value of 1 with an override of 0 sets the flag to false. A stored value that is
		// not numeric makes parseInt throw.
		boolean enable18 = (Integer.parseInt(appCfgDb.getConfig(
				"MODULE_ENABLE",
				"MOVIE_18")) == 1);
		boolean shows18Menu = (Integer.parseInt(appCfgDb.getConfig(
				"CONFIG_OVERRIDE",
				"SHOW_18_MOVIES")) == 1);
		if (enable18 && shows18Menu) {
			_global.getUserInfo().setShow18Menu(true);
		}else{
			_global.getUserInfo().setShow18Menu(false);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent kevent) {
		// Only key-down events are intercepted. When the overlay is hidden, a channel-keypad key
		// opens it at channel 0 and the event is consumed. Otherwise the overlay may consume the
		// key, and any key it does not take goes to normal dispatch.
		if (kevent.getAction() == KeyEvent.ACTION_DOWN) {
			if (remoteControlDisplay.getVisibility() != View.VISIBLE
					&& remoteControl.isCHKeyPad(kevent.getKeyCode())) {
				remoteControlDisplay.showByChannelId(0L, false);
				return true;
			}
			if (remoteControlDisplay.readKeyDown(kevent.getKeyCode(), kevent))
				return true;
		}
		return super.dispatchKeyEvent(kevent);
	}

	@Override
	public void onRemoteControlCancel() {
	}

	@Override
	public void onRemoteControlConfirm(ChannelData chdata) {
		// Null input and 18+ channels, while the 18+ menu is off, are ignored. A paid channel
		// (isFree 0) for a non-VIP user opens the top-up dialog if the user is logged in. If not,
		// a dealer id of 0 opens the login choice and a positive id opens the dealer dialog, which
		// is created on first use. A negative dealer id does nothing. Any other channel opens
		// directly with its category and channel ids.
		if(chdata==null)
			return;
		
		if(chdata.getRate().equals("18+") && _global.getUserInfo().getShow18Menu()==false)
		{
			return;
		}
		
		if (chdata.getIsFree() == 0
				&& !_global.getUserInfo().getIsVIP()) {
			if(_global.getUserInfo().getIsLogin()){
				dialogTopupSelection.show();
			}else{
				if(_global.getUIDDealer()==0){
					dlgLoginSelection.show();
				}else if(_global.getUIDDealer()>0){
					if(dialogUserDealer==null){
						dialogUserDealer = new DialogUserDealer(this);
					}
					dialogUserDealer.show();
				}
			}
		} else {
			Intent intent = new Intent(this, ChannelActivity.class);
			intent.putExtra("CAT_ID", chdata.getCatId());
			intent.putExtra("CH_ID", chdata.getChannelId());
			startActivity(intent);
		}
	}

	@Override
	public void onRemoteControlShow() {
	}

	@Override
	public void onRemoteControlHide() {
	}

	private void createShortcutIcon() {
	}

	/**
	 * Applies the same login routing as a paid channel for a user who is not logged in. For a
	 * logged-in user, TOPUP opens the top-up screen on tab 0 and UPDATE_PACKAGE on tab 1, matched
	 * case-insensitively. Any other command opens it with no tab extra.
	 */
	@Override
	public void onTopupSelection(String command) {
		if(!_global.getUserInfo().getIsLogin()){
			if(_global.getUIDDealer()==0){
				dlgLoginSelection.show();
			}else if(_global.getUIDDealer()>0){
				if(dialogUserDealer==null){
					dialogUserDealer = new DialogUserDealer(this);
				}
				dialogUserDealer.show();
			}
		}else{
			Intent intent = new Intent(this, TopupTruemoneyActivity.class);
			if(command.equalsIgnoreCase("TOPUP")){
				intent.putExtra("TAB_BUTTON_INDEX", 0);
			}else if(command.equalsIgnoreCase("UPDATE_PACKAGE")){
				intent.putExtra("TAB_BUTTON_INDEX", 1);
			}
			
			startActivity(intent);
		}
	}

	/**
	 * Maps each of three commands, matched case-insensitively, to a login or registration screen
	 * with a referer extra. An unrecognised command leaves intent null, so nothing starts.
	 */
	@Override
	public void onLoginSelection(String command) {
		Intent intent = null;
		if(command.equalsIgnoreCase("FACEBOOK_LOGIN")){ 
			intent = new Intent(this, SocialFBActivity.class);
            intent.putExtra("AUTO_LOGIN", true);
            intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
		}else if(command.equalsIgnoreCase("LOCAL_LOGIN")){
			intent = new Intent(this, UserTasksActivity.class);
			intent.putExtra("TAB_BUTTON_INDEX", 0);
			intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
		}else if(command.equalsIgnoreCase("REGISTER")){
			intent = new Intent(this, UserTasksActivity.class);
			intent.putExtra("TAB_BUTTON_INDEX", 1);
			intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
		}
		
		if(intent!=null){
			startActivity(intent);
		}
	}
}
