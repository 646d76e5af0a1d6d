/*
 * Shows a grouped program guide in an expandable list and plays a chosen program, either in an
 * embedded video view or through an external player. Schedules are loaded by requestSchedules
 * through ScheduleDataHttp, which reports back through onScheduleDataBeginRequest and
 * onScheduleDataResponse. A child click checks access and calls requestProgram, whose reply comes
 * to onScheduleProgramResponse and starts playback. Each request type has a watchdog runnable
 * posted for _cancelHttpTimeout ms and a cancel/response flag pair. Whichever of response,
 * watchdog or dialog dismissal sets a flag first stops the others from acting. When access is
 * refused, the user is sent to a topup, login or dealer dialog according to login state and dealer
 * id.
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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almera.app.info.DialogAppInfo;
import com.almera.app.nav.DialogUserMenu;
import com.almera.business.packages.DialogTopupSelection;
import com.almera.business.schedules.ScheduleAdapter;
import com.almera.business.schedules.ScheduleData;
import com.almera.business.schedules.ScheduleDataHttp;
import com.almera.business.schedules.ScheduleGroupData;
import com.almera.business.users.DialogLoginSelection;
import com.almera.business.users.DialogUserDealer;
import com.almera.common.DialogPleaseWait;
import com.almera.common.ExpandableListGroup;
import com.almera.common.Util;
import com.almera.lib.video.DialogVideoSrc;
import com.almera.lib.video.MXPlayer;
import com.almera.lib.video.MediaController;
import com.almera.lib.video.VideoSrcData;
import com.almera.lib.video.VideoView;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;

import org.json.JSONObject;

public class SchedulesActivity extends Activity 
		implements MediaController.MediaControlCommandListener,
					ScheduleDataHttp.ScheduleDataHttpListener,
					DialogTopupSelection.DialogTopupSelectionListener,
					DialogLoginSelection.DialogLoginSelectionListener,
					DialogPleaseWait.OnDialogRefreshButtonClickListener,
					
					DialogVideoSrc.OnVideoSrcDialogListener,
					ExpandableListView.OnChildClickListener,
					ExpandableListView.OnGroupClickListener,
					VideoView.VideoViewExtraEventListener,
					DialogInterface.OnDismissListener
{
	/**
	 * Application object cast to GlobalData; supplies user login and VIP state, free-channel
	 * lookup, app config and the dealer id that choose the access dialogs below.
	 */
	private GlobalData 				_global;
	
	/**
	 * Target of the media refresh button, splash-finish replay, quality changes and
	 * onVideoRefresh. It is replaced on a child click and again by a successful program response.
	 */
	private ScheduleData 			_currScheduleData;
	
	private ExpandableListView 		_gridSchedule;
	private ImageButton				_btnRefresh;
	private ImageButton				_btnAppInfo;
	private ImageButton				_btnNavUmenu;
	private ImageButton 			_btnOverflowRefresh;
	/**
	 * Created lazily on the first non-null schedule response, so requestSchedules and
	 * expandAllSchedules must handle it being null.
	 */
	private ScheduleAdapter			_scheduleAdapter;
	/**
	 * One helper serves both the schedule-list request and the video-link request, and reports
	 * both back to this activity as its listener.
	 */
	private ScheduleDataHttp		_scheduleHttp;
	
	/**
	 * Its visibility works as the video-mode flag read by onPause, onResume, the back key and the
	 * splash-finish broadcast.
	 */
	private ViewGroup				_includeVideo;
	private MediaPlayerListener		_mpListener;
	/**
	 * Overlay with title, message and spinner over the player; onInfo hides it once buffering ends
	 * or the first frame renders.
	 */
	private ViewGroup 				_layoutVideoPrepareScreen;
	private TextView 				_txtPrepareScreenTitle;
	private TextView 				_txtPrepareScreenMsg;
	private ProgressBar				_pgbVideoLoading;
	private ImageButton 			_btnMediaPlayerRefresh;
	private VideoView 				_videoView;
	/**
	 * Used instead of the embedded view when the configured player number is not 1.
	 */
	private MXPlayer 				_mxPlayer;
	
	private ImageView 				_imgMessage;
	private ViewGroup 				_layoutMessage;
	private TextView 				_txtMessage;
	
	private DialogUserMenu			_dialogUserMenu;
	private DialogVideoSrc			_dialogVideoSrc;
	private DialogAppInfo 			_dialogAppInfo;
	private DialogPleaseWait 		_dlgPleaseWait;
	private DialogTopupSelection	_dialogTopupSelection;
	private DialogLoginSelection	_dlgLoginSelection;
	private DialogUserDealer		_dialogUserDealer;
	
	private BroadcastReceiver 		_bReceiver;
	/**
	 * Schedule-request flag pair: both reset to false at request start. The watchdog and the
	 * please-wait dismissal act only while both are still false.
	 */
	private boolean 				_isRequestScheduleDataHttpCancel;
	private boolean 				_isRequestScheduleDataHttpResponse;
	
	/**
	 * Handler and runnable are built once on first use and reused, so removeCallbacks can find the
	 * pending watchdog.
	 */
	private Handler					_handlerRequestScheduleData;
	private Runnable				_runnableRequestScheduleData;
	/**
	 * True for 3500 ms after a first back press during landscape playback; a second back press in
	 * that window leaves video mode.
	 */
	private boolean 				_pressBackToExitVideo;
	private Toast 					_toastExit = null;
	/**
	 * Unpublished-program toast, cancelled on the next program response or when the video source
	 * dialog closes.
	 */
	private Toast 					_toastUnpublish = null;

	/**
	 * Video-link flag pair, the same scheme as the schedule pair; setting _isHttpCancel before
	 * cancelling keeps a stale watchdog from showing the refresh button.
	 */
	private boolean					_isHttpCancel;
	private boolean					_isHttpResponse;
	/**
	 * Source id of the last program request, reused by onVideoRefresh so a refresh keeps the
	 * chosen quality.
	 */
	private long 					_videoSrcId;
	private Handler 				_handlerVideoRequest;
	/**
	 * Set to null in several cancel paths so the next requestProgram builds a fresh runnable.
	 */
	private Runnable				_runnableVideoRequest;
	/**
	 * Watchdog delay in milliseconds: 15000 means 15 seconds without a reply before a request is
	 * treated as timed out.
	 */
	private int						_cancelHttpTimeout = 15000;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.activity_schedules);
		
		_global = (GlobalData) this.getApplication();

		_gridSchedule = (ExpandableListView) findViewById(R.id.gridSchedule);
        _gridSchedule.setOnChildClickListener(this);
        _gridSchedule.setOnGroupClickListener(this);
        // An empty item gives the refresh paths something to read before any child has been
        // chosen.
        _currScheduleData = new ScheduleData();

		_includeVideo = (ViewGroup) findViewById(R.id.includeVideo);
        // Stays hidden until requestProgram shows it for a program.
        _includeVideo.setVisibility(View.GONE);
		
		_mpListener = new MediaPlayerListener();

        _layoutVideoPrepareScreen = (ViewGroup) findViewById(R.id.layoutVideoPrepareScreen);
        _txtPrepareScreenTitle = (TextView) findViewById(R.id.txtPrepareScreenTitle);
        _txtPrepareScreenMsg = (TextView) findViewById(R.id.txtPrepareScreenMsg);
        _pgbVideoLoading = (ProgressBar) findViewById(R.id.pgbVideoLoading);
        _btnMediaPlayerRefresh = (ImageButton) findViewById(R.id.btnMediaPlayerRefresh);
		
        /* Video Player */
        _videoView = (VideoView) findViewById(R.id.videoPlayer);
        _videoView.setStreamingMode(1);
        _videoView.setMediaControlCommandListener(this);
        // Only info and completion callbacks are wired here; onInfo is the one that clears the
        // prepare overlay.
        _videoView.setOnInfoListener(_mpListener);
        _videoView.setOnCompletionListener(_mpListener);
        _videoView.setExtraListener(this);
        
        _dialogVideoSrc = new DialogVideoSrc(this);
        _dialogVideoSrc.setListener(this);
        _dialogVideoSrc.setOnDismissListener(this);
        
        _scheduleHttp = new ScheduleDataHttp(_global, this.getApplication());
        _scheduleHttp.setListener(this);

    	_dialogTopupSelection = new DialogTopupSelection(this);
		_dialogTopupSelection.setListener(this);
		
		_dlgLoginSelection = new DialogLoginSelection(this);
		_dlgLoginSelection.setListener(this);

		_dlgPleaseWait = new DialogPleaseWait(this);
		_dlgPleaseWait.setListener(this);
		// Routes the dismissal to onDismiss, which treats closing this dialog before a reply as a
		// user cancel.
		_dlgPleaseWait.setOnDismissListener(this);

        // Dialog User Menu
        _dialogUserMenu = new DialogUserMenu(this);
        _dialogUserMenu.setOnDismissListener(this);

        _btnNavUmenu = (ImageButton) findViewById(R.id.btnNavUmenu);
        _btnNavUmenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dialogUserMenu.show();
			}
        });
        
        _btnOverflowRefresh = (ImageButton) findViewById(R.id.btnOverflowRefresh);
        _btnOverflowRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {                    
                requestSchedules();
			}
		});

		_layoutMessage = (ViewGroup) findViewById(R.id.layoutMessage);
		_imgMessage = (ImageView) findViewById(R.id.imgMessage);
		_txtMessage = (TextView) findViewById(R.id.txtMessage);
		
		_btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		_btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                requestSchedules();
			}
		});
		
		_dialogAppInfo = new DialogAppInfo(this);
		_dialogAppInfo.setOnDismissListener(this);
		
		_btnAppInfo = (ImageButton) findViewById(R.id.btnAppInfo);
		_btnAppInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dialogAppInfo.show();
			}
		});
		
         // The receiver tells its events apart only by extras on this action: USER_TASKS or
         // FINISH_SPLASHSCREEN.
         IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");
         
         /*  Create a BroadcastReceiver for user task and splash screen events  */
         _bReceiver = new BroadcastReceiver()
         {
			@Override
			public void onReceive(Context context, Intent intent) 
			{         
				//check logout success.
				if(intent.hasExtra("USER_TASKS"))
				{
					// On logout, playback ends and video mode is left so a session that is no
					// longer entitled stops watching; the user menu refreshes to the logged-out
					// state.
					if(intent.getStringExtra("USER_TASKS").equals("LOGOUT_SUCCESS"))
					{
						if(_videoView != null)
						{
							_videoView.stopPlayback();
							_includeVideo.setVisibility(View.GONE);
						}
						_dialogUserMenu.refresh();
					}
				}
				else if(intent.hasExtra("FINISH_SPLASHSCREEN"))
				{
					boolean isOK = intent.getBooleanExtra("FINISH_SPLASHSCREEN", false);
					if(isOK)
					{
						_dialogUserMenu.refresh();

						// After a successful splash finish in video mode, the program is asked for
						// again 300 ms later with channel and source 0. Any pending link request
						// and its watchdog are dropped first.
						if(_includeVideo.getVisibility() == View.VISIBLE && !_videoView.isInEditMode())
						{
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {

									_isHttpCancel = true;
								    _scheduleHttp.cancelRequestVideoLink();
								    if(_handlerVideoRequest != null)
								    {
								    	_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
								    	_runnableVideoRequest = null;
								    }
									requestProgram(_currScheduleData.getProgramId(), 0, 0);
								}
							}, 300);
						}
					}
				}
			}
         };
         
         _btnMediaPlayerRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries with the current item's channel and source id and a full stop, which
				// shows the spinner again in place of this button.
				requestProgram(_currScheduleData.getProgramId()
								, 	_currScheduleData.getChannelId()
								, 	_currScheduleData.getVideoSrcId()
							);
			}
		});
         
         /*  Register the BroadcastReceiver  */
         Util.registerAppReceiver(this, _bReceiver, intentFilter);
  
         _mxPlayer = new MXPlayer(this);
         
         // UI focus
         _btnAppInfo.setNextFocusUpId(_btnOverflowRefresh.getId());
         _btnOverflowRefresh.setNextFocusUpId(_btnNavUmenu.getId());
         _btnNavUmenu.setNextFocusUpId(_btnAppInfo.getId());
         _btnNavUmenu.setNextFocusRightId(_btnAppInfo.getId());
         
         _btnRefresh.setNextFocusLeftId(_btnAppInfo.getId());
         _btnRefresh.setNextFocusRightId(_btnAppInfo.getId());
         _btnRefresh.setNextFocusUpId(_btnAppInfo.getId());
         _btnRefresh.setNextFocusDownId(_btnAppInfo.getId());
	}
	
	private void requestSchedules()
	{
        // Empties the old list at once so stale rows do not show while the new request runs.
        if(_scheduleAdapter != null)
        {
        	_scheduleAdapter.clear();
        	_scheduleAdapter.notifyDataSetChanged();
        }

        // Presets the no-schedules text and image; the message layout stays hidden until a
        // failure, an empty result or a cancel shows it.
        _imgMessage.setVisibility(View.VISIBLE);
		_txtMessage.setVisibility(View.VISIBLE);
		_txtMessage.setText(getString(R.string.msg_no_schedules));
        _layoutMessage.setVisibility(View.GONE);
        
        // Drops any schedule request still in flight before the flags are reset for this one.
        _scheduleHttp.cancelRequestScheduleData();
        _isRequestScheduleDataHttpCancel = false;
        _isRequestScheduleDataHttpResponse = false;
        
        if(_runnableRequestScheduleData == null)
        {
	        _runnableRequestScheduleData = new Runnable() {
				@Override
				public void run() {
					// Acts only if no response and no cancel came first. It marks the request
					// cancelled, aborts it, shows the cancel text with the image hidden, and moves
					// focus to the refresh button.
					if(!_isRequestScheduleDataHttpResponse && !_isRequestScheduleDataHttpCancel) {
				        _isRequestScheduleDataHttpCancel = true;
				        _scheduleHttp.cancelRequestScheduleData();

				        _imgMessage.setVisibility(View.GONE);
		        		_txtMessage.setText(getString(R.string.http_user_cancel_toast));
		        		_layoutMessage.setVisibility(View.VISIBLE);
		        		_dlgPleaseWait.dismiss();
		        		_btnRefresh.requestFocus();
		        		_btnRefresh.requestFocusFromTouch();
					}
				}
			};
        }
        
        if(_handlerRequestScheduleData == null)
        {
        	_handlerRequestScheduleData = new Handler();
        }
        
        // Removing before posting keeps at most one watchdog pending and restarts its 15 s from
        // this call.
        _handlerRequestScheduleData.removeCallbacks(_runnableRequestScheduleData);
        _handlerRequestScheduleData.postDelayed(_runnableRequestScheduleData, _cancelHttpTimeout);

        // Sent after the watchdog is armed; the helper's begin callback then shows the please-wait
        // dialog.
        _scheduleHttp.requestSchedules();
	}
	
	private void requestProgram(long programId, long chId, long videoSrcId)
	{
		// Plain requests do a full stop and show the loading overlay.
		requestProgram(programId, chId, videoSrcId, true);
	}

	private void requestProgram(long programId, long chId, long videoSrcId, boolean stopPlayback)
	{		
		if(_videoView != null)
		{
			// A full stop is used for a new program. Otherwise playback is only paused, as for a
			// quality change or a refresh, and the current screen stays up.
			if(stopPlayback)
			{
				_videoView.stopPlayback();
			}
			else
			{
				_videoView.pause(false);
			}
		}
		
		if(stopPlayback)
		{
	        _layoutVideoPrepareScreen.setVisibility(View.VISIBLE);
			_includeVideo.setVisibility(View.VISIBLE);
			_pgbVideoLoading.setVisibility(View.VISIBLE);
			_btnMediaPlayerRefresh.setVisibility(View.GONE);
		}

		// Fresh flags for this request, so an earlier cancel does not silence the new watchdog.
		_isHttpCancel = false;
        _isHttpResponse = false;
        _videoSrcId = videoSrcId;
        
        _scheduleHttp.requestVideoLink(programId, chId, videoSrcId);
        
        if(_runnableVideoRequest == null)
        {
	        _runnableVideoRequest = new Runnable() {
				@Override
				public void run() {
					try {
						// After 15 s with no reply, the spinner is swapped for the retry button,
						// the link request is aborted and a cancel toast appears. Errors here are
						// swallowed because the views may already be gone.
						if(!_isHttpResponse && !_isHttpCancel) {
				    		_pgbVideoLoading.setVisibility(View.GONE);
				    		_btnMediaPlayerRefresh.setVisibility(View.VISIBLE);
				    		_btnMediaPlayerRefresh.requestFocus();
				    		_btnMediaPlayerRefresh.requestFocusFromTouch();
				    		
				    		_scheduleHttp.cancelRequestVideoLink();
				    		Toast.makeText(SchedulesActivity.this, getString(R.string.http_user_cancel_toast), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) { }
				}
			};
        }
        
        if(_handlerVideoRequest == null)
        {
        	_handlerVideoRequest = new Handler();
        }
        
        _handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
        _handlerVideoRequest.postDelayed(_runnableVideoRequest, _cancelHttpTimeout);
	}
    
    @Override
    protected void onStart()
    {
    	// Resumes the embedded view before the framework's own start handling.
    	_videoView.start();
	    super.onStart();
    }

    @Override
	protected void onPause()
    {	
    	// Pauses only in video mode, so the schedule screen is untouched.
    	if(_includeVideo.getVisibility() == View.VISIBLE)
    	{
			_videoView.pause();
    	}

    	super.onPause();
	}
    
	@Override
	protected void onResume()
	{
		if(_includeVideo.getVisibility() == View.VISIBLE)
    	{
			// Back in video mode, the link is re-requested 500 ms later through onVideoRefresh
			// without a full stop.
			_videoView.postDelayed(new Runnable() {
				@Override
				public void run() {
					onVideoRefresh();
				}
			}, 500);
    	}

		// User icon: green for a logged-in VIP, red for a logged-in non-VIP, plain when logged
		// out.
		if(_global.getUserInfo().getIsLogin())
		{
			if(_global.getUserInfo().getIsVIP())
				_btnNavUmenu.setImageResource(R.drawable.ic_person_green);
			else _btnNavUmenu.setImageResource(R.drawable.ic_person_red);
		}
		else _btnNavUmenu.setImageResource(R.drawable.ic_person);

		// The guide reloads on every resume. The expand call covers groups already in the adapter,
		// and new data is expanded again when it arrives.
		requestSchedules();
    	expandAllSchedules();
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		 /* Unregister BroadcastReceiver */
		this.unregisterReceiver(_bReceiver);

		_videoView.stopPlayback();
		
    	// Marks the link request cancelled and removes its watchdog so no delayed callback touches
    	// views after destruction.
    	_isHttpCancel = true;
    	if(_scheduleHttp != null)
    	{
    		_scheduleHttp.cancelRequestVideoLink();
    	}
		if(_handlerVideoRequest != null)
		{
			_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
			_runnableVideoRequest = null;
		}

		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isCaught = true;
		
		// The menu key opens the user menu only outside video mode, and still passes to super.
		if (keyCode == KeyEvent.KEYCODE_MENU) 
	    { 
			if(_includeVideo.getVisibility() != View.VISIBLE)
			{
				_dialogUserMenu.show();
			}
			isCaught = super.onKeyDown(keyCode, event);
	    }
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			isCaught = super.onKeyDown(keyCode, event);
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if(_includeVideo.getVisibility() == View.VISIBLE)
			{
		        int ort = getResources().getConfiguration().orientation;
			
				// Video mode ends at once in portrait or on the second press within the window. It
				// also cancels both the link and the schedule requests together with their
				// watchdogs.
				if(_pressBackToExitVideo || ort == Configuration.ORIENTATION_PORTRAIT) 
				{
					if(_toastExit != null)
					{
						_toastExit.cancel();
					}
					_toastExit = null;
					_videoView.stopPlayback();
					_includeVideo.setVisibility(View.GONE);

			    	_isHttpCancel = true;
			    	_scheduleHttp.cancelRequestVideoLink();
			    	if(_handlerVideoRequest != null)
			    	{
			    		_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
			    	}

			        _isRequestScheduleDataHttpCancel = true;
			        _scheduleHttp.cancelRequestScheduleData();
			       
			        if(_handlerRequestScheduleData != null)
			        {
				        _handlerRequestScheduleData.removeCallbacks(_runnableRequestScheduleData);
			        }
				}
				else
				{
					// Landscape with playback running: the first press only shows a hint and arms
					// the flag, which a 3500 ms timer clears along with the toast.
					if(_videoView != null && _videoView.isInPlaybackState())
					{
						_toastExit = Toast.makeText(getApplicationContext(), getString(R.string.press_back_twice_exist_video) , Toast.LENGTH_LONG);
						_toastExit.show();
						_pressBackToExitVideo = true;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								_pressBackToExitVideo = false;
								if(_toastExit != null)
									_toastExit.cancel();
							}
						},3500);
					}
					else
					{
						// Landscape with nothing playing leaves video mode at once, with the same
						// cancels as above.
						if(_videoView != null)
						{
							_videoView.stopPlayback();
						}
				    	_includeVideo.setVisibility(View.GONE);

				    	_isHttpCancel = true;
				    	_scheduleHttp.cancelRequestVideoLink();
				    	if(_handlerVideoRequest != null)
				    	{
				    		_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
				    	}

				        _isRequestScheduleDataHttpCancel = true;
				        _scheduleHttp.cancelRequestScheduleData();
				       
				        if(_handlerRequestScheduleData != null)
				        {
					        _handlerRequestScheduleData.removeCallbacks(_runnableRequestScheduleData);
				        }
					}
				}
				
				// Super is not called for back in video mode, so this press only leaves or arms
				// video exit and does not close the activity.
				isCaught = false;
			}
			else
			{
				isCaught = super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			isCaught = super.onKeyDown(keyCode, event);
		}
		   
		return isCaught; 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Whenever this activity is told of a configuration change, playback pauses.
		_videoView.pause();
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,long id)
	{
		// Converts the group index to its flat list position, which counts the visible children of
		// expanded groups above, so the right row is checked.
		int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
		parent.setItemChecked(index, true);
		// Returning false keeps the default expand or collapse on group click.
		return false;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{	
		ExpandableListGroup<ScheduleData> group = _scheduleAdapter.getGroupAt(groupPosition);
		ScheduleData data = group.get(childPosition);
		
		// The chosen match stands as the current data until the next program response replaces
		// it, so a retry or refresh before that asks for this match.
		_currScheduleData = data;
		
    	// Any pending link request for the previous program is dropped before access is decided.
    	_isHttpCancel = true;
		_scheduleHttp.cancelRequestVideoLink();
    	if(_handlerVideoRequest != null) {
    		_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
    	}

		// A VIP or a free channel plays at once. Otherwise a logged-in user gets topup, a user
		// with dealer id 0 gets login, and a positive dealer id gets the dealer dialog. A negative
		// dealer id gets nothing.
		if(_global.getUserInfo().getIsVIP() || _global.getTVChannel().isFreeChannel(data.getChannelId()))
		{ 
			_videoView.stopPlayback();
			_pgbVideoLoading.setVisibility(View.VISIBLE);
			_txtPrepareScreenTitle.setText(data.getTitle());
			_txtPrepareScreenMsg.setText(""); 
			
			// Requested with channel and source 0; the response then supplies the real ids and the
			// source list.
			requestProgram(data.getProgramId(), 0, 0);
		}
		else if(_global.getUserInfo().getIsLogin())
		{
			_dialogTopupSelection.show();
		} 
		else if(_global.getUIDDealer() == 0L) 
		{
			_dlgLoginSelection.show();
		}
		else if(_global.getUIDDealer() > 0L) 
		{
			if(_dialogUserDealer == null) {
				_dialogUserDealer = new DialogUserDealer(this);
			}
			
			_dialogUserDealer.show();
		}
		
		// The click is always reported as handled.
		return true;
	}
	
	@Override
	public void onVideoQualitySelected(final VideoSrcData newItem, final VideoSrcData oldItem) 
	{
		boolean isVIP = _global.getUserInfo().getIsVIP();
		// A paid source for a non-VIP goes through the access dialogs. The selector is set back to
		// the old source 200 ms later so it does not show a source that is not playing.
		if(newItem.getIsFree() == 0 && !isVIP)
		{
			if(_global.getUserInfo().getIsLogin())
			{
				_dialogTopupSelection.show();
			} 
			else if(_global.getUIDDealer() == 0L) 
			{
				_dlgLoginSelection.show();
			}	
			else if(_global.getUIDDealer() > 0L) 
			{
				if(_dialogUserDealer == null)
				{
					_dialogUserDealer = new DialogUserDealer(this);
				}
				
				_dialogUserDealer.show();
			}
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					_videoView.setSelectedVideoSrcBitRate(oldItem.getId());
				}
			},200);
		}
		else 
		{
        	_isHttpCancel = true;
			_scheduleHttp.cancelRequestVideoLink();
	    	if(_handlerVideoRequest != null)
	    	{
	    		_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
	    		_runnableVideoRequest = null;
	    	}
			
	    	// An allowed quality change re-requests the same program with the new source id,
	    	// pausing rather than stopping so the screen is kept.
	    	requestProgram(_currScheduleData.getProgramId()
					, 	_currScheduleData.getChannelId()
					, 	newItem.getId()
					, 	false
				);
		}
	}

	@Override
	public void onVideoSrcSelected(VideoSrcData item) 
	{
		boolean isVIP = _global.getUserInfo().getIsVIP();
		// Same access check as a quality change, but without the revert. An allowed pick does a
		// full stop and reload with the chosen source.
		if(item.getIsFree() == 0 && !isVIP)
		{
			if(_global.getUserInfo().getIsLogin())
			{
				_dialogTopupSelection.show();
			} 
			else if(_global.getUIDDealer() == 0L) 
			{
				_dlgLoginSelection.show();
			}	
			else if(_global.getUIDDealer() > 0L) 
			{
				if(_dialogUserDealer == null)
				{
					_dialogUserDealer = new DialogUserDealer(this);
				}
				
				_dialogUserDealer.show();
			} 
		}
		else 
		{
        	_isHttpCancel = true;
			_scheduleHttp.cancelRequestVideoLink();
	    	if(_handlerVideoRequest != null)
	    	{
	    		_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
	    	}
			
	    	requestProgram(_currScheduleData.getProgramId(), _currScheduleData.getChannelId(), item.getId());
		}
	}
	
	public class MediaPlayerListener implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnInfoListener,
			MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnErrorListener 
	{
		@Override
		public void onPrepared(MediaPlayer player) 
		{
			
		}
		
		@Override
		public void onCompletion(MediaPlayer mp) 
		{

		}
	
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) 
		{
			return true;
		}
	
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) 
		{
	
		}
	
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) 
		{
			// Hides the prepare overlay once buffering ends or the first video frame renders; the
			// event is reported as handled.
			if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
			{
				_layoutVideoPrepareScreen.setVisibility(View.GONE);
			}

			return true;
		}
	}
	
	/* End Media player */
	private void expandAllSchedules()
	{
		int scheduleGroupCount;
		
		if(_scheduleAdapter != null)
		{
			scheduleGroupCount = _scheduleAdapter.getGroupCount();
		}
		else 
		{
			return;
		}
	  
	    // Expands each group without animation; before any adapter exists this returns with
	    // nothing done.
	    for (int i = 0; i < scheduleGroupCount; i++) 
	    {
	    	_gridSchedule.expandGroup(i, false);
	    }
	}

	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		// If the please-wait dialog closes before any schedule response or watchdog, that counts
		// as a cancel: the request and its watchdog are dropped, and only the message layout with
		// its refresh button is shown, with the text and image hidden.
		if(_dlgPleaseWait != null && dialog.equals(_dlgPleaseWait))
		{
	        if(!_isRequestScheduleDataHttpResponse && !_isRequestScheduleDataHttpCancel)
	        {
		        _isRequestScheduleDataHttpCancel = true;
		        _scheduleHttp.cancelRequestScheduleData();

		        if(_handlerRequestScheduleData != null)
		        {
			        _handlerRequestScheduleData.removeCallbacks(_runnableRequestScheduleData);
		        }

		        _txtMessage.setVisibility(View.GONE);
				_imgMessage.setVisibility(View.GONE);
		        _layoutMessage.setVisibility(View.VISIBLE);
		        _btnRefresh.requestFocus();
		        _btnRefresh.requestFocusFromTouch();
	        }
		}
		else if(_dialogVideoSrc != null && dialog.equals(_dialogVideoSrc))
		{
			// Closing the source dialog also drops a pending unpublished-program toast.
			if(_toastUnpublish != null)
			{
				_toastUnpublish.cancel();
			}
		}
		else if(dialog.equals(_dialogAppInfo)) 
		{
			// Returns focus to the button that opened the dialog, so D-pad users keep their place.
			_btnAppInfo.requestFocusFromTouch();
			_btnAppInfo.requestFocus();
		}
		else if(dialog.equals(_dialogUserMenu))
		{
			_btnNavUmenu.requestFocusFromTouch();
			_btnNavUmenu.requestFocus();
		}
	}

	@Override
	public void onScheduleProgramBeginRequest() 
	{
		// Do nothing here
	}

	@Override
	public void onScheduleDataBeginRequest() 
	{
		// This dialog's later dismissal counts as a user cancel unless a response or the watchdog
		// has already set its flag.
		_dlgPleaseWait.show();
	}

	@Override
	public void onScheduleDataResponse(final JSONObject jsonData, final ArrayList<ScheduleGroupData> result)
	{
		// Set before anything else, so the dismissals below are not read by onDismiss as a user
		// cancel.
		_isRequestScheduleDataHttpResponse = true;
		
		if(_handlerRequestScheduleData != null)
		{
			_handlerRequestScheduleData.removeCallbacks(_runnableRequestScheduleData);
		}

		if(result == null)
		{
			// A null result shows the preset no-schedules message and moves focus to refresh.
			_layoutMessage.setVisibility(View.VISIBLE);
			_dlgPleaseWait.dismiss();
			_btnRefresh.requestFocus();
			_btnRefresh.requestFocusFromTouch();
		}
		else
		{
			if(_scheduleAdapter == null)
			{
		        _scheduleAdapter = new ScheduleAdapter(this.getApplication(), _global, _gridSchedule);
		        _gridSchedule.setAdapter(_scheduleAdapter);
		    }
			
			if(result != null && result.size() > 0)
			{
		  		// Data is applied 300 ms later. The list is rebuilt and every group expanded, then
		  		// focus goes to the first child if the first group has items and to app info
		  		// otherwise, including when reading that group throws.
		  		new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						_scheduleAdapter.clear();
				        _scheduleAdapter.prepareData(jsonData, result);
				        _scheduleAdapter.notifyDataSetChanged();
				        	        
				        expandAllSchedules();

				        try {
				        		if(result.get(0).getItems().size() > 0)
				        		{
									_gridSchedule.requestFocusFromTouch();
									_gridSchedule.setSelectedChild(0, 0, true);
				        		}
				        		else 
				        		{
									_btnAppInfo.requestFocusFromTouch();
									_btnAppInfo.requestFocus();
				        		}
						} catch (Exception e) {
							_btnAppInfo.requestFocusFromTouch();
							_btnAppInfo.requestFocus();
						}

				        _dlgPleaseWait.dismiss();
				        _layoutMessage.setVisibility(View.GONE);
					}
		        }, 300);
			}
			else 
			{
				// An empty guide shows the no-schedules message, as a null one does.
				_layoutMessage.setVisibility(View.VISIBLE);
				_dlgPleaseWait.dismiss();
				_btnAppInfo.requestFocusFromTouch();
				_btnAppInfo.requestFocus();
			}

		}

	}

	@Override
	public void onScheduleProgramResponse(JSONObject jsonData, ScheduleData scheduleData, ArrayList<VideoSrcData> items)
	{
		try 
		{
			if(_toastUnpublish != null)
			{
				_toastUnpublish.cancel();
			}
			
			// Stops the link watchdog and marks the reply received before the content is checked.
			if(_handlerVideoRequest != null)
			{
				_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
			}
	
			_isHttpResponse = true;
			
			// For a non-VIP, the server's ALLOWED_TO_ACCESS_RESOURCE decides access. A refusal
			// leaves video mode and opens the same dialog chain as a child click. A missing key
			// throws and lands in the catch.
			if(!_global.getUserInfo().getIsVIP() && !jsonData.getBoolean("ALLOWED_TO_ACCESS_RESOURCE"))
			{
				_includeVideo.setVisibility(View.GONE);
				
				if(_global.getUserInfo().getIsLogin())
				{
					_dialogTopupSelection.show();
				} 
				else if(_global.getUIDDealer() == 0L) 
				{
					_dlgLoginSelection.show();
				}	
				else if(_global.getUIDDealer() > 0L) 
				{
					if(_dialogUserDealer == null)
					{
						_dialogUserDealer = new DialogUserDealer(this);
					}

					_dialogUserDealer.show();
				}
			} 
			else 
			{
				boolean isLimited = false;
				
				// The source list feeds both the player's bitrate selector and the source dialog,
				// which is titled with the program name.
				if(items != null) 
				{
					_videoView.setVideoSrcBitRate(items);
					_dialogVideoSrc.setVideoSrcList(items);
					_dialogVideoSrc.setChName(scheduleData.getTitle());
				}
				
				// In the optional MATCH object, IS_LIMITE is read only when present, but UNPUBLISH
				// is required; a MATCH without it throws into the catch.
				if(jsonData.has("MATCH")) 
				{
					JSONObject jsonMatch = jsonData.getJSONObject("MATCH");
					
					if(jsonMatch.has("IS_LIMITE"))
					{
						if(jsonMatch.getInt("IS_LIMITE") == 1)
							isLimited = true;
					}
					
					if(jsonMatch.getInt("UNPUBLISH") == 1)
					{
						_pgbVideoLoading.setVisibility(View.GONE);
						_txtPrepareScreenMsg.setText(getString(R.string.msg_channel_unpublish));
						_toastUnpublish = Toast.makeText(this, getString(R.string.msg_channel_unpublish), Toast.LENGTH_LONG);
						_toastUnpublish.show();
						return;
					}
				}
				
				// An unpublished program or source stops the spinner and shows the unpublish text
				// and toast, and keeps the previous current item.
				if(scheduleData.getProgramUnpublish() == 1 || scheduleData.getVideoSrcUnpublish() == 1)
				{
			        _pgbVideoLoading.setVisibility(View.GONE);
					_txtPrepareScreenMsg.setText(getString(R.string.msg_channel_unpublish));
					_toastUnpublish = Toast.makeText(this, getString(R.string.msg_channel_unpublish), Toast.LENGTH_LONG);
					_toastUnpublish.show();
				}				
				else 
				{
					// Only here does a server reply replace the current item, so later refreshes
					// use the ids it returned.
					_currScheduleData = scheduleData;
					
					if(!_currScheduleData.getVideoSrc().equals(""))
					{
						// Player number 1 plays in the embedded view with the chosen source
						// selected. Any other value hides the video area and opens the source
						// dialog when more than one source exists, or else hands the link to the
						// external player.
						if(_global.getAppConfig().getVideoPlayerNo() == 1)
						{
							_videoView.setVideoPath(_currScheduleData.getVideoSrc());
							_videoView.setTitle(_currScheduleData.getTitle());
							_videoView.setSelectedVideoSrcBitRate(_currScheduleData.getVideoSrcId());
							_videoView.start();
						}
						else
						{
							if(items != null && items.size() > 1) 
							{
								_dialogVideoSrc.show();
							}
							else 
							{
								_mxPlayer.run(_currScheduleData.getVideoSrc(), _currScheduleData.getTitle());
							}
							_includeVideo.setVisibility(View.GONE);
						}

						_txtPrepareScreenTitle.setText(_currScheduleData.getTitle());
					}
					else if(isLimited)
					{
						_pgbVideoLoading.setVisibility(View.GONE);
						_txtPrepareScreenTitle.setText(_currScheduleData.getTitle() + getString(R.string.video_limited_access));
					}
				}
			}
		}
		catch (Exception e)
		{
			// An unreadable reply ends as the timeout does: the refresh button replaces the spinner.
			_pgbVideoLoading.setVisibility(View.GONE);
			_btnMediaPlayerRefresh.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onTopupSelection(String cmd)
	{
		// A user who is not logged in is routed to login or dealer first. A logged-in user opens
		// the topup screen on tab 0 for TOPUP, tab 1 for UPDATE_PACKAGE, and with no tab extra for
		// any other command.
		if(!_global.getUserInfo().getIsLogin()) 
		{
			if(_global.getUIDDealer() == 0L) 
			{
				_dlgLoginSelection.show();
			}
			else if(_global.getUIDDealer() > 0L) 
			{
				if(_dialogUserDealer == null)
				{
					_dialogUserDealer = new DialogUserDealer(this);
				}
				
				_dialogUserDealer.show();
			}
		}
		else 
		{
			Intent intent = new Intent(this, TopupTruemoneyActivity.class);	
			
			if(cmd.equalsIgnoreCase("TOPUP"))
			{
    			intent.putExtra("TAB_BUTTON_INDEX", 0);
			}
			else if(cmd.equalsIgnoreCase("UPDATE_PACKAGE"))
			{
				intent.putExtra("TAB_BUTTON_INDEX", 1);
			}
			
			this.startActivity(intent);
		}
	}

	@Override
	public void onLoginSelection(String cmd)
	{
		Intent intent = null;
		
    	// Commands are matched ignoring case; an unknown command starts nothing.
    	if(cmd.equalsIgnoreCase("FACEBOOK_LOGIN"))
    	{
    		intent = new Intent(SchedulesActivity.this, SocialFBActivity.class);
    		intent.putExtra("AUTO_LOGIN", true);
    		intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
    	}
    	else if(cmd.equalsIgnoreCase("LOCAL_LOGIN"))
    	{
    		intent = new Intent(SchedulesActivity.this, UserTasksActivity.class);
			intent.putExtra("TAB_BUTTON_INDEX", 0);
			intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
    	}
    	else if(cmd.equalsIgnoreCase("REGISTER"))
    	{
    		intent = new Intent(SchedulesActivity.this, UserTasksActivity.class);
			intent.putExtra("TAB_BUTTON_INDEX", 1);
			intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
    	}
    	
    	if(intent != null) 
		{
			this.startActivity(intent);
		}
	}

	@Override
	public void onDialogRefreshButtonClick() 
	{
		// The please-wait dialog's refresh button reruns the whole schedule load with a new
		// watchdog.
		requestSchedules();
	}

	@Override
	public void onToggleFullScreen(boolean isRequestFullScreen) 
	{
		if(isRequestFullScreen)
		{
			// Forces landscape, then after 3 s returns to sensor orientation so later rotation
			// still works.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			_videoView.postDelayed(new Runnable() {
				@Override
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}, 3000);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	@Override
	public void onPlaybackStopInVideoMode(int currentPosition)
	{
		
	}

	@Override
	public void onVideoRefresh() 
	{
    	// Drops the pending link request and rebuilds its watchdog, then asks again for the
    	// current program, channel and last source id without a full stop.
    	_isHttpCancel = true;
		_scheduleHttp.cancelRequestVideoLink();
		if(_handlerVideoRequest != null)
		{
			_handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
			_runnableVideoRequest = null;
		}
		
		requestProgram(_currScheduleData.getProgramId()
				, _currScheduleData.getChannelId()
				, _videoSrcId
				, false);
	}
}
