/*
 * Runs a screen for redeeming a ten-character card code and viewing past redemptions, with two
 * tabs and a row of dealer contact links. Submitting a code shows a progress dialog and posts a
 * delayed runnable that hands the code to TopupPinCodeHttp. Its response callback dismisses the
 * dialog, picks a message from RESULT_CODE and rebinds the transaction list. Transaction fetching
 * runs between onStart and onStop, and each successful fetch replaces any running
 * BindingTransAsync, which parses the TRANS array off the UI thread. Selecting the second tab
 * requests user data through PackageDataHttp, and onUserInfo writes points and validity back to
 * GlobalData and UserData.
 */
package com.almera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almera.business.packages.PackageDataHttp;
import com.almera.business.packages.TopupPinCodeData;
import com.almera.business.packages.TopupPinCodeDataAdapter;
import com.almera.business.packages.TopupPinCodeHttp;
import android.widget.ListView;
import com.almera.model.UserData;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both HTTP listener interfaces itself, so every network result arrives as a callback
 * method on this activity; its own View.OnClickListener handles only the submit button, while tabs
 * and dealer links use the inner listener classes.
 */
public class TopupPinCodeActivity extends Activity 
					      implements TopupPinCodeHttp.OnTopupPinCodeHttpResponse
					      		   , PackageDataHttp.OnPackageResponse 
					      		   , View.OnClickListener{
	
	/**
	 * Application object cast to GlobalData; it holds the dealer contact strings and the in-memory
	 * user info that onUserInfo and onTopupPinCodeResponse update.
	 */
	private GlobalData _global;

	private ViewGroup[] _tabs;
	/**
	 * Index into both _tabs and _tabContents: 0 is the card entry tab, 1 the package info tab.
	 * onBeginTopupPinCodeFetchTrans reads it so the fetch toast appears only on tab 0.
	 */
	private int _selectedTabIndex = 0;
	private ViewGroup[] _tabContents;
	private TabItemClickListener _tabClickListener;
	
	private TextView _txtDealerFacebook;
	private ImageView _imgDealerFacebook;
	private TextView _txtDealerLine;
	private ImageView _imgDealerLine;
	private TextView _txtDealerWeb;
	private ImageView _imgDealerWeb;
	private TextView _txtDealerEmail;
	private ImageView _imgDealerEmail;
	private TextView _txtDealerCall;
	private ImageView _imgDealerCall;
	private DealerInfoClickListener _dealerInfoClickListener;

	private TextView _txtPackageInfo;
	
	private ListView _lstItemContainer;
	private TopupPinCodeDataAdapter _adapterTopupPincode;
	private TopupPinCodeHttp _topupPinCodeHttp;
	private BindingTransAsync _bindingTransAsync;
	/**
	 * Set from the PAGE_NO of each transaction payload when BindingTransAsync starts.
	 */
	private int _pageNo = 1;

	
	private PackageDataHttp _package;
	private UserData _userData;
	/**
	 * Shared by the submit flow and the tab 1 user request, and dismissed by whichever response
	 * arrives. setSelectedTab always makes a new instance, while onClick reuses an existing one.
	 */
	private ProgressDialog _progressDlg;
	/**
	 * Created once and reused for validation errors and topup results; its message and icon are
	 * overwritten before each show.
	 */
	private AlertDialog _alertDlg;
	private EditText _extCardNo;
	private Button _btnSubmitCardNo;
	
	private Handler _handler;
	/**
	 * The single runnable that onClick posts on _handler to call doTopup after a delay.
	 */
	private Runnable _runnable;
	
	/**
	 * Kept so onStop, onDestroy and switching to tab 1 can cancel a toast still on screen.
	 */
	private Toast _toastFetchTrans;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, because the platform rejects
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.activity_topup_pincode);
		
		
		// The cast succeeds only when the application class is GlobalData; otherwise it throws
		// ClassCastException here.
		_global = (GlobalData) getApplication();
		_userData = new UserData(getApplication());
			
		// The listener is registered here, before onStart begins fetching, so the first fetch
		// results already reach this activity's callbacks.
		_topupPinCodeHttp = new TopupPinCodeHttp(_global);
		_topupPinCodeHttp.setListener(this);
		
		_lstItemContainer = (ListView) findViewById(R.id.lstItemContainer);
		
		_adapterTopupPincode = new TopupPinCodeDataAdapter(getApplication());
		_adapterTopupPincode.setLayout(R.layout.topup_pincode_item);
		_lstItemContainer.setAdapter(_adapterTopupPincode);
		
		// One listener serves all five dealer text views and tells them apart by comparing the
		// clicked view with each field. Only the text views get it; the icons are just shown or
		// hidden.
		_dealerInfoClickListener = new DealerInfoClickListener();
		_imgDealerFacebook = (ImageView) findViewById(R.id.imgDealerFacebook);
		_txtDealerFacebook = (TextView) findViewById(R.id.txtDealerFacebook);
		_txtDealerFacebook.setOnClickListener(_dealerInfoClickListener);
		
		_imgDealerLine = (ImageView) findViewById(R.id.imgDealerLine);
		_txtDealerLine = (TextView) findViewById(R.id.txtDealerLine);
		_txtDealerLine.setOnClickListener(_dealerInfoClickListener);
		
		_imgDealerWeb = (ImageView) findViewById(R.id.imgDealerWeb);
		_txtDealerWeb = (TextView) findViewById(R.id.txtDealerWeb);
		_txtDealerWeb.setOnClickListener(_dealerInfoClickListener);
		
		_imgDealerEmail = (ImageView) findViewById(R.id.imgDealerEmail);
		_txtDealerEmail = (TextView) findViewById(R.id.txtDealerEmail);
		_txtDealerEmail.setOnClickListener(_dealerInfoClickListener);
		
		_imgDealerCall = (ImageView) findViewById(R.id.imgDealerCall);
		_txtDealerCall = (TextView) findViewById(R.id.txtDealerCall);
		_txtDealerCall.setOnClickListener(_dealerInfoClickListener);
		
		// Tabs and content wrappers are parallel arrays, with tab i owning _tabContents[i].
		_tabs = new ViewGroup[2];
		_tabs[0] = (ViewGroup) findViewById(R.id.tab1);
		_tabs[1] = (ViewGroup) findViewById(R.id.tab2);
		_tabs[0].setClickable(true);
		_tabs[1].setClickable(true);

				
		_tabClickListener = new TabItemClickListener();
		_tabs[0].setOnClickListener(_tabClickListener);
		_tabs[1].setOnClickListener(_tabClickListener);
		
		_tabContents = new ViewGroup[2];
		_tabContents[0] = (ViewGroup) findViewById(R.id.layoutTab1Wrapper);
		_tabContents[1] = (ViewGroup) findViewById(R.id.layoutTab2Wrapper);
		_txtPackageInfo = (TextView) findViewById(R.id.txtPackageInfo);
		
		// Built once; the OK button's listener does nothing, so pressing it only closes the
		// dialog.
		_alertDlg = new AlertDialog.Builder(this).create();
		_alertDlg.setTitle(getResources().getString(R.string.topup_pin_code_trans_title));
	
		_alertDlg.setButton("OK", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		  } }); 
		_handler = new Handler();
		_runnable = new Runnable() {
			
			@Override
			public void run() {
				 doTopup();				
			}
		};
		
		_package = new PackageDataHttp(_global,getApplication());
		_package.setListener(this);
		
		_extCardNo = (EditText) findViewById(R.id.extCardNo);
		_btnSubmitCardNo = (Button) findViewById(R.id.btnSubmitCardNo);
		_btnSubmitCardNo.setOnClickListener(this);
				
		// Enter key submits the card number
		_extCardNo.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v
            		, int keyCode
            		, KeyEvent event) {
            	boolean result = false;
            	
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                	_btnSubmitCardNo.performClick();
                	result = true;
                }
                return result;
            }
        });
		
		Intent intent = getIntent();
		
		// A caller can open a given tab; without the extra, tab 0 is shown. A value other than 0
		// or 1 hides both contents and matches neither focus branch in setSelectedTab.
		if (intent.hasExtra("TAB_BUTTON_INDEX")) {
			_selectedTabIndex = intent.getIntExtra("TAB_BUTTON_INDEX", 0);
		} 	
		
		// Runs after the alert, runnable and _package are set up, because index 1 immediately
		// shows a progress dialog and calls _package.requestUser.
		setSelectedTab(_selectedTabIndex);
		
		{
			// Directional focus wraps between the two tabs for D-pad navigation: left or up from
			// tab1 goes to tab2, and up or right from tab2 goes back to tab1.
			_tabs[0].setNextFocusLeftId(_tabs[1].getId());
			_tabs[0].setNextFocusUpId(_tabs[1].getId());
			
			_tabs[1].setNextFocusUpId(_tabs[0].getId());
			_tabs[1].setNextFocusRightId(_tabs[0].getId());	
			
		}
	}
	
	@Override 
	public void onStart() {
		super.onStart();

		// Dealer links are rebuilt on every start, so GlobalData changes made since the last visit
		// show up.
		showDealerInfo();
		
		// Paired with stopFetchTrans in onStop, so transaction fetching runs only while the
		// activity is visible.
		_topupPinCodeHttp.startFetchTrans();	
	} // end onStart;
	
	@Override
	public void onStop() {
		super.onStop();
		_topupPinCodeHttp.stopFetchTrans();
		if(_toastFetchTrans != null) _toastFetchTrans.cancel();
	} // end onStop
	
	@Override
	public void onDestroy(){
		// cancel(true) on a running bind task makes AsyncTask skip its onPostExecute, so the
		// adapter is not touched after destruction.
		if(_bindingTransAsync  != null){_bindingTransAsync.cancel(true);} 
		_bindingTransAsync = null;
		
		if(_toastFetchTrans != null) _toastFetchTrans.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.btnSubmitCardNo){
			// The trimmed code must be exactly 10 characters. For example, " 1234567890 " passes,
			// while 9 or 11 characters show the required-card alert and send nothing.
			int cardNoLength = _extCardNo.getText().toString().trim().length();
			if( cardNoLength !=10){
				_alertDlg.setMessage(getResources().getString(R.string.topup_pin_code_msg_required_card_no));
				_alertDlg.show();
				
			}else{
				if(_progressDlg == null){
					_progressDlg = new ProgressDialog(this);
				}
				_progressDlg.setTitle(getResources().getString(R.string.topup_pin_code_trans_title));
				_progressDlg.setMessage(getResources().getString(R.string.msg_please_wait) + "\t\t\t\n");    
				_progressDlg.setIcon(R.drawable.ic_topup);
				_progressDlg.setCancelable(true);
				_progressDlg.setCanceledOnTouchOutside(false);					
				_progressDlg.show();
				
				// The progress dialog is already showing, and doTopup runs 1500 ms later. The
				// dialog is dismissed only in onTopupPinCodeResponse.
				_handler.postDelayed(_runnable, 1500);	
			}
		
		}
	}
	
	/**
	 * Hides every contact, then shows only those with a non-empty GlobalData value. The shown text
	 * views are collected in display order (Line, Facebook, web, email, phone) so D-pad focus can
	 * be chained among them.
	 */
	private void showDealerInfo(){

		//hide all links first
		_imgDealerFacebook.setVisibility(View.GONE);
		_txtDealerFacebook.setVisibility(View.GONE);
		
		_imgDealerLine.setVisibility(View.GONE);
		_txtDealerLine.setVisibility(View.GONE);
		
		_imgDealerWeb.setVisibility(View.GONE);
		_txtDealerWeb.setVisibility(View.GONE);
		
		_imgDealerEmail.setVisibility(View.GONE);
		_txtDealerEmail.setVisibility(View.GONE);
		
		_imgDealerCall.setVisibility(View.GONE);
		_txtDealerCall.setVisibility(View.GONE);
			
		int viewsCount = 0;
		View view = null;
		ArrayList<View> availableViews = new ArrayList<View>();
		/*
			Show available links
		*/
		//LINE -------------------------------------------------------------------------
		if(_global.getDealerLine() != null 
				&& !_global.getDealerLine().isEmpty()){
			_txtDealerLine.setText(_global.getDealerLine());
			_imgDealerLine.setVisibility(View.VISIBLE);
			_txtDealerLine.setVisibility(View.VISIBLE);
			
			availableViews.add(_txtDealerLine);		
		}
		//FACEBOOK ---------------------------------------------------------------------
		if(_global.getDealerFacebook() != null 
				&& !_global.getDealerFacebook().isEmpty()){
			// The stored Facebook value is appended to the profile URL base, so the click handler
			// can open the displayed text directly as a URI.
			_txtDealerFacebook.setText("https://www.facebook.com/" +_global.getDealerFacebook());
			_imgDealerFacebook.setVisibility(View.VISIBLE);
			_txtDealerFacebook.setVisibility(View.VISIBLE);
			
			availableViews.add(_txtDealerFacebook);
		}
		//WEB --------------------------------------------------------------------------
		if(_global.getDealerWeb() != null 
				&& !_global.getDealerWeb().isEmpty()){
			_txtDealerWeb.setText(_global.getDealerWeb());
			_imgDealerWeb.setVisibility(View.VISIBLE);
			_txtDealerWeb.setVisibility(View.VISIBLE);
			
			availableViews.add(_txtDealerWeb);
		}
		//EMAIL ------------------------------------------------------------------------
		if(_global.getDealerEmail() != null 
				&& !_global.getDealerEmail().isEmpty()){
			_txtDealerEmail.setText(_global.getDealerEmail());
			_imgDealerEmail.setVisibility(View.VISIBLE);
			_txtDealerEmail.setVisibility(View.VISIBLE);
			
			availableViews.add(_txtDealerEmail);
		}
		//Tel --------------------------------------------------------------------------
		if(_global.getDealerTel() != null 
				&& !_global.getDealerTel().isEmpty()){
			_txtDealerCall.setText(_global.getDealerTel());
			_imgDealerCall.setVisibility(View.VISIBLE);
			_txtDealerCall.setVisibility(View.VISIBLE);
			
			availableViews.add(_txtDealerCall);
		}
		
		// With one link, every direction leads back to tab2. With several, left goes to the
		// previous link (the first link's left goes to tab2) and right to the next, and the last
		// link wraps to the first on both right and down. For links A, B, C, C goes right and down
		// to A, and A goes left to tab2. With none, the loop does not run.
		viewsCount = availableViews.size();
		/* 
			DEFAULT
		*/
		if(viewsCount == 1){
			availableViews.get(0).setNextFocusLeftId(_tabs[1].getId());
			availableViews.get(0).setNextFocusRightId(_tabs[1].getId());
			availableViews.get(0).setNextFocusUpId(_tabs[1].getId());
			availableViews.get(0).setNextFocusDownId(_tabs[1].getId());
		}else{
			for(int x=0;x<viewsCount;++x){
				view = availableViews.get(x);
				//left
				if(x == 0){
					view.setNextFocusLeftId(_tabs[1].getId()); 
				}else{
					view.setNextFocusLeftId(availableViews.get(x-1).getId());
				}
				//right
				if(x<viewsCount - 1){
					view.setNextFocusRightId(availableViews.get(x+1).getId());
				}else{
					view.setNextFocusRightId(availableViews.get(0).getId());
					view.setNextFocusDownId(availableViews.get(0).getId());
				}
			}
		}	
	} // end show dealer information...
	
	/**
	 * The field is read when the delayed runnable fires, so the code sent is the trimmed text at
	 * that moment; the result comes back through onTopupPinCodeResponse.
	 */
	private void doTopup(){
		String cardCode = _extCardNo.getText().toString().trim();
		
		_topupPinCodeHttp.topup(cardCode);		
	}


	/**
	 * Maps the clicked tab's id to an index; an unknown id keeps _selectedTabIndex and re-applies
	 * that tab.
	 */
	public class TabItemClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			
			int tabId = view.getId();
			
			if(tabId == R.id.tab1){
				_selectedTabIndex = 0;
			}else if(tabId == R.id.tab2){
				_selectedTabIndex = 1;
			}
			
			setSelectedTab(_selectedTabIndex);						
		} // end onClick
	}
	
	public class DealerInfoClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			// The URL, address or number to act on is the view's own text, set by showDealerInfo.
			String info = ((TextView) view).getText().toString();
			
			try{
				if(view.equals(_txtDealerWeb)){	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(info)); startActivity(browserIntent);
				}else if(view.equals(_txtDealerFacebook)){ Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(info)); startActivity(browserIntent);
				}else if(view.equals(_txtDealerEmail)){	
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);        
					sendIntent.setType("plain/text");
					// Targets the Gmail compose activity by class name; if it cannot be started,
					// startActivity throws and the catch below receives the exception.
					sendIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { info });
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[DEALER]");
					startActivity(sendIntent);
				}else if(view.equals(_txtDealerCall)){	
				}

			}catch(Exception e){
			}
			
		} // end onClick
		
	}
	
	/**
	 * Highlights the chosen tab and shows its content, hiding the other. Tab 0 then moves focus to
	 * the card field, while tab 1 cancels the fetch toast, shows a fresh progress dialog and asks
	 * PackageDataHttp for user data, answered in onUserInfo.
	 */
	private void setSelectedTab(int tabIndex){
		int x = 0;
		for(ViewGroup tab : _tabs){
			if(tabIndex == x){
				_tabs[x].setBackgroundDrawable(getResources().getDrawable(R.drawable.my_tab_button_2));
				
				_tabContents[x].setVisibility(View.VISIBLE);
				_tabs[x].requestFocusFromTouch();
				_tabs[x].requestFocus();
				
			}else{
				if(x<_tabContents.length){
					tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_tab_button_1));
					_tabContents[x].setVisibility(View.GONE);
				}
			}
			
			x+=1;
		}
		
		if (tabIndex == 0){
			_extCardNo.requestFocusFromTouch();
			_extCardNo.requestFocus();
		}
		else if (tabIndex == 1) {

			if(_toastFetchTrans != null) _toastFetchTrans.cancel();
    		
    		// A new dialog replaces the field each time, so onUserInfo dismisses the most recent
    		// one.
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

	//Package --------------------------------------------------------------------------------------
	@Override
	public void onPackageInfo(JSONObject obj, boolean isError) {
	
	}

	@Override
	public void onPackageBuy(JSONObject obj, boolean isError) {
		
	}

	/**
	 * On success, MONEY becomes the in-memory points and VALID_DATE_STR the stored date text. The
	 * package line then shows the valid-until date for VIP users and the free-package text for
	 * others.
	 */
	@Override
	public void onUserInfo(JSONObject obj, boolean isError) {
		try{			
			// Dismissed first, so the dialog closes even when the payload is an error or fails to
			// parse.
			if (_progressDlg != null) { _progressDlg.dismiss(); }
			if (!isError) {
				JSONObject userData = obj.getJSONObject("USER_DATA");
				// Captured before overwriting, so the check below can tell whether the persisted
				// points need updating.
				int prevPoints = _global.getUserInfo().getPoints();
				_global.getUserInfo().setPoints(userData.getInt("MONEY"));
				
				//Save validDate into global for check....
				_global.getUserInfo().setValidDateStr(userData.getString("VALID_DATE_STR"));


				if(_userData.isVIP()){
					_txtPackageInfo.setText(getResources().getString(R.string.topup_pin_code_lable_validate_util) + " " + _global.getUserInfo().getValidDateStr());
				}else{
					_txtPackageInfo.setText(getResources().getString(R.string.package_info_free));  
				}		
				
				// Points and the validity timestamp are persisted through UserData only for a
				// positive user id. A changed VALID_DATE_JAVA_UNIX_TS also broadcasts ACTION_MAIN
				// with the VIP flag, which is read after the timestamp update.
				if (_global.getUserInfo().getUserId() > 0) {
					if(prevPoints != userData.getInt("MONEY")){
						_userData.updateUserPoints(userData.getInt("MONEY"));						
					}
					
	

					if(_global.getUserInfo().getValidDateUnixTS() != userData.getLong("VALID_DATE_JAVA_UNIX_TS")){
						_userData.updateValidateDateUnixTS(userData.getLong("VALID_DATE_JAVA_UNIX_TS"));
						Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("USER_VIP_STATUS_CHANGED", _userData.isVIP());
						sendBroadcast(intent);						
					}
					

				}
				
 
				
			} // end if (!isError) 
		} catch (Exception e) {} // end try catch...
	}
	
	//TopupPinCodeHttp --------------------------------------------------------------------------------
	@Override 
	public void onBeginTopupPinCodeFetchTrans() {
		// The toast appears only while the card tab is selected, and the reference is kept so it
		// can be cancelled later.
		if(_selectedTabIndex == 0){
			_toastFetchTrans = Toast.makeText(getApplicationContext(), "Fetches Transactions." , Toast.LENGTH_LONG);
			_toastFetchTrans.show();
			
		}
	}

	/**
	 * Only a payload with IS_SUCCESS true is bound. Any running bind task is cancelled first, so
	 * only the newest task reaches onPostExecute. onTopupPinCodeResponse also calls this with its
	 * GET_TRANS object.
	 */
	@Override
	public void onTopupPinCodeTransFetch(JSONObject obj) {
		try {
			if (obj.getBoolean("IS_SUCCESS")) {
				if(_bindingTransAsync  != null){_bindingTransAsync.cancel(true);} 
				_bindingTransAsync = null;
				_bindingTransAsync = new BindingTransAsync(obj);
				_bindingTransAsync.execute();				
			}
		} catch (Exception e) { }
	}

	@Override
	public void onBeginPinCodeTopup() {

	}
	
	@Override
	public void onTopupPinCodeResponse(JSONObject obj, boolean isHttpError) {

		// The progress dialog is dismissed before any check, and a null payload or HTTP error then
		// returns with no message.
		if (_progressDlg != null) {
			_progressDlg.dismiss();
		}
		
		if (obj == null || isHttpError)
			return;

		try {
			String msg = "";
			int resultCode = obj.getInt("RESULT_CODE");
			// On success, the returned GET_TRANS list is rebound, the success alert shown and
			// PK_VALID_UNTIL_STR stored. A changed validity timestamp is persisted and broadcast
			// as in onUserInfo.
			if (obj.getBoolean("IS_SUCCESS")) {
				msg = getResources().getString(R.string.topup_pin_code_msg_topup_success);				
				onTopupPinCodeTransFetch(obj.getJSONObject("GET_TRANS"));
				
				_alertDlg.setMessage(msg);
				_alertDlg.setIcon(R.drawable.ic_info);
				_alertDlg.show();
				
				
				//Save validDate into global for check....
				_global.getUserInfo().setValidDateStr(obj.getString("PK_VALID_UNTIL_STR"));

				if(_global.getUserInfo().getValidDateUnixTS() != obj.getLong("VALID_DATE_JAVA_UNIX_TS")){
					_userData.updateValidateDateUnixTS(obj.getLong("VALID_DATE_JAVA_UNIX_TS"));
					Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("USER_VIP_STATUS_CHANGED", _userData.isVIP());
					sendBroadcast(intent);						
				}
			} else {

				// Codes 1 and 2 place the server's REMAIN_TIME between two message halves; for
				// example, code 1 with REMAIN_TIME 5 gives the first half, " 5 ", then the second
				// half. Codes 3 to 7 use fixed messages, and any other code shows the server's
				// ERROR_TEXT.
				switch (resultCode) {
				case 1:
					msg = getResources().getString(R.string.topup_pin_code_msg_fail_waiting_for_block_minute_1)
						  + " "
						  + obj.getString("REMAIN_TIME")
						  + " "
						  + getResources().getString(R.string.topup_pin_code_msg_fail_waiting_for_block_minute_2);
					break;
				case 2:
					msg = getResources().getString(R.string.topup_pin_code_msg_fail_waiting_for_a_moment_1)
						  + " "
						  + obj.getString("REMAIN_TIME")
						  + " "
						  + getResources().getString(R.string.topup_pin_code_msg_fail_waiting_for_a_moment_2);
					break;
				case 3:
					msg = getResources().getString(R.string.topup_pin_code_msg_fail_card_no_required);
					break;
				case 4:
					msg = getResources().getString(R.string.topup_pin_code_msg_fail_card_no_alredy_exists);
					break;
				case 5:
					msg = getResources().getString(R.string.topup_pin_code_msg_fail_card_no_alredy_exists);
					break;
				case 6:
					msg = getResources().getString(R.string.topup_pin_code_msg_fail_card_unavailable);
					break;
				case 7:
					msg = getResources().getString(R.string.topup_pin_code_msg_fail_dealer_error);
					break;
				default:
					msg = obj.getString("ERROR_TEXT");
					break;
				}
					
				// The list is refreshed from GET_TRANS on failure as well.
				onTopupPinCodeTransFetch(obj.getJSONObject("GET_TRANS"));
					
				_alertDlg.setMessage(msg);
				_alertDlg.setIcon(R.drawable.ic_warning);
				_alertDlg.show();			
			} // end if
		}catch (Exception e) { }  
	} // end onTopupPinCodeResponse

	
	//------------------------------------------------------- Async  
	private class BindingTransAsync extends AsyncTask<Void, Void, Void> {
		/**
		 * The payload serves all three phases: onPreExecute on the UI thread reads PAGE_NO and
		 * clears the adapter, doInBackground fills _items, and onPostExecute hands them to the
		 * adapter.
		 */
		private JSONObject _obj;
		private ArrayList<TopupPinCodeData> _items = new ArrayList<TopupPinCodeData>();
		
		public BindingTransAsync(JSONObject obj){
			_obj = obj;
		}

		@Override
		public void onPreExecute() {
			try { 
				// The clear happens before the background parse, so the list stays empty until
				// onPostExecute. If PAGE_NO is missing, getInt throws first and the clear is
				// skipped.
				_pageNo =  _obj.getInt("PAGE_NO");//Reset...
				_adapterTopupPincode.clear();
			} catch (Exception e) {}
		}

		@Override
		protected Void doInBackground(Void... param) {
			try { 
				
				// Each element needs ID, CARD_CODE, TRANX_DATE and STATUS_CODE. The first
				// malformed element ends the loop, keeping the items already read.
				JSONArray trans =  _obj.getJSONArray("TRANS");
				int transCount = trans.length();
				JSONObject tranx = null;
				TopupPinCodeData item = null;
				for(int x=0;x<transCount;++x){
					tranx = trans.getJSONObject(x);
					
					item = new TopupPinCodeData(tranx.getLong("ID")
							 					, tranx.getString("CARD_CODE")
							 					, tranx.getString("TRANX_DATE"));
					
					item.setStatusCode(tranx.getString("STATUS_CODE"));
					
					_items.add(item);
				}

				return null;
			} catch(Exception e) {
				return null;
			}
		} // end doInBackground 

		@Override
		protected void onPostExecute(Void result) {
			// Back on the UI thread, the items read in the background replace the list.
			_adapterTopupPincode.setItems(_items);
			_adapterTopupPincode.notifyDataSetChanged();
		} // end onPostExecute
	}// end Topup Async...
}
