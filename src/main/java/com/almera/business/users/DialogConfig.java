/*
 * Lets the user switch the SHOW_18_MOVIES override between hidden and shown, but only after a
 * server request confirms the entered password. onCreate builds the layout, one reusable alert and
 * a progress dialog, and onStart loads the stored setting into the radio buttons. The save button
 * runs save, which sends the encrypted user id and password, starts a timeout and leaves the
 * outcome to HttpResponseHandler. On a confirmed password the handler writes the setting, updates
 * the user's menu flag and broadcasts the change. Dismissing that success alert then closes this
 * dialog through onDismiss.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.almera.app.R;
import android.widget.ListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.model.AppConfigDB;
import com.almera.model.global.GlobalData;
import com.almera.security.AESEncryption;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DialogConfig extends Dialog implements DialogInterface.OnDismissListener {
	private Activity _activity;
	private TextView _txtDialogTitle;
	private Button _btnCloseDialog;
	private Button _btnSave;
	private EditText _txtUserPassword;
	private ViewGroup _layoutWrapper;
	private ViewGroup _layoutDialotWrapper;
	private RadioButton _rdoHide18Movies;
	private RadioButton _rdoShow18Movies;
	
	private AESEncryption _aesEncrypt;
	private AppConfigDB _appCfgDb;
	private AlertDialog _alertDlg;
    private ProgressDialog _progressDlg;
    
    private GlobalData _global;
    /**
     * These two flags gate the timeout runnable, which acts only while both are false;
     * cancelSetPwd18 resets both before each new request.
     */
    private boolean _isSetPwd18HttpResponse;
    private boolean _isSetPwd18HttpCancel;
    private Handler _handlerSetPwd18Timeout;
    private Runnable _runnableSetPwd18Timeout;
    private AsyncHttpClient _asyncHttpClientSetPwd18;
    /**
     * Set only by a confirmed password check and read by onDismiss. onStart and save reset it, so
     * an earlier success cannot close the dialog.
     */
    private boolean _isWorkSuccess = false;
    /**
     * Delay in milliseconds before a pending check is cancelled, so 12000 gives 12 seconds.
     */
    private int _cancelHttpTimeout = 12000;
    private ListView _listviewVideoSrc;
    
	public DialogConfig(Activity activity){
		super(activity, R.style.dialogStyle);
	    this._activity = activity;
	    this._global = (GlobalData) this._activity.getApplication();
	    this._appCfgDb = new AppConfigDB(activity.getApplicationContext());
	    this._aesEncrypt = new AESEncryption();	    
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.dialog_config);
	    
	    // This one alert is reused by save and the response handler, which swap its icon, title
	    // and message before each show. Registering this dialog as its dismiss listener is what
	    // lets onDismiss close the dialog after a success.
	    this._alertDlg = new AlertDialog.Builder(this._activity).create();
        _alertDlg.setOnDismissListener(this);
        _alertDlg.setIcon(R.drawable.ic_warning);
        _alertDlg.setTitle(_activity.getResources().getString(R.string.dlg_title_notice));
        _alertDlg.setMessage(_activity.getResources().getString(R.string.msg_please_confirm_password));        
        _alertDlg.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        
        _progressDlg = new ProgressDialog(_activity);
        _progressDlg.setTitle(_activity.getResources().getString(R.string.msg_please_wait_for_confirm_password));
        _progressDlg.setMessage(_activity.getResources().getString(R.string.msg_please_wait_for_confirm_password) + "\t\n");
        _progressDlg.setIcon(R.drawable.ic_login);
        _progressDlg.setCancelable(true);
        _progressDlg.setCanceledOnTouchOutside(false);        
        
	    this._layoutWrapper = (ViewGroup)findViewById(R.id.layoutWrapper);
		this._layoutWrapper.getBackground().setAlpha(162);
				
		this._txtUserPassword = (EditText)findViewById(R.id.txtUserPassword);
		this._txtDialogTitle = (TextView)findViewById(R.id.txtDialogTitle);
		
		this._btnCloseDialog = (Button)findViewById(R.id.btnCloseDialog);
		this._btnCloseDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		this._btnSave = (Button)findViewById(R.id.btnSave);
		this._btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});
		
		this._layoutDialotWrapper = (ViewGroup)findViewById(R.id.layoutDialotWrapper);
		this._layoutDialotWrapper.getBackground().setAlpha(191);
		
		this._txtDialogTitle = (TextView)findViewById(R.id.txtDialogTitle);
	    this._txtDialogTitle.getBackground().setAlpha(191);
	    
		this._rdoHide18Movies = (RadioButton)findViewById(R.id.rdoHide18Movies);
		this._rdoShow18Movies = (RadioButton)findViewById(R.id.rdoShow18Movies);
		// Explicit focus links make D-pad movement to the right go from the show radio to the
		// password, then save, then close, and back to the hide radio.
		this._rdoHide18Movies.setNextFocusLeftId(R.id.btnCloseDialog);
		this._rdoShow18Movies.setNextFocusRightId(R.id.txtUserPassword);
		this._txtUserPassword.setNextFocusUpId(R.id.rdoShow18Movies);
		this._txtUserPassword.setNextFocusLeftId(R.id.rdoShow18Movies);
		this._txtUserPassword.setNextFocusRightId(R.id.btnSave);
		this._btnSave.setNextFocusUpId(R.id.txtUserPassword);
		this._btnSave.setNextFocusLeftId(R.id.txtUserPassword);
		this._btnSave.setNextFocusRightId(R.id.btnCloseDialog);
		this._btnCloseDialog.setNextFocusLeftId(R.id.rdoHide18Movies);
		this._btnCloseDialog.setNextFocusDownId(R.id.rdoHide18Movies);
		this._btnCloseDialog.setNextFocusRightId(R.id.rdoHide18Movies);
	}
	
	@Override
	public void onStart() {
		// The stored value is parsed as an int, so a missing or non-numeric value makes parseInt
		// throw. A value of 0 selects hide and any other number selects show.
		int show18 = Integer.parseInt(this._appCfgDb.getConfig("CONFIG_OVERRIDE", "SHOW_18_MOVIES"));
		if(show18 == 0)
			this._rdoHide18Movies.setChecked(true);
		else
			this._rdoShow18Movies.setChecked(true);
		_rdoHide18Movies.requestFocus();
		this._isWorkSuccess = false;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs when the shared alert closes. Only after a confirmed check does it stop the pending
		// request and timeout, drop the runnable and handler so save builds them again, and close
		// this dialog. Closing a warning alert leaves the dialog open for another try.
		if(this._isWorkSuccess){
			this.cancelSetPwd18();
			this._runnableSetPwd18Timeout = null;
			this._handlerSetPwd18Timeout = null;
			this.dismiss();
		}
	}
	
	private void save(){
		// Cancels any earlier request and pending timeout and clears both flags first, so a stale
		// timeout cannot report on this new attempt.
		this.cancelSetPwd18();
		String pwd = this._txtUserPassword.getText().toString().trim();
		// A blank or whitespace-only password shows the confirm-password warning and sends
		// nothing.
		if(pwd.isEmpty()){
			this._alertDlg.setIcon(R.drawable.ic_warning);
			this._alertDlg.setTitle(this._activity.getResources().getString(R.string.dlg_title_notice));
            this._alertDlg.setMessage(this._activity.getResources().getString(R.string.msg_please_confirm_password));
			this._alertDlg.show();
		}else{
	    	this._progressDlg.show();
	    	this._isWorkSuccess = false;
	    	try {
	    		// The user id, as its decimal string, and the trimmed password are each
	    		// AES-encrypted and hex-encoded, then sent as uid and pwd together with
	    		// cmd=user_check.
	    		RequestParams params = new RequestParams(); params.put("cmd", "user_check");
	    		String data = Long.toString(this._global.getUserInfo().getUserId());
	    		byte[] tokenEncode = this._aesEncrypt.encrypt(data);
	    		params.put("uid", AESEncryption.bytesToHex(tokenEncode));
	    		data = pwd;
	    		tokenEncode = this._aesEncrypt.encrypt(data);
	    		params.put("pwd", AESEncryption.bytesToHex(tokenEncode));
	    		
	            AsyncHttpClient aHttp = new AsyncHttpClient();
	            // Uses the application's cookie store, so the request carries the current session.
	            // The client is kept so the timeout and cancelSetPwd18 can cancel it.
	            aHttp.setCookieStore(this._global.getCookieStore());
	            this._asyncHttpClientSetPwd18 = aHttp;
	    		aHttp.get(this._global.getWebConfig().getResServiceUrl(), params , new HttpResponseHandler());
	    		// The runnable is built once and reused across saves until onDismiss clears it
	    		// after a success.
	    		if(this._runnableSetPwd18Timeout == null)
	    			this._runnableSetPwd18Timeout = new Runnable() {
			            public void run() {
			                // Runs 12 seconds after the request starts. If no response has arrived
			                // by then, it cancels the request, hides the progress dialog and shows
			                // the cancelled notice.
			                if(!_isSetPwd18HttpResponse && !_isSetPwd18HttpCancel) {
			                	if(_asyncHttpClientSetPwd18 != null)
		                        	_asyncHttpClientSetPwd18.cancelRequests(getContext(), true);
			                    _progressDlg.dismiss();
			            		_alertDlg.setIcon(R.drawable.ic_warning);
			            		_alertDlg.setTitle(_activity.getResources().getString(R.string.dlg_title_notice));
			                    _alertDlg.setMessage(_activity.getResources().getString(R.string.http_user_cancel));
			                    _alertDlg.show();
			                }
			            }
			        };
	            if(this._handlerSetPwd18Timeout == null)
	        		this._handlerSetPwd18Timeout = new Handler();
	        	// Removing before posting keeps at most one pending timeout when save runs again.
	        	this._handlerSetPwd18Timeout.removeCallbacks(_runnableSetPwd18Timeout);
	        	this._handlerSetPwd18Timeout.postDelayed(_runnableSetPwd18Timeout, this._cancelHttpTimeout);
			} catch (Exception e) {
		    }	        		
		}
	}
	
	/**
	 * Stops the in-flight request and the pending timeout and clears both flags. It works when
	 * nothing is pending because each step is null-checked.
	 */
	public void cancelSetPwd18(){
		try {
			if(this._asyncHttpClientSetPwd18 != null)
            	this._asyncHttpClientSetPwd18.cancelRequests(getContext(), true);
			this._asyncHttpClientSetPwd18 = null;
			if(this._handlerSetPwd18Timeout != null)
            	this._handlerSetPwd18Timeout.removeCallbacks(this._runnableSetPwd18Timeout);
			this._isSetPwd18HttpResponse = false;
			this._isSetPwd18HttpCancel = false;
        } catch (Exception e) {}
	}
	  
	/**
	 * Receives the user_check reply. Every outcome first sets _isSetPwd18HttpResponse, so a
	 * timeout runnable that still fires does nothing.
	 */
	private class HttpResponseHandler extends JsonHttpResponseHandler {
		public HttpResponseHandler() {}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			_isSetPwd18HttpResponse = true;
           	_progressDlg.dismiss();
			try {
				// A reply without IS_SUCCESS throws here and is caught below. The progress dialog
				// is then already dismissed and no alert is shown.
				boolean isSuccess = response.getBoolean("IS_SUCCESS");
				if(isSuccess){
					// Defaults to "0", so when neither radio button is checked the setting is
					// stored as hidden.
					String show18 = "0";
					if(_rdoHide18Movies.isChecked())
						show18 = "0";
					else if(_rdoShow18Movies.isChecked())
						show18 = "1";
					// Set before the alert is shown, so dismissing this success alert closes the
					// dialog through onDismiss.
					_isWorkSuccess = true;
					_alertDlg.setIcon(R.drawable.ic_heart);
					_alertDlg.setTitle(_activity.getResources().getString(R.string.msg_success_show18_config));
		            _alertDlg.setMessage(_activity.getResources().getString(R.string.msg_success_show18_config));
					_alertDlg.show();
					_appCfgDb.setConfig("CONFIG_OVERRIDE", "SHOW_18_MOVIES", show18);
					// Check allowed to show 18 Menu item?
					int moduleMovie18 = Integer.parseInt(_appCfgDb.getConfig("MODULE_ENABLE", "MOVIE_18"));
					int show18Menu = Integer.parseInt(_appCfgDb.getConfig("CONFIG_OVERRIDE", "SHOW_18_MOVIES"));
					
					// The menu flag is on only when both values are 1. For example, MOVIE_18=1
					// with a stored "1" gives true, while MOVIE_18=0 or a stored "0" gives false.
					if(moduleMovie18 == 1 && show18Menu == 1){
						_global.getUserInfo().setShow18Menu(true);
					} else 
						_global.getUserInfo().setShow18Menu(false);
					
					// Names the changed setting as section:key in the APP_CONFIG_CHANGED extra of
					// the broadcast.
					Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("APP_CONFIG_CHANGED", "CONFIG_OVERRIDE:SHOW_18_MOVIES");
					_activity.sendBroadcast(intent);
				} else {
					_alertDlg.setIcon(R.drawable.ic_warning);
					_alertDlg.setTitle(_activity.getResources().getString(R.string.dlg_title_notice));
		            _alertDlg.setMessage(_activity.getResources().getString(R.string.msg_invalid_passwofd));
					_alertDlg.show();
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * All three failure variants, with a text, JSON object or JSON array body, go through
		 * whenFail, which shows the generic failure notice. _isWorkSuccess stays false, so closing
		 * that alert keeps this dialog open.
		 */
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
	    
	    private void whenFail(){
	    	_isSetPwd18HttpResponse = true;
           	_progressDlg.dismiss();
			_alertDlg.setIcon(R.drawable.ic_warning);
			_alertDlg.setTitle(_activity.getResources().getString(R.string.dlg_title_notice));
            _alertDlg.setMessage(_activity.getResources().getString(R.string.msg_fail_operation));
			_alertDlg.show();
	    }
	}	
}
