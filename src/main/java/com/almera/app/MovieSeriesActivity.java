/*
 * Shows the episodes of one series passed in as JSON and plays a chosen episode after fetching its
 * stream address from a web service. A tap on a grid item passes rating, login and VIP checks,
 * then either offers a saved resume position through a dialog or requests the link at once.
 * requestVideoLink starts the HTTP call and arms a timeout runnable, and the response handler
 * feeds setVideoPath, which hands the address to the in-page VideoView or to MXPlayer depending on
 * app config. The flags _isHttpResponse and _isHttpCancel are shared by the response handler, the
 * timeout and the back key. Playback positions past six seconds are saved to MovieDB in the
 * background and read back on the next tap of that episode.
 */
package com.almera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almera.app.info.DialogAppInfo;
import com.almera.app.nav.DialogUserMenu;
import com.almera.business.movies.DialogMovieSeekPosition;
import com.almera.business.movies.MovieData;
import com.almera.business.movies.MoviePagingAdapter;
import com.almera.business.movies.MovieSeriesAdapter;
import com.almera.business.movies.PagingData;
import com.almera.business.movies.Series;
import com.almera.business.packages.DialogTopupSelection;
import com.almera.business.users.DialogLoginSelection;
import com.almera.business.users.DialogUserDealer;
import com.almera.common.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.lib.video.MXPlayer;
import com.almera.lib.video.VideoView;
import com.almera.model.MovieDB;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog and video-view callback interfaces itself, so every dialog it creates
 * reports back to this one activity; onDismiss tells the dialogs apart by comparing the dismissed
 * instance.
 */
