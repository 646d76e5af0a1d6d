/*
 * Shows a paged grid of movies for one category or a search keyword, and plays a chosen movie
 * either in an embedded VideoView or in MXPlayer, depending on the app config. onCreate wires the
 * views and dialogs and starts the first fetch through HttpMovieData. onHttpMovieDataFetchSuccess
 * drops replies that no longer match the current _catId or _pageNo, and passes the rest to
 * displayView, which rebuilds the pager and the grid. Tapping a movie checks rating, series,
 * login, VIP and saved position, then requestVideoLink sends a get_movie request guarded by a
 * timeout runnable. The flags _isHttpCancel and _isHttpResponse let that runnable and
 * HttpResponseMovieHandler tell whether a reply or a cancel came first, and stopped playback past
 * 6 seconds is saved for logged-in users.
 */
package com.almera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almera.app.info.DialogAppInfo;
import com.almera.app.nav.DialogUserMenu;
import com.almera.business.movies.DialogMovieSearch;
import com.almera.business.movies.DialogMovieSearch.SearchButtonClickListener;
import com.almera.business.movies.DialogMovieSeekPosition;
import com.almera.business.movies.DialogMovieSeekPosition.DialogMovieSeekPositionListener;
import com.almera.business.movies.HttpMovieData;
import com.almera.business.movies.IHttpMovieDataListener;
import com.almera.business.movies.MovieAdapter;
import com.almera.business.movies.MovieData;
import com.almera.business.movies.MoviePagingAdapter;
import com.almera.business.movies.PagingData;
import com.almera.business.packages.DialogTopupSelection;
import com.almera.business.packages.DialogTopupSelection.DialogTopupSelectionListener;
import com.almera.business.users.DialogLoginSelection;
import com.almera.business.users.DialogLoginSelection.DialogLoginSelectionListener;
import com.almera.business.users.DialogUserDealer;
import com.almera.common.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.lib.video.MXPlayer;
import com.almera.lib.video.VideoView;
import com.almera.lib.video.VideoView.VideoViewExtraEventListener;
import com.almera.model.MovieDB;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieActivity extends Activity
	implements 
	OnDismissListener,
	IHttpMovieDataListener,
	OnClickListener,
	DialogTopupSelectionListener,
	DialogLoginSelectionListener,
	SearchButtonClickListener,
	DialogMovieSeekPositionListener,
	VideoViewExtraEventListener
{
	/**
	 * Current page, 1-based; the spinner, the Prev and Next buttons and the refresh button all
	 * read it.
	 */
	private int _pageNo = 1;
	/**
	 * Category being shown, taken from the CAT_ID extra or from the popup menu; stale list replies
	 * are compared against it.
	 */
	private long _catId = 1;
	/**
	 * Id of the movie whose link the server granted; it is reset to 0 on each new request, so
	 * history is only saved after a successful link reply.
	 */
	private long _movieId = 0;
	/** The movie last asked for; a failed request leaves _movieId at 0. */
	private long _requestedMovieId;
	/**
	 * True during the 3.5 s window after a first back press while a video shows in landscape; a
	 * second press in that window closes the video.
	 */
	private boolean _pressBackToExitVideo;
	
	private HttpMovieData _httpMovieData;
	private TextView _txtPrepareScreenTitle;
	private ViewGroup _includeVideo;
	private ViewGroup _layoutVideoPrepareScreen;
	private ViewGroup _layoutTextMessage;
	private ViewGroup _layoutMessage;
	private ProgressBar _pgbVideoLoading;
	private RelativeLayout _layoutPagging;
	private Button _btnPaggingNext;
	private Button _btnPaggingPrev;	
	private Spinner _spinnerPageNo;
	private GridView _grdMovieContainer;
	private AlertDialog _alertDlg;
	private VideoView _videoView;
	private MediaPlayerListener _mpListener;
	private ImageButton _btnAppInfo;
	private ImageButton _btnContextMenu;
	private ImageButton _btnOverflowRefresh;
	private ImageButton _btnMovieSearch;
	private ImageButton _btnNavUmenu;
	private DialogTopupSelection _dlgTopupSelection;
	private DialogLoginSelection _dlgLoginSelection;
	private MovieDB _movieDB;
	
	private MovieAdapter _movieGridViewAdapter;
	private MoviePagingAdapter _moviePagingAdapter;
	private ImageButton _btnMediaPlayerRefresh;
	private SaveMovieHistoryAsync _saveMovieHistoryAsync;
	private PopupMenu _popupMenu;
	private BroadcastReceiver _bReceiver;
	private DialogAppInfo _dialogAppInfo;
	private DialogMovieSearch _dialogMovieSearch;
	private MXPlayer _mxPlayer;
	private String _jsonArrStrMovieMenu;
	private DialogUserMenu _dialogUserMenu;
	private DialogMovieSeekPosition _dialogMovieSeekPosition;
	/**
	 * Client of the latest link request, kept so later steps can cancel it.
	 */
	private AsyncHttpClient _currentVideoRequestHttpClient;
	private DialogUserDealer _dialogUserDealer;
	
	/**
	 * Set when a link request is cancelled by the user, by navigation or by the timeout; the
	 * timeout runnable does nothing once it is true.
	 */
	private boolean _isHttpCancel;
	/**
	 * Set by HttpResponseMovieHandler on any reply or failure, so a late timeout does not show the
	 * refresh button over a finished request.
	 */
	private boolean _isHttpResponse;
	
	private Runnable _runnableVideoRequest; 
	private Handler _handlerVideoRequest;
	private GlobalData _global;
	private Toast _toastExit = null;
	/**
	 * Page count from the last pager rebuild; onScroll only shows the pager when it is 2 or more.
	 */
	private int _pageCount = 1;
	/**
	 * Milliseconds a link request may run before the timeout runnable cancels it and offers the
	 * refresh button.
	 */
	private int _cancelHttpTimeout = 12000;
	
	public MovieActivity()
	{
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	
		this.setContentView(R.layout.activity_movie);

		this._global = (GlobalData)this.getApplication();
		this._movieDB = new MovieDB(this.getApplication(), this._global);
		
		Intent intent = this.getIntent();
		
		// Without the extra, _catId keeps its default of 1.
		if(intent.hasExtra("CAT_ID"))
		{
			this._catId = intent.getLongExtra("CAT_ID", 1);
		}
		
		if(intent.hasExtra("JSON_STR_MOVIE_MENU"))
		{
			this._jsonArrStrMovieMenu = intent.getStringExtra("JSON_STR_MOVIE_MENU");
			// The overflow menu and the refresh button are only wired when a non-empty category
			// menu JSON was passed in.
			if(this._jsonArrStrMovieMenu != null && !this._jsonArrStrMovieMenu.equals(""))
			{
				this._btnContextMenu = (ImageButton)this.findViewById(R.id.navOverflow);
				this._btnContextMenu.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						MovieActivity.this.createPopupMenu(view);
					}
				});
				
				this._btnOverflowRefresh = (ImageButton)this.findViewById(R.id.btnOverflowRefresh);
				this._btnOverflowRefresh.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Refresh reloads the current page: a search when the search dialog still
						// holds a keyword, otherwise the category.
						String keyword = MovieActivity.this._dialogMovieSearch.getKeyword();
						String tags = "";
						if(keyword != null && !keyword.isEmpty()){
							MovieActivity.this.fetchMovieData(keyword, tags, 0, MovieActivity.this._pageNo);
						}else{
							MovieActivity.this.fetchMovieData(MovieActivity.this._catId, MovieActivity.this._pageNo);
						}
					}
				});
			}
		}
		
		if(intent.hasExtra("TITLE"))
		{
			final TextView txtGroupTitle = (TextView)this.findViewById(R.id.txt_groupTitle);
			txtGroupTitle.setText(intent.getStringExtra("TITLE"));
		}
		
		// One alert dialog is built here and reused for link errors in setVideoPath.
		this._alertDlg = new AlertDialog.Builder(this).create();
		this._alertDlg.setTitle(this.getResources().getString(R.string.movie_dlg_title));
		this._alertDlg.setButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {}});
		
		this._layoutTextMessage = (ViewGroup)this.findViewById(R.id.layoutTextMessage);
		this._layoutMessage = (ViewGroup)this.findViewById(R.id.layoutMessage);
		
		this._layoutPagging = (RelativeLayout)this.findViewById(R.id.layoutPagging);
		
		this._btnPaggingPrev = (Button)this.findViewById(R.id.btnPaggingPrev);
		this._btnPaggingPrev.setOnClickListener(this);
		
		this._btnPaggingNext = (Button)this.findViewById(R.id.btnPaggingNext);
		this._btnPaggingNext.setOnClickListener(this);
		
		this._spinnerPageNo = (Spinner)this.findViewById(R.id.spinnerPageNo);
		this._moviePagingAdapter = new MoviePagingAdapter(this.getApplication());
		this._spinnerPageNo.setAdapter(this._moviePagingAdapter);
		
		this._grdMovieContainer = (GridView)this.findViewById(R.id.grdMovieContainer);
		
		this._movieGridViewAdapter = new MovieAdapter(this.getApplicationContext());
		this._movieGridViewAdapter.setLayout(R.layout.movie_item);		
		this._grdMovieContainer.setAdapter(this._movieGridViewAdapter);
		
		// Item taps go through these gates in order: rating filter, series, login,
		// paid-versus-VIP, then saved position, and only then a link request.
		this._grdMovieContainer.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				final boolean isLogin = MovieActivity.this._global.getUserInfo().getIsLogin();
				final boolean isVIP = MovieActivity.this._global.getUserInfo().getIsVIP();
				final MovieData data = (MovieData)MovieActivity.this._movieGridViewAdapter.getItem(position);
				// Movies rated "18" ignore taps unless the user's show-18 setting is on.
				if(data.getRate().equals("18") && !MovieActivity.this._global.getUserInfo().getShow18Menu()){
					return;
				}
				// A movie with series children opens the series screen instead of playing.
				if(data.getSeriesCount() > 0){
					final Intent intent = new Intent(MovieActivity.this, MovieSeriesActivity.class);
					intent.putExtra("MOVIE_DATA", data.getJSON());
					intent.putExtra("TITLE", data.getTitle()); 
					intent.putExtra("MOVIE_ID", data.getId()); 
					MovieActivity.this.startActivity(intent);
				}else{
					if(!isLogin){
						// For guests, a dealer id of 0 opens the login choice and a positive one
						// opens the dealer dialog; any other value does nothing.
						if(MovieActivity.this._global.getUIDDealer() == 0){
							MovieActivity.this._dlgLoginSelection.show();
						}else if(MovieActivity.this._global.getUIDDealer() > 0){
							if(MovieActivity.this._dialogUserDealer == null){
								MovieActivity.this._dialogUserDealer = new DialogUserDealer(MovieActivity.this);
							}
							MovieActivity.this._dialogUserDealer.show();
						}
					}else{
						// A movie with IS_FREE 0 needs VIP; other users are sent to the top-up
						// choice.
						if(data.getIsFree() == 0  && !isVIP){
							MovieActivity.this._dlgTopupSelection.show();
						}else{
							// Before a new link request, the current playback stops and any
							// pending request and timeout are cancelled.
							MovieActivity.this._videoView.stopPlayback();
							MovieActivity.this._txtPrepareScreenTitle.setText(data.getTitle());
							MovieActivity.this._isHttpCancel = true;
							try{
								if(MovieActivity.this._currentVideoRequestHttpClient != null){
									MovieActivity.this._currentVideoRequestHttpClient.cancelRequests(MovieActivity.this, true);
								}
								
								if(MovieActivity.this._handlerVideoRequest != null){
									MovieActivity.this._handlerVideoRequest.removeCallbacks(MovieActivity.this._runnableVideoRequest);
									// Dropping the runnable makes requestVideoLink build a new
									// one.
									MovieActivity.this._runnableVideoRequest = null;
								}
							}catch(Exception err){
							
							}

							// Series id 0 is used for single movies; a stored position above 0
							// asks through the seek dialog whether to resume, and that dialog
							// answers through onMoviePrepareSeekPosition.
							final int seekTime = MovieActivity.this._movieDB.getSeekTime(data.getId(), 0, MovieActivity.this._global.getUserInfo().getUserId());
							if(seekTime > 0){
								if(MovieActivity.this._dialogMovieSeekPosition == null){
									MovieActivity.this._dialogMovieSeekPosition = new DialogMovieSeekPosition(MovieActivity.this);
									MovieActivity.this._dialogMovieSeekPosition.setOnDismissListener(MovieActivity.this);
									MovieActivity.this._dialogMovieSeekPosition.setListener(MovieActivity.this);
								}
								MovieActivity.this._dialogMovieSeekPosition.setTitle(data.getTitle());
								MovieActivity.this._dialogMovieSeekPosition.setId(data.getId());
								MovieActivity.this._dialogMovieSeekPosition.setSeekPosition(seekTime);
								MovieActivity.this._dialogMovieSeekPosition.show();
							}else{
								MovieActivity.this.requestVideoLink(data.getId());
							}
						}
					}
				}
			}			
		});
		
		this._grdMovieContainer.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				
			}

			public void onScroll(AbsListView arg0, 
				int firstVisibleItem,
				int visibleItemCount,
				int totalItemCount)
			{
				// With one page or fewer there is nothing to page, so the pager stays hidden.
				if(MovieActivity.this._pageCount < 2)
				{
					MovieActivity.this._layoutPagging.setVisibility(View.GONE);
				}else{
					// The pager slides in once the last item is visible. Example: first 8, visible
					// 4, total 12 gives 12 >= 12, so it shows; scrolling back up hides it.
					if(firstVisibleItem + visibleItemCount >= totalItemCount){
							if(MovieActivity.this._layoutPagging.getVisibility() == View.GONE)
							{
								Util.animationSlideToTop(MovieActivity.this._layoutPagging, 0);
								MovieActivity.this._layoutPagging.setVisibility(View.VISIBLE);
							}
					}else{
						if(MovieActivity.this._layoutPagging.getVisibility() != View.GONE){	
							Util.animationSlideToBottom(MovieActivity.this._layoutPagging);
							MovieActivity.this._layoutPagging.setVisibility(View.GONE);
						}		
					}
				}
			}			
		});
		
		this._spinnerPageNo.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			{
			   PagingData item = (PagingData)parentView.getItemAtPosition(position);
			   int pageNo = item.getPageNo();
			   // Only a different page triggers a fetch, so the selection event for page 1 at
			   // start does not fetch a second time, nor does re-selecting the current page.
			   if(pageNo != MovieActivity.this._pageNo){
				   String keyword = MovieActivity.this._dialogMovieSearch.getKeyword();
				   MovieActivity.this._pageNo = pageNo;
				   if(keyword != null && !keyword.isEmpty()){
					   String tags = "";
					   MovieActivity.this.fetchMovieData(keyword, tags, 0, MovieActivity.this._pageNo);
				   }else{
					   MovieActivity.this.fetchMovieData(MovieActivity.this._catId, MovieActivity.this._pageNo);
				   }
			   }
			}
			public void onNothingSelected(AdapterView<?> parentView) {
			    // do nothing
			}
		});
		
		// The video area starts hidden; requestVideoLink makes it visible.
		this._includeVideo = (ViewGroup)this.findViewById(R.id.includeVideo); 
		this._includeVideo.setVisibility(View.GONE);

		this._mpListener = new MediaPlayerListener();
		this._layoutVideoPrepareScreen = (ViewGroup)this.findViewById(R.id.layoutVideoPrepareScreen);
		this._txtPrepareScreenTitle = (TextView)this.findViewById(R.id.txtPrepareScreenTitle);
		
		this._btnMediaPlayerRefresh = (ImageButton)this.findViewById(R.id.btnMediaPlayerRefresh);
		this._pgbVideoLoading = (ProgressBar)this.findViewById(R.id.pgbVideoLoading);
		
		this._videoView = (VideoView)this.findViewById(R.id.videoPlayer);
		this._videoView.setStreamingMode(2);
		this._videoView.setOnInfoListener(this._mpListener);
		this._videoView.setOnPreparedListener(this._mpListener);
		this._videoView.setOnSeekCompleteListener(this._mpListener);
		this._videoView.setOnCompletionListener(this._mpListener);
		// The activity itself receives the extra player events: full screen toggle, stop position
		// and refresh.
		this._videoView.setExtraListener(this);
		
		this._dlgTopupSelection = new DialogTopupSelection(this);
		this._dlgTopupSelection.setListener(this);
		
		this._dlgLoginSelection = new DialogLoginSelection(this);
		this._dlgLoginSelection.setListener(this);

		this._dialogUserMenu = new DialogUserMenu(this);
		this._dialogUserMenu.setOnDismissListener(this);
		
		this._btnNavUmenu = (ImageButton)this.findViewById(R.id.btnNavUmenu);
		this._btnNavUmenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MovieActivity.this._dialogUserMenu.show();
			}
		});
		
		this._dialogMovieSearch = new DialogMovieSearch(this);
		this._dialogMovieSearch.setOnDismissListener(this);
		this._dialogMovieSearch.setListener(this);
		
		this._btnMovieSearch = (ImageButton)this.findViewById(R.id.btnMovieSearch);
		this._btnMovieSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MovieActivity.this._dialogMovieSearch.show();
			}
		});
		
		// DON'T MOVE
		if(intent.hasExtra("SEARCH_KEYWORD"))
		{
			String keyword = intent.getStringExtra("SEARCH_KEYWORD");
			this._dialogMovieSearch.setKeyword(keyword);
			String tags = "";
			this.fetchMovieData(keyword, tags, this._catId, this._pageNo);
		}else{
			this.fetchMovieData(this._catId, this._pageNo);
		}
		
		this._dialogAppInfo = new DialogAppInfo(this);
		this._dialogAppInfo.setOnDismissListener(this);
		
		this._btnAppInfo = (ImageButton)this.findViewById(R.id.btnAppInfo);
		this._btnAppInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MovieActivity.this._dialogAppInfo.show();
			}
		});
		
		// Broadcasts on the main action carry extras for these events: splash finished, config
		// override and user tasks.
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
		
		this._bReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if(intent.hasExtra("FINISH_SPLASHSCREEN")){
					final boolean isOK = intent.getBooleanExtra("FINISH_SPLASHSCREEN", false);
					// Clearing the cached popup menu makes createPopupMenu rebuild it on the next
					// open, so the show-18 filter is applied again.
					MovieActivity.this._popupMenu = null;
					if(isOK){
						MovieActivity.this._dialogUserMenu.refresh();
					}
				}else if(intent.hasExtra("APP_CONFIG_CHANGED")){
					final String st = intent.getStringExtra("APP_CONFIG_CHANGED");
					if(st.equals("CONFIG_OVERRIDE:SHOW_18_MOVIES")) MovieActivity.this._popupMenu = null;
				}else if(intent.hasExtra("USER_TASKS")){
					String st = intent.getStringExtra("USER_TASKS");
					// On logout, playback stops and the video area closes, because paid content
					// may no longer be allowed.
					if(st.equals("LOGOUT_SUCCESS")){
						if(MovieActivity.this._videoView != null){
							MovieActivity.this._videoView.stopPlayback();
							MovieActivity.this._includeVideo.setVisibility(View.GONE);
						}
						MovieActivity.this._dialogUserMenu.refresh();
					}
				}
			}
		};
		Util.registerAppReceiver(this, this._bReceiver, intentFilter);
		
		this._mxPlayer = new MXPlayer(this);

		this._btnPaggingNext.setNextFocusRightId(this._btnContextMenu.getId());
		
		// Retry asks again for the last requested movie, from position 0.
		this._btnMediaPlayerRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MovieActivity.this.requestVideoLink(MovieActivity.this._requestedMovieId);
			}
		});
		
		// The up keys move focus around the five top bar buttons in a ring, which helps D-pad
		// devices.
		this._btnMovieSearch.setNextFocusUpId(this._btnAppInfo.getId());
		this._btnAppInfo.setNextFocusUpId(this._btnOverflowRefresh.getId());
		this._btnOverflowRefresh.setNextFocusUpId(this._btnNavUmenu.getId());
		this._btnNavUmenu.setNextFocusUpId(this._btnContextMenu.getId());
		this._btnContextMenu.setNextFocusUpId(this._btnMovieSearch.getId());
		
		this._btnContextMenu.setNextFocusRightId(this._btnMovieSearch.getId());
	}
	
	@Override
    protected void onStart() {  
		// The player is started again when the activity becomes visible.
		this._videoView.start();
		super.onStart();
	}
	  	
	@Override 
	protected void onPause() {  
		// Playback is paused only while the video area is shown.
		if(this._includeVideo.getVisibility() == View.VISIBLE)
		{
			this._videoView.pause();
		}       	
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
	    if(this._includeVideo.getVisibility() == View.VISIBLE)
	    {	
			// Playback restarts after a 500 ms delay rather than at once.
			this._videoView.postDelayed(new Runnable(){
				public void run()
				{
					MovieActivity.this._videoView.start();
				}
			}, 500);
	    }
	    
		// Person icon: green for a logged-in VIP, red for a logged-in non-VIP user, plain for a
		// guest.
		if(this._global.getUserInfo().getIsLogin())
		{
			if(this._global.getUserInfo().getIsVIP()){
				this._btnNavUmenu.setImageResource(R.drawable.ic_person_green);
			}else{
				this._btnNavUmenu.setImageResource(R.drawable.ic_person_red);
			}
		}else{
			this._btnNavUmenu.setImageResource(R.drawable.ic_person);
		}
		  
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		// Frees the grid adapter's resources and cache before the views go away.
		if(this._movieGridViewAdapter != null)
		{
			this._movieGridViewAdapter.release();
			this._movieGridViewAdapter.clearCache();
		}
		
		// Cancels any link request and its timeout, so neither runs after the activity is
		// destroyed.
		this._isHttpCancel = true;
		
		try{
			if(this._currentVideoRequestHttpClient != null){
				this._currentVideoRequestHttpClient.cancelRequests(this, true);
			}
			
			if(this._handlerVideoRequest != null){
				this._handlerVideoRequest.removeCallbacks(this._runnableVideoRequest);
				this._runnableVideoRequest = null;
			}
		}catch(Exception err){
		
		} 
		
		// Unregisters the receiver registered in onCreate.
		this.unregisterReceiver(this._bReceiver);
		
		super.onDestroy();
	}
	
	public void onConfigurationChanged(Configuration newConfig) 
	{
	   super.onConfigurationChanged(newConfig);
	   int height = 0;
	   final DisplayMetrics displaymetrics = new DisplayMetrics();
	   this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	   // The reference value is heightPixels, or widthPixels when the new orientation is
	   // landscape.
	   height = displaymetrics.heightPixels;
	   
	   if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		   height = displaymetrics.widthPixels;
	   }
	   
	   // If the pager's bottom edge no longer matches that value after rotation, the pager is
	   // hidden until the next scroll shows it again.
	   if(this._layoutPagging.getBottom() != height)
	   {
		   // Hidding Pagging window
		   this._layoutPagging.setVisibility(View.GONE);
		   this._layoutPagging.invalidate();
	   }
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event)
	{
		// D-pad down from any top bar button moves focus to the first grid item, if the grid has
		// children.
		if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
			final int focusId = this.getCurrentFocus() == null ? 0 : this.getCurrentFocus().getId();
			if(focusId == this._btnMovieSearch.getId()
				|| focusId == this._btnAppInfo.getId()
				|| focusId == this._btnNavUmenu.getId()
				|| focusId == this._btnContextMenu.getId()
				|| focusId == this._btnOverflowRefresh.getId()){
				if(this._grdMovieContainer.getChildCount() > 0){
					this._grdMovieContainer.requestFocusFromTouch();
					this._grdMovieContainer.setSelection(0);
				}
				return super.onKeyDown(keyCode, event);
			}
		}
		
		// The menu key opens the user menu only while no video is showing.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			if(this._includeVideo.getVisibility() != View.VISIBLE){
				if(this._btnNavUmenu != null){
					this._btnNavUmenu.performClick();
				}
			}
			return super.onKeyDown(keyCode, event);
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			return super.onKeyDown(keyCode, event);
		}else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && this._includeVideo.getVisibility() == View.VISIBLE){
			final int ort = this.getResources().getConfiguration().orientation;
			// In any orientation other than portrait, the first press only shows a hint and arms a
			// 3.5 s window; a second press within it, or any press in portrait, closes the video.
			if(!this._pressBackToExitVideo && ort != Configuration.ORIENTATION_PORTRAIT){
				this._toastExit = Toast.makeText(this.getApplicationContext(), this.getString(R.string.press_back_twice_exist_video), Toast.LENGTH_LONG);
				this._toastExit.show();
				this._pressBackToExitVideo = true;
				new Handler().postDelayed(new Runnable(){
					public void run(){
						MovieActivity.this._pressBackToExitVideo = false;
						if(MovieActivity.this._toastExit != null){
							MovieActivity.this._toastExit.cancel();
						}
					}
				}, 3500);
			}else{
				if(this._toastExit != null){
					this._toastExit.cancel();
				}
				this._toastExit = null;
				// Closing stops playback, hides the video area and cancels the pending request and
				// timeout.
				this._videoView.stopPlayback();
				this._includeVideo.setVisibility(View.GONE);
				this._isHttpCancel = true;
				try{
					if(this._currentVideoRequestHttpClient != null){
						this._currentVideoRequestHttpClient.cancelRequests(this, true);
					}
					
					if(this._handlerVideoRequest != null){
						this._handlerVideoRequest.removeCallbacks(this._runnableVideoRequest);
					}
				}catch(Exception err){ 
				
				} 
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
		// The back press is not passed to super, so the activity stays open and only the video
		// closes.
		return false;
	}
	
	/************************************************ 
	 * 	 Interface: onActivityResult
	 * *********************************************/
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intentData)
    {
    	super.onActivityResult(requestCode, resultCode, intentData);
    	int position = 0;
    	if(intentData != null)
    	{
    		// The returned result gives the stop position as "position", or else as "duration"; a
    		// value above 0 is handled like a stop in the embedded player.
    		if(intentData.hasExtra("position"))
    		{
    			position = intentData.getIntExtra("position", 0);
    		}else if(intentData.hasExtra("duration")){
    			position = intentData.getIntExtra("duration", 0);
    		}
    	}
    	if(position > 0)
    	{
    	   	this.onPlaybackStopInVideoMode(position);
    	}
    }
	
	/************************************************ 
	 * *	Interface: onTopupSelection
	 * *******************************************/
	@Override
	public void onTopupSelection(String cmd)
	{
		// Guests are sent to login, or to the dealer dialog, before any top-up screen.
		if(!this._global.getUserInfo().getIsLogin()){
			if(this._global.getUIDDealer() == 0){
				this._dlgLoginSelection.show();
			}else if(this._global.getUIDDealer() > 0){
				if(this._dialogUserDealer == null){
					this._dialogUserDealer = new DialogUserDealer(this);
				}
				this._dialogUserDealer.show();
			}
			return;
		}
		
		Intent intent = new Intent(this, TopupTruemoneyActivity.class);
		// TOPUP opens tab 0 and UPDATE_PACKAGE opens tab 1; any other command opens the screen
		// without a tab extra.
		if(cmd.equalsIgnoreCase("TOPUP")){
			intent.putExtra("TAB_BUTTON_INDEX", 0);
		}else if(cmd.equalsIgnoreCase("UPDATE_PACKAGE")){
			intent.putExtra("TAB_BUTTON_INDEX", 1);
		}
		this.startActivity(intent);
	}
	
	/************************************************ 
	 * *	Interface: onLoginSelection
	 * *******************************************/
	@Override
	public void onLoginSelection(String cmd)
	{
		Intent intent = null;
		// Each command maps to a login or register screen with a fixed referer; an unknown command
		// starts nothing.
		if(cmd.equalsIgnoreCase("FACEBOOK_LOGIN")){
			intent = new Intent(this, SocialFBActivity.class);
			intent.putExtra("AUTO_LOGIN", true);
			intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
		}else if(cmd.equalsIgnoreCase("LOCAL_LOGIN")){
			intent = new Intent(this, UserTasksActivity.class);
			intent.putExtra("TAB_BUTTON_INDEX", 0);
			intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
		}else if(cmd.equalsIgnoreCase("REGISTER")){
			intent = new Intent(this, UserTasksActivity.class);
			intent.putExtra("TAB_BUTTON_INDEX", 1);
			intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
		}
		
		if(intent != null){
			this.startActivity(intent);
		}
	}
	
	/****************************************** 
	 *
	 *	> > >	Data Handlers	 < < <
	 *
	 * ****************************************/
	/****************************************** 
	 *	Interface: fetchMovieData
	 * ***************************************/
	private void fetchMovieData(final long catId, final int pageNo)
	{
		// A new list fetch first abandons any pending link request and its timeout.
		this._isHttpCancel = true;
		try{
			if(this._currentVideoRequestHttpClient != null){
				this._currentVideoRequestHttpClient.cancelRequests(this, true);
			}
			
			if(this._handlerVideoRequest != null){
				this._handlerVideoRequest.removeCallbacks(this._runnableVideoRequest);
			}
		}catch(Exception err){
		
		}

		this._layoutTextMessage.setVisibility(View.GONE);
		this._layoutPagging.setVisibility(View.GONE);
		// The fetcher is created lazily and reused; its replies come back through
		// onHttpMovieDataFetchSuccess and onHttpMovieDataFetchFail.
		if(this._httpMovieData == null)
		{
			this._httpMovieData = new HttpMovieData(this.getApplicationContext());
			this._httpMovieData.setListener(this);
		}
		
		if(this._movieGridViewAdapter != null)
		{
			// The grid is emptied and the loading message shown until a reply arrives.
			this._movieGridViewAdapter.clear();
			this._movieGridViewAdapter.notifyDataSetChanged();
		}

		this._layoutMessage.setVisibility(View.VISIBLE);
		this._httpMovieData.fetchData(catId, pageNo);
	}
	
	private void fetchMovieData(final String keyword, final String tags, final long catId, final int pageNo)
	{
		// Same steps as the category fetch, but it asks HttpMovieData for a keyword search.
		this._isHttpCancel = true;
		try{
			if(this._currentVideoRequestHttpClient != null){
				this._currentVideoRequestHttpClient.cancelRequests(this, true);
			}
			
			if(this._handlerVideoRequest != null){
				this._handlerVideoRequest.removeCallbacks(this._runnableVideoRequest);
			}
		}catch(Exception err){
			
		}

		this._layoutTextMessage.setVisibility(View.GONE);
		this._layoutPagging.setVisibility(View.GONE);
		if(this._httpMovieData == null)
		{
			this._httpMovieData = new HttpMovieData(this.getApplicationContext());
			this._httpMovieData.setListener(this);
		}
		
		if(this._movieGridViewAdapter != null)
		{
			this._movieGridViewAdapter.clear();
			this._movieGridViewAdapter.notifyDataSetChanged();
		}

		this._layoutMessage.setVisibility(View.VISIBLE);
		this._httpMovieData.fetchData(keyword, tags, catId, pageNo);
	}
	/****************************************** 
	 *	Interface: onHttpMovieDataFetchSuccess
	 * ***************************************/
	@Override
	public void onHttpMovieDataFetchSuccess(final long catId,
		final int pageNo,
		final JSONObject jsonObj)
	{	
		try {
			// The loading message hides after 1 s whatever the reply holds.
			new Handler().postDelayed(new Runnable(){
				public void run(){
					MovieActivity.this._layoutMessage.setVisibility(View.GONE);
				}
			}, 1000);
			// Search replies are shown only for the current page. Other replies that carry a cmd
			// are dropped when their category is no longer current. Replies left over are shown
			// when the page matches. The 300 ms delay comes before displayView, and its JSON
			// errors are swallowed.
			if(jsonObj.has("cmd") && jsonObj.get("cmd").equals("get_movies_search") && pageNo != MovieActivity.this._pageNo){
				//ignore
			}else if(jsonObj.has("cmd") && jsonObj.get("cmd").equals("get_movies_search") && pageNo == MovieActivity.this._pageNo){
				new Handler().postDelayed(new Runnable(){
					public void run(){
						try
						{
							MovieActivity.this.displayView(catId, pageNo, jsonObj);
						}catch(Exception e){
							
						}
					}
				}, 300);	
			}else if(jsonObj.has("cmd") && !jsonObj.get("cmd").equals("get_movies_search") && catId != MovieActivity.this._catId){
				//ignore
			}else if(pageNo == MovieActivity.this._pageNo){
				new Handler().postDelayed(new Runnable(){
					public void run(){
						try
						{
							MovieActivity.this.displayView(catId, pageNo, jsonObj);
						}catch(Exception e){
							
						}
					}
				}, 300);	
			}
		}catch(Exception err){
			
		}	
	}
	
	@Override
	public void onHttpMovieDataFetchFail(final long catId, final int pageNo)
	{ 	
		// On failure only the loading message hides, so the grid stays empty.
		this._layoutMessage.setVisibility(View.GONE);
	}
	
	@Override
	public void onSearchButtonClick(final String keyword, final String tags, final long categoryId){
		// A new search starts at its first page, as a category chosen in the popup does.
		this._pageNo = 1;
		this.fetchMovieData(keyword, tags, 0, this._pageNo);
		// Dismissing the dialog calls onDismiss, which returns focus to the search button.
		this._dialogMovieSearch.dismiss();
	}
	
	/****************************************** 
	 *	Interface: onClick
	 * **************************************/
	@Override
	public void onClick(View view)
	{
		final int pageCount = this._moviePagingAdapter.getCount();
		
		// The Prev and Next buttons act only while _pageNo lies within the pager's 1..count range.
		if(this._pageNo < 1 || this._pageNo > pageCount)
		{
			return;
		}
		
		PagingData pd = null;
		if(view.getId() == R.id.btnPaggingPrev)
		{
			if(this._pageNo > 1)
			{
				// Adapter positions are 0-based. With _pageNo 3 of 5, Prev takes index 1, which is
				// page 2, and Next takes index 3, which is page 4.
				pd = (PagingData)this._moviePagingAdapter.getItem(this._pageNo - 2);
			}
		}else if(view.getId() == R.id.btnPaggingNext){
			if(this._pageNo < pageCount)
			{
				pd = (PagingData)this._moviePagingAdapter.getItem(this._pageNo);
			} 
		}
		
		if(pd != null)
		{
			// Changing the spinner selection fires onItemSelected, which does the actual fetch.
			this._spinnerPageNo.setSelection(pd.getPageIndex(), true);
		}
	}
	
	private void displayFavorite()
	{
		final TextView txtGroupTitle = (TextView)this.findViewById(R.id.txt_groupTitle);
		txtGroupTitle.setText(this.getString(R.string.favorite_movies));
		
		this._moviePagingAdapter.clear();
		this._moviePagingAdapter.notifyDataSetChanged();
		this._spinnerPageNo.setTag(Long.toString(this._catId));
		this._layoutPagging.setVisibility(View.GONE);
	}
	
	/************************************************
	 *									  	  		*	
	 *	@->@ 		  View Control 		---o    	*
	 *										  		* 
	 ***********************************************/
	private void displayView(final long catId, final int pageNo, final JSONObject jsonObj) throws JSONException
	{
		int i;
		
		// Missing keys throw JSONException to the caller, whose handler swallows it.
		boolean isSuccess = jsonObj.getBoolean("IS_SUCCESS");
		JSONObject jsonPager = jsonObj.getJSONObject("PAGGER");
		JSONArray jsonArrMovies = jsonObj.getJSONArray("MOVIES");
		
		if(isSuccess)
		{
			final TextView txtGroupTitle = (TextView)this.findViewById(R.id.txt_groupTitle);
			
			txtGroupTitle.setText(jsonPager.getString("CAT_NAME"));
			
			// CAT_ID 0 marks a search result, so the search-result title replaces the category
			// name.
			if(jsonPager.getInt("CAT_ID") == 0)
			{
				txtGroupTitle.setText(this.getString(R.string.movie_search_result_title));
			}
			
			int pageCount = jsonPager.getInt("PAGE_COUNT");
			// The spinner tag records which category the pager list was built for; it is rebuilt
			// only when the reply's category differs, so moving between pages keeps the list.
			String spinnerTag = (String)this._spinnerPageNo.getTag();
			
			if(!Long.toString(catId).equals(spinnerTag))
			{
				this._pageCount = pageCount;
				ArrayList<PagingData> pdList = new ArrayList<PagingData>();
				ArrayList<Integer> pageList = new ArrayList<Integer>();
				
				for(i = 0; i < pageCount; i++)
				{	
					// Each entry is a 1-based page number with a label. With 3 pages the labels
					// are "1 / 3", "2 / 3" and "3 / 3".
					PagingData pd = new PagingData(i+1, Integer.toString(i+1)+" / "+Integer.toString(pageCount));
					pdList.add(pd);
					pageList.add(i+1);
				}
				
				this._moviePagingAdapter.clear();
				this._moviePagingAdapter.setItems(pdList);
				this._moviePagingAdapter.notifyDataSetChanged();
				
				this._spinnerPageNo.setTag(Long.toString(catId));
				
				if(pageCount > 1){
					this._layoutPagging.setVisibility(View.VISIBLE);
				}else{
					this._layoutPagging.setVisibility(View.GONE);
				}
			}
			
			int movieCount = jsonArrMovies.length(); 
			
			// An empty list shows the no-results text; the grid stays empty.
			if(movieCount == 0)
			{
				this._layoutTextMessage.setVisibility(View.VISIBLE);
			}
			
			final ArrayList<MovieData> moviesData = new ArrayList<MovieData>();

			this._movieGridViewAdapter.clear();
			
			for(i=0; i < movieCount; i++){			
				final JSONObject movieItem = jsonArrMovies.getJSONObject(i);
				final MovieData item = new MovieData(
					movieItem.getLong("VIDEO_ID"),
					movieItem.getString("TITLE_NAME_TH"),
					movieItem.getString("POSTER_IMG")
				);
				item.setCatId(movieItem.getLong("CAT_ID"));
				
				item.setRate(movieItem.getString("RATE"));
				item.setYear(movieItem.getString("PUBLISH_YEAR"));
				item.setRate(movieItem.getString("RATE"));
				item.setSound(movieItem.getString("SOUND"));
				item.setIsFree(movieItem.getInt("IS_FREE"));
				final int childCount = movieItem.getInt("CHILDERN_COUNT");
				item.setSeriesCount(childCount);
				item.setJSON(movieItem.toString());
				moviesData.add(item);
			}	
			
			this._movieGridViewAdapter.setItems(moviesData);
			this._movieGridViewAdapter.notifyDataSetChanged();
			
			// Focus moves to the first item after 200 ms, and only once the grid has children.
			this._grdMovieContainer.postDelayed(new Runnable(){
				public void run(){
					if(MovieActivity.this._grdMovieContainer.getChildCount() > 0){
						MovieActivity.this._grdMovieContainer.requestFocusFromTouch();
						MovieActivity.this._grdMovieContainer.setSelection(0);
					}
				}
			}, 200);
		}
	}
	
	/**
	 * create movie category overflow PopupMenu 
	 * @param view
	 */
	private void createPopupMenu(final View view)
	{
		try{
			// The menu is built once and cached; the broadcast receiver clears it to force a
			// rebuild.
			if(this._popupMenu == null)
			{
				this._popupMenu = new PopupMenu(this, view);
				this._popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// The menu item id is the category id assigned from CA_ID below.
						final int catId = item.getItemId();
						MovieActivity.this._catId = catId;
						MovieActivity.this._pageNo = 1;
						if(MovieActivity.this._layoutPagging.getVisibility() == View.VISIBLE){	
							Util.animationSlideToBottom(MovieActivity.this._layoutPagging);
							MovieActivity.this._layoutPagging.setVisibility(View.GONE);
						}
						// Clearing the keyword makes the refresh and spinner handlers fetch by
						// category again.
						MovieActivity.this._dialogMovieSearch.setKeyword("");
						MovieActivity.this.fetchMovieData(catId, MovieActivity.this._pageNo);
						return true;
					}
				});
				String menuTitle;
				JSONArray jsonArrMenu = new JSONArray(this._jsonArrStrMovieMenu);
				JSONObject jsonMenuItem;
				
				int catID;
				int i = 0;
				int order = 0;
				int length = jsonArrMenu.length();
				
				for(i = 0; i < length; i++)
				{
					jsonMenuItem = jsonArrMenu.getJSONObject(i);
					// Categories with a VIDEO_COUNT of "0" are left out, and so are categories
					// flagged "18" unless the user's show-18 setting is on.
					if(!jsonMenuItem.getString("VIDEO_COUNT").equals("0")){
						if(jsonMenuItem.getString("FLAG").equals("18") && !this._global.getUserInfo().getShow18Menu()){
							continue;
						}
						catID = jsonMenuItem.getInt("CA_ID");
						// The title is the category name, a tab, then "#" and the video count.
						menuTitle = new StringBuilder(jsonMenuItem.getString("CATEGORY_NAME_TH")).append("\t#").append(jsonMenuItem.getString("VIDEO_COUNT")).toString();
						this._popupMenu.getMenu().add(0, catID, order, menuTitle);
						// Order grows only for items actually added, so skipped categories leave
						// no gaps.
						order++;
					}
				}
			}
			// A JSON error while building leaves the menu unshown, because the exception is
			// swallowed.
			this._popupMenu.show();
		}catch(Exception err){
			
		}
		
	}
	
	private void requestVideoLink(final long movieId){
		// Without a seek position, playback starts from 0.
		this.requestVideoLink(movieId, 0);
	}
	
	private void requestVideoLink(final long movieId, final int seekPosition){
		// _movieId stays 0 until setVideoPath accepts a reply, so a failed request records no
		// history.
		this._movieId = 0;
		this._requestedMovieId = movieId;
		this._layoutVideoPrepareScreen.setVisibility(View.VISIBLE);
		this._includeVideo.setVisibility(View.VISIBLE);
		
		this._pgbVideoLoading.setVisibility(View.VISIBLE);
		this._btnMediaPlayerRefresh.setVisibility(View.GONE);
		
		// These flags are reset here; the timeout runnable and the response handler set them
		// later.
		this._isHttpCancel = false;
		this._isHttpResponse = false;

		RequestParams params = new RequestParams();
		params.put("uid", this._global.getUserInfo().getUserId());
		params.put("cmd", "get_movie");
		params.put("movie_id", movieId);
		params.put("seek_position", seekPosition);
		params.put("flag", "");
		
		final AsyncHttpClient client = new AsyncHttpClient();
		this._currentVideoRequestHttpClient = client;
		// The app's shared cookie store is reused, so the request carries the current session.
		client.setCookieStore(this._global.getCookieStore());
		client.get(this._global.getWebConfig().getResServiceUrl(), params, new HttpResponseMovieHandler());

		// The runnable is created once and reads the current fields when it runs, so it serves
		// every later request until code elsewhere clears it.
		if(this._runnableVideoRequest == null){
			// cancels the request when no response arrived in time
			this._runnableVideoRequest = new Runnable(){
				public void run()
				{
					if(!MovieActivity.this._isHttpResponse && !MovieActivity.this._isHttpCancel)
					{
						MovieActivity.this._currentVideoRequestHttpClient.cancelRequests(MovieActivity.this, true);
						MovieActivity.this._isHttpCancel = true;
						MovieActivity.this._pgbVideoLoading.setVisibility(View.GONE);
						MovieActivity.this._btnMediaPlayerRefresh.setVisibility(View.VISIBLE);
						MovieActivity.this._btnMediaPlayerRefresh.requestFocus();
						MovieActivity.this._btnMediaPlayerRefresh.requestFocusFromTouch();
						Toast.makeText(
							MovieActivity.this,
							MovieActivity.this.getString(R.string.http_user_cancel_toast),
							Toast.LENGTH_LONG
						).show();
						try{
							MovieActivity.this._currentVideoRequestHttpClient.cancelRequests(MovieActivity.this, true);
						}catch(Exception err){
						
						}
						return;
					}
				}
			};
		}
		
		if(this._handlerVideoRequest == null){
			this._handlerVideoRequest = new Handler();
		}
		
		// Removing before posting keeps at most one pending timeout for this runnable.
		this._handlerVideoRequest.removeCallbacks(this._runnableVideoRequest);
		this._handlerVideoRequest.postDelayed(this._runnableVideoRequest, this._cancelHttpTimeout);
	}
	
	private void setVideoPath(final String videoSrc, final int seekPosition)
	{
		// Player number 1 plays in the embedded VideoView, seeking after start when the position
		// is above 0. Any other number hands the link to MXPlayer with the prepare-screen title,
		// and the embedded area is hidden.
		if(this._global.getAppConfig().getVideoPlayerNo() == 1)
		{
			this._videoView.setVideoPath(videoSrc);
			this._videoView.start();
			if(seekPosition > 0){
				this._videoView.seekTo(seekPosition);
			}
		}else{
			this._mxPlayer.run(videoSrc, this._txtPrepareScreenTitle.getText().toString(), seekPosition);
			this._includeVideo.setVisibility(View.GONE);
		}
	}
	
	private void setVideoPath(final JSONObject jsonData)
	{
		try {
			// A failed reply hides the video area and shows the shared alert.
			if(!jsonData.getBoolean("IS_SUCCESS"))
			{
				this._includeVideo.setVisibility(View.GONE);
				this._alertDlg.setMessage("UNKNOW ERROR");
				this._alertDlg.show();
				return;
			}
			
			// When access is refused, whichever value ENABLE_MOVIE_FREE has, the dialog shown is
			// top-up for logged-in users, login for guests with dealer id 0, or the dealer dialog
			// when the dealer id is above 0.
			if(!jsonData.getBoolean("ALLOWED_TO_ACCESS_RESOURCE"))
			{
				this._includeVideo.setVisibility(View.GONE);
				if(jsonData.getInt("ENABLE_MOVIE_FREE") == 0){
					if(this._global.getUserInfo().getIsLogin()){
						this._dlgTopupSelection.show();
					}else if(this._global.getUIDDealer() == 0){
						this._dlgLoginSelection.show();
					}else if(this._global.getUIDDealer() > 0){
						if(this._dialogUserDealer == null){
							this._dialogUserDealer = new DialogUserDealer(this);
						}
						this._dialogUserDealer.show();
					}
				}else{
					if(this._global.getUserInfo().getIsLogin()){
						this._dlgTopupSelection.show();
					}else if(this._global.getUIDDealer() == 0){
						this._dlgLoginSelection.show();
					}else if(this._global.getUIDDealer() > 0){
						if(this._dialogUserDealer == null){
							this._dialogUserDealer = new DialogUserDealer(this);
						}
						this._dialogUserDealer.show();
					}
				}
				
				return;
			}
			
			JSONObject jsonVideo = jsonData.getJSONObject("VIDEO");
			final long videoId = jsonVideo.getLong("VIDEO_ID");
			final String videoSrc = jsonVideo.getString("VIDEO_FILE");
			final String videoTitle = jsonVideo.getString("TITLE_NAME_TH");
			// Playback starts at the server's SEEK_POSITION from the reply, not at the value sent
			// in the request.
			final int seekPosition = jsonData.getInt("SEEK_POSITION");
			
			// Recording the granted id enables history saving in onPlaybackStopInVideoMode.
			this._movieId = videoId;
			
			this.setVideoPath(videoSrc, seekPosition);
    		
    		this._videoView.setTitle(videoTitle);
    		this._txtPrepareScreenTitle.setText(videoTitle);
		}catch(Exception err){
			
		}
	}
	
	@Override
	public void onToggleFullScreen(boolean isRequestFullScreen) 
	{
		// Full screen forces landscape, then after 3 s hands orientation back to the sensor so the
		// user can rotate again.
		if(isRequestFullScreen){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			this._videoView.postDelayed(new Runnable() {
				public void run() {
					MovieActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					return;
				}
			}, 3000);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			return;
		}
	}

	@Override
	public void onPlaybackStopInVideoMode(final int currentPosition){
		// History is saved only after a granted link, past 6000 ms and for a user id above 0. A
		// stop at 5000 ms saves nothing; one at 65000 ms is saved with series id 0.
		if(this._movieId > 0 && currentPosition > 6000){
			// at leaset 6 sec
			final long uid = this._global.getUserInfo().getUserId();
			// do not save for guest user
			if(uid > 0){
				final SaveMovieHistoryAsync saveMovieHistoryAsync = new SaveMovieHistoryAsync();
				saveMovieHistoryAsync.setData(this._movieId, 0, currentPosition);
				saveMovieHistoryAsync.execute(new Void[0]);
			}
		}
	}
	
	@Override
	public void onVideoRefresh(){
		
	}

	@Override
	public void onDismiss(final DialogInterface dialog){
		// Dismissing the seek dialog clears its fields; other dialogs return focus to the button
		// that opened them.
		if(dialog.equals(this._dialogMovieSeekPosition)){
			this._dialogMovieSeekPosition.setTitle("");
			this._dialogMovieSeekPosition.setId(0);
			this._dialogMovieSeekPosition.setSeekPosition(0);
		}else if(dialog.equals(this._dialogMovieSearch)){
			this._btnMovieSearch.requestFocusFromTouch();
			this._btnMovieSearch.requestFocus();
		}else if(dialog.equals(this._dialogAppInfo)){
			this._btnAppInfo.requestFocusFromTouch();
			this._btnAppInfo.requestFocus();
		}else if(dialog.equals(this._dialogUserMenu)){
			this._btnNavUmenu.requestFocusFromTouch();
			this._btnNavUmenu.requestFocus();
		}
	}

	@Override
	public void onMoviePrepareSeekPosition(final long movieId, final boolean isSeek, final int seekPosition){
		// Choosing to resume passes the saved position; otherwise playback starts from 0.
		if(isSeek){
			this.requestVideoLink(movieId, seekPosition);
		}else{
			this.requestVideoLink(movieId);
		}
	}
	
	/*********************************************************************
	 *              I N N E R   ( Inner Class Implements)
	 *									   	
	 *****************************************************************+E*/
	/***************************************
	 * Make HTTP Request get Movie Link 
	 * ************************************/
	private class HttpResponseMovieHandler extends JsonHttpResponseHandler {
		public HttpResponseMovieHandler(){
			
		}
		
		@Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject obj){
			// A reply stops the timeout and marks the request answered before the link is handled.
			if(MovieActivity.this._handlerVideoRequest != null){
				MovieActivity.this._handlerVideoRequest.removeCallbacks(MovieActivity.this._runnableVideoRequest);
			}
			
		    MovieActivity.this._isHttpResponse = true;
		    MovieActivity.this.setVideoPath(obj);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
			whenFail();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
			whenFail();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse){
			whenFail();
		}

		/**
		 * Every failure path stops the timeout and offers the refresh button, which requests
		 * the same movie again.
		 */
		private void whenFail(){
			if(MovieActivity.this._handlerVideoRequest != null){
				MovieActivity.this._handlerVideoRequest.removeCallbacks(MovieActivity.this._runnableVideoRequest);
			}

			MovieActivity.this._isHttpResponse = true;
			MovieActivity.this._pgbVideoLoading.setVisibility(View.GONE);
			MovieActivity.this._btnMediaPlayerRefresh.setVisibility(View.VISIBLE);
		}
	}
	
   /***********************************************************************
	*
	*			  M e d i a   P l a y e r   E v e n t   H a n d l e r
	*
	*									   	
	*************************************************************************/	
	
	public class MediaPlayerListener implements 
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnErrorListener
	{

		public void onPrepared(MediaPlayer player) 
		{
			// The prepare screen stays up until a seek completes, buffering ends or rendering
			// starts.
			MovieActivity.this._layoutVideoPrepareScreen.setVisibility(View.VISIBLE);
		}

		public void onCompletion(MediaPlayer mp) {
		}

		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}

		public boolean onError(MediaPlayer mp, int what, int extra) 
		{
			// Returning true reports the error as handled to the player.
			return true;
		}

		public void onSeekComplete(MediaPlayer mp) 
		{
			MovieActivity.this._layoutVideoPrepareScreen.setVisibility(View.GONE);
		}

		public boolean onInfo(MediaPlayer mp, int what, int extra) 
		{
			// Only buffering-end and rendering-start hide the prepare screen; other info codes
			// leave it as is.
			if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
			{
				MovieActivity.this._layoutVideoPrepareScreen.setVisibility(View.GONE);
			}

			return true;
		}
	}
	
/**
 * Writes one history row through MovieDB off the UI thread; setData must be called before execute.
 */
private class SaveMovieHistoryAsync extends AsyncTask<Void, Void, Void> {
	private long _uid;
	private long _movieId;
	private long _seriesId;
	private int _seekPosition;
	
	public void setData(final long movieId, final long seriesId, final int seekPosition){
		// The user id is captured when setData runs, not when the task runs.
		this._uid = MovieActivity.this._global.getUserInfo().getUserId();
		this._movieId = movieId;
		this._seriesId = seriesId;
		this._seekPosition = seekPosition;
	}
	
	@Override
	protected Void doInBackground(Void... param) {
		// Guests with a user id of 0 or below are never written.
		if(this._uid > 0){
			MovieActivity.this._movieDB.setMovieHistory(this._movieId, this._seriesId, this._uid, this._seekPosition);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void param){

	}
}
}
