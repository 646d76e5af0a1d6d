/*
 * Shows the TV channels of one category, or the favourites when the category is -1, in a grid, and
 * plays a chosen channel in the embedded VideoView or through MXPlayer. LoadDataAsyncTask reads
 * the category JSON from TVChannelDb, and renderViews hands the chosen category to
 * ChannelsInGroupAsyncTask, which fills the adapter. A channel can be picked from the grid, the
 * remote-control keypad, the intent or the source and quality dialogs. Each of these first sends
 * users without VIP who ask for a non-free item to the top-up, login or dealer dialog, then calls
 * requestVideoLink, which sends a "get_channel" request and arms a 15-second timeout. The reply
 * goes through HttpResponseChannelHandler into setVideoPath, which drops stale replies by
 * comparing against _selectedChID. The flags _isHttpCancel and _isHttpResponse keep the timeout
 * from acting on a request that was cancelled or already answered.
 */
package com.almera.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almera.app.info.DialogAppInfo;
import com.almera.app.nav.DialogUserMenu;
import com.almera.business.channels.ChannelData;
import com.almera.business.channels.ChannelDataAdapter;
import com.almera.business.packages.DialogTopupSelection;
import com.almera.business.users.DialogLoginSelection;
import com.almera.business.users.DialogUserDealer;
import com.almera.common.DialogPleaseWait;
import com.almera.common.ExpandableHeightGridView;
import com.almera.common.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.lib.video.DialogVideoSrc;
import com.almera.lib.video.MXPlayer;
import com.almera.lib.video.MediaController;
import com.almera.lib.video.VideoSrcData;
import com.almera.lib.video.VideoUtil;
import com.almera.lib.video.VideoView;
import com.almera.model.TVChannelDb;
import com.almera.model.global.GlobalData;
import com.almera.remoteControls.RemoteControl;
import com.almera.remoteControls.RemoteControlDisplay;
import com.almera.security.AESEncryption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChannelActivity extends Activity implements 
  MediaController.MediaControlCommandListener, DialogTopupSelection.DialogTopupSelectionListener,
  DialogLoginSelection.DialogLoginSelectionListener, DialogPleaseWait.OnDialogRefreshButtonClickListener,
  DialogVideoSrc.OnVideoSrcDialogListener, VideoView.VideoViewExtraEventListener, DialogInterface.OnDismissListener,
  RemoteControlDisplay.OnRemoteControlListener {
	/**
	 * Application-wide state: user info, channel container, app and web config, dealer id and the
	 * cookie store used by every request.
	 */
	private GlobalData _global;
	private AESEncryption _aesEncrypt;
	/**
	 * Hex text of the AES-encrypted "VIP", computed once in onCreate and sent as the "flag"
	 * parameter only for VIP users. If encryption throws it stays null.
	 */
	private String _channelFlag;
	/**
	 * Client of the most recent get_channel request. Each requestVideoLink replaces it, so every
	 * cancel path reaches only the latest request.
	 */
	private AsyncHttpClient _currentVideoRequestHttpClient;
	private GridView _grdChannelContainer;
	private ChannelDataAdapter _adapter;
	/**
	 * One JSON string per category, with CATEGORY_ID, CATEGORY_NAME_TH, RATE and CHANNELS.
	 * LoadDataAsyncTask writes it on a background thread and renderViews reads it afterwards on
	 * the UI thread.
	 */
	private ArrayList<String> _jsonChannels;
	/**
	 * Category shown in the grid. -1 selects the favourites branch of renderViews, and 0 is the
	 * value when the intent carries no CAT_ID.
	 */
	private long _catId;
	/**
	 * Channel currently playing. It starts from the CH_ID extra and is then overwritten only by a
	 * successful reply in setVideoPath. 0 means none, and LoadDataAsyncTask then skips the
	 * automatic request.
	 */
	private long _channelId;
	/**
	 * Source of the last successful reply, reused by onVideoRefresh and by the retry button so a
	 * refresh keeps the same source.
	 */
	private long _videoSrcId;
	private VideoView _videoView;
	private ViewGroup _includeVideo;
  private TextView _txtPrepareScreenTitle;
  private TextView _txtPrepareScreenMsg;
  private ProgressBar _pgbVideoLoading;
  private ImageButton _btnMediaPlayerRefresh;
  private ViewGroup _layoutVideoPrepareScreen;
	private BroadcastReceiver _bReceiver;
	private TVChannelDb _tvDb;
	private MediaPlayerListener _mpListener;
  private DialogVideoSrc _dialogVideoSrc;
  private DialogTopupSelection _dialogTopupSelection;
  private DialogLoginSelection _dlgLoginSelection;
  private DialogPleaseWait _dlgPleaseWait;
	private MXPlayer _mxPlayer;
  private String _chName;
  private ImageButton _btnNavUmenu;
  private ImageButton _btnContextMenu;
  private ImageButton _btnRefresh;
  private ImageButton _btnAppInfo;
  private ImageButton _btnSchedule;
  private DialogAppInfo _dialogAppInfo;
	private DialogUserMenu _dialogUserMenu;
  private DialogUserDealer _dialogUserDealer;
  /**
   * Handed to the adapter only when the adapter is first created, so later reloads of this field
   * do not reach an existing adapter.
   */
  private Hashtable<String, HashMap<String, Object>> _checkNewLogos;
  private ChannelsInGroupAsyncTask _channelsInGroupAsync;
  private LoadDataAsyncTask _loadDataAsync;
  /**
   * Toast of the press-Back-twice prompt, kept so the 3.5-second timer or the second Back can
   * cancel it.
   */
  private Toast _toastExit = null;
  private Toast _toastUnpublish = null;
  /**
   * True during the 3.5-second window after the first Back in landscape playback. A second Back
   * inside the window closes the player.
   */
  private boolean _pressBackToExitVideo;
  /**
   * Set when leaving for the schedule screen. The next reply passed to setVideoPath stops playback
   * instead of starting it, and cancelVideoRequest clears the flag again, so exactly one reply is
   * swallowed.
   */
  private boolean _cancelChannelRequest;
  private PopupMenu _popupMenu;
  private RemoteControl _remoteControl;
  private RemoteControlDisplay _remoteControlDisplay;
  
  /**
   * True once the current request has been deliberately cancelled. The timeout runnable reads it
   * so that a cancelled request does not bring up the retry button or the toast.
   */
  private boolean _isHttpCancel;
  /**
   * Set by the response handler on success or on failure. Together with _isHttpCancel it tells the
   * timeout that the request is over.
   */
  private boolean _isHttpResponse;
  /**
   * Channel most recently asked for. setVideoPath returns early when a reply names another
   * channel, so a late answer to an earlier request cannot start the wrong stream.
   */
  private long _selectedChID = 0;
  private int _cancelHttpTimeout = 15000; // 15 secs.
  
  /**
   * Created lazily on the first request. Together with _runnableVideoRequest it holds at most one
   * pending timeout.
   */
  private Handler _handlerVideoRequest;
  /**
   * Created only when null and then reused by later requests. The retry button and onDestroy set
   * it to null, so the next request builds a fresh one.
   */
  private Runnable _runnableVideoRequest;
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; requesting a window feature after the content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.activity_channel);
		
		_global = (GlobalData)getApplication();
		_tvDb = new TVChannelDb(getApplicationContext());
		
		_grdChannelContainer = (GridView)findViewById(R.id.grdChannelContainer);
		
		_mpListener = new MediaPlayerListener();
		_includeVideo = (ViewGroup)findViewById(R.id.includeVideo);
		_includeVideo.setVisibility(View.GONE);
		
		/* Video Loading Screen */
    _layoutVideoPrepareScreen = (ViewGroup)findViewById(R.id.layoutVideoPrepareScreen);
		_txtPrepareScreenTitle = (TextView)findViewById(R.id.txtPrepareScreenTitle);
		_txtPrepareScreenMsg = (TextView)findViewById(R.id.txtPrepareScreenMsg);
    _pgbVideoLoading = (ProgressBar)findViewById(R.id.pgbVideoLoading);
    _btnMediaPlayerRefresh = (ImageButton)findViewById(R.id.btnMediaPlayerRefresh);
    
    _remoteControlDisplay = (RemoteControlDisplay)findViewById(R.id.remoteControlDisplay);
    _remoteControlDisplay.setOnRemoteControlListener(this);
    _remoteControl = new RemoteControl();
    
    /* Embedded Video Player */
		_videoView = (VideoView)findViewById(R.id.videoPlayer);
		_videoView.setStreamingMode(1);
		_videoView.setMediaControlCommandListener(this);
		_videoView.setOnInfoListener(_mpListener);
		_videoView.setOnCompletionListener(_mpListener);
		_videoView.setExtraListener(this);
		_videoView.setRemoteControlDisplay(_remoteControlDisplay);
		
		_dialogVideoSrc = new DialogVideoSrc(this);
		_dialogVideoSrc.setListener(this);
		_dialogVideoSrc.setOnDismissListener(this);
		
		_dialogTopupSelection = new DialogTopupSelection(this);
		_dialogTopupSelection.setListener(this);
		_dlgLoginSelection = new DialogLoginSelection(this);
		_dlgLoginSelection.setListener(this);
    _dlgPleaseWait = new DialogPleaseWait(this);
    _dlgPleaseWait.setListener(this);
		// If encryption fails the exception is only printed, and _channelFlag stays null.
		try {
			_aesEncrypt = new AESEncryption();
			_channelFlag = AESEncryption.bytesToHex(_aesEncrypt.encrypt("VIP"));
		} catch (Exception e) { e.printStackTrace(); }
		
		// Each extra is read only if present, so a missing CH_ID leaves _channelId at 0 and no
		// channel is requested automatically.
		Intent intent = getIntent();
		if(intent.hasExtra("CAT_ID")) {
			_catId = intent.getLongExtra("CAT_ID", 0);
		}
		if(intent.hasExtra("CH_ID")) {
			_channelId = intent.getLongExtra("CH_ID", 0);
		}
		if(intent.hasExtra("CH_NAME")) {
			_txtPrepareScreenTitle.setText(intent.getStringExtra("CH_NAME"));
		}
		
		_btnContextMenu = (ImageButton)findViewById(R.id.navOverflow);
		_btnContextMenu.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				createPopupMenu(view);
			}
		});
		
		// Every event comes in on the same ACTION_MAIN filter and is told apart by which extra the
		// intent carries.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
    _bReceiver = new BroadcastReceiver(){
      @Override
      public void onReceive(Context context, Intent intent) {
      	// Once the splash flow ends, the popup menu is dropped so its categories are rebuilt, and
      	// the grid reloads. On success, if the player is open, the pending request is cancelled
      	// and the current channel is asked for again with the default source 0.
      	if (intent.hasExtra("FINISH_SPLASHSCREEN")) {
          boolean isOK = intent.getBooleanExtra("FINISH_SPLASHSCREEN", false);
          _popupMenu = null;
          refresh(false);
          if( isOK ) {
            _dialogUserMenu.refresh();
            
            if(_includeVideo.getVisibility() == View.VISIBLE && _videoView.isInEditMode() == false) {
            	// Cancel a current request from the HTTP
							_isHttpCancel = true;
							try {
								if(_currentVideoRequestHttpClient != null)
									_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);
								
								if(_handlerVideoRequest != null)
									_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
								
								requestVideoLink(_channelId, 0);
							} catch(Exception e) { }
            }
          }
        } else if( intent.hasExtra("USER_VIP_STATUS_CHANGED") ) {
          refresh(false);
          if(_videoView != null)
          	_videoView.start();
        } else if( intent.hasExtra("APP_CONFIG_CHANGED") ) {
          String appConfigChanged = intent.getStringExtra("APP_CONFIG_CHANGED");
          appConfigChanged.equals("CONFIG_OVERRIDE:SHOW_18_MOVIES");
        } else if(intent.hasExtra("USER_TASKS")) {
          String userTasks = intent.getStringExtra("USER_TASKS");
          // On logout the channel id is cleared before playback stops and the player area is
          // hidden. The user menu is refreshed in either case.
          if(userTasks.equals("LOGOUT_SUCCESS")) {
          	if(_videoView != null) {
	          	_videoView.setChannelId(0);
	          	_videoView.stopPlayback();
	            _includeVideo.setVisibility(View.GONE);
	          }
            _dialogUserMenu.refresh();
          }
        }
      }
    };
    
    // Paired with unregisterReceiver in onDestroy.
    Util.registerAppReceiver(this, _bReceiver, intentFilter);
    
    // Dismissing this dialog returns focus to its button in onDismiss, which keeps remote-control
    // navigation working.
    _dialogUserMenu = new DialogUserMenu(this);
    _dialogUserMenu.setOnDismissListener(this);
		_btnNavUmenu = (ImageButton)findViewById(R.id.btnNavUmenu);
		_btnNavUmenu.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	_dialogUserMenu.show();
	        }
	    });
		
		_btnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
		_btnRefresh.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	refresh(false);
	        }
	    });
		
		_dialogAppInfo = new DialogAppInfo(this);
		_dialogAppInfo.setOnDismissListener(this);
		_btnAppInfo = (ImageButton)findViewById(R.id.btnAppInfo);
		_btnAppInfo.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	_dialogAppInfo.show();
      }
    });
		
		_btnSchedule = (ImageButton)findViewById(R.id.btnSchedule);
		_btnSchedule.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      	// The flag covers a reply that is already in flight: setVideoPath will stop playback
      	// instead of starting it while this activity finishes.
      	_cancelChannelRequest = true;
      	Intent intent = new Intent(ChannelActivity.this, SchedulesActivity.class);
      	startActivity(intent);
      	_videoView.setChannelId(0);
      	_videoView.stopPlayback();
      	finish();
      }
    });
		
		// When Media Player Error
		_btnMediaPlayerRefresh.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { 
      	// The retry button is shown after a timeout, failure or unreadable reply. Before retrying,
      	// the old request and its timeout are cleared; the runnable is set to null so
      	// requestVideoLink builds a new one.
      	if(_currentVideoRequestHttpClient != null) {
      		_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);
      	}
      	
      	if(_handlerVideoRequest != null) {
      		_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
      		_runnableVideoRequest = null;
      	}
      	
      	// The channel last asked for, which a failed request never stored in _channelId.
      	requestVideoLink(_selectedChID, _selectedChID == _channelId ? _videoSrcId : 0);
      	
      }
    });
		
		// Built before refresh so that setVideoPath can hand streams to the external player as
		// soon as the first reply arrives.
		_mxPlayer = new MXPlayer(this);
		// False: a channel passed in the intent is checked and requested just below, once.
		refresh(false);
		
		if(_channelId > 0) {	// A channel was passed in the intent: check access, then play it.
			ChannelData ch = _global.getChannelDataContainer().getChannelById(_channelId);
			if(ch == null) return;
			
			// Access rule shared by every channel picker: a non-free channel for a user without
			// VIP opens top-up if logged in. Otherwise a dealer id of 0 opens login selection and
			// a positive id opens the dealer dialog, created on first use. A negative dealer id
			// shows nothing.
			if(ch.getIsFree() == 0 && !_global.getUserInfo().getIsVIP()) {
        if( _global.getUserInfo().getIsLogin() ) {
        	_dialogTopupSelection.show();
        } else {
        	if( _global.getUIDDealer() == 0 )
            _dlgLoginSelection.show();
          else if ( _global.getUIDDealer() > 0 ) {
            if( _dialogUserDealer == null )
              _dialogUserDealer = new DialogUserDealer(this);
            _dialogUserDealer.show();
          }
        }
				return;
			}
			
			_txtPrepareScreenTitle.setText(ch.getChannelName());
			_txtPrepareScreenMsg.setText("");
			_pgbVideoLoading.setVisibility(View.VISIBLE);
			
			// Marks any earlier request as cancelled and clears its timeout before the new request
			// resets the flags.
			onRemoteControlCancel();
			requestVideoLink(_channelId, 0);
		}
		
		/* Init Button SetNextFocus */
		_btnAppInfo.setNextFocusUpId(_btnRefresh.getId());
		_btnRefresh.setNextFocusUpId(_btnNavUmenu.getId());
		_btnNavUmenu.setNextFocusUpId(_btnContextMenu.getId());
		_btnContextMenu.setNextFocusUpId(_btnAppInfo.getId());
		_btnContextMenu.setNextFocusRightId(_btnAppInfo.getId());
	}
	
	/**
	 * Replaces the category loader, shows the please-wait dialog and reloads the category JSON.
	 * The dialog is closed later by ChannelsInGroupAsyncTask, or by renderViews when no categories
	 * exist. The argument decides whether _channelId is requested again after the reload.
	 */
	private void refresh(boolean isRequestVideoLink) {
    if(_channelsInGroupAsync != null) {
      _channelsInGroupAsync.cancel(true);
      _channelsInGroupAsync = null;
    }
    
		_channelsInGroupAsync = new ChannelsInGroupAsyncTask();
    _loadDataAsync = new LoadDataAsyncTask();
    
    _dlgPleaseWait.show();
    
    _loadDataAsync.isRequestVideoLink(isRequestVideoLink);
    _loadDataAsync.execute();
	}
	
	@Override
	protected void onStart() {
		super.onStart();	
	}
	
	@Override
	protected void onPause() {
		// Only a visible player is paused. onResume then requests the stream again rather than
		// resuming it.
		if(_includeVideo.getVisibility() == View.VISIBLE) {
			_videoView.pause();
		}
		 // The remote-control display is shut down on every pause, whether or not video is
		 // showing.
		 _remoteControlDisplay.terminate();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// After 500 ms, onVideoRefresh cancels any pending request and asks for the same channel
		// and source again without a full stop.
		if(_includeVideo.getVisibility() == View.VISIBLE) {
			_videoView.postDelayed(new Runnable(){
				public void run() {
					onVideoRefresh();
				}
			}, 500);
		}
		// Green icon for VIP, red for logged in without VIP, the plain icon when logged out.
		if(_global.getUserInfo().getIsLogin()) {
			if(_global.getUserInfo().getIsVIP())
				_btnNavUmenu.setImageResource(R.drawable.ic_person_green);
			else
				_btnNavUmenu.setImageResource(R.drawable.ic_person_red);
		} else {
			_btnNavUmenu.setImageResource(R.drawable.ic_person);
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
	  // Clear the adapter cache and stop the loaders
	  if(_adapter != null)
	    _adapter.clearCache();
	  
	  if(_loadDataAsync != null)
	    _loadDataAsync.cancel(true);
	  
	  if(_channelsInGroupAsync != null)
	    _channelsInGroupAsync.cancel(true);
	  
	  _isHttpCancel = true;
		try {
			if(_currentVideoRequestHttpClient != null)
				_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);
			
			if(_handlerVideoRequest!= null) {
				_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
				_runnableVideoRequest = null;
			}
		} catch(Exception e) { }
		
		// The channel id is cleared before stopping, the same order used wherever playback is
		// dropped.
		_videoView.setChannelId(0);
		_videoView.stopPlayback();
		_remoteControlDisplay.terminate();
		unregisterReceiver(_bReceiver);
	  super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu opens the user menu only when no video is showing; the key still goes on to the
			// default handling.
			if(_includeVideo.getVisibility() != View.VISIBLE)
				_btnNavUmenu.performClick();
			result = super.onKeyDown(keyCode, event);
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			result = super.onKeyDown(keyCode, event);
		} else if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(_includeVideo.getVisibility() == View.VISIBLE) {
		    int orientation = getResources().getConfiguration().orientation;					// Get orientation of the screen.
				// In landscape, while playing, the first Back only shows a toast and arms
				// _pressBackToExitVideo for 3.5 s. A second Back inside that window takes the
				// else branch and closes the player. In portrait, or when not in a playback state,
				// the first Back closes it.
				if(_pressBackToExitVideo == false && orientation != Configuration.ORIENTATION_PORTRAIT) {
					if(_videoView != null && _videoView.isInPlaybackState()) {
						_toastExit = Toast.makeText(getApplicationContext(), getString(R.string.press_back_twice_exist_video), Toast.LENGTH_LONG);
						_toastExit.show();
						_pressBackToExitVideo = true;
						
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								_pressBackToExitVideo = false;
								if(_toastExit != null)
									_toastExit.cancel();
							}
						}, 3500);
					} else {
						// The player is shown but not playing, for example still loading, so a
						// single Back closes it and drops the pending request.
						if(_videoView != null) {
		      		_videoView.setChannelId(0);
		      		_videoView.stopPlayback();
						}
		      	_includeVideo.setVisibility(View.GONE);
		      	
		      // Cancel a current request from the HTTP
						_isHttpCancel = true;
						try {
							if(_currentVideoRequestHttpClient != null)
								_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);
							
							if(_handlerVideoRequest != null)
								_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
						} catch(Exception e) { }
		      }
					
				} else {
					if(_toastExit != null)
						_toastExit.cancel();
					_toastExit = null;
					
					_videoView.setChannelId(0);
					_videoView.stopPlayback();
		      _includeVideo.setVisibility(View.GONE);
		      
		      // Cancel a current request from the HTTP
					_isHttpCancel = true;
						try {
							if(_currentVideoRequestHttpClient != null)
								_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);
							
							if(_handlerVideoRequest != null)
								_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
						} catch(Exception e) { }
				}
				// Returning without calling the default handler keeps the activity open; Back only
				// closed the player.
				result = false;
			} else {
				// With no video showing, Back goes to the default handling, which leaves the
				// activity.
				result = super.onKeyDown(keyCode, event);
			}
    } else {
    	result = super.onKeyDown(keyCode, event);
    }
    
    return result;
  }
	
  @Override
  public void onVideoQualitySelected(VideoSrcData newItem, VideoSrcData oldItem) {
    /**
     * Notified by DialogVideoSrc when the Video Quality has been changed by the user.
     */
		
  	final boolean isVIP = _global.getUserInfo().getIsVIP();
		// A refused quality choice still leaves the selector on the new item, so after 200 ms the
		// video view's selection is set back to the old item.
		if(newItem.getIsFree() == 0 && !isVIP) {
      if( _global.getUserInfo().getIsLogin() ) {
      	_dialogTopupSelection.show();
      } else {
    	  if( _global.getUIDDealer() == 0 )
          _dlgLoginSelection.show();
        else if ( _global.getUIDDealer() > 0 ) {
          if( _dialogUserDealer == null )
            _dialogUserDealer = new DialogUserDealer(this);
          _dialogUserDealer.show();
        }
      }
      
      new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    _videoView.setSelectedVideoSrcBitRate(oldItem.getId());
                }
            }, 200);
		} else {
			_isHttpCancel = true;
			try {
				if(_currentVideoRequestHttpClient != null)
					_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);
				if(_handlerVideoRequest != null)
				_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
			} catch(Exception e) { }
			// stopPlayback false pauses instead of stopping and leaves the loading screen
			// untouched, so the current picture stays up while the new quality is fetched.
			requestVideoLink(_channelId, newItem.getId(), false);
		}
  }
  
	@Override
	public void onVideoSrcSelected(VideoSrcData item) {
		/**
     * Notified by DialogVideoSrc when the Video Source has been changed by the user.
     */
  	final boolean isVIP = _global.getUserInfo().getIsVIP();
  	
		// Same access rule as for channels, applied to the chosen source. A refused choice simply
		// requests nothing.
		if(item.getIsFree() == 0 && !isVIP) {
      if( _global.getUserInfo().getIsLogin() ) {
      	_dialogTopupSelection.show();
      } else {
    	  if( _global.getUIDDealer() == 0 )
          _dlgLoginSelection.show();
        else if ( _global.getUIDDealer() > 0 ) {
          if( _dialogUserDealer == null )
            _dialogUserDealer = new DialogUserDealer(this);
          _dialogUserDealer.show();
        }
      	
      }
		}	else {
			_isHttpCancel = true;
				try {
					if(_currentVideoRequestHttpClient != null)
						_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);
					if(_handlerVideoRequest != null)
						_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
				} catch(Exception e) { }
				
				// A source change stops playback fully and shows the loading screen, unlike a
				// quality change.
				requestVideoLink(_channelId, item.getId());
		}
	} 
  
	@Override
	public void onTopupSelection(String action) {
		if(_global.getUserInfo().getIsLogin()) {
			Intent intent = new Intent(ChannelActivity.this, TopupTruemoneyActivity.class);
			// TOPUP opens tab 0 and UPDATE_PACKAGE opens tab 1. Any other action starts the
			// activity without a tab extra.
			if(action.equalsIgnoreCase("TOPUP")) {
				intent.putExtra("TAB_BUTTON_INDEX", 0);
			} else if(action.equalsIgnoreCase("UPDATE_PACKAGE")) {
				intent.putExtra("TAB_BUTTON_INDEX", 1);
			}
			startActivity(intent);
		} else {
    	// A top-up choice made while logged out falls back to the same login or dealer choice as
    	// the access rule.
    	if( _global.getUIDDealer() == 0 )
        _dlgLoginSelection.show();
      else if ( _global.getUIDDealer() > 0 ) {
        if( _dialogUserDealer == null )
          _dialogUserDealer = new DialogUserDealer(this);
        _dialogUserDealer.show();
      }
      
		}
	}
	
	@Override
	public void onLoginSelection(String action) {
		// An unrecognised action leaves intent null, and nothing is started.
		Intent intent = null;
		if(action.equalsIgnoreCase("FACEBOOK_LOGIN")) {
			intent = new Intent(ChannelActivity.this, SocialFBActivity.class);
  		intent.putExtra("AUTO_LOGIN", true);
  		intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
		} else if(action.equalsIgnoreCase("LOCAL_LOGIN")) {
			intent = new Intent(ChannelActivity.this, UserTasksActivity.class);
  		intent.putExtra("TAB_BUTTON_INDEX", 0);
  		intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
		} else if(action.equalsIgnoreCase("REGISTER")) {
			intent = new Intent(ChannelActivity.this, UserTasksActivity.class);
  		intent.putExtra("TAB_BUTTON_INDEX", 1);
  		intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
		}
		
		if(intent != null)
			startActivity(intent);
	}
	
	@Override
  public void onDialogRefreshButtonClick() {}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closing the source list also removes any unpublished-channel toast.
		if(dialog.equals(_dialogVideoSrc)) {
			if(_toastUnpublish != null)
				_toastUnpublish.cancel();
		} else if(dialog.equals(_dialogAppInfo)) {
			// Focus goes back to the button that opened the dialog, so D-pad users do not lose
			// their place.
			_btnAppInfo.requestFocusFromTouch();
    	_btnAppInfo.requestFocus();
		} else if(dialog.equals(_dialogUserMenu)) {
			_btnNavUmenu.requestFocusFromTouch();
    	_btnNavUmenu.requestFocus();
		}
	}
	
	/**
	 * The adapter and the click listener are created on the first call only. Later calls only
	 * switch the category shown, through a fresh ChannelsInGroupAsyncTask.
	 */
	private void renderViews(int catId) {
		if(_adapter == null) {
			_adapter = new ChannelDataAdapter(getApplication());
			_adapter.setLayout(R.layout.channel_item);
			_adapter.setTvChannelDb(_tvDb);
			_adapter.setCheckNewLogos(_checkNewLogos);
			_grdChannelContainer.setAdapter(_adapter);
			((ExpandableHeightGridView) _grdChannelContainer).setExpanded(true);
			
			// After 200 ms the first cell gets focus, but only if the grid already has children;
			// otherwise ChannelsInGroupAsyncTask does this later.
			_grdChannelContainer.postDelayed(new Runnable(){
				public void run() {
					if(_grdChannelContainer.getChildCount() > 0) {
						_grdChannelContainer.requestFocusFromTouch();
	      		_grdChannelContainer.setSelection(0);
					}
				}
			}, 200);
			
			_grdChannelContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					ChannelData data = (ChannelData)_adapter.getItem(position);
					final boolean isVIP = _global.getUserInfo().getIsVIP();
					
					// Refused non-free channels return here before the current playback is
					// touched, so the running video keeps playing.
					if(data.getIsFree() == 0 && !isVIP) {
            if( _global.getUserInfo().getIsLogin() ) {
            	_dialogTopupSelection.show();
            } else {
          	  if( _global.getUIDDealer() == 0 )
                _dlgLoginSelection.show();
              else if ( _global.getUIDDealer() > 0 ) {
                if( _dialogUserDealer == null )
                  _dialogUserDealer = new DialogUserDealer(ChannelActivity.this);
                _dialogUserDealer.show();
              }
            }
						return;
					} 
					_videoView.setChannelId(0);
					_videoView.stopPlayback();
					_txtPrepareScreenTitle.setText(data.getChannelName());
					_txtPrepareScreenMsg.setText("");
					_pgbVideoLoading.setVisibility(View.VISIBLE);
					
			    // Cancel a current request from the HTTP
					_isHttpCancel = true;
					try {
						if(_currentVideoRequestHttpClient != null)
							_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);
						if(_handlerVideoRequest != null)
							_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
					} catch(Exception e) { }
			    
			    
			    // A grid pick always starts with the default source 0, whatever source the
			    // previous channel used.
			    requestVideoLink(data.getChannelId(), 0);
				}
			});
		}
		
		// -1 is the favourites pseudo-category, so no JSON lookup is needed for its title.
		if(catId == -1) {
			TextView txtGroupTitle = (TextView)findViewById(R.id.txtGroupTitle);
			txtGroupTitle.setText(getString(R.string.favorite_channels));
			
			// Cancel the running channel loader.
			if(_channelsInGroupAsync != null) {
	      _channelsInGroupAsync.cancel(true);
	      _channelsInGroupAsync = null;
	    }
	    
	    _channelsInGroupAsync = new ChannelsInGroupAsyncTask();
	    _channelsInGroupAsync.execute((long) catId);
		} else {
			int channelSize = _jsonChannels.size();
			// The loop stops at the first category whose CATEGORY_ID matches. A parse error
			// returns at once, without starting a loader.
			if(_jsonChannels.size() > 0) {
				JSONObject groups = null;
				boolean foundGroup = false;
				for(int i = 0;!foundGroup && i < channelSize; i++) {
					try {
						groups = new JSONObject(_jsonChannels.get(i));
						long l = groups.getLong("CATEGORY_ID");
						if(l == catId) {
							break;
						}
					} catch (Exception e) {
						return;
					}
				}
				
				try {
					TextView txtGroupTitle = (TextView)findViewById(R.id.txtGroupTitle);
					txtGroupTitle.setText(groups.getString("CATEGORY_NAME_TH"));
					// _catId is updated only when a title was found, so a later reload reopens
					// this category.
					_catId = catId;
					
					if(_channelsInGroupAsync != null) {
			      _channelsInGroupAsync.cancel(true);
			      _channelsInGroupAsync = null;
			    }
			    
			    _channelsInGroupAsync = new ChannelsInGroupAsyncTask();
			    _channelsInGroupAsync.execute(_catId);
				} catch (Exception e) { 
				}
			} else {
				// With no categories no loader runs, so the please-wait dialog opened by refresh
				// is closed here instead.
				_dlgPleaseWait.dismiss();
			}
		}
  }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
    // Only key-down events are intercepted; key-up events always take the default path.
    if (e.getAction() == KeyEvent.ACTION_DOWN) {
    	try {
    		// With the player hidden, a channel key opens the remote-control display for channel 0
    		// and the key is consumed.
    		if(_includeVideo.getVisibility() != View.VISIBLE &&
    				_remoteControlDisplay.getVisibility() != View.VISIBLE && 
    				_remoteControl.isCHKeyPad(e.getKeyCode())) {
    			_remoteControlDisplay.showByChannelId(0, false);
    			
    			return true;
    		}
    		// In full-screen playback with no media controller showing, a direction key opens the
    		// display for the current channel instead of reaching the player.
    		if(_includeVideo.getVisibility() == View.VISIBLE &&
    				_videoView != null && _videoView.isFullScreen() && 
    				_videoView.isMediaControllerShowing() == false &&
    				_remoteControlDisplay != null &&
    				_remoteControlDisplay.getVisibility() != View.VISIBLE && 
    				_remoteControl.isDirectionKeyPad(e.getKeyCode())) {
    			_remoteControlDisplay.showByChannelId(_channelId);
    			
    			return true;
    		}
				// Once the display is up, it gets each key first and consumes the ones it reads.
				// An exception falls through to the default dispatch.
				if(_remoteControlDisplay.readKeyDown(e.getKeyCode(), e))
					return true;
			} catch(Exception ex) {}
    }
            
    return super.dispatchKeyEvent(e);
  }
  
  @Override
  public void onRemoteControlConfirm(ChannelData ch) {
  	if(ch != null) {
  		// 18+ channels are ignored silently unless the user may see the 18+ menu, the same rule
  		// the popup menu applies.
  		if(ch.getRate().equals("18+")) {
				if(!_global.getUserInfo().getShow18Menu())
					return;
			}
			final boolean isVIP = _global.getUserInfo().getIsVIP();
			if(ch.getIsFree() == 0 && !isVIP) {
	      if( _global.getUserInfo().getIsLogin() ) {
	      	_dialogTopupSelection.show();
	      } else {
	    	  if( _global.getUIDDealer() == 0 )
	          _dlgLoginSelection.show();
	        else if ( _global.getUIDDealer() > 0 ) {
	          if( _dialogUserDealer == null )
	            _dialogUserDealer = new DialogUserDealer(ChannelActivity.this);
	          _dialogUserDealer.show();
	        }
	      }
				return;
			} 
			_videoView.setChannelId(0);
			_videoView.stopPlayback();
			_txtPrepareScreenTitle.setText(ch.getChannelName());
			_txtPrepareScreenMsg.setText("");
			_pgbVideoLoading.setVisibility(View.VISIBLE);
			
			// Cancels the previous request and timeout before the new one starts.
			onRemoteControlCancel();
			requestVideoLink(ch.getChannelId(), 0);
  	}
  }
  
  @Override
  public void onRemoteControlCancel() {
  	// Cancel a current request from the HTTP
		_isHttpCancel = true;
		try {
			if(_currentVideoRequestHttpClient != null)
				_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);
			if(_handlerVideoRequest != null)
				_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
		} catch(Exception e) { }
  }
  @Override
  public void onRemoteControlShow() {}
  @Override
  public void onRemoteControlHide() {}

  /**
   * Default form: a full stop with the loading screen shown, used for every new channel.
   */
  private void requestVideoLink(long chId, long videoSrcId) {
  	requestVideoLink(chId, videoSrcId, true);
  }
  private void requestVideoLink(long chId, long videoSrcId, boolean stopPlayback) {		
		if(_videoView != null) {
			if(stopPlayback)
				_videoView.stopPlayback();
			else
				_videoView.pause(false);
			// The channel id is set before the reply arrives, so the view is already tagged with
			// the channel being loaded.
			_videoView.setChannelId(chId);
		}
		
		// Only a full stop shows the loading screen, spinner and player area and hides the retry
		// button. A soft request keeps the current picture on screen.
		if(stopPlayback) {
			_layoutVideoPrepareScreen.setVisibility(View.VISIBLE);
			_includeVideo.setVisibility(View.VISIBLE);
      _pgbVideoLoading.setVisibility(View.VISIBLE);
      _btnMediaPlayerRefresh.setVisibility(View.GONE);
		}
		
		_selectedChID = chId;
		
		// Both flags are reset here so the timeout armed below watches only this request.
		_isHttpCancel = false;
		_isHttpResponse = false;
		
		RequestParams params = new RequestParams();
		params.put("uid", _global.getUserInfo().getUserId());
		params.put("cmd", "get_channel");
		params.put("ch_id", chId);
		params.put("video_src_id", videoSrcId);
		if(_global.getUserInfo().getIsVIP())
			params.put("flag", _channelFlag);
		else
			params.put("flag", "");
		
		// A new client per request, sharing the app cookie store so the session carries over. Its
		// reply comes back through HttpResponseChannelHandler.
		AsyncHttpClient client = new AsyncHttpClient();
		_currentVideoRequestHttpClient = client;
		client.setCookieStore(_global.getCookieStore());
		client.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseChannelHandler());
		
		/* Cancel the request if no response arrives within the timeout. */
		if(_runnableVideoRequest == null) {
			_runnableVideoRequest = new Runnable(){
		    public void run() { 
		    	try {
		    		if(_isHttpResponse == false && _isHttpCancel == false) { 	// HTTP still running and was not cancelled: give up on it.
		    			_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);	// Cancel current connection.
		    			_pgbVideoLoading.setVisibility(View.GONE);
		          _btnMediaPlayerRefresh.setVisibility(View.VISIBLE);
		          _btnMediaPlayerRefresh.requestFocus();
		          _btnMediaPlayerRefresh.requestFocusFromTouch();
			    		
			    		Toast.makeText(ChannelActivity.this, getString(R.string.http_user_cancel_toast), Toast.LENGTH_LONG).show();
		    			_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);	// Cancel current connection again.
		    			
		    		}
		    	} catch(Exception e) { }
		    }
			};
		}
		
		// Removing before posting keeps at most one timeout pending. Example: a request at 0 s and
		// another at 5 s leave a single timeout at 20 s, for the second one.
		if(_handlerVideoRequest == null) {
			_handlerVideoRequest = new Handler();
		}
		
		_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
		_handlerVideoRequest.postDelayed(_runnableVideoRequest, _cancelHttpTimeout);
  }

	/**
	 * All three failure callbacks run the same handling, so any failure looks the same to the
	 * user.
	 */
	private class HttpResponseChannelHandler extends JsonHttpResponseHandler {
		public HttpResponseChannelHandler() {}
		
		@Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
			// Removing the timeout first stops it from showing the retry button after a reply has
			// arrived.
			if(_handlerVideoRequest != null)
				_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
			_isHttpResponse = true;
			setVideoPath(obj);
		}
    
    @Override
	  public void onFailure(int statusCode, Header[] headers, String res, Throwable t) { whenFail(); }
		@Override
    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) { whenFail(); }
		@Override
    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) { whenFail(); }
		
		private void whenFail() {
			if(_handlerVideoRequest != null)
				_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
			
			// Marking the response also keeps the timeout from acting, in case it was about to
			// run.
			_isHttpResponse = true;
			_pgbVideoLoading.setVisibility(View.GONE);
      _btnMediaPlayerRefresh.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts playback of a resolved URL. Player number 1 in the app config uses the embedded view
	 * with _chName as title; any other number hands the URL to MXPlayer and hides the embedded
	 * area.
	 */
	private void setVideoPath(String videoSrc) {
		if(_cancelChannelRequest) {
			cancelVideoRequest();
		} else {
			if(_global.getAppConfig().getVideoPlayerNo() == 1) {
				_videoView.setVideoPath(videoSrc);
		    _videoView.setTitle(_chName);
		    _videoView.start();
		    _txtPrepareScreenTitle.setText(_chName);
			} else {
				_mxPlayer.run(videoSrc, _chName);
				_includeVideo.setVisibility(View.GONE);
			}
		}
	}
  
  private void setVideoPath(JSONObject jsonData) {
    // Any earlier unpublished-channel toast is removed before a new reply is shown.
    if(_toastUnpublish != null)
    	_toastUnpublish.cancel();
		
		if(_cancelChannelRequest) {
			cancelVideoRequest();
		} else {
	    try {
	      String videoSrc;
	      boolean isSuccess = jsonData.getBoolean("IS_SUCCESS");
	      boolean isLimited = false;
	      
	      // A reply with IS_SUCCESS false changes nothing here. A reply with
	      // ALLOWED_TO_ACCESS_RESOURCE false only opens the top-up dialog.
	      if(isSuccess) {
	        boolean isAllowedToAccessResource = jsonData.getBoolean("ALLOWED_TO_ACCESS_RESOURCE");
	        if(!isAllowedToAccessResource) {
	          _dialogTopupSelection.show();
					} else {
						ArrayList<VideoSrcData> videoSrcDataItems = null;
						boolean isVideoSrcRequest = false;
						// Two reply shapes. "CH" answers a channel request and may list every
						// source in ALL_VIDEO_SRC. "VIDEO_SRC_OBJ" answers a request for one
						// source.
						if(jsonData.has("CH")) {
		          JSONObject jsonCH = jsonData.getJSONObject("CH");
		          
		          long chId = jsonCH.getLong("TV_ID");
		          // A reply for a channel other than the one last asked for is dropped before any
		          // state changes.
		          if(_selectedChID != chId) return;
		            
		          // Either unpublish flag stops here with a message and a toast. _channelId and
		          // _videoSrcId keep their earlier values.
		          if(jsonCH.getInt("UNPUBLISH") == 1 || jsonCH.getInt("VIDEO_SRC_UNPUBLISH") == 1) {
		            _pgbVideoLoading.setVisibility(View.GONE);
		            _txtPrepareScreenMsg.setText(getString(R.string.msg_channel_unpublish));
		            
		          	_toastUnpublish = Toast.makeText(this, getString(R.string.msg_channel_unpublish), Toast.LENGTH_LONG);
		          	_toastUnpublish.show();
		            return;
		          }
		          videoSrc = jsonCH.getString("VIDEO_SRC");
		          _channelId = jsonCH.getLong("TV_ID");
		          _videoSrcId = jsonCH.getLong("VIDEO_SRC_ID");
		          _chName = jsonCH.getString("CHANNEL_NAME");
		              
		          if(jsonCH.has("IS_LIMITE") && jsonCH.getInt("IS_LIMITE") == 1)
		            isLimited = true;
		          
		          // Put All Video Source into DialogSelection.
		          if(jsonData.has("ALL_VIDEO_SRC")) {
		            videoSrcDataItems = VideoUtil.allVideoSrcJsonStrToVideoSrcData(jsonData.getJSONArray("ALL_VIDEO_SRC"));
		            if(videoSrcDataItems != null) {
		              _videoView.setVideoSrcBitRate(videoSrcDataItems);
		              _dialogVideoSrc.setVideoSrcList(videoSrcDataItems);
	                _dialogVideoSrc.setChName(_chName);
		            }
		          }
		        } else {
		          JSONObject jsonVideoSrc = jsonData.getJSONObject("VIDEO_SRC_OBJ");
		          
		          long chId = jsonVideoSrc.getLong("CHANNEL_ID");
		          if(_selectedChID != chId) return;
		          
		          if(jsonVideoSrc.getInt("UNPUBLISH") == 1 || jsonVideoSrc.getInt("VIDEO_SRC_UNPUBLISH") == 1) {
		            _pgbVideoLoading.setVisibility(View.GONE);
		            _txtPrepareScreenMsg.setText(getString(R.string.msg_channel_unpublish));
		            
			          _toastUnpublish = Toast.makeText(this, getString(R.string.msg_channel_unpublish), Toast.LENGTH_LONG);
			          _toastUnpublish.show();
		            return;
		          }
		          videoSrc = jsonVideoSrc.getString("VIDEO_SRC");
		          // This shape carries no channel name, so _chName keeps the value from the last
		          // "CH" reply.
		          _channelId = jsonVideoSrc.getLong("CHANNEL_ID");
		          _videoSrcId = jsonVideoSrc.getLong("VIDEO_SRC_ID");
		          jsonVideoSrc.getInt("IS_FREE");
		          
		          isVideoSrcRequest = true;
		        }
		        
		        // Choose to use embbed android video player or external video player.
		        if(!videoSrc.equals("")) {
		        	// Example: player number 2 and a reply listing 3 sources show the source
		        	// dialog. The user's pick goes through onVideoSrcSelected, its reply comes
		        	// back as VIDEO_SRC_OBJ, and isVideoSrcRequest routes it straight to playback.
		        	if(_global.getAppConfig().getVideoPlayerNo() == 1 || isVideoSrcRequest) {
		        		setVideoPath(videoSrc);
		        	} else {
		        		if(videoSrcDataItems != null && videoSrcDataItems.size() > 1) {
			        		_includeVideo.setVisibility(View.GONE);
			          	_dialogVideoSrc.show();
			        	} else {
			        		setVideoPath(videoSrc);
			        	}
		        	}
		          // The selector is aligned with the source just received, even when the source
		          // dialog is shown instead of playback.
		          _videoView.setSelectedVideoSrcBitRate(_videoSrcId);
		        } else {
		        	// An empty URL only changes the screen for limited channels: the spinner hides
		        	// and the title gets the limited-access suffix.
		        	if(isLimited) {
		        		_pgbVideoLoading.setVisibility(View.GONE);
		        		_txtPrepareScreenTitle.setText(_chName + getString(R.string.video_limited_access));
		        	}
		        }
		      }
		    }
		  } catch (Exception ex) {
		  	// An unreadable reply ends as the timeout does: the refresh button replaces the spinner.
		  	_pgbVideoLoading.setVisibility(View.GONE);
		  	_btnMediaPlayerRefresh.setVisibility(View.VISIBLE);
		  }
		}
  }
	
	/**
	 * Loads one category's channels off the UI thread. refresh and renderViews cancel a running
	 * instance first; a cancelled AsyncTask skips onPostExecute, so a stale list never reaches the
	 * adapter.
	 */
	private class ChannelsInGroupAsyncTask extends AsyncTask<Long, Void, Void> {
    @Override
    protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the grid is empty while
			// loading.
			_adapter.clear();
		}
    
		private ArrayList<ChannelData> _items = new ArrayList<ChannelData>();

		@Override
		protected Void doInBackground(Long... catID) {
			try {
				ArrayList<ChannelData> chs = _global.getChannelDataContainer().getChannelsByCategory(catID[0]);
				if(chs != null) {
					// The category list is copied into a new list, so the adapter does not hold
					// the container's own list. On null or an error the empty list stays.
					_items = new ArrayList<ChannelData>(chs);
				}
			} catch(Exception e) {
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The items are handed to the adapter here, on the UI thread that reads them.
			_adapter.setItems(_items);
			_adapter.notifyDataSetChanged();
			// After 80 ms the first cell is focused, and the please-wait dialog opened by refresh
			// is closed.
			_grdChannelContainer.postDelayed(new Runnable(){
				public void run() {
					if(_grdChannelContainer.getChildCount() > 0) {
						_grdChannelContainer.requestFocusFromTouch();
	      		_grdChannelContainer.setSelection(0);
					}
					_dlgPleaseWait.dismiss();
				}
			}, 80);
		}
	}
  
  /**
   * Reads the category JSON and logo data off the UI thread, then renders and can request the
   * current channel again.
   */
  private class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {
    private boolean _isRequestVideoLink;
    
    public LoadDataAsyncTask() {
      // Defaults to requesting the link again; refresh always sets it explicitly before execute.
      _isRequestVideoLink = true;
    }
    
    public void isRequestVideoLink(boolean isRequestVideoLink) {
      _isRequestVideoLink = isRequestVideoLink;
    }
    
    @Override
    protected Void doInBackground(Void... channelsArr) {
      _jsonChannels = _tvDb.getChannels(-1);
      _checkNewLogos = _tvDb.checkNewLogos();
      return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
      // Renders from _jsonChannels, which doInBackground has finished writing before this runs.
      renderViews((int)_catId);
      // Skipped when no channel is known or when the caller asked for data only, as onCreate does
      // to avoid a second request.
      if(_channelId != 0 && _isRequestVideoLink)
				requestVideoLink(_channelId, 0);
    }
  }
  
	public class MediaPlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

		@Override
		public void onPrepared(MediaPlayer player) {
			// Shows the loading layer when a player reports itself prepared; onInfo hides it again
			// once frames render.
			_layoutVideoPrepareScreen.setVisibility(View.VISIBLE);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {

		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {

		}
		
		@Override
  	public boolean onError(MediaPlayer mp, int what, int extra) {
  		// Returning true marks the error as handled here.
  		return true;
  	}
		
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			switch (what) {
			// The loading layer hides when the first frame renders or buffering ends. The other
			// codes leave it as it is.
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				_layoutVideoPrepareScreen.setVisibility(View.GONE);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				break;
			default:
				break;
			}
			return true;
		}
	}
	
	/**
	 * Called from setVideoPath when a reply arrives after leaving for the schedule screen.
	 * Clearing the flag limits the effect to that one reply.
	 */
	private void cancelVideoRequest() {
		_videoView.stopPlayback();
    _includeVideo.setVisibility(View.GONE);
    _cancelChannelRequest = false;
	}
	
	private void createPopupMenu(View view) {
		try {
			// The menu is built once and cached. The splash-finished broadcast sets it to null so
			// the next tap rebuilds it.
			if(_popupMenu == null) {
				_popupMenu = new PopupMenu(this, view);
				_popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			    public boolean onMenuItemClick(MenuItem item) {
			      // Each item id is the CATEGORY_ID set below, so a tap renders that category.
			      int catId = item.getItemId();
			      renderViews(catId);
			      
			      return true;
			    }
			  });
				
				
				ArrayList<String> jsonChannels = _tvDb.getChannels(-1);
				int order = 0;
				for(String json : jsonChannels) {
					JSONObject groups = new JSONObject(json);

					// 18+ categories are left out unless the user may see the 18+ menu.
					if(groups.getString("RATE").equals("18+")) {
						if(!_global.getUserInfo().getShow18Menu())
							continue;
					}
					
					// The label is the category name, a tab, '#' and the channel count; a category
					// of 12 channels ends in "\t#12".
					String menuName = groups.getString("CATEGORY_NAME_TH") + "\t#" +groups.getJSONArray("CHANNELS").length();
					int catID = groups.getInt("CATEGORY_ID");
					
					// order increases only for added items, so the items keep the database order
					// without gaps.
					_popupMenu.getMenu().add(Menu.NONE, catID, order, menuName);
					order++;
				}
			}
			_popupMenu.show();
		} catch(Exception e) { }
	}
	
	@Override
	public void onToggleFullScreen(boolean isRequestFullScreen) {
		// Forces landscape to enter full screen, then after 3 seconds goes back to the sensor so
		// the user can rotate again.
		if(isRequestFullScreen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			_videoView.postDelayed(new Runnable(){
		    public void run() { 
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    }
			}, 3000);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	@Override
	public void onPlaybackStopInVideoMode(int currentPosition) {
		
	}

	@Override
	public void onVideoRefresh() {
		_isHttpCancel = true;
		try {
			if(_currentVideoRequestHttpClient != null)
				_currentVideoRequestHttpClient.cancelRequests(ChannelActivity.this, true);
			if(_handlerVideoRequest != null)
				_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
		} catch(Exception e) { }
		// A soft request: the current channel and source are asked for again without stopping the
		// picture or showing the loading screen.
		requestVideoLink(_channelId, _videoSrcId, false);
	}
}
