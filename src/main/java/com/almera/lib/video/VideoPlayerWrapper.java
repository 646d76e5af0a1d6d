/*
 * Plays a video from a path or URL into a given SurfaceView using MediaPlayer, and exposes
 * playback control to a MediaController through MediaPlayerControl. setVideoPath rebuilds the
 * player and prepares it asynchronously. onPrepared then shows the controller, attaches the
 * surface and starts playback. surfaceChanged attaches the surface if it becomes ready later, and
 * surfaceDestroyed releases everything. Buffering pauses and resumes playback through _needResume,
 * while completion, buffering, lag, errors and full-screen requests go to the
 * VideoPlayerWrapperListener.
 */
package com.almera.lib.video;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class VideoPlayerWrapper implements
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener,
        MediaController.MediaPlayerControl,
        View.OnTouchListener
{
    private Activity _activity;
    private MediaPlayer _mediaPlayer;
    private SurfaceView _surfaceView;
    private SurfaceHolder _surfaceHolder;
    private MediaController _mediaCtrl;
    /**
     * The default is 4 MiB (1024 × 1024 × 4 = 4,194,304 bytes); the three-argument constructor
     * replaces it.
     */
    private int _videoBufferSize = 1024 * 1024 * 4;
    /**
     * Set only when buffering interrupted playback that was running, so BUFFERING_END resumes only
     * playback this class paused.
     */
    private boolean _needResume;
    private String _videoSrc;
    /**
     * Changed only through setFullScreenMode; toggleFullScreen reads this value but never flips
     * it.
     */
    private boolean _isFullScreen;

    private VideoPlayerWrapperListener _listener;
    private Handler _handler;

    public VideoPlayerWrapper(Activity activity, SurfaceView surfaceView) {
        _activity = activity;

        _surfaceView = surfaceView;
        _surfaceHolder = _surfaceView.getHolder();
        _surfaceHolder.addCallback(this);
        _surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        _surfaceView.setOnTouchListener(this);

        // The Handler binds to the looper of the thread that builds the wrapper, and the
        // controller's show and hide calls are posted to it.
        _handler = new Handler();
    }

    public VideoPlayerWrapper(Activity activity,
                              SurfaceView surfaceView,
                              int videoBufferSize) {
        this(activity, surfaceView);
        _videoBufferSize = videoBufferSize;
    }



    public void setListener(VideoPlayerWrapperListener listener) {
        _listener = listener;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == _surfaceView.getId()) {
            showMediaController();
        }
        // Returning true consumes every touch on the surface, so no other touch handling for that
        // view receives it.
        return true;
    }

    private void initialPlayer() {
        // Releasing first drops any earlier player and controller, so at most one MediaPlayer is
        // held. Because release nulls _mediaCtrl, the check below creates a fresh controller on
        // every call.
        release();
        _mediaPlayer = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback; it requires the WAKE_LOCK
        // permission.
        _mediaPlayer.setWakeMode(_activity.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnInfoListener(this);
        _mediaPlayer.setOnBufferingUpdateListener(this);
        _mediaPlayer.setOnErrorListener(this);
        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (_mediaCtrl == null) {
            _mediaCtrl = new MediaController(_activity);
            _mediaCtrl.setMediaPlayer(this);
            _mediaCtrl.setAnchorView(_surfaceView);
        }
    }

    public void release() {
        if (_mediaPlayer != null) {
            _mediaPlayer.stop();
            _mediaPlayer.release();
            // Once these fields are null, the null checks in the other methods turn their calls
            // into no-ops until setVideoPath builds a new player.
            _mediaPlayer = null;
        }

        if (_mediaCtrl != null) {
            _mediaCtrl.hide();
            _mediaCtrl = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The display is attached once the surface has a size. onPrepared attaches it again in
        // case the player did not exist when the surface changed.
        if (_mediaPlayer != null) _mediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Handle in surfaceChanged
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Losing the surface frees the player, and playback resumes only through another
        // setVideoPath call.
        release();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        showMediaController();

        // The surface is attached before start() so the first frames have a display.
        if (_mediaPlayer != null) _mediaPlayer.setDisplay(_surfaceHolder);

        _surfaceView.requestFocus();

        start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (_listener != null) {
            _listener.onVideoCompletion(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (_listener != null) {
            _listener.onVideoBufferingUpdate(this, percent);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if(isPlaying()) {
                    pause();
                    _needResume = true;
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // The flag is cleared on every buffering end, so a later buffering end does not
                // restart playback the user paused.
                if(_needResume) start();
                _needResume = false;
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                if (_listener != null) _listener.onVideoTrackLagging(this);
                break;
        }
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // With no listener the error counts as handled. Returning true also keeps MediaPlayer from
        // calling onCompletion.
        return (_listener != null)
                ? _listener.onVideoError(this, what, extra)
                : true;
    }

    public void setVideoPath(String path) {
        initialPlayer();
        try {
            // A failure goes to the listener as an error. _videoSrc changes only if both calls
            // succeed, so after a failure getVideoPath still returns the previous path.
            _mediaPlayer.setDataSource(path);
            _mediaPlayer.prepareAsync();
            _videoSrc = path;
        } catch (Exception e) {
            // The failure is routed through onError, so the listener receives onVideoError with
            // MEDIA_ERROR_UNKNOWN and extra 0.
            onError(_mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        }
    }

    public String getVideoPath() { return _videoSrc; }

    public void setFullScreenMode(boolean fullScreen) {
        _isFullScreen = fullScreen;
    }

    public void setVideoViewSize(ViewGroup.LayoutParams lp) {
        _surfaceView.setLayoutParams(lp);
        // Makes the surface buffer follow the view's new layout size instead of a fixed size.
        _surfaceHolder.setSizeFromLayout();
        _surfaceView.invalidate(); // Force videoview render using new params
    }

    public void requestVideoViewFullScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        _activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: display metrics of 1920 × 1080 give the surface view a layout of exactly 1920 ×
        // 1080 pixels.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels);
        setVideoViewSize(lp);
    }

    public void stop() {
        if (_mediaPlayer != null) {
            _mediaPlayer.stop();
        }
        if (_mediaCtrl != null ) {
            _mediaCtrl.hide();
        }
    }

    public void showMediaController() {
        // Posting defers the show to the handler's thread. The isShown check avoids queuing a show
        // for a controller that is already visible.
        if ( _mediaCtrl != null && _mediaCtrl.isShown() == false) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // release() may have dropped the controller before this runs.
                    if (_mediaCtrl == null) return;
                    _mediaCtrl.setEnabled(true);
                    _mediaCtrl.show();
                }
            });
        }
    }

    public void hideMediaController() {
        if ( _mediaCtrl != null ) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // release() may have dropped the controller before this runs.
                    if (_mediaCtrl == null) return;
                    _mediaCtrl.setEnabled(true);
                    _mediaCtrl.hide();
                }
            });
        }
    }

    @Override
    public void start() {
        if (_mediaPlayer != null) {
            _mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (_mediaPlayer != null) {
            _mediaPlayer.pause();
        }
    }

    @Override
    public int getDuration() { return 0; }

    @Override
    public int getCurrentPosition() {
        // Returns 0 while no player exists, for example before setVideoPath or after release.
        return (_mediaPlayer != null) ? _mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (_mediaPlayer != null) { _mediaPlayer.seekTo(pos); }
    }

    @Override
    public boolean isPlaying() {
        return (_mediaPlayer != null) ? _mediaPlayer.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return (_mediaPlayer != null) ? _mediaPlayer.isPlaying() : false;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public void onPlayButtonClick() {

    }

    @Override
    public void onPauseButtonClick() {

    }

    @Override
    public void toggleFullScreen() {
        if (_listener != null) {
            // The listener receives the opposite of the current mode, but nothing here changes
            // _isFullScreen. The new state holds only once setFullScreenMode is called.
            _listener.onVideoToggleFullScreen(this, !_isFullScreen);
        }
    }

    @Override
    public boolean isFullScreen() {
        return _isFullScreen;
    }
}