public class MovieSeriesActivity extends Activity implements
            DialogInterface.OnDismissListener,
            View.OnClickListener,
            DialogTopupSelection.DialogTopupSelectionListener,
            DialogLoginSelection.DialogLoginSelectionListener,
            DialogMovieSeekPosition.DialogMovieSeekPositionListener,
            VideoView.VideoViewExtraEventListener
{
    private GlobalData _global;
    private MovieDB _movieDB;
    /**
     * Current page, 1-based; onClick maps page N to adapter index N-1, so "previous" reads index
     * _pageNo-2 and "next" reads index _pageNo.
     */
    private int _pageNo = 1;
    /**
     * Set by the first back press while the player is visible and cleared by a runnable 3.5 s
     * later; a second back press inside that window closes the player.
     */
    private boolean _pressBackToExitVideo ;
    private Toast _toastExit = null;
    /**
     * displayView resets this to 1, and onScroll hides the paging bar whenever it is below 2.
     */
    private int _pageCount = 1;
    private AlertDialog _alertDlg;
    /**
     * Milliseconds between sending a video-link request and the timeout runnable's check; with
     * 12000, a request still unanswered after 12 s is cancelled.
     */
    private int _cancelHttpTimeout = 12000;
    /**
     * Set true by the response handler on success and on every failure overload; the timeout
     * runnable acts only while this and _isHttpCancel are both false.
     */
    private boolean _isHttpResponse;
    /**
     * Set true when the user picks another episode, leaves the player, the activity is destroyed
     * or the timeout fires; requestVideoLink resets it to false.
     */
    private boolean _isHttpCancel;
    private DialogTopupSelection _dlgTopupSelection;
    private DialogLoginSelection _dlgLoginSelection;
    /**
     * Built by parseJSONMovie from the MOVIE_DATA extra; stays null when the extra is absent or
     * the JSON fails before the object is built, and then the grid is never filled.
     */
    private MovieData _movieData;
    /**
     * Movie key from the MOVIE_ID extra, 0 when absent; used for seek-time lookup and history
     * saving, and history is skipped while it is 0.
     */
    private long _movieId;
    /**
     * Series id of the latest requestVideoLink call; the player's refresh button re-requests it
     * and history saving stores positions under it.
     */
    private long _seriesId;

    private MoviePagingAdapter _moviePagingAdapter;
    private GridView _grdMovieContainer;
    private MovieSeriesAdapter _movieSeriesAdapter;

    private VideoView _videoView;
    private ViewGroup _layoutMessage;
    private ViewGroup _layoutTextMessage;
    private RelativeLayout _layoutPagging;
    private Spinner _spinnerPageNo;
    private Button _btnPaggingPrev;
    private Button _btnPaggingNext;
    private ViewGroup _layoutVideoPrepareScreen;
    private ViewGroup _includeVideo;
    private TextView _txtPrepareScreenTitle;
    private ProgressBar _pgbVideoLoading;
    private ImageButton _btnMediaPlayerRefresh;
    private ImageButton _btnOverflowRefresh;
    private ImageButton _btnNavUmenu;
    private ImageButton _btnAppInfo;
    /**
     * Client of the most recent link request, kept so later code can cancel that request.
     */
    private AsyncHttpClient _currentVideoRequestHttpClient;
    /**
     * Handler and runnable for the request timeout; the runnable is built lazily in
     * requestVideoLink and reused until something sets it back to null.
     */
    private Handler _handlerVideoRequest;
    private Runnable _runnableVideoRequest;
    private TextView _txtCountDown;
    private MediaPlayerListener _mpListener ;
    private BroadcastReceiver _bReceiver;
    private DialogMovieSeekPosition _dialogMovieSeekPosition;
    private DialogUserMenu _dialogUserMenu;
    private DialogAppInfo _dialogAppInfo;
    private DialogUserDealer _dialogUserDealer;
    /**
     * External player, used when the app config's player number is anything other than 1.
     */
    private MXPlayer _mxPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the full-screen window and layout, reads the intent extras, wires grid, paging,
        // player and dialog listeners, registers the broadcast receiver, and schedules the first
        // display of the episode list.
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        setContentView(R.layout.activity_movie_series);

        _global = (GlobalData) getApplication();
        _movieDB = new MovieDB(getApplication(), _global);

        Intent intent = getIntent();
        // Parsed before the views are wired so _movieData is ready for the delayed displayView
        // call at the end of this method.
        if(intent.hasExtra("MOVIE_DATA")){
            parseJSONMovie(intent.getStringExtra("MOVIE_DATA"));
        }

        // This title is temporary: displayView overwrites the same text view with the movie's own
        // title.
        if(intent.hasExtra("TITLE")) {
            TextView txtGroupTitle = (TextView) findViewById(R.id.txt_groupTitle);
            txtGroupTitle.setText(intent.getStringExtra("TITLE"));
        }

        if(intent.hasExtra("MOVIE_ID")){
            _movieId = intent.getLongExtra("MOVIE_ID", 0);
        }

        // One reusable alert whose OK button only closes it; setVideoPath sets its message before
        // showing it.
        _alertDlg = new AlertDialog.Builder(this).create();
        _alertDlg.setTitle(getResources().getString(R.string.movie_dlg_title));
        _alertDlg.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        _layoutTextMessage = (ViewGroup) findViewById(R.id.layoutTextMessage);
        _layoutMessage = (ViewGroup) findViewById(R.id.layoutMessage);


        _layoutPagging = (RelativeLayout) findViewById(R.id.layoutPagging);

        _btnPaggingPrev = (Button) findViewById(R.id.btnPaggingPrev);
        _btnPaggingPrev.setOnClickListener(this);
        _btnPaggingNext = (Button) findViewById(R.id.btnPaggingNext);
        _btnPaggingNext.setOnClickListener(this);

        _spinnerPageNo = (Spinner) findViewById(R.id.spinnerPageNo);

        _moviePagingAdapter = new MoviePagingAdapter(getApplication());
        _spinnerPageNo.setAdapter(_moviePagingAdapter);

        _grdMovieContainer = (GridView) findViewById(R.id.grdMovieContainer);

        _movieSeriesAdapter = new MovieSeriesAdapter(getApplicationContext());
        _movieSeriesAdapter.setLayout(R.layout.movie_series_item);
        _grdMovieContainer.setAdapter(_movieSeriesAdapter);
        _grdMovieContainer.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
                boolean isLogin = _global.getUserInfo().getIsLogin();
                boolean isVIP = _global.getUserInfo().getIsVIP();

                Series series = (Series) _movieSeriesAdapter.getItem(position);
                MovieData movie = series.getParent();

                // Items whose rate is exactly "18" are ignored without feedback unless the user's
                // settings allow such movies.
                if(movie.getRate().equals("18") && !_global.getUserInfo().getShow18Menu()){
                    return;
                }

                // Guests are routed by dealer uid: 0 opens the login chooser, a positive value
                // opens the dealer dialog (created on first use), and a negative value shows
                // nothing; every guest path returns without playing.
                if(!isLogin){
                    if(_global.getUIDDealer() == 0){
                        _dlgLoginSelection.show();
                        return;
                    }

                    if(_global.getUIDDealer() > 0){
                        if(_dialogUserDealer == null){
                            _dialogUserDealer = new DialogUserDealer(MovieSeriesActivity.this);
                        }

                        _dialogUserDealer.show();
                    }

                    return;
                }

                // Only IS_FREE 0 counts as paid and needs VIP; any other value plays for any
                // logged-in user.
                if(movie.getIsFree() == 0){
                    if(!isVIP){
                        _dlgTopupSelection.show();
                        return;
                    }
                }
                
                // Two-line title, e.g. episode weight 3 of a 10-episode series gives "Title\n3 /
                // 10".
                String title = movie.getTitle() + "\n" + series.getWeight() + " / " + movie.getSeriesCount();
                // Stops the current stream and cancels any pending request and timeout before the
                // new one starts; nulling the runnable makes requestVideoLink build a fresh one.
                // Exceptions from cancelling are swallowed.
                _videoView.stopPlayback();
                _txtPrepareScreenTitle.setText(title);
                _isHttpCancel = true;
                try{
                    if(_currentVideoRequestHttpClient!=null){
                        _currentVideoRequestHttpClient.cancelRequests(MovieSeriesActivity.this, true);
                    }
                    if(_handlerVideoRequest != null){
                        _handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
                        _runnableVideoRequest = null;
                    }

                }catch(Exception e){}

                // Saved position is keyed by movie, episode and user; a positive value means a
                // resume offer is shown instead of playing from the start.
                int seekTime = _movieDB.getSeekTime(_movieId, series.getId(), _global.getUserInfo().getUserId());

                if(seekTime > 0){
                    // The seek dialog is created once and reused; its choice arrives in
                    // onMoviePrepareSeekPosition and its dismissal resets its fields in onDismiss.
                    if(_dialogMovieSeekPosition == null){
                        _dialogMovieSeekPosition = new DialogMovieSeekPosition(MovieSeriesActivity.this);
                        _dialogMovieSeekPosition.setOnDismissListener(MovieSeriesActivity.this);
                        _dialogMovieSeekPosition.setListener(MovieSeriesActivity.this);
                    }

                    _dialogMovieSeekPosition.setTitle(series.getParent().getTitle() + "\n" + series.getWeight() + "/" + series.getParent().getSeriesCount());
                    // The dialog carries the series id so its callback knows which episode to
                    // request.
                    _dialogMovieSeekPosition.setId(series.getId());
                    _dialogMovieSeekPosition.setSeekPosition(seekTime);
                    _dialogMovieSeekPosition.show();
                }else {
                    requestVideoLink(series.getId());
                }

            }
        });

        _grdMovieContainer.setOnScrollListener(new GridView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Shows the paging bar only when the last item is visible, e.g. first=8,
                // visible=4, total=12 gives 12 >= 12 and shows it; the slide animations run only
                // when the visibility actually changes.
                if(_pageCount < 2){
                    _layoutPagging.setVisibility(View.GONE);
                } else if(firstVisibleItem + visibleItemCount >= totalItemCount)
                {

                    if(_layoutPagging.getVisibility() == View.GONE){
                        Util.animationSlideToTop(_layoutPagging, 0);
                        _layoutPagging.setVisibility(View.VISIBLE);
                    }

                }
                else
                {

                    if(_layoutPagging.getVisibility() != View.GONE){
                        Util.animationSlideToBottom(_layoutPagging);
                        _layoutPagging.setVisibility(View.GONE);
                    }
                }

            }
        });

        _spinnerPageNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                    long id)
            {
                // Only records the chosen page number; reselecting the current page is ignored.
                PagingData item = (PagingData)parentView.getItemAtPosition(position);
                int pageNo = item.getPageNo();

                if(pageNo == _pageNo){return;}
                _pageNo = pageNo;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        /* Videoview */

        _includeVideo = (ViewGroup) findViewById(R.id.includeVideo);
        // The player container stays hidden until requestVideoLink shows it.
        _includeVideo.setVisibility(View.GONE);

        _mpListener = new MediaPlayerListener();
        _layoutVideoPrepareScreen = (ViewGroup) findViewById(R.id.layoutVideoPrepareScreen);
        _txtPrepareScreenTitle  = (TextView) findViewById(R.id.txtPrepareScreenTitle);
        _pgbVideoLoading = (ProgressBar) findViewById(R.id.pgbVideoLoading);
        _btnMediaPlayerRefresh = (ImageButton) findViewById(R.id.btnMediaPlayerRefresh);
        _txtCountDown = (TextView) findViewById(R.id.txtCountDown);
        _txtCountDown.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/numeric.otf"));
        _videoView = (VideoView) findViewById(R.id.videoPlayer);
        _videoView.setStreamingMode(2);
        // One MediaPlayerListener handles info, prepared, seek-complete and completion events,
        // while full-screen, stop and refresh events come to this activity through
        // setExtraListener.
        _videoView.setOnInfoListener(_mpListener);
        _videoView.setOnPreparedListener(_mpListener);
        _videoView.setOnSeekCompleteListener(_mpListener);
        _videoView.setOnCompletionListener(_mpListener);
        _videoView.setExtraListener(this);

        /* ENDOF Videoview */

        _dlgTopupSelection = new DialogTopupSelection(this);
        _dlgTopupSelection.setListener(this);

        _dlgLoginSelection = new DialogLoginSelection(this);
        _dlgLoginSelection.setListener(this);

        _dialogUserMenu = new DialogUserMenu(this);
        _dialogUserMenu.setOnDismissListener(this);

        _btnNavUmenu = (ImageButton) findViewById(R.id.btnNavUmenu);
        _btnNavUmenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _dialogUserMenu.show();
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

        // Receiver for app-internal broadcasts, registered through Util and unregistered in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);

        _bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A true FINISH_SPLASHSCREEN refreshes the user menu; USER_TASKS with
                // LOGOUT_SUCCESS also stops and hides the player before refreshing the menu.
                if(intent.hasExtra("FINISH_SPLASHSCREEN")){
                    boolean isOK = intent.getBooleanExtra("FINISH_SPLASHSCREEN", false);
                    if(isOK){
                        _dialogUserMenu.refresh();
                    }
                }else if (intent.hasExtra("APP_CONFIG_CHANGED")){
                    String str = intent.getStringExtra("APP_CONFIG_CHANGED");

                    str.equals("CONFIG_OVERRIDE:SHOW_18_MOVIES");

                }else if(intent.hasExtra("USER_TASKS")){
                    String userTasks = intent.getStringExtra("USER_TASKS");
                    if(userTasks.equals("LOGOUT_SUCCESS")){

                        if(_videoView != null){
                            _videoView.stopPlayback();
                            _includeVideo.setVisibility(View.GONE);
                        }

                        _dialogUserMenu.refresh();
                    }
                }
            }
        };

        Util.registerAppReceiver(this, _bReceiver, intentFilter);

        _mxPlayer = new MXPlayer(MovieSeriesActivity.this);

        // The first page is shown 300 ms later with the loading message visible meanwhile; any
        // exception from displayView is swallowed.
        if(_movieData != null){
            _layoutMessage.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    try{
                        displayView(1);
                    }catch (Exception exx){

                    }
                }
            }, 300);
        }

        // Hidden right after wiring; when shown, it re-displays the current page.
        _btnOverflowRefresh = (ImageButton) findViewById(R.id.btnOverflowRefresh);
        _btnOverflowRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(_movieData != null){
                    _layoutMessage.setVisibility(View.VISIBLE);
                    displayView(_pageNo);
                }
            }
        });
        _btnOverflowRefresh.setVisibility(View.GONE);

        // Re-requests the episode last asked for, starting from position 0.
        _btnMediaPlayerRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestVideoLink(_seriesId);
            }
        });

        // Makes D-pad "up" move between the two header buttons.
        _btnAppInfo.setNextFocusUpId(_btnNavUmenu.getId());
        _btnNavUmenu.setNextFocusUpId(_btnAppInfo.getId());

    }

    @Override
    protected void onStart(){
        _videoView.start();
        super.onStart();
    }

    @Override
    protected void onPause(){

        // Pauses only while the player is showing; onResume restarts it after 500 ms under the
        // same condition.
        if(_includeVideo.getVisibility() == View.VISIBLE){
            _videoView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume(){

        if(_includeVideo.getVisibility() == View.VISIBLE){
            final Runnable runnableStart = new Runnable() {

                @Override
                public void run() {
                    _videoView.start();

                }
            };
            _videoView.postDelayed(runnableStart, 500);

        }

        // Header icon shows account state: green for VIP, red for logged in without VIP, plain for
        // guests.
        if(_global.getUserInfo().getIsLogin()){
            if(_global.getUserInfo().getIsVIP()){
                _btnNavUmenu.setImageResource(R.drawable.ic_person_green);
            }else{
                _btnNavUmenu.setImageResource(R.drawable.ic_person_red);
            }
        }else{
            _btnNavUmenu.setImageResource(R.drawable.ic_person);
        }
        super.onResume();
    }


    @Override
    protected void onDestroy(){

        // Releases the grid adapter and its cache, then cancels any pending link request and
        // timeout runnable before unregistering the receiver.
        if(_movieSeriesAdapter != null){
            _movieSeriesAdapter.release();
            _movieSeriesAdapter.clearCache();
        }

        _isHttpCancel = true;
        try{
            if(_currentVideoRequestHttpClient!=null){
                _currentVideoRequestHttpClient.cancelRequests(MovieSeriesActivity.this, true);
            }

            if(_handlerVideoRequest != null){
                _handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
            }
        }catch(Exception e){}

        // Cancels the episode countdown timer if one is running.
        _mpListener.release();

        unregisterReceiver(_bReceiver);
        super.onDestroy();
    }

    /*
     * Hide the paging bar when its bottom no longer matches the screen height
     * after an orientation change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        // In landscape the display width is compared instead of the height; any mismatch with the
        // bar's bottom edge hides the bar.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            height = displaymetrics.widthPixels;
        }
        
        if(_layoutPagging.getBottom() != height){
            _layoutPagging.setVisibility(View.GONE);
            _layoutPagging.invalidate();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // D-pad down from one of the header buttons moves focus to the first grid cell; the key is
        // still passed on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){

            boolean btnDescendantFocus =  false;
            View f = this.getCurrentFocus();
            int fId = f == null ? 0 : f.getId();

            if(fId == _btnAppInfo.getId() || fId == _btnNavUmenu.getId() || fId == _btnOverflowRefresh.getId()){
                btnDescendantFocus = true;
            }

            if(_grdMovieContainer.getChildCount() > 0 && btnDescendantFocus ){
                _grdMovieContainer.requestFocusFromTouch();
                _grdMovieContainer.setSelection(0);
                    
                return super.onKeyDown(keyCode, event);
            }
        }
        
        // Menu opens the user menu, but not while the player is showing.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            if(_includeVideo.getVisibility() == View.VISIBLE){
                return super.onKeyDown(keyCode, event);
            }
            
            if(_btnNavUmenu != null){
                _btnNavUmenu.performClick();
            }
            
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return super.onKeyDown(keyCode, event);
        }else if (keyCode == KeyEvent.KEYCODE_BACK
            && event.getRepeatCount() == 0)
        {
            
            // With the player hidden, back goes to the superclass, which closes the activity.
            if(_includeVideo.getVisibility() != View.VISIBLE){
                return super.onKeyDown(keyCode, event);
            }

            int ort = this.getResources().getConfiguration().orientation;

            //allow exit video
            if(_pressBackToExitVideo || ort == Configuration.ORIENTATION_PORTRAIT){
                
                // Closing cancels the toast, stops and hides the player, and cancels the pending
                // request and timeout; returning false leaves the key unconsumed.
                if(_toastExit != null) {_toastExit.cancel();}
                _toastExit = null;
                _videoView.stopPlayback();
                _includeVideo.setVisibility(View.GONE);

                //stop all http request
                _isHttpCancel = true;
                try{
                    if(_currentVideoRequestHttpClient!=null){
                        _currentVideoRequestHttpClient.cancelRequests(MovieSeriesActivity.this, true);
                    }

                    if(_handlerVideoRequest != null){
                        _handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
                    }
                }catch(Exception e){}

                return false;
            }

            _toastExit = Toast.makeText(getApplicationContext(), getString(R.string.press_back_twice_exist_video), Toast.LENGTH_LONG);
            _toastExit .show();

            _pressBackToExitVideo = true;

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    _pressBackToExitVideo = false;
                    if(_toastExit != null) {_toastExit.cancel();}
                }
            }, 3500);

            return false;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Position comes from the "position" extra, or else from "duration"; a positive value goes
     * through the same history path as a VideoView stop, e.g. 120000 is saved but 4000 is dropped
     * by the 6000 ms limit there.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);

        int position = 0;

        if (intentData != null) {
            if (intentData.hasExtra("position")){
                position = intentData.getIntExtra("position", 0);
            }else if (intentData.hasExtra("duration")){
                position = intentData.getIntExtra("duration", 0);
            }
        }

        if (position > 0) {
            onPlaybackStopInVideoMode(position);
        }

    }

    @Override
    public void onTopupSelection(String cmd){

        if(!_global.getUserInfo().getIsLogin()){
            
            if(_global.getUIDDealer() == 0){
                _dlgLoginSelection.show();
                return;
            }
            
            if(_global.getUIDDealer() > 0){
                if(_dialogUserDealer == null){
                    _dialogUserDealer = new DialogUserDealer(MovieSeriesActivity.this);
                }
                
                _dialogUserDealer.show();
            }

            return;
        }
        
        Intent intent = new Intent(MovieSeriesActivity.this, TopupTruemoneyActivity.class);
        if(cmd.equalsIgnoreCase("TOPUP")){
            intent.putExtra("TAB_BUTTON_INDEX", 0);
        }else if(cmd.equalsIgnoreCase("UPDATE_PACKAGE")){
            intent.putExtra("TAB_BUTTON_INDEX", 1);
        }

        startActivity(intent);
    }

    @Override
    public void onLoginSelection(String cmd) {

        // Maps the chooser's command to a login or register screen; an unrecognised command starts
        // nothing.
        Intent intent = null;

        if(cmd.equalsIgnoreCase("FACEBOOK_LOGIN")){
            intent = new Intent(MovieSeriesActivity.this, SocialFBActivity.class);
            intent.putExtra("AUTO_LOGIN", true);
            intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
        }else if (cmd.equalsIgnoreCase("LOCAL_LOGIN")){
            intent = new Intent(MovieSeriesActivity.this, UserTasksActivity.class);
            intent.putExtra("TAB_BUTTON_INDEX", 0);
            intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
        } else if (cmd.equalsIgnoreCase("REGISTER")){
            intent = new Intent(MovieSeriesActivity.this, UserTasksActivity.class);
            intent.putExtra("TAB_BUTTON_INDEX", 1);
            intent.putExtra("ACTIVITY_REFERER", "CHANNELS_ACTIVITY");
        }

        if(intent != null){
            
            startActivity(intent);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Resetting the seek dialog keeps a stale title, id or position from leaking into its next
        // showing; the other two dialogs hand focus back to the button that opened them.
        if(dialog.equals(_dialogMovieSeekPosition)){
            _dialogMovieSeekPosition.setTitle("");
            _dialogMovieSeekPosition.setId(0);
            _dialogMovieSeekPosition.setSeekPosition(0);
        }else if(dialog.equals(_dialogAppInfo)){
            _btnAppInfo.requestFocusFromTouch();
            _btnAppInfo.requestFocus();
        }else if(dialog.equals(_dialogUserMenu)){
            _btnNavUmenu.requestFocusFromTouch();
            _btnNavUmenu.requestFocus();
        }
    }

    @Override
    public void onClick(View view) {
        
        // Handles the paging buttons by moving the spinner; e.g. on page 3 of 5, previous reads
        // index 1 (page 2) and next reads index 3 (page 4). Out-of-range page numbers, or no page
        // beyond the current one, do nothing.
        int pageCount = _moviePagingAdapter.getCount();
        
        if(_pageNo < 1 || _pageNo > pageCount){return;}

        PagingData pd = null;
        
        if(view.getId() == R.id.btnPaggingPrev){
            if(_pageNo > 1){
                pd = (PagingData)_moviePagingAdapter.getItem(_pageNo - 2);
            }

        }else if (view.getId() == R.id.btnPaggingNext){
            if(_pageNo < pageCount){
                pd = (PagingData)_moviePagingAdapter.getItem(_pageNo );
            }
        }
        
        if(pd != null){
            // Selecting through the spinner triggers its listener, which is what updates _pageNo.
            _spinnerPageNo.setSelection(pd.getPageIndex(), true);
        }

    }

    /**
     * Reads the movie and its episode list from the intent JSON; a missing key throws
     * JSONException, which is caught and leaves whatever was filled so far.
     */
    private void parseJSONMovie(String json){

        JSONObject obj;

        try {

            obj= new JSONObject(json);
            _movieData=new MovieData(obj.getLong("VIDEO_ID"), obj.getString("TITLE_NAME_TH"), obj.getString("POSTER_IMG"));
            _movieData.setCatId(obj.getLong("CAT_ID"));
            _movieData.setRate(obj.getString("RATE"));
            _movieData.setYear(obj.getString("PUBLISH_YEAR"));
            _movieData.setRate(obj.getString("RATE"));
            _movieData.setSound(obj.getString("SOUND"));
            _movieData.setIsFree(obj.getInt("IS_FREE"));

            // The loop trusts CHILDERN_COUNT rather than the array length: if the count is larger,
            // getJSONObject throws at the first missing index and the episodes added before it are
            // kept.
            int childrenCount = obj.getInt("CHILDERN_COUNT");
            _movieData.setSeriesCount(childrenCount);

            if (childrenCount > 0) {
                JSONObject childObj ;
                JSONArray childObjArray = obj.getJSONArray("CHILDERN");

                for (int j = 0; j < childrenCount; j++) {
                    childObj = childObjArray.getJSONObject(j);

                    _movieData.addSeries(childObj.getLong("SERIES_ID"), childObj.getInt("WEIGHT"));
                }
            }

        } catch (JSONException e) {
        }

    }

    /**
     * Rebuilds the page list and the episode grid from _movieData, focuses the first cell after
     * 200 ms and hides the loading message after 2 s; _movieData must be non-null here.
     */
    private void displayView(int position) {

        TextView txtGroupTitle = (TextView) findViewById(R.id.txt_groupTitle);
        txtGroupTitle.setText(_movieData.getTitle());

        _pageCount = 1;

        ArrayList<PagingData> pdList = new ArrayList<PagingData>();
        ArrayList<Integer> pageList = new ArrayList<Integer>();

        // One entry per page, labelled "page / total"; e.g. _pageCount 3 gives "1 / 3", "2 / 3",
        // "3 / 3" with page numbers 1 to 3.
        for (int i = 0; i < _pageCount; i++) {
            PagingData pd = new PagingData(i + 1, Integer.toString(i + 1)
                    + " / "
                    + Integer.toString(_pageCount));  

            pdList.add(pd);
            pageList.add((i + 1));
        }

        _moviePagingAdapter.clear();
        _moviePagingAdapter.setItems(pdList);
        _moviePagingAdapter.notifyDataSetChanged();
        
        if(_pageCount > 1){
            _layoutPagging.setVisibility(View.VISIBLE);
        }else{
            _layoutPagging.setVisibility(View.GONE);
        }

        int seriesCount = _movieData.getSeriesCount();

        // An empty series shows the text message, and nothing here hides it again.
        if(seriesCount == 0){
            _layoutTextMessage.setVisibility(View.VISIBLE);
        }

        _movieSeriesAdapter.clear();
        _movieSeriesAdapter.setItems(_movieData.getSeries());
        _movieSeriesAdapter.notifyDataSetChanged();

        // The child count is checked when the runnable runs, so an empty grid gets no focus
        // request.
        _grdMovieContainer.postDelayed(new Runnable() {

            @Override
            public void run() {
                if(_grdMovieContainer.getChildCount() > 0){
                    _grdMovieContainer.requestFocusFromTouch();
                    _grdMovieContainer.setSelection(0);
                }

            }
        }, 200);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                _layoutMessage.setVisibility(View.GONE);
            }
        }, 2000);
        
    }


    /**
     * Success clears the timeout, marks the response and passes the JSON to setVideoPath; each
     * failure overload goes to whenFail, which clears the timeout and swaps the spinner for the
     * refresh button.
     */
    private class HttpResponseMovieHandler extends JsonHttpResponseHandler {

        public HttpResponseMovieHandler() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
            if(_handlerVideoRequest != null){
                _handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
            }
            
            _isHttpResponse = true;
            setVideoPath(obj);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                String responseString, Throwable throwable) {
            whenFail();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                Throwable throwable, JSONObject errorResponse)
        {
            whenFail();

        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                Throwable throwable, JSONArray errorResponse)
        {
            whenFail();

        }
        private void whenFail(){
            if(_handlerVideoRequest != null){
                _handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
            }
            _isHttpResponse = true;
            _pgbVideoLoading.setVisibility(View.GONE);
            _btnMediaPlayerRefresh.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts the episode from the beginning: a seek position of 0.
     */
    private void requestVideoLink(long movieId){
        requestVideoLink(movieId, 0);
    }
    
    /**
     * Callers pass a series id, which is stored in _seriesId. Shows the prepare screen with the
     * spinner, resets both flags, sends a get_movie GET with the shared cookie store on a new
     * client, then arms the timeout.
     */
    private void requestVideoLink(long movieId, int seekPosition){

        _seriesId = movieId;

        _layoutVideoPrepareScreen.setVisibility(View.VISIBLE);
        _includeVideo.setVisibility(View.VISIBLE);
        _pgbVideoLoading.setVisibility(View.VISIBLE);
        _btnMediaPlayerRefresh.setVisibility(View.GONE);
        _isHttpCancel = false;
        _isHttpResponse = false;

        RequestParams params = new RequestParams();

        params.put("uid",  _global.getUserInfo().getUserId());
        params.put("cmd", "get_movie");
        params.put("movie_id", movieId);
        params.put("seek_position", seekPosition);
        params.put("flag", "serie");

        AsyncHttpClient client = new AsyncHttpClient();
        _currentVideoRequestHttpClient = client;
        
        client.setCookieStore(_global.getCookieStore());
        client.get(_global.getWebConfig().getResServiceUrl(), params, new HttpResponseMovieHandler());

        // Cancel the request and offer a refresh if no response arrives in time
        if(_runnableVideoRequest == null){
            _runnableVideoRequest = new  Runnable() {

                @Override
                public void run() {
                    // Acts only when neither a response nor a cancel came first; e.g. a reply at 5
                    // s sets _isHttpResponse and removes the callback, so nothing happens at 12 s.
                    if(!_isHttpResponse && !_isHttpCancel){
                        _currentVideoRequestHttpClient.cancelRequests(MovieSeriesActivity.this, true);
                        _isHttpCancel = true;
                        _pgbVideoLoading.setVisibility(View.GONE);
                        _btnMediaPlayerRefresh.setVisibility(View.VISIBLE);
                        _btnMediaPlayerRefresh.requestFocus();
                        _btnMediaPlayerRefresh.requestFocusFromTouch();
                        Toast.makeText(MovieSeriesActivity.this, getString(R.string.http_user_cancel_toast), Toast.LENGTH_LONG).show();
                        try{
                            _currentVideoRequestHttpClient.cancelRequests(MovieSeriesActivity.this, true);
                        }catch(Exception ex){};
                    }

                }
            };
        }

        if(_handlerVideoRequest == null){
            _handlerVideoRequest = new Handler();
        }
        // Removing before posting keeps a single pending timeout even when requests are sent in
        // quick succession.
        _handlerVideoRequest.removeCallbacks(_runnableVideoRequest);
        _handlerVideoRequest.postDelayed(_runnableVideoRequest, _cancelHttpTimeout);

    }
    
    /**
     * Player number 1 plays in the embedded VideoView and seeks after start only for a positive
     * position; any other number hands the stream, the prepare-screen title and the position to
     * MXPlayer and hides the embedded player.
     */
    private void setVideoPath(String videoSrc, int seekPosition){

        if (_global.getAppConfig().getVideoPlayerNo() == 1) {
            _videoView.setVideoPath(videoSrc);
            _videoView.start();
            if (seekPosition > 0) {
                _videoView.seekTo(seekPosition);
            }
        } else {
            _mxPlayer.run(videoSrc, _txtPrepareScreenTitle.getText().toString(), seekPosition);
            _includeVideo.setVisibility(View.GONE);
        }

    }
    
    /**
     * Nothing further happens when IS_SUCCESS is false; an access refusal shows the alert;
     * otherwise the video and next-episode fields are read into _movieData and playback starts.
     */
    private void setVideoPath(JSONObject jsonData){
        
        try {
            boolean isSuccess = jsonData.getBoolean("IS_SUCCESS");

            if (isSuccess) {

                boolean isAllowedToAccess = jsonData.getBoolean("ALLOWED_TO_ACCESS_RESOURCE");

                if (!isAllowedToAccess) {
                    _alertDlg.setMessage("NOT ALLOWED_TO_ACCESS_RESOURCE");
                    _alertDlg.show();
                } else {

                    JSONObject jsonVideo;

                    jsonVideo = jsonData.getJSONObject("VIDEO");
                    jsonVideo.getLong("VIDEO_ID");
                    String videoSrc = jsonVideo.getString("VIDEO_FILE");
                    String videoTitle = jsonVideo.getString("TITLE_NAME_TH");
                    // The resume position is read from the top level of the reply, not from the
                    // VIDEO object.
                    int seekPosition = jsonData.getInt("SEEK_POSITION");

                    // The next-episode fields stored here drive the automatic advance in
                    // onCompletion.
                    _movieData.setWeight(jsonVideo.getInt("SERIES_WEIGHT"));
                    _movieData.setNextVideoId(jsonVideo.getLong("NEXT_VIDEO"));
                    _movieData.setNextVideoWeight(jsonVideo.getInt("NEXT_VIDEO_WEIGHT"));

                    // Title built as "name\nweight / count", e.g. "Name\n4 / 12".
                    videoTitle = videoTitle + "\n" + _movieData.getWeight() + " / " + _movieData.getSeriesCount();

                    _videoView.setTitle(videoTitle);
                    _txtPrepareScreenTitle.setText(videoTitle);

                    setVideoPath(videoSrc, seekPosition);

                }
            }

        } catch (Exception e) {
            // An unreadable reply ends as the timeout does: the refresh button replaces the spinner.
            _pgbVideoLoading.setVisibility(View.GONE);
            _btnMediaPlayerRefresh.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Keeps the prepare overlay in step with playback: shown on prepare, hidden after a seek, at
     * buffering end or at rendering start. Completion requests the next episode when its id is
     * positive.
     */
    public class MediaPlayerListener implements
            OnPreparedListener,
            OnCompletionListener,
            OnInfoListener,
            OnBufferingUpdateListener,
            OnSeekCompleteListener, OnErrorListener {

        private SeriesPrepareCountDown _seriesCountDown;

        @Override
        public void onPrepared(MediaPlayer player) {

            _layoutVideoPrepareScreen.setVisibility(View.VISIBLE);

        }

        @Override
        public void onCompletion(MediaPlayer mp){
            if(_movieData.getNextVideoId() > 0){
                requestVideoLink(_movieData.getNextVideoId());
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {


            // Returning true reports the error as handled.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            _layoutVideoPrepareScreen.setVisibility(View.GONE);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {

            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                    || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                _layoutVideoPrepareScreen.setVisibility(View.GONE);
            }

            return true;
        }


        /**
         * Cancels the countdown timer if one exists.
         */
        public void release(){

            if(_seriesCountDown != null){
                _seriesCountDown.cancel();
                _seriesCountDown = null;
            }

        }

    }

    @Override
    public void onToggleFullScreen(boolean isRequestFullScreen) {

        if(isRequestFullScreen){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            final Runnable runnableRequestSensor= new Runnable() {

                @Override
                public void run() {
                    MovieSeriesActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                }
            };

            _videoView.postDelayed(runnableRequestSensor, 3000);

        }else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    public void onPlaybackStopInVideoMode(int currentPosition) {
        
        if(_movieId > 0 && _seriesId > 0 && currentPosition > 6000){
            
            if(_global.getUserInfo().getUserId() > 0){
                SaveMovieHistoryAsync saveMovieHistoryAsync = new SaveMovieHistoryAsync();
                saveMovieHistoryAsync.setData(_movieId, _seriesId, currentPosition);
                saveMovieHistoryAsync.execute();

            }
        }
    }

    @Override
    public void onVideoRefresh() {

    }

    /**
     * Writes one history row off the UI thread; the user id is captured in setData on the caller's
     * thread, and doInBackground writes nothing when it is 0 or less.
     */
    private class SaveMovieHistoryAsync extends AsyncTask<Void, Void, Void> {
        private long _uid;
        private long _movieId;
        private long _seriesId;
        private int _seekPosition;
        
        public void setData(long movieId, long seriesId, int seekPosition){
            _uid = _global.getUserInfo().getUserId();
            _movieId = movieId;
            _seriesId = seriesId;
            _seekPosition = seekPosition;
        }

        protected Void doInBackground(Void... param) {

            if(_uid > 0){
                _movieDB.setMovieHistory(_movieId, _seriesId, _uid, _seekPosition);
            }

            return null;
        }

        protected void onPostExecute(Void param) {
        }
    }

    /**
     * Counts down from 5 on the countdown text: each tick shows _num and then decrements it, a
     * tick that sees 0 cancels the timer, and onFinish resets the count, shows the text and
     * requests the next episode.
     */
    private class SeriesPrepareCountDown extends CountDownTimer{

        private int _num = 5;

        public SeriesPrepareCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            _num = 5;
            _txtCountDown.setVisibility(View.VISIBLE);

            requestVideoLink(_movieData.getNextVideoId());

        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(_num == 0){
                super.cancel();
            }
            _txtCountDown.setText(Integer.toString(_num));
            _num--;
        }

    }

    @Override
    public void onMoviePrepareSeekPosition(long movieId, boolean isSeek, int seekPosition) {
        if(isSeek){
            requestVideoLink(movieId, seekPosition);
        }else{
            requestVideoLink(movieId);
        }
    }



}
