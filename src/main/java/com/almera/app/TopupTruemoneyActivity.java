/*
 * Runs a three-tab screen: tab 0 submits a 14-character card number and lists top-up transactions,
 * tab 1 lists packages to buy, and tab 2 refreshes the user's points and package status. Network
 * work goes through TopupTruemoney and PackageDataHttp, which report back through the listener
 * methods here. Successful list responses are parsed in an AsyncTask and then bound to one of two
 * adapters. _progressDlg is shared by the top-up, buy and user-info flows: each flow replaces it
 * and its response callback dismisses it. onCreate requests the package list once, and transaction
 * fetching runs only between onStart and onStop.
 */
package com.almera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.almera.business.packages.PackageData;
import com.almera.business.packages.PackageDataAdapter;
import com.almera.business.packages.PackageDataHttp;
import com.almera.business.packages.TopupTruemoney;
import com.almera.business.packages.TopupTruemoneyData;
import com.almera.business.packages.TopupTruemoneyDataAdapter;
import com.almera.common.DialogPleaseWait;
import android.widget.ListView;
import com.almera.model.UserData;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopupTruemoneyActivity extends Activity implements TopupTruemoney.OnTopupTruemoneyResponse, PackageDataHttp.OnPackageResponse, View.OnClickListener
{
	/**
	 * Application object cast to GlobalData; its user info is read and updated by the buy and
	 * user-info callbacks.
	 */
	private GlobalData _global;
	private UserData _userData;
	
	private TabItemClickListener _tabClickListener;
	/**
	 * _tabs and _tabContents are parallel: header i shows content i, and setSelectedTab relies on
	 * the shared index.
	 */
	private ViewGroup[] _tabs;
	private ViewGroup[] _tabContents;
	
	private ListView _lstItemContainer;
	private ListView _lstPackageContainer;
	
	private TopupTruemoneyDataAdapter _adapterTrueMoney;
	private PackageDataAdapter _adapterPackage;
	
	/**
	 * At most one binding task of each kind is kept; a new response cancels the previous one so a
	 * stale result cannot overwrite the list.
	 */
	private BindingTransAsync _bindingTransAsync;
	private BindingPackageInfoAsync _bindingPackageInfoAsync;
	
	/**
	 * Set from PAGE_NO of the latest transaction response, in BindingTransAsync.onPreExecute.
	 */
	private int _pageNo = 1;
	/**
	 * Selected tab, starting from the launching Intent; the fetch toast is shown only while this
	 * is 0.
	 */
	private int _tabButtonIndex = 0;
	
	private TextView _txtPointsValue;
	private TextView _txtPackageName;
	
	private EditText _extCardNo;
	private Button _btnSubmitCardNo;
	
	/**
	 * One alert dialog is reused for every message; callers set the message, and mostly the icon,
	 * before each show.
	 */
	private AlertDialog _alertDlg;
	private PackageDataHttp _package;
	private TopupTruemoney _topupTruemoney;
	private DialogPleaseWait _dlgPleaseWait;
	/**
	 * Replaced by each flow that shows progress, and dismissed by whichever response arrives next.
	 */
	private ProgressDialog _progressDlg;
	private Toast _toastFetchTrans;
	
	private Handler _handler;
	/**
	 * Posted by onClick with a 1500 ms delay so the progress dialog is visible before the top-up
	 * request is sent.
	 */
	private Runnable _runnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		setContentView(R.layout.activity_topup_truemoney);
		
		_global = (GlobalData)getApplication();
		_userData = new UserData(getApplication());
		
		_tabs = new ViewGroup[3];
		_tabs[0] = (ViewGroup)findViewById(R.id.tab1);
		_tabs[1] = (ViewGroup)findViewById(R.id.tab2);
		_tabs[2] = (ViewGroup)findViewById(R.id.tab3);
		
		_tabs[0].setClickable(true);
		_tabs[1].setClickable(true);
		_tabs[2].setClickable(true);
		
		_tabClickListener = new TabItemClickListener();
		
		_tabs[0].setOnClickListener(_tabClickListener);
		_tabs[1].setOnClickListener(_tabClickListener);
		_tabs[2].setOnClickListener(_tabClickListener);
		
		_tabContents = new ViewGroup[3];
		_tabContents[0] = (ViewGroup)findViewById(R.id.layoutTab1Wrapper);
		_tabContents[1] = (ViewGroup)findViewById(R.id.layoutTab2Wrapper);
		_tabContents[2] = (ViewGroup)findViewById(R.id.layoutTab3Wrapper);
		
		Intent intent = getIntent();
		
		// Without the extra, tab 0 is selected.
		if(intent.hasExtra("TAB_BUTTON_INDEX"))
		{
			_tabButtonIndex = intent.getIntExtra("TAB_BUTTON_INDEX", 0);
		}

		_txtPointsValue = (TextView)findViewById(R.id.txtPointsValue);
		_txtPackageName = (TextView)findViewById(R.id.txtPackageName);
		
		_extCardNo = (EditText)findViewById(R.id.extCardNo);
		_btnSubmitCardNo = (Button)findViewById(R.id.btnSubmitCardNo);
		_btnSubmitCardNo.setOnClickListener(this);
		
		_topupTruemoney = new TopupTruemoney(_global);
		_topupTruemoney.setListener(this);
		
		_lstItemContainer = (ListView)findViewById(R.id.lstItemContainer);
		_adapterTrueMoney = new TopupTruemoneyDataAdapter(getApplication());
		_adapterTrueMoney.setLayout(R.layout.topup_trumemoney_item);
		_lstItemContainer.setAdapter(_adapterTrueMoney);
		
		_adapterPackage = new PackageDataAdapter(getApplication());
		_adapterPackage.setLayout(R.layout.package_item);
		
		_lstPackageContainer = (ListView)findViewById(R.id.lstPackageContainer);
		_lstPackageContainer.setClickable(true);
		_lstPackageContainer.setOnItemClickListener(new PackageItemClick());
		_lstPackageContainer.setAdapter(_adapterPackage);
		
		// The OK button only dismisses; the message is filled in later by whichever callback shows
		// it.
		_alertDlg = new AlertDialog.Builder(this).create();
		_alertDlg.setTitle(getResources().getString(R.string.topup_true_trans_title));
		_alertDlg.setButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		_dlgPleaseWait = new DialogPleaseWait(this);
		
		_handler = new Handler();
		_runnable = new Runnable()
		{
			@Override
			public void run()
			{
				doTopup();
			}
		};
		
		_package = new PackageDataHttp(_global, getApplication());
		_package.setListener(this);
		// The package list is requested once per creation; the result arrives in onPackageInfo.
		_package.requestPackage();
		
		// Called after _package and _dlgPleaseWait exist, because tab 1 shows the wait dialog and
		// tab 2 calls _package.requestUser.
		setSelectedTab(_tabButtonIndex);
		
		// Enter in the card field acts as a submit click; only ACTION_DOWN is handled, so one key
		// press submits once, not on both down and up.
		_extCardNo.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean handledKey = false;
				
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					_btnSubmitCardNo.performClick();
					handledKey = true;
				}
				
				return handledKey;
			}
		});
		
		// D-pad wiring: up moves the tabs in a loop 0→1→2→0, and the card field and submit button
		// lead back to tab 0.
		_extCardNo.setNextFocusLeftId(_tabs[0].getId());
		_extCardNo.setNextFocusRightId(_btnSubmitCardNo.getId());
		_extCardNo.setNextFocusUpId(_tabs[0].getId());
		
		_btnSubmitCardNo.setNextFocusUpId(_tabs[0].getId());
		_btnSubmitCardNo.setNextFocusRightId(_tabs[0].getId());
		
		_tabs[0].setNextFocusLeftId(_tabs[2].getId());
		_tabs[0].setNextFocusUpId(_tabs[1].getId());
		
		_tabs[1].setNextFocusUpId(_tabs[2].getId());
		
		_tabs[2].setNextFocusUpId(_tabs[0].getId());
		_tabs[2].setNextFocusRightId(_tabs[0].getId());

		// Each direction out of a list returns to the control that owns it: the card field for
		// transactions, tab 1's header for packages.
		_lstItemContainer.setNextFocusLeftId(_extCardNo.getId());
		_lstItemContainer.setNextFocusRightId(_extCardNo.getId());
		_lstItemContainer.setNextFocusUpId(_extCardNo.getId());
		_lstItemContainer.setNextFocusDownId(_extCardNo.getId());
		
		_lstPackageContainer.setNextFocusLeftId(_tabs[1].getId());
		_lstPackageContainer.setNextFocusRightId(_tabs[1].getId());
		_lstPackageContainer.setNextFocusUpId(_tabs[1].getId());
		_lstPackageContainer.setNextFocusDownId(_tabs[1].getId());
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Transaction polling is started here and stopped in onStop, so it runs only while the
		// screen is visible.
		_topupTruemoney.startFetchTrans();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		_topupTruemoney.stopFetchTrans();
		
		if(_toastFetchTrans != null)
		{
			// Cancelled so a long toast does not stay on screen after leaving.
			_toastFetchTrans.cancel();
		}
	}
	
	@Override
	public void onDestroy()
	{
		if(_bindingPackageInfoAsync != null)
		{
			// An AsyncTask cancelled before it finishes skips onPostExecute, so neither adapter is
			// touched after the activity is destroyed.
			_bindingPackageInfoAsync.cancel(true);
		}
		
		_bindingPackageInfoAsync = null;

		if(_bindingTransAsync != null)
		{
			_bindingTransAsync.cancel(true);
		}
		
		_bindingTransAsync = null;
		
		if(_toastFetchTrans != null)
		{
			_toastFetchTrans.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(KeyEvent.KEYCODE_DPAD_DOWN == keyCode)
		{
			// With nothing focused the id is taken as 0 and compared with the tab ids.
			int currentId = getCurrentFocus() == null ? 0: getCurrentFocus().getId();
			
			if(
					currentId == _tabs[0].getId() || 
					currentId == _tabs[1].getId() || 
					currentId == _tabs[2].getId())
			{
				// Down from a tab header moves into the visible content: the card field on tab 0,
				// or the first package row on tab 1 if rows exist. Otherwise the key falls to
				// default handling.
				if(_tabContents[0].getVisibility() == View.VISIBLE)
				{
					// requestFocusFromTouch leaves touch mode so the focus highlight is drawn,
					// then requestFocus places it.
					_extCardNo.requestFocusFromTouch();
					_extCardNo.requestFocus();
					return true;
				}
				else if(
					_tabContents[1].getVisibility() == View.VISIBLE &&
					_lstPackageContainer.getChildCount() > 0)
				{
					_lstPackageContainer.requestFocusFromTouch();
					_lstPackageContainer.setSelection(0);
					return true;
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBeginTruemoneyFetchTrans()
	{
		if(_tabButtonIndex == 0)
		{
			// The reference is kept so onStop, onDestroy and tab switches can cancel it.
			_toastFetchTrans = Toast.makeText(getApplicationContext(), "Fetches Transactions.", Toast.LENGTH_LONG);
			_toastFetchTrans.show();
		}
	}
	
	@Override
	public void onTopupTruemoneyTransReceived(JSONObject obj)
	{
		try
		{
			// Only a successful response rebuilds the list; a failed or malformed one leaves the
			// current rows.
			if(obj.getBoolean("IS_SUCCESS") == true)
			{
				if(_bindingTransAsync != null)
				{
					_bindingTransAsync.cancel(true);
				}
				
				_bindingTransAsync = null;
				_bindingTransAsync = new BindingTransAsync(obj);
				_bindingTransAsync.execute();
			}
		}
		catch (Exception ex) {}
	}

	@Override
	public void onBeginTruemoneyTopup() {}

	@Override
	public void onTruemoneyTopupResponse(JSONObject obj, boolean isHttpError)
	{
		if(_progressDlg != null)
		{
			// Dismissed first, whatever the outcome; on HTTP error or null obj nothing else
			// happens.
			_progressDlg.dismiss();
		}
		
		if(obj != null && isHttpError == false)
		{
			try
			{
				// RESULT_CODE is read before IS_SUCCESS, so a response without it throws and is
				// dropped silently.
				int resultCode = obj.getInt("RESULT_CODE");
				
				if(obj.getBoolean("IS_SUCCESS") == true)
				{
					// The nested GET_TRANS object goes through the same path as a polled fetch, so
					// the list refreshes after a top-up.
					onTopupTruemoneyTransReceived(obj.getJSONObject("GET_TRANS"));
				}
				else
				{
					String msg = "";
					
					switch (resultCode)
					{
						// Codes 1 and 2 put REMAIN_TIME between two resource strings; 3 and 4 use
						// fixed text; other codes show the server's RESULT_TEXT.
						case 1:
							msg = getResources().getString(R.string.topup_true_msg_fail_waiting_for_block_minute_1) + " " + 
									obj.getString("REMAIN_TIME") + " " + 
									getResources().getString(R.string.topup_true_msg_fail_waiting_for_block_minute_2);
							break;
	
						case 2:
							msg = getResources().getString(R.string.topup_true_msg_fail_waiting_for_a_moment_1) + " " + 
									obj.getString("REMAIN_TIME") + " " + 
									getResources().getString(R.string.topup_true_msg_fail_waiting_for_a_moment_2);
							break;
	
						case 3:
							msg = getResources().getString(R.string.topup_true_msg_fail_card_no_required);
							break;
	
						case 4:
							msg = getResources().getString(R.string.topup_true_msg_fail_card_no_alredy_exists);
							break;
	
						default:
							msg = obj.getString("RESULT_TEXT");
							break;
					}
					
					_alertDlg.setMessage(msg);
					_alertDlg.setIcon(R.drawable.ic_warning);
					_alertDlg.show();
				}
			}
			catch (Exception ex) {}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// The trimmed card number must be exactly 14 characters: "  12345678901234 " passes, 13 or
		// 15 characters open the alert.
		if(v.getId() == R.id.btnSubmitCardNo && _extCardNo.getText().toString().trim().length() != 14)
		{
			_alertDlg.setMessage(getResources().getString(R.string.topup_true_msg_required_card_no));
			_alertDlg.show();
		}
		else
		{
			_progressDlg = new ProgressDialog(this);
			_progressDlg.setTitle(getResources().getString(R.string.topup_true_trans_title));
			_progressDlg.setMessage(getResources().getString(R.string.msg_please_wait) + "\t\t\t\n");
			_progressDlg.setIcon(R.drawable.ic_topup);
			_progressDlg.setCancelable(true);
			_progressDlg.setCanceledOnTouchOutside(false);
			_progressDlg.show();
			
			// doTopup reads the field when the runnable fires, so edits made during the 1.5 s
			// delay are what gets sent.
			_handler.postDelayed(_runnable, 1500);
		}
	}

	private void doTopup()
	{
		_topupTruemoney.topup(_extCardNo.getText().toString().trim());
	}
	
	@Override
	public void onPackageInfo(JSONObject obj, boolean isError)
	{
		try
		{		
			// The wait dialog is dismissed before anything else, so a null or failed response
			// still clears it; isError is not checked, only IS_SUCCESS.
			_dlgPleaseWait.dismiss();
			
			if(obj.getBoolean("IS_SUCCESS") == true)
			{
				if(_bindingPackageInfoAsync != null)
				{
					_bindingPackageInfoAsync.cancel(true);
				}
				
				_bindingPackageInfoAsync = null;
				_bindingPackageInfoAsync = new BindingPackageInfoAsync(obj);
				_bindingPackageInfoAsync.execute();
			}
		}
		catch (Exception ex) {}
	}

	@Override
	public void onPackageBuy(JSONObject obj, boolean isError)
	{		
		try
		{
			if(_progressDlg != null)
			{
				_progressDlg.dismiss();
			}
			
			// An error response only dismisses the progress dialog.
			if(isError == false)
			{
				if(obj.getBoolean("IS_SUCCESS") == true)
				{
					JSONObject infoObj = obj.getJSONObject("INFO");
					
					// New points go to the shared user info, the label and local storage, in that
					// order.
					_global.getUserInfo().setPoints(infoObj.getInt("REMAIN_POINTS"));
					_global.getUserInfo().setValidDateStr(infoObj.getString("PK_VALID_UNTIL_STR"));
					
					_txtPointsValue.setText(Integer.toString(_global.getUserInfo().getPoints()) + " " + getResources().getString(R.string.points));
					
					_userData.updateUserPoints(infoObj.getInt("REMAIN_POINTS"));
					
					// A broadcast goes out only when the validity timestamp changed; it carries
					// isVIP computed after the new timestamp is stored.
					if(_global.getUserInfo().getValidDateUnixTS() != infoObj.getLong("VALID_DATE_JAVA_UNIX_TS"))
					{
						_userData.updateValidateDateUnixTS(infoObj.getLong("VALID_DATE_JAVA_UNIX_TS"));
						
						Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("USER_VIP_STATUS_CHANGED", _userData.isVIP());
						sendBroadcast(intent);		
					}
					
					// Read after the new validity date is stored.
					if(_userData.isVIP() == true)
					{
						_txtPackageName.setText(getResources().getString(R.string.package_info_vip_to) + " " + _global.getUserInfo().getValidDateStr());
					}
					else
					{
						_txtPackageName.setText(getResources().getString(R.string.package_info_free));
					}
					
					_alertDlg.setMessage(getResources().getString(R.string.buy_package_msg_success));
					_alertDlg.setIcon(R.drawable.ic_topup);
					_alertDlg.show();
					
					// Switching to tab 2 shows a new progress dialog and requests user info again.
					setSelectedTab(2);
				}
				else
				{
					// Any IS_SUCCESS of false shows the not-enough-points message, whatever the
					// server's reason.
					_alertDlg.setMessage(getResources().getString(R.string.buy_package_msg_fail_no_enough_points));
					_alertDlg.setIcon(R.drawable.ic_warning);
					_alertDlg.show();
				}
			}
		}
		catch (Exception ex) {}
	}

	@Override
	public void onUserInfo(JSONObject obj, boolean isError)
	{			
		try
		{
			if(_progressDlg != null)
			{
				_progressDlg.dismiss();
			}
			
			if(isError == false)
			{
				JSONObject userData = obj.getJSONObject("USER_DATA");
				
				// Captured before the overwrite so local storage is written only when the points
				// changed.
				int prevPoints = _global.getUserInfo().getPoints();
				
				_global.getUserInfo().setPoints(userData.getInt("MONEY"));
				_global.getUserInfo().setValidDateStr(userData.getString("VALID_DATE_STR"));
				
				_txtPointsValue.setText(Integer.toString(_global.getUserInfo().getPoints()) + " " + getResources().getString(R.string.points));
				
				if(_userData.isVIP() == true)
				{
					_txtPackageName.setText(getResources().getString(R.string.package_info_vip_to) + _global.getUserInfo().getValidDateStr());
				}
				else
				{
					_txtPackageName.setText(getResources().getString(R.string.package_info_free));
				}
				
				// The screen is updated for every response, but local storage and the broadcast
				// only for a user id above 0.
				if(_global.getUserInfo().getUserId() > 0)
				{
					if(prevPoints != userData.getInt("MONEY"))
					{
						_userData.updateUserPoints(userData.getInt("MONEY"));
					}
					
					if(_global.getUserInfo().getValidDateUnixTS() != userData.getLong("VALID_DATE_JAVA_UNIX_TS"))
					{
						_userData.updateValidateDateUnixTS(userData.getLong("VALID_DATE_JAVA_UNIX_TS"));
						
						Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("USER_VIP_STATUS_CHANGED", _userData.isVIP());
						sendBroadcast(intent);		
					}
				}
			}
		}
		catch (Exception ex) {}
	}
	
	private void setSelectedTab(int index)
	{
		int x = 0;
		
		// The selected header is highlighted, its content shown and focused; every other header is
		// reset and its content hidden. An index outside 0–2 hides all three.
		for(ViewGroup v : _tabs)
		{
			if(index == x)
			{
				_tabs[x].setBackgroundDrawable(getResources().getDrawable(R.drawable.my_tab_button_2));
				_tabContents[x].setVisibility(View.VISIBLE);
				
				_tabs[x].requestFocusFromTouch();
				_tabs[x].requestFocus();
			}
			else
			{
				if(x < _tabContents.length)
				{
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_tab_button_1));
					_tabContents[x].setVisibility(View.GONE);
				}
			}
			
			x++;
		}
		
		// On tab 0, focus moves on from the header to the card field.
		if(index == 0)
		{
			_extCardNo.requestFocusFromTouch();
			_extCardNo.requestFocus();
		}
		
		if(index == 1)
		{
			// The wait dialog shows only when the list or its adapter is missing; onPackageInfo
			// dismisses it once data arrives.
			if(_lstPackageContainer == null || _lstPackageContainer.getAdapter() == null)
			{
				_dlgPleaseWait.show();
			}
			else
			{
				_dlgPleaseWait.dismiss();
			}
			
			if(_toastFetchTrans != null)
			{
				_toastFetchTrans.cancel();
			}
		}
		else if(index == 2)
		{
			if(_toastFetchTrans != null)
			{
				_toastFetchTrans.cancel();
			}
			
			// onUserInfo dismisses this dialog when the requestUser response arrives.
			_progressDlg = new ProgressDialog(this);
			_progressDlg.setTitle(getResources().getString(R.string.msg_please_wait));
			_progressDlg.setMessage(getResources().getString(R.string.msg_please_wait) + "\t\t\t\n");
			_progressDlg.setIcon(R.drawable.ic_topup);
			_progressDlg.setCancelable(true);
			_progressDlg.setCanceledOnTouchOutside(false);
			_progressDlg.show();
			
			_package.requestUser();
		}
	}
	
	/**
	 * Parses PACKAGE_LIST into PackageData rows off the UI thread and binds them on it.
	 */
	private class BindingPackageInfoAsync extends AsyncTask<Void, Void, Void>
	{
		private JSONObject _obj;
		private ArrayList<PackageData> _items = new ArrayList<PackageData>();
		
		public BindingPackageInfoAsync(JSONObject obj)
		{
			_obj = obj;
		}
		
		@Override
		public void onPreExecute()
		{
			// Cleared on the UI thread; doInBackground fills only its own list and never touches
			// the adapter.
			_adapterPackage.clear();
		}

		@Override
		protected Void doInBackground(Void... param)
		{
			try
			{
				PackageData item;
				JSONObject jsonPk;
				JSONArray jsonPks = _obj.getJSONArray("PACKAGE_LIST");
				
				int c = 0;
				int pksCount = jsonPks.length();
				
				// Parsing stops at the first bad entry and keeps the rows before it: with three
				// packages and the second missing PK_NAME_EN, only the first is shown.
				while(c < pksCount)
				{
					jsonPk = jsonPks.getJSONObject(c);
					item = new PackageData(jsonPk.getLong("ID"), jsonPk.getInt("PAY_IN_HOURS"), jsonPk.getString("PK_NAME_TH"), jsonPk.getString("PK_NAME_EN"));
					_items.add(item);
					c++;
				}
			}
			catch (Exception ex) {}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			_adapterPackage.setItems(_items);
			_adapterPackage.notifyDataSetChanged();
		}
	}
	
	private class BindingTransAsync extends AsyncTask<Void, Void, Void>
	{
		private JSONObject _obj;
		private ArrayList<TopupTruemoneyData> _items = new ArrayList<TopupTruemoneyData>();
		
		public BindingTransAsync(JSONObject obj)
		{
			_obj = obj;
		}
		
		@Override
		public void onPreExecute()
		{
			// This runs on the UI thread before doInBackground. The adapter is emptied here, and
			// onPostExecute refills it with what doInBackground read.
			try
			{
				// PAGE_NO is read first; if it is missing, the exception also skips the clear.
				_pageNo = _obj.getInt("PAGE_NO");
				_adapterTrueMoney.clear();
			}
			catch (Exception ex) {}
		}
		
		@Override
		protected Void doInBackground(Void... param)
		{
			try
			{
				TopupTruemoneyData item;
				JSONObject tranx;
				JSONArray trans = _obj.getJSONArray("TRANS");
				
				int c = 0;
				int transCount = trans.length();
				
				// If any field is missing, parsing stops there. Rows read before it are kept.
				while(c < transCount)
				{
					tranx = trans.getJSONObject(c);
					item = new TopupTruemoneyData(tranx.getLong("ID"), tranx.getString("CARD_CODE"));
					
					item.setStatusCode(tranx.getString("STATUS_CODE"));
					item.setPointsStr(tranx.getString("POINTS_STR"));
					item.setValueStr(tranx.getString("VALUE_STR"));
					item.setResponseDateStr(tranx.getString("RESPONSE_DATE_STR"));
					item.setFinishedDateStr(tranx.getString("FINISHED_DATE_STR"));
					
					_items.add(item);
					c++;
				}
			}
			catch (Exception ex) {}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The list is filled and redrawn only here, on the UI thread.
			_adapterTrueMoney.setItems(_items);
			_adapterTrueMoney.notifyDataSetChanged();
		}
	}
	
	public class TabItemClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{					
			// An unknown id leaves the index at 0.
			int tabId = v.getId();
			int tabIndex = 0;
			
			if(tabId == R.id.tab1)
			{
				tabIndex = 0;
				_tabButtonIndex = tabIndex;
				// A click on tab 1's header fetches transactions at once, on top of the polling
				// started in onStart.
				_topupTruemoney.fetchTrans();
			}
			else if(tabId == R.id.tab2)
			{
				tabIndex = 1;
			}
			else if(tabId == R.id.tab3)
			{
				tabIndex = 2;
			}
			
			_tabButtonIndex = tabIndex;
			
			setSelectedTab(tabIndex);
		}
	}
	
	private class PackageItemClick implements AdapterView.OnItemClickListener
	{
		/**
		 * The last clicked package; the confirm dialog's OK buys whatever this holds when pressed.
		 */
		private PackageData _data;
		private AlertDialog _confirmDlg;
		
		public PackageItemClick()
		{
			// Built once per listener; only the message and icon change on each click.
			_confirmDlg = new AlertDialog.Builder(TopupTruemoneyActivity.this).create();
			_confirmDlg.setIcon(R.drawable.ic_cart);
			_confirmDlg.setTitle(getResources().getString(R.string.dialog_confirm_title));
			_confirmDlg.setMessage(getResources().getString(R.string.buy_package_dialog_confirm));
			_confirmDlg.setButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The request goes out before the progress dialog appears; onPackageBuy
					// dismisses the dialog when the response arrives.
					_package.buyPackage(_data.getId());
					
					_progressDlg = new ProgressDialog(TopupTruemoneyActivity.this);
					_progressDlg.setTitle(getResources().getString(R.string.buy_package));
					_progressDlg.setMessage(getResources().getString(R.string.msg_please_wait) + "\t\t\t\n");
					_progressDlg.setIcon(R.drawable.ic_cart);
					_progressDlg.setCancelable(true);
					_progressDlg.setCanceledOnTouchOutside(false);
					_progressDlg.show();
				}
			});
			_confirmDlg.setButton2("CANCEL", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {}
			});
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			_data = (PackageData)parent.getItemAtPosition(position);
			_confirmDlg.setIcon(R.drawable.ic_cart);
			// The message lists the package's Thai name and its points, each on its own line.
			_confirmDlg.setMessage(getResources().getString(R.string.buy_package_dialog_confirm) + "\n" + _data.getPackageNameTh() + "\n" + Integer.toString(_data.getPoints()) + " " + getResources().getString(R.string.points));
			_confirmDlg.show();
		}
	}
}
