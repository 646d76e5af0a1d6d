/*
 * Signs the user in with Facebook and then logs them in to the app's own web service using the
 * Facebook identity. fbLogin shows a waiting state and posts doLogin, which opens the Facebook
 * session with the email permission. The session status callback then requests /me, stores the id
 * and email in GlobalData, and schedules webAuthen. webAuthen sends the id and email to the
 * service and arms a 12-second timeout. On success, parseWebAuthenResult records the login and
 * moves on to the splash screen or a set-password dialog. The flags _isProcess, _isInCall and
 * _isHttpResponse are shared across these steps, and the back key reads them.
 */
package com.almera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almera.business.users.DialogSetFBUserPassword;
import com.almera.common.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.model.AppConfigDB;
import com.almera.model.global.GlobalData;
import com.almera.security.AESEncryption;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnDismissListener because it registers itself on the set-password dialog, so closing
 * that dialog leads on to the splash screen.
 */
public class SocialFBActivity extends Activity implements DialogInterface.OnDismissListener 
{
	private AppConfigDB	 		_appCfgDB;
	private GlobalData 			_global;
	private String				_fbGraphUrl		= "https://graph.facebook.com";
	
	private AlertDialog  		_alertDlg;
	private Handler 			_handler;
	private Runnable 			_runnable;
	/**
	 * Holds only the "email" permission; it is passed to every openForRead request so that /me can
	 * return the address.
	 */
	private	List<String> 		_fbPermissions;
	private ViewGroup 			_layoutContainer;
	private	ImageView			_imgFbLogo;
	private TextView			_txtFbEmail;
	private TextView			_txtMessage;
	private ProgressBar			_pgbLoading;
	private ImageButton			_btnRefresh;
	/**
	 * Set when a web login is scheduled or sent and cleared at the start of parseWebAuthenResult;
	 * while true, the status callback will not schedule another webAuthen.
	 */
	private boolean				_isInCall;
	private Handler				_handlerWebAuthen; // Check webAuthen timeout
	private Runnable			_runnableWebAuthen;
	private AsyncHttpClient		_webAuthenHttpClient;
	/**
	 * Set by onSuccess; the timeout runnable reads it to decide whether to cancel the request and
	 * show the failure state.
	 */
	private boolean				_isHttpResponse;
	private boolean				_isHttpCancel;
    // cancel web authen request after 12 seconds
	private int 				_cancelHttpTimeout	= 12*1000;
	/**
	 * True while a Facebook or web login step is running; while it is set, the back key must be
	 * pressed twice to leave.
	 */
	private boolean 			_isProcess;
	/**
	 * True for 3.5 seconds after the first back press during a login, so that a second press in
	 * that window exits.
	 */
	private boolean 			_pressBackToExit;
	private Toast 				_toastExit         = null;
	private AESEncryption		_aesEncrypt;
	private DialogSetFBUserPassword _dialogSetPwd;
	private ProfilePictureView _profilePicture;
	private Session.StatusCallback _statusCallback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or Android throws when the content
		// is already set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		setContentView(R.layout.activity_social_fb);
		
		_global = ((GlobalData) getApplication());
		_appCfgDB = new AppConfigDB(this.getApplication());
			
		SharedPreferences sp = getSharedPreferences("FOOTBALLHD_PREFERENCES_CONF", MODE_PRIVATE);
    	
    	// Falls back to the app id saved on an earlier launch when GlobalData does not hold one
    	// yet.
    	if (_global.getFBAppID()==null)
    		_global.setFBAppID(sp.getString("FB_APP_ID", null));
		
		// With no app id from either source, the else branch only shows an error dialog whose OK
		// button finishes the activity.
		if (_global.getFBAppID() != null) 
		{
			// Writes the id back so that later launches can start even if GlobalData is empty;
			// commit writes synchronously.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("FB_APP_ID", _global.getFBAppID());
			editor.commit();
			
			Session session = new Session.Builder(getBaseContext()).setApplicationId(_global.getFBAppID()).build();
    	   
			// A recreated activity keeps its session; initSession restores one that was lost.
			if (savedInstanceState == null) Session.setActiveSession(session);
			_handler = new Handler();
			// Posted by fbLogin with a 1.5-second delay and removed when the user exits with the
			// back key, so the login never starts after leaving.
			_runnable = new Runnable() 
			{
				public void run() {
					doLogin();
				}
			};
			_layoutContainer = (ViewGroup) findViewById(R.id.layoutContainer);
			_btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
			// Refresh starts a new instance with AUTO_LOGIN and finishes this one, so the retry
			// begins from a clean activity instead of reusing current flags.
			_btnRefresh.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SocialFBActivity.this,SocialFBActivity.class);
					intent.putExtra("AUTO_LOGIN", true);
					startActivity(intent);
					finish();
				}
			});
			_txtFbEmail = (TextView)findViewById(R.id.txtFbEmail);
			_txtMessage = (TextView)findViewById(R.id.txtMessage);
			_pgbLoading = (ProgressBar)findViewById(R.id.pgbLoading);
			
			_fbPermissions = Arrays.asList("email");
			_imgFbLogo = (ImageView)findViewById(R.id.imgFbLogo);
			_profilePicture = (ProfilePictureView)findViewById(R.id.profilePicture);
			_profilePicture.setVisibility(View.GONE);
			_profilePicture.setPresetSize(ProfilePictureView.LARGE);
			_profilePicture.setCropped(true);
			//use this if you want square image, no matter what size is the original 
    	
			if (_statusCallback == null)
	 			 initStatusCallback();
						
			initSession(savedInstanceState);
			
			// Only the presence of AUTO_LOGIN is checked, not its value; the login is skipped if
			// GlobalData already marks the user as logged in.
			if (getIntent().hasExtra("AUTO_LOGIN") && !_global.getUserInfo().getIsLogin())
			{
				fbLogin();
			}
	
		} else 
		{
			_alertDlg = new AlertDialog.Builder(this).create();
			_alertDlg.setIcon(R.drawable.ic_error);
			_alertDlg.setCanceledOnTouchOutside(false);
			_alertDlg.setTitle(getResources().getString(R.string.msg_fb_app_id_error));
			_alertDlg.setButton("OK",  new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			_alertDlg.show();
		}
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		if (_statusCallback == null)
 			 initStatusCallback();
		// Registers the callback while the screen is visible; onStop removes it, so state changes
		// that arrive while the activity is stopped do not update its views.
		Session session = Session.getActiveSession();
	    if (session != null)
	        session.addCallback(_statusCallback);
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		if (_statusCallback == null)
 			 initStatusCallback();
		Session session = Session.getActiveSession();
	    if (session != null)
	        session.removeCallback(_statusCallback);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		if (_statusCallback == null)
 			 initStatusCallback();
		Session session = Session.getActiveSession();
	    if (session != null)
	        session.addCallback(_statusCallback);
	}

	@Override
	public void onDestroy() 
	{	
		// Removes the pending web-login timeout so its runnable cannot touch the views after the
		// activity is destroyed.
		if(_handlerWebAuthen!=null)
		{
			_handlerWebAuthen.removeCallbacks(_runnableWebAuthen);
			_handlerWebAuthen = null;
		}
		
	    super.onDestroy();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of Facebook's login screen to the session; without this, the session
        // never finishes opening and the status callback never sees OPENED.
        Session session = Session.getActiveSession();
	    if (session != null)
	        session.onActivityResult(this, requestCode, resultCode, data);
    }
		
	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// A repeat count of 0 ignores the auto-repeat events from a held key, so each back press
		// counts once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
		{
			// Second press within the window: cancels the toast, the timeout, any HTTP request and
			// a pending doLogin, then falls through to super, which closes the activity.
			if (_pressBackToExit) 
			{
				if (_toastExit != null) {
					_toastExit.cancel();
				}
				_toastExit = null;

				if ( _handlerWebAuthen !=null ) {
					_handlerWebAuthen.removeCallbacks(_runnableWebAuthen);
				}

				if ( _webAuthenHttpClient!=null ) {
					_webAuthenHttpClient.cancelRequests(this, true);
				}
				if(_handler!=null){
					_handler.removeCallbacks(_runnable);
				}
			} else if (_isProcess) 
			{
				_toastExit = Toast.makeText(getApplicationContext(),
						getString(R.string.msg_confirm_exist_fb),
						Toast.LENGTH_LONG);
				_toastExit.show();

				_pressBackToExit = true;
				// timer run
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						_pressBackToExit = false;

						if (_toastExit != null) {
							_toastExit.cancel();
						}
					}
				}, 3500);

				// Returning false without calling super stops the default back handling, so the
				// activity stays open.
				return false; // Prevent exist
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initStatusCallback()
	{
		if (_statusCallback == null)
 		{
	        // Runs on every session state change; only CLOSED_LOGIN_FAILED and the opened states
	        // change the screen, and any other state just sets _isProcess.
	        _statusCallback = new Session.StatusCallback() {
	            @Override
	            public void call(Session session, SessionState state, Exception exception) 
	            {  
	            	_isProcess = true;
	            	// A failed or cancelled Facebook login hides the spinner and the container and
	            	// focuses the refresh button so the user can retry.
	            	if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) 
	            	{ 
	            		_txtMessage.setText(getResources().getString(R.string.fb_CLOSED_LOGIN_FAILED));
		                _pgbLoading.setVisibility(View.GONE);
		                _layoutContainer.setVisibility(View.GONE);
		                _btnRefresh.setVisibility(View.VISIBLE);
		                _btnRefresh.requestFocus();
		    	    	_btnRefresh.requestFocusFromTouch();
		    			_isProcess = false;
		    			
		            }else
		            {
		            	session.isOpened();
		            	session.isClosed();
		            	
		                if (session.isOpened()) 
		                {
		                	// make request to the /me API
		                	Request req = Request.newMeRequest(session, new Request.GraphUserCallback() 
		                	{
		        			  public void onCompleted(GraphUser user, Response response) 
		        			  {
		        				  // A null user (failed /me call) clears _isProcess and offers a
		        				  // refresh in place of the spinner.
		        				  if (user == null) 
		        				  {
		        				    _isProcess = false;
		        				    _pgbLoading.setVisibility(View.GONE);
		        				    _btnRefresh.setVisibility(View.VISIBLE);
		        				  }
		        				  else
		        				  {
		        					// A missing email property becomes "", which takes the error
		        					// branch; this happens when /me returns no address, for
		        					// example when the email permission was refused.
		        					Object emailProperty = user.getProperty("email");
	        						String email = emailProperty != null ? emailProperty.toString() : "";
	        						if (email.isEmpty()) 
	        						{
	        							_txtMessage.setText(getResources().getString(R.string.msg_fb_email_error));
	        				    		_pgbLoading.setVisibility(View.GONE);
	        				    		_btnRefresh.setVisibility(View.VISIBLE);
		        	    				_btnRefresh.requestFocus();
		                				_btnRefresh.requestFocusFromTouch();
		                				_isProcess = false;

	        						}else
	        						{
	        		            		// The Facebook identity is stored only if the user is not
	        		            		// already logged in to the app; otherwise the result is
	        		            		// ignored.
	        		            		if (!_global.getUserInfo().getIsLogin())
	        		            		{
	        		            			_global.getUserInfo().getUserFacebook().setEmail(email);
	        		            			_global.getUserInfo().getUserFacebook().setId(user.getId());
	        		            			_global.getUserInfo().getUserFacebook().setUsername(user.getUsername());
	        		            			
	        		            			// set facebook name & profile picture
	        		            			_imgFbLogo.setVisibility(View.GONE);
	        		            			_profilePicture.setVisibility(View.VISIBLE);
	        		            			_profilePicture.setProfileId(user.getId());
	        		            			
	        		            			
	        		                    	_txtFbEmail.setText(email);
	        		                    	_txtFbEmail.setVisibility(View.VISIBLE);	        		            		
	    	        		            	// The callback can fire again for the same session, so
	    	        		            	// _isInCall lets only the first /me result schedule a
	    	        		            	// web login.
	    	        		            	if (!_isInCall) 
	    	        		            	{
	    	        		            		_isInCall = true;
	    	        		            		
	    	        		            		// Cancels any earlier request and timeout; setting
	    	        		            		// the runnable to null makes webAuthen build a fresh
	    	        		            		// one.
	    	        		            		if(_handlerWebAuthen!=null)
	    	        		            		{
	    	        		            			if(_webAuthenHttpClient!=null )
	    	        		            			{
	    	        		            				_webAuthenHttpClient.cancelRequests(SocialFBActivity.this, true);
	    	        		            			}
	    	        		            			_handlerWebAuthen.removeCallbacks(_runnableWebAuthen);
		        		            				_runnableWebAuthen = null;
		        		            			}
	    	        		            		
	    	        		            		// Waits 1.5 seconds before calling webAuthen.
	    	        		            		new android.os.Handler().postDelayed(new Runnable() {
	    	        		                	    @Override
	    	        		                	    public void run() 
	    	        		                	    {
	    	        		                	    	// Not after back or destroy closed the screen.
	    	        		                	    	if (!isFinishing() && !isDestroyed()) webAuthen();
	    	        		                	    }}, 1500);
	    	        		            	}
	        		            		} 
	                					
	        						}	        						
					    		} 
		        		      }// END onCompleted
		        			  
		        			}); // END newMeRequest
		                	
		                	// Limits /me to name, birthday and email; the parameters must be set
		                	// before executeAsync, because the request is sent with whatever they
		                	// hold at that point.
		                	Bundle params = req.getParameters();
		                    params.putString("fields", "name,birthday,email");
		                    req.setParameters(params);
		                    
		                    req.executeAsync();
		                }
	            	    
		            } // END ELSE

	            } // END Call
	           
	            
	        };// END StatusCallback
	        
 		} // END IF
	}
	    
	 private void initSession(Bundle savedInstanceState) 
	 {	    
    	
	    // Does work only when no session is active. A first launch has already set one in
	    // onCreate; after recreation the static session may survive, or be restored from the saved
	    // Bundle.
	    Session session = Session.getActiveSession();
	    if (session == null) 
	    {
	        if (savedInstanceState != null) 
	            session = Session.restoreSession(this, null, _statusCallback, savedInstanceState);
	        
	        if (session == null) 
	            session = new Session(this);
	        
	        Session.setActiveSession(session);
	        
	        // CREATED_TOKEN_LOADED means a cached token was found, so the session is opened at
	        // once with the same permission and callback.
	        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) 
	        {
	        	Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(_fbPermissions).setCallback(_statusCallback);
	            session.openForRead(request);
	        }
	        
	    }
	 }
	    
    
    	private void fbLogout() 
    	{
	        Session session = Session.getActiveSession();
	        if (session != null) 
	        {
	            if (!session.isClosed())
	            {
	                session.closeAndClearTokenInformation();
	            }
	        } 
    	}
    	
    	private void fbLogin() 
    	{
    		// Shows the waiting message and spinner and hides refresh, then delays the real login
    		// by 1.5 seconds through _handler, which the back-key exit can remove.
    		_isProcess = true;
    		
    		_txtMessage.setText(getResources().getString(R.string.msg_wait_for_fb));
    		_btnRefresh.setVisibility(View.GONE);
    		_txtMessage.setVisibility(View.VISIBLE);
    		_pgbLoading.setVisibility(View.VISIBLE);
    		_layoutContainer.setVisibility(View.VISIBLE);
    		
    		_handler.postDelayed(_runnable, 1500);
    		
    	}
    	
	    private void doLogin() 
	    {
	    	// Resets the stored authentication flag with zero ids before the attempt;
	    	// parseWebAuthenResult writes the same first argument with real ids on success.
	    	_appCfgDB.setAuthenFlag(2, 0, 0);
	    	
	    	Session session = Session.getActiveSession();
	    	session.isOpened();
        	session.isClosed();
        	
	        // If the session is not open but is closed, a new active session is opened with UI; if
	        // it is not open and not closed, it is opened for read with email; an open session
	        // goes through openActiveSession again.
	        if (session != null && !session.isOpened()) 
	        {
	            if (session.isClosed()) 
	            {
	            	Session.openActiveSession(this, true, _statusCallback);
	            } else 
	            {
	            	Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(_fbPermissions).setCallback(_statusCallback);
		            session.openForRead(request);
	            }
	            
	        } else if (session != null) 
	        {
	        	Session.openActiveSession(this, true, _statusCallback);
	        }
	        
	        if (session != null) 
	        {
	        	_txtMessage.setText(getResources().getString(R.string.msg_wait_for_fb));
	    		_txtMessage.setVisibility(View.VISIBLE);
	    		_pgbLoading.setVisibility(View.VISIBLE);
	        }
	    }
	    
	    @Override
		public void onDismiss(DialogInterface dialog) 
		{
	    	// Only _dialogSetPwd registers this listener. Closing it cancels the password step and
	    	// moves on to the splash screen, the same destination as a login that needs no
	    	// password; exceptions are swallowed.
	    	try{
				
					// Cancel toast 
					if (_toastExit != null) 
						_toastExit.cancel();
					
					_toastExit = null;
					
					if( _dialogSetPwd!=null)
					{
						_dialogSetPwd.cancelSetPwd();
					}
					
					Intent intent = new Intent(this, SplashScreenActivity.class);
					startActivity(intent);
					finish();
					
				} catch (Exception exDismiss) {}
		}
		
		private void webAuthen()
		{		
			// Resets both flags so the new timeout judges only this request.
			_isHttpCancel = false;
			_isHttpResponse = false;
			// Sends only when the user is not logged in and GlobalData holds a non-empty Facebook
			// id and email, which the status callback stores just before scheduling this method.
			if (!_global.getUserInfo().getIsLogin() && 
					!_global.getUserInfo().getUserFacebook().getId().equals("") &&
					!_global.getUserInfo().getUserFacebook().getEmail().equals("")) 
			{
				
				if (_aesEncrypt == null) {	_aesEncrypt = new AESEncryption();}
				
				_txtMessage.setText(getResources().getString(R.string.msg_wait_for_web_authen));
				_txtMessage.setVisibility(View.VISIBLE);
				_pgbLoading.setVisibility(View.VISIBLE);
				
				try 
				{
					String versionName = "";
					_isInCall = true;
					
					try {
						// If the package lookup fails, versionName stays "" and is still sent as
						// app_version.
						versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						
					} catch (Exception exVer){}
					
					RequestParams params = new RequestParams();
					
					params.put("cmd", "user_login_fb");
					// fb_uid, email and ts are sent as hex of AESEncryption.encrypt output; the
					// device name, OS and app version are sent as plain text.
					params.put("fb_uid", AESEncryption.bytesToHex(_aesEncrypt.encrypt(_global.getUserInfo().getUserFacebook().getId())));
					params.put("email", AESEncryption.bytesToHex(_aesEncrypt.encrypt(_global.getUserInfo().getUserFacebook().getEmail())));
					params.put("device_name", Util.getDeviceName());
					params.put("os_version", "Android " + Util.getOsReleaseVersion());
					params.put("ts", AESEncryption.bytesToHex(_aesEncrypt.encrypt(Long.toString(Util.getCurrentUnixTimestamp()))));
					params.put("app_version", versionName);
					
					AsyncHttpClient client = new AsyncHttpClient();
					// Kept in a field so that the timeout runnable and the back-key exit can
					// cancel this request.
					_webAuthenHttpClient = client;
					//set sesstion cookie
					client.setCookieStore(_global.getCookieStore());
					client.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseHandler());
					
					// Check if http does not responed, cancel it.
					if(_runnableWebAuthen==null){
						_runnableWebAuthen = new Runnable() {
							public void run() {
								
								// However, http resquest may have done 
								// before checking these values 
								// (this time may happen only and extremely rarely)
								if(_isHttpResponse==false && 
										_isHttpCancel==false ){
									
									if(_webAuthenHttpClient!=null)
										_webAuthenHttpClient.cancelRequests(SocialFBActivity.this, true);
									
									_isProcess = false;
									
									_txtMessage.setText(getResources().getString(R.string.fb_web_login_fail));
				    	    		_pgbLoading.setVisibility(View.GONE);
				    	    		_layoutContainer.setVisibility(View.GONE);
				    	    		_btnRefresh.setVisibility(View.VISIBLE);
				        			_btnRefresh.requestFocus();
				    	    		_btnRefresh.requestFocusFromTouch();
								}
							}
						};
					}				
					if(_handlerWebAuthen==null){
						_handlerWebAuthen = new Handler();
					}
					// Removes any earlier post before posting again, so only one timeout is
					// pending per activity.
					_handlerWebAuthen.removeCallbacks(_runnableWebAuthen);
					_handlerWebAuthen.postDelayed(_runnableWebAuthen, _cancelHttpTimeout );
								
				} catch (Exception ex) {}
			} // Is not or was not login
		}
		
		/**
		 * Routes the service reply: success goes to parseWebAuthenResult, and every failure
		 * variant goes to whenFail.
		 */
		private class	HttpResponseHandler extends JsonHttpResponseHandler
		{
			public HttpResponseHandler()
			{
				super();
			}

			@Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) 
			{
				// Setting _isHttpResponse first keeps the timeout from overriding this result;
				// parse errors are swallowed.
				_isProcess = false;
				_isHttpResponse = true;
				try 
				{	
					parseWebAuthenResult(obj);
				
			    } catch (Exception ex) {}
            }
			
			/**
			 * The three onFailure overloads cover replies with a text, JSON object or JSON array
			 * body; all of them only clear _isProcess and leave the UI to the timeout.
			 */
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				whenFail();
			}
			
			@Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error)
			{
				whenFail();
		    }
			
			@Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
			{
				whenFail();
			}
			
			private void whenFail(){
				 
				_isProcess = false;
			}
		}
		
		private void parseWebAuthenResult(JSONObject obj)
		{
			try 
			{
				// Clearing _isInCall allows a later /me result to schedule another web login.
				_isInCall = false;
				
					if(!_global.getUserInfo().getIsLogin()) 
					{
						// getBoolean and getInt throw if the key is missing; the outer catch
						// swallows the error and leaves the screen as it is.
						boolean isSuccess = obj.getBoolean("IS_SUCCESS");
						int resultCode = obj.getInt("RESULT_CODE");
						
						if (isSuccess) 
						{
							// Copies the server's account data into GlobalData, which makes later
							// callbacks and webAuthen calls skip their work.
							_global.getUserInfo().setIsLogin(true);
							_global.getUserInfo().setUserId(obj.getLong("UID"));
							_global.getUserInfo().setEmail(obj.getString("EMAIL"));
							_global.getUserInfo().setDisplayName(obj.getString("LOGIN_NAME"));
							_global.getUserInfo().getUserFacebook().setId(obj.getString("FB_UID"));
							_global.getUserInfo().getUserFacebook().setEmail(obj.getString("EMAIL"));
							_appCfgDB.setAuthenCredentialsFB(obj.getString("EMAIL"), obj.getString("FB_UID"));
							// Save authentication flag
							_appCfgDB.setAuthenFlag(2, obj.getLong("UID"), obj.getLong("FB_ID"));
							
							// Announces the result as ACTION_MAIN with SOCIAL_FB_LOGIN_RESULT set
							// to 0.
							Intent i = new Intent(Intent.ACTION_MAIN).putExtra("SOCIAL_FB_LOGIN_RESULT", 0);
				            sendBroadcast(i);
				            
				            _txtMessage.setText("");
							_txtMessage.setVisibility(View.GONE);
							_pgbLoading.setVisibility(View.GONE);
							
							// When SET_PWD_REQUIRED is 1, the set-password dialog is shown and its
							// dismissal leads to the splash screen through onDismiss; otherwise
							// the activity goes straight to the splash screen.
							if (obj.getInt("SET_PWD_REQUIRED")==1 ){
								
								// The dialog is created once and reused, with this activity as its
								// dismiss listener.
								if( _dialogSetPwd==null){
									
									_dialogSetPwd = new DialogSetFBUserPassword(this);
									_dialogSetPwd.setOnDismissListener( this );
						
								}
								
								_dialogSetPwd.setDisplayLoginName(" User : " + _global.getUserInfo().getEmail());
					            _dialogSetPwd.show();
					           
							} else {
								
								Intent intent = new Intent(this, SplashScreenActivity.class);
								startActivity(intent);
								finish();
								
							}
							
						} else 
						{
							_txtMessage.setText(getResources().getString(R.string.msg_fb_web_authen_error));
							_pgbLoading.setVisibility(View.GONE);
							
							String errMsg;
							
							// 10 and 15 only change the message; any other code also hides the
							// container and offers the refresh button.
							switch(resultCode){
								
							case 10: // duplicated user
								errMsg = getResources().getString(
										R.string.msg_login_fail_dup_user);
								
								// Errors while reading the device details keep the base
								// duplicate-user message built so far.
								try{
									if( obj.has("DEVICE_NAME") || obj.has("OS_VERSION") ){
										
										errMsg += getResources().getString(
												R.string.msg_login_active_device);
										
										// Blank DEVICE_NAME or OS_VERSION values are skipped, so
										// the message has no empty line for them.
										if( obj.has("DEVICE_NAME") && !obj.getString("DEVICE_NAME").trim().isEmpty() )
											errMsg += obj.getString("DEVICE_NAME");
										
										if( obj.has("OS_VERSION") && !obj.getString("OS_VERSION").trim().isEmpty() )
											errMsg +=  "\n" + obj.getString("OS_VERSION");
										
										//add active timestamp
										if( obj.has("ACTIVE_TIME") && obj.getInt("ACTIVE_TIME") > 0 ){
											
											// Converts seconds to milliseconds with a long factor,
											// because 1700000000 * 1000 is beyond the int limit of
											// 2147483647 and would overflow; as a long it is
											// 1700000000000.
											Date dt = new Date( obj.getInt("ACTIVE_TIME") * (long) 1000 );
											// Formats with the device's default locale and time
											// zone.
											SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
											String dtStr = df.format( dt );
											errMsg +=  "\nActive Time: " + dtStr;	
										}										
									}
								} catch(Exception exDupErr){
									
								}
								
								
								break;
							
							case 15: // required module disabled
								errMsg = getResources().getString(
										R.string.msg_req_module_disable);
								break;
							
							default:
								errMsg = getResources().getString(R.string.fb_web_login_fail);
								_layoutContainer.setVisibility(View.GONE);
				        		_btnRefresh.setVisibility(View.VISIBLE);
				    			_btnRefresh.requestFocus();
				        		_btnRefresh.requestFocusFromTouch();	
							}
							
							if (errMsg != null) 
								_txtMessage.setText(errMsg);
						}
					} // END IF IS LOGIN
				
			} catch (Exception ex) {}
		}
}
