/*
 * A SurfaceView that owns one MediaPlayer at a time, shows its video and drives a MediaController,
 * with two modes. Live mode loops, blocks seeking, and on pause stops the player and grabs a still
 * frame in the background to show; video mode plays once, can seek, and reports its position when
 * stopped. setVideoURI stores the source, but openVideo only builds a player once the surface
 * holder exists, so surfaceCreated retries it. prepareAsync then leads to onPrepared, which lays
 * out and starts. _state is where the player is, while _stateTarget is what callers asked for.
 * start() before preparation only records the target, and surfaceChanged or onPrepared acts on it
 * later.
 */
package com.almera.lib.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.almera.app.R;
import com.almera.common.Util;
import com.almera.remoteControls.RemoteControl;
import com.almera.remoteControls.RemoteControlDisplay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the controller's MediaPlayerControl so the controller's buttons and progress bar call
 * back into this view.
 */
public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl {

	/**
	 * Live mode: the player loops, seeking is ignored, and pausing stops the player instead of
	 * pausing it.
	 */
	public static final int STREAMING_LIVE_MODE = 1;
	/**
	 * Video mode: the player plays once, can seek, and reports its position to the extra listener
	 * when stopped.
	 */
	public static final int STREAMING_VIDEO_MODE = 2;

	private Uri _sourceUri;
	private SurfaceHolderListener _surfaceHolderListener;
	private MediaPlayerListener _playerListener;
	private MediaController _ctrl;
	private MediaPlayer _player;
	private int _videoHeight;
	private int _videoWidth;
	/**
	 * Position in milliseconds that seekTo saved while the player was not yet in a playback state;
	 * onPrepared and surfaceChanged apply it.
	 */
	private int _seekWhenPrepared;
	/**
	 * Actual player state, one of the STATE_ constants; release resets it to STATE_IDLE.
	 */
	private int _state = STATE_IDLE;
	/**
	 * State the caller wants, for example STATE_PLAYING requested before preparation finished;
	 * release(false) keeps it.
	 */
	private int _stateTarget = STATE_IDLE;
	private SurfaceHolder _surfaceHolder;
	/**
	 * Surface size from surfaceChanged; while the height is 0, start() does not start the player
	 * and the error dialog is not shown.
	 */
	private int _surfaceHeight;
	private int _surfaceWidth;
	private MediaPlayer.OnPreparedListener _onPreparedListener;
	private MediaPlayer.OnCompletionListener _onCompletionListener;
	private MediaPlayer.OnBufferingUpdateListener _onBufferingUpdateListener;
	private MediaPlayer.OnSeekCompleteListener _onSeekCompleteListener;
	private MediaPlayer.OnErrorListener _onErrorListener;
	private MediaPlayer.OnInfoListener _onInfoListener;
	/**
	 * Last percentage from onBufferingUpdate; openVideo resets it to 0 for each new player.
	 */
	private int _currentBufferPercentage;
	private String _title;
	private VideoViewExtraEventListener _extraListener;
	private AlertDialog _alertDlg;
	private ArrayList<VideoSrcData> _videoSrcDataitems;
	/**
	 * Id of the selected bitrate entry; only values above 0 are passed to the controller in
	 * attachMediaController.
	 */
	private long _videoSrcId;
	/**
	 * Set on MEDIA_INFO_BUFFERING_END so the following MEDIA_INFO_VIDEO_RENDERING_START does not
	 * repeat the same start and UI work.
	 */
	public boolean _isBufferEnd = false;
	private RemoteControl _remoteControl;
	private MediaController.MediaControlCommandListener _mediaCtrlCmdListener;
	private long _channelId;
	private WindowManager _wm;
	private RemoteControlDisplay _remoteControlDisplay;
	/**
	 * Latest frame-grab task, kept so the next live-mode pause can cancel it before starting a new
	 * one.
	 */
	private GetVideoFrameAsync _getVideoFrameAsync;
	private int _streamingMode = STREAMING_VIDEO_MODE;

	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;
	/**
	 * Reached only by a live-mode pause, which calls MediaPlayer.stop(); start() must then reopen
	 * the video rather than resume it.
	 */
	public static final int STATE_STOP = 6;

	public VideoView(Context context) {
		super(context);
		initVideoView(context);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoView(context);
	}
	
	public void setRemoteControlDisplay(RemoteControlDisplay remoteControlDisplay)
	{
		this._remoteControlDisplay = remoteControlDisplay;		
	}

	public void setChannelId(long channelId)
	{				 
		this._channelId = channelId;		
	}
	
	/**
	 * Shared setup for all three constructors: builds the error dialog once, registers the surface
	 * callback and takes focus so key events reach onKeyDown.
	 */
	private void initVideoView(Context context) {
		this._wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		this._remoteControl = new RemoteControl();		
		// Built here but shown only by openVideo on failure, and only when the surface already has
		// a height.
		this._alertDlg = new AlertDialog.Builder(context).create();
		this._alertDlg.setIcon(getResources().getDrawable(R.drawable.ic_error));
		this._alertDlg.setTitle(getResources().getString(
				R.string.mediaplayer_error));
		this._alertDlg.setMessage(getResources().getString(
				R.string.mediaplayer_unknow_error));
		this._alertDlg.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		this._videoWidth = 0;
		this._videoHeight = 0;
		this._surfaceHolderListener = new SurfaceHolderListener();
		getHolder().addCallback(this._surfaceHolderListener);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		this._state = STATE_IDLE;
		this._stateTarget = STATE_IDLE;
		// Makes the hardware volume keys adjust the music stream, the same stream openVideo sets
		// on the player.
		if (context instanceof Activity) {
			((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}		
	}

	public void setExtraListener(VideoViewExtraEventListener listener) {
		this._extraListener = listener;
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	/**
	 * openVideo returns early while there is no surface holder; surfaceCreated then calls it again
	 * with the stored URI.
	 */
	public void setVideoURI(Uri uri) {
		this._sourceUri = uri;
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Reports the position before release, because once the player is null getCurrentPosition
	 * returns 0.
	 */
	public void stopPlayback() {
		if (this._streamingMode == STREAMING_VIDEO_MODE
				&& this._extraListener != null) {
			this._extraListener.onPlaybackStopInVideoMode(getCurrentPosition());
		}
		release(false);

		if (this._ctrl != null) {
			this._ctrl.hide();
			this._ctrl = null;
		}

		// A black background covers the surface once the player is gone.
		setBackgroundColor(Color.BLACK);
		this._state = STATE_IDLE;
		this._stateTarget = STATE_IDLE;
	}

	/**
	 * release(false) keeps _stateTarget, so resume() later only records STATE_PLAYING again; a new
	 * player is built only when openVideo runs, for example from surfaceCreated.
	 */
	public void suspend() {
		release(false);
	}

	public void resume() {
		start();
	}

	@Override
	public void start() {
		// Not yet prepared: only the wish is stored, and onPrepared or surfaceChanged starts
		// playback later.
		requestFocus();
		requestFocusFromTouch();
		if (!isInPlaybackState()) {
			this._stateTarget = STATE_PLAYING;
		} else {
			if (this._player != null) {
				if (this._streamingMode == STREAMING_LIVE_MODE) {
					this._ctrl.setProgressEnabled(false);
					// After a live-mode stop the player cannot simply be started again, so the
					// video is reopened with the target set to playing and the loading indicator
					// shown; the return skips player.start().
					if (this._state == STATE_STOP) {
						this._ctrl.setProgressLoadingVisibility(View.VISIBLE);
						this._ctrl.setPauseButtonVisibility(View.GONE);
						this._stateTarget = STATE_PLAYING;
						openVideo();
						return;
					}
				} else {
					this._ctrl.setProgressEnabled(true);
				}
	
				// With no surface height yet the player is not started; surfaceChanged calls
				// start() again when the target is playing.
				if (this._surfaceHeight != 0) {					
					this._player.start();
					this._state = STATE_PLAYING;
					this._stateTarget = STATE_PLAYING;
				}
			}
		}
	}

	@Override
	public void pause() {
		// default show play button display
		pause(true);
	}

	/**
	 * Video mode pauses in place and shows the controls indefinitely. Live mode starts a
	 * background frame grab, stops the player and sets STATE_STOP. The flag then chooses between
	 * the centre play button and the preparing indicator. Nothing happens unless the player is
	 * currently playing.
	 */
	public void pause(boolean isShowCenterPlayBtn) {
		if (isInPlaybackState() && this._player != null) {
			if (this._player != null) {
				if (this._player.isPlaying()) {
					if(this._streamingMode == STREAMING_VIDEO_MODE)
					{
						this._player.pause();
						this._state = STATE_PAUSED;
						this._stateTarget = STATE_PAUSED;
						if (this._ctrl != null) {
							this._ctrl.show(0);
						}
					}else
					{						
						try
						{
							// an AsyncTask can only run once, so a new one is needed each time
							if(this._getVideoFrameAsync!=null)
							{
								this._getVideoFrameAsync.cancel(true);
							}
							this._getVideoFrameAsync = new GetVideoFrameAsync();
							// A time of 0 makes getVideoFrame take any frame, not one at a given
							// position.
							this._getVideoFrameAsync.setTime(0);
							this._getVideoFrameAsync.execute();
						}catch(Exception ex){}
						
						this._player.stop();
						this._state = STATE_STOP;
						this._stateTarget = STATE_STOP;
						if (this._ctrl != null) {
							if (isShowCenterPlayBtn) {
								this._ctrl.setPauseButtonVisibility(View.VISIBLE);
								this._ctrl.setPrepareProgressVisibility(View.GONE);
							} else {
								this._ctrl.setPauseButtonVisibility(View.GONE);
								this._ctrl.setPrepareProgressVisibility(View.VISIBLE);
							}
							this._ctrl.show(0);
						}
					}					
				}
			}
		}
	}

	/**
	 * Runs getVideoFrame off the UI thread; onPostExecute runs on the UI thread and uses the
	 * bitmap as the view background, so a still image stays visible after a live stop.
	 */
	private class GetVideoFrameAsync extends AsyncTask<Bitmap, Void, Bitmap>
	{
		private long _time;
		
		public void setTime(long time)
		{
			this._time = time;
		}
		
		@Override
		protected Bitmap doInBackground(Bitmap... params) 
		{			
			Bitmap bitmap=null;
			try{
				bitmap = getVideoFrame(this._time);
            }catch(Exception ex){
            }
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bmp)
		{
			// A null bitmap means retrieval failed or threw, and the current background is left as
			// it is.
			if(bmp!=null)
			{
				setBackgroundDrawable(new BitmapDrawable(bmp));
			}
		}
	}
	
	/**
	 * Ties the player's lifetime to the surface: it attaches or opens on create, may start on size
	 * change and releases on destroy. Exceptions in each callback are swallowed.
	 */
	public class SurfaceHolderListener implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			try {				
				VideoView.this._surfaceWidth = width;
				VideoView.this._surfaceHeight = height;
				// Starts only when playback is wanted and the new surface size equals the video
				// size. For example, video 1280x720 on a 1280x720 surface starts, after applying
				// any pending seek.
				if (VideoView.this._stateTarget == STATE_PLAYING
						&& VideoView.this._player != null
						&& VideoView.this._videoWidth == width
						&& VideoView.this._videoHeight == height) {
					if (VideoView.this._seekWhenPrepared > 0) {
						seekTo(VideoView.this._seekWhenPrepared);
					}
					start();
				}
				if (VideoView.this._ctrl != null) {
					VideoView.this._ctrl.updateFullScreen();
				}
			} catch (Exception error) {
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				VideoView.this._surfaceHolder = holder;
				// A surviving player only needs the new display; with no player, a non-empty URI
				// is opened from scratch.
				if (VideoView.this._player != null) {
					VideoView.this._player.setDisplay(VideoView.this._surfaceHolder);
				} else {
					if (VideoView.this._sourceUri != null
							&& !VideoView.this._sourceUri.toString().isEmpty()) {
						openVideo();
					}
				}

			} catch (Exception error) {
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			try {
				// Clearing the holder first makes openVideo refuse to build a player until the
				// surface comes back; release(true) also drops the target state.
				VideoView.this._surfaceHolder = null;
				VideoView.this.release(true);
			} catch (Exception error) {
			}
		}

	}

	/**
	 * Does nothing when there is no player. Otherwise it resets and releases it and returns to
	 * STATE_IDLE, and clears the target only when asked. Exceptions are swallowed so callers
	 * continue.
	 */
	private void release(boolean cleartargetstate) {
		try {
			if (this._player != null) {
				this._player.reset();
				this._player.release();
				this._player = null;
				this._state = STATE_IDLE;
				if (cleartargetstate) {
					this._stateTarget = STATE_IDLE;
				}
			}
		} catch (Exception error) {
		}
	}

	/**
	 * Requires both a URI and a surface holder. It replaces any existing player, wires every
	 * callback to one listener instance and prepares asynchronously, so the result arrives in
	 * onPrepared or onError.
	 */
	private void openVideo() {
		try {
			if (this._sourceUri == null || this._surfaceHolder == null) {
				return;
			}

			// Broadcasts a pause command on the music service action so other audio yields to this
			// playback.
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			getContext().sendBroadcast(i);
			
			release(false);
			
			// When a play is pending or a live stop is being restarted, the current background,
			// possibly the grabbed frame, stays until rendering starts and it is made transparent.
			if (this._stateTarget != STATE_PLAYING
					&& this._stateTarget != STATE_STOP) {
				setBackgroundColor(Color.BLACK);
			}

			this._player = new MediaPlayer();

			this._playerListener = new MediaPlayerListener();
			this._player.setOnPreparedListener(this._playerListener);
			this._player.setOnVideoSizeChangedListener(this._playerListener);
			this._player.setOnCompletionListener(this._playerListener);
			this._player.setOnErrorListener(this._playerListener);
			this._player.setOnSeekCompleteListener(this._playerListener);
			this._player.setOnInfoListener(this._playerListener);
			this._player.setOnBufferingUpdateListener(this._playerListener);
			this._currentBufferPercentage = 0;
			this._player.setDataSource(getContext(),
					this._sourceUri, null);
			this._player.setDisplay(this._surfaceHolder);
			this._player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this._player.setScreenOnWhilePlaying(true);
			// Live streams loop; a video plays once, so onCompletion() is reached at its end.
			this._player.setLooping(this._streamingMode == STREAMING_LIVE_MODE);
			this._player.setWakeMode(getContext(),
					PowerManager.PARTIAL_WAKE_LOCK);
			// prepareAsync returns at once; setting STATE_PREPARING keeps isInPlaybackState false
			// until onPrepared.
			this._player.prepareAsync();
			this._state = STATE_PREPARING;

			// Runs after the player exists so the controller gets linked to this view and
			// anchored.
			attachMediaController();
		} catch (IOException ex) {
			// Each failure path does the same: error on both states, the client error listener
			// with MEDIA_ERROR_UNKNOWN and extra 0, and the dialog only if the surface has a
			// height.
			this._state = STATE_ERROR;
			this._stateTarget = STATE_ERROR;
			if (this._onErrorListener != null) {
				this._onErrorListener.onError(this._player,
						MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			if (this._surfaceHeight > 0) {
				this._alertDlg.show();
			}
		} catch (IllegalArgumentException ex) {
			this._state = STATE_ERROR;
			this._stateTarget = STATE_ERROR;
			if (this._onErrorListener != null) {
				this._onErrorListener.onError(this._player,
						MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			if (this._surfaceHeight > 0) {
				this._alertDlg.show();
			}
		} catch (IllegalStateException ex) {
			this._state = STATE_ERROR;
			this._stateTarget = STATE_ERROR;
			if (this._onErrorListener != null) {
				this._onErrorListener.onError(this._player,
						MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			if (this._surfaceHeight > 0) {
				this._alertDlg.show();
			}
		} catch (Exception error) {
			this._state = STATE_ERROR;
			this._stateTarget = STATE_ERROR;
			if (this._onErrorListener != null) {
				this._onErrorListener.onError(this._player,
						MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			if (this._surfaceHeight > 0) {
				this._alertDlg.show();
			}
		}
	}

	/**
	 * Creates a default controller if none is set. When a player exists it links the controller to
	 * this view and anchors it to the parent when the parent is a View, falling back to this view.
	 * It then pushes the stored bitrates, listener and title, since these may have been set before
	 * any controller existed.
	 */
	private void attachMediaController() {
		if (this._ctrl == null) {
			this._ctrl = new MediaController(getContext());
		}

		if (this._player != null) {
			this._ctrl.setMediaPlayer(this);
			View anchorView = (getParent() instanceof View) ? (View) getParent()
					: this;
			this._ctrl.setAnchorView(anchorView);
			this._ctrl.setEnabled(true);
			this._ctrl.setProgressLoadingVisibility(View.VISIBLE);
			this._ctrl.setPauseButtonVisibility(View.GONE);
		}

		if (this._videoSrcDataitems != null) {
			this._ctrl.setVideoSrcBitRate(this._videoSrcDataitems);
			if (this._videoSrcId > 0) {
				this._ctrl.setSelectedVideoSrcBitRate(this._videoSrcId);
			}
		}

		if (this._mediaCtrlCmdListener != null) {
			this._ctrl.setMediaControlCommandListener(this._mediaCtrlCmdListener);
		}

		// default pause button hide
		this._ctrl.setPauseButtonVisibility(View.GONE);
		this._ctrl.setPrepareProgressVisibility(View.VISIBLE);
		// show(0) keeps the controls up with no timeout, so the preparing indicator stays visible
		// until playback starts.
		this._ctrl.show(0);

		if (this._title != null) {
			setTitle(this._title);
		}
	}

	public boolean isMediaControllerShowing() {
		if (this._ctrl != null && this._ctrl.isShowing()) {
			return true;
		}
		return false;
	}

	/**
	 * True only with a player in STATE_PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED or STOP;
	 * duration, position, seeking and pausing depend on it.
	 */
	public boolean isInPlaybackState() {
		return (this._player != null && this._state != STATE_ERROR && this._state != STATE_IDLE && this._state != STATE_PREPARING);
	}

	/**
	 * When not playing, the controls are shown with no timeout. When playing, a tap hides visible
	 * controls or shows them for 10000 ms.
	 */
	private void toggleMediaControlsVisibility() {if (this._state != STATE_PLAYING) 
			{
				this._ctrl.show(0); // show infinitely
			} else 
			{
				if (this._ctrl.isShowing()) 
				{
					this._ctrl.hide();
				} else 
				{
					this._ctrl.show(10000);
				}
			}		
	}

	/**
	 * Receives every player callback and updates this view's state and controller first. It then
	 * forwards to the matching client listener when one was set.
	 */
	public class MediaPlayerListener implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
			MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnVideoSizeChangedListener {


		@Override
		public void onPrepared(MediaPlayer mp) {
			try {
				VideoView.this._state = STATE_PREPARED;
				VideoView.this._videoWidth = mp.getVideoWidth();
				VideoView.this._videoHeight = mp.getVideoHeight();

				if (VideoView.this._seekWhenPrepared > 0) {
					seekTo(VideoView.this._seekWhenPrepared);
				}

				if (VideoView.this._videoWidth != 0
						&& VideoView.this._videoHeight != 0) {
					setVideoLayout();
					start();
					if (VideoView.this._ctrl != null) {
						// Controls are re-shown only when not already visible, so a controller the
						// user opened is left alone.
						if (!VideoView.this._ctrl.isShown()) {
							VideoView.this._ctrl.setPauseButtonVisibility(View.GONE);
							VideoView.this._ctrl.setEnabled(true);
							VideoView.this._ctrl.show(0);
						}
					}
				} else {
					if (VideoView.this._stateTarget == STATE_PLAYING
							&& VideoView.this._surfaceHeight > 0) {
						start();
					}
				}
				if (VideoView.this._onPreparedListener != null) {
					VideoView.this._onPreparedListener.onPrepared(mp);
				}
			} catch (Exception error) {
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			VideoView.this._state = STATE_PLAYBACK_COMPLETED;
			VideoView.this._stateTarget = STATE_PLAYBACK_COMPLETED;

			if (VideoView.this._ctrl != null) {
				VideoView.this._ctrl.hide();
			}

			if (VideoView.this._onCompletionListener != null) {
				VideoView.this._onCompletionListener.onCompletion(mp);
			}
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			VideoView.this._currentBufferPercentage = percent;
			if (VideoView.this._onBufferingUpdateListener != null) {
				VideoView.this._onBufferingUpdateListener.onBufferingUpdate(mp,
						percent);
			}
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			if (VideoView.this._onSeekCompleteListener != null) {
				VideoView.this._onSeekCompleteListener.onSeekComplete(mp);
			}
			VideoView.this._ctrl.show(0);
			start();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			VideoView.this._state = STATE_ERROR;
			VideoView.this._stateTarget = STATE_ERROR;

			if (VideoView.this._ctrl != null) {
				VideoView.this._ctrl.setPrepareProgressVisibility(View.GONE);
				VideoView.this._ctrl.hide();
			}

			if (VideoView.this._onErrorListener != null) {
				VideoView.this._onErrorListener.onError(mp, what, extra);
			}

			return true;
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			switch (what) {
			// loading
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				VideoView.this._isBufferEnd = false;
				if (VideoView.this._ctrl != null) {
					VideoView.this._ctrl.updatePausePlay();
					VideoView.this._ctrl.setProgressLoadingVisibility(View.VISIBLE);
					VideoView.this._ctrl.setPauseButtonVisibility(View.GONE);
					VideoView.this._ctrl.show(0);
				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:								 
				// Marks that playback start was already handled, so the rendering-start case below
				// skips its copy of the same work.
				VideoView.this._isBufferEnd = true;
				setBackgroundColor(Color.TRANSPARENT);
				start();
				VideoView.this._state = STATE_PLAYING;
				VideoView.this._stateTarget = STATE_PLAYING;
				if (VideoView.this._ctrl != null) {
					VideoView.this._ctrl.updatePausePlay();					
					VideoView.this._ctrl.setProgressLoadingVisibility(View.GONE);
					VideoView.this._ctrl.setPauseButtonVisibility(View.GONE);// adjust
																	// GONE
																	// when
																	// debug
					postDelayed(new Runnable() {

						@Override
						public void run() {
							if (VideoView.this._ctrl != null) {
								if (VideoView.this._state == STATE_PLAYING) {
									VideoView.this._ctrl.hide();
								}

								VideoView.this._ctrl.setPauseButtonVisibility(View.VISIBLE);
							}
						}
					}, 2000); // 2 seconds

					VideoView.this._ctrl.setPrepareProgressVisibility(View.GONE);
				}
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				// skip when buffering end already handled the start
				if (!VideoView.this._isBufferEnd) {
					setBackgroundColor(Color.TRANSPARENT);
					start();
					VideoView.this._state = STATE_PLAYING;
					VideoView.this._stateTarget = STATE_PLAYING;
					if (VideoView.this._ctrl != null) {
						VideoView.this._ctrl.updatePausePlay();
						VideoView.this._ctrl.setProgressLoadingVisibility(View.GONE);
						VideoView.this._ctrl.setPauseButtonVisibility(View.GONE);// adjust
																		// GONE
																		// when
																		// debug
						postDelayed(new Runnable() {

							@Override
							public void run() {
								if (VideoView.this._ctrl != null) {
									if (VideoView.this._state == STATE_PLAYING) {
										VideoView.this._ctrl.hide();
									}

									VideoView.this._ctrl.setPauseButtonVisibility(View.VISIBLE);
								}
							}
						}, 2000); // 2 seconds

						VideoView.this._ctrl.setPrepareProgressVisibility(View.GONE);
					}
				}
				// Cleared so that a later rendering start is handled again unless another
				// buffering end precedes it.
				VideoView.this._isBufferEnd = false;
				break;
			}

			if (VideoView.this._onInfoListener != null) {
				VideoView.this._onInfoListener.onInfo(mp, what, extra);
			}
			return true;
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			try {
				VideoView.this._videoWidth = width;
				VideoView.this._videoHeight = height;

				if (mp.getVideoWidth() != 0 && mp.getVideoHeight() != 0) {
					setVideoLayout();
				}
			} catch (Exception error) {
			}
		}

	}

	/**
	 * Sizes the view, its surface buffer and its parent to the screen width. In landscape the
	 * height is the full screen height. In portrait it is a 16:9 strip, for example a width of
	 * 1080 gives (int)(1080 * 0.5625) = 607. Any exception, such as a parent that is not a
	 * ViewGroup, stops the layout silently.
	 */
	private void setVideoLayout() {
		try {
			Point screenSize = Util.getScreenSize(_wm.getDefaultDisplay());
			ViewGroup.LayoutParams lp = getLayoutParams();
			int screenWidth = screenSize.x;
			int screenHeight = screenSize.y;
			int adjustVideoHeight = screenHeight;
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// 16:9 aspect ratio (1080 / 1920 = 0.5625)
				adjustVideoHeight = (int) (screenWidth * 0.5625);
				lp.height = adjustVideoHeight;
			}
			setLayoutParams(lp);
			// Fixes the surface buffer to the same size so frames are scaled to the computed area.
			getHolder().setFixedSize(screenWidth, adjustVideoHeight);

			ViewGroup parentLayout = (ViewGroup) getParent();
			ViewGroup.LayoutParams parentLayoutlp = parentLayout.getLayoutParams();
			parentLayoutlp.height = adjustVideoHeight;// synchronous
			parentLayout.setLayoutParams(parentLayoutlp);
			// Sets the measured size directly, which is how onMeasure reports its result.
			setMeasuredDimension(screenWidth, adjustVideoHeight);
		} catch (Exception error) {
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			setVideoLayout();
		} catch (Exception error) {
			Toast.makeText(getContext(),"ERROR\n" + error.getMessage(),Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isInPlaybackState() && this._ctrl != null) {
			toggleMediaControlsVisibility();
		}
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if (isInPlaybackState() && this._ctrl != null) {
			toggleMediaControlsVisibility();
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (this._remoteControl.isNumericKeyPad(keyCode)) // invisible in numeric keypad
															// keycode
		{
			result = false;
		} else {
			boolean isInterceptKeyCode = (keyCode == KeyEvent.KEYCODE_BACK
					|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
					|| keyCode == KeyEvent.KEYCODE_MENU
					|| keyCode == KeyEvent.KEYCODE_CALL
					|| keyCode == KeyEvent.KEYCODE_ENDCALL);

			boolean isKeyCodeSupported = !isInterceptKeyCode;
			if (isInPlaybackState() && isKeyCodeSupported
					&& this._ctrl != null) {
				if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
						|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
					if (this._player.isPlaying()) {
						// pause() in live mode stops the player; a later start() from these keys
						// then reopens the video.
						pause();
						this._ctrl.show();
					} else {
						start();
						this._ctrl.hide();
					}
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
					if (!this._player.isPlaying()) {
						start();
						this._ctrl.hide();
					}
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
						|| keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
					if (this._player.isPlaying()) {
						pause();
						this._ctrl.show();
					}
				} else {
					toggleMediaControlsVisibility();
					result = super.onKeyDown(keyCode, event);
				}
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}

		return result;
	}

	/**
	 * Seeking permission and button behaviour change immediately; looping changes at the next
	 * openVideo.
	 */
	public void setStreamingMode(int mode) {
		this._streamingMode = mode;
	}

	public void setVideoSrcBitRate(ArrayList<VideoSrcData> items) {
		this._videoSrcDataitems = items;
	}

	/**
	 * Stored so attachMediaController can reapply it to a controller created later.
	 */
	public void setSelectedVideoSrcBitRate(long defaultId) {
		this._videoSrcId = defaultId;
		if (this._ctrl != null) {
			this._ctrl.setSelectedVideoSrcBitRate(defaultId);
		}
	}

	public void setMediaControlCommandListener(
			MediaController.MediaControlCommandListener mediaCtrlCmdListener) {
		this._mediaCtrlCmdListener = mediaCtrlCmdListener;
	}

	/**
	 * Hides the old controller before replacing it, then attaches and configures the new one.
	 */
	public void setMediaController(MediaController controller) {
		if (this._ctrl != null) {
			this._ctrl.hide();
		}

		this._ctrl = controller;
		attachMediaController();
	}

	public void setOnPreparedListener(
			MediaPlayer.OnPreparedListener onPreparedListener) {
		this._onPreparedListener = onPreparedListener;
	}

	public void setOnCompletionListener(
			MediaPlayer.OnCompletionListener onCompletionListener) {
		this._onCompletionListener = onCompletionListener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
		this._onErrorListener = onErrorListener;
	}

	public void setOnBufferingUpdateListener(
			MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		this._onBufferingUpdateListener = onBufferingUpdateListener;
	}

	public void setOnSeekCompleteListener(
			MediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
		this._onSeekCompleteListener = onSeekCompleteListener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
		this._onInfoListener = onInfoListener;
	}

	@Override
	public int getDuration() {
		int dur = -1;
		if (isInPlaybackState()) {
			if (this._player != null) {
				dur = this._player.getDuration();
			}
		}

		return dur;
	}

	@Override
	public int getCurrentPosition() {
		int pos = 0;
		if (isInPlaybackState()) {
			if (this._player != null) {
				pos = this._player.getCurrentPosition();
			}
		}

		return pos;
	}

	@Override
	public void seekTo(int msec) {
		if (this._streamingMode != STREAMING_LIVE_MODE) {
			if (isInPlaybackState()) {
				if (this._player != null) {
					this._player.seekTo(msec);
					this._seekWhenPrepared = 0;
				}
			} else {
				this._seekWhenPrepared = msec;
			}

			if (this._ctrl != null) {
				this._ctrl.setPrepareProgressVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean isPlaying() {
		return (this._player != null && isInPlaybackState() && this._player
				.isPlaying());
	}

	@Override
	public int getBufferPercentage() {
		if (this._player != null) {
			return this._currentBufferPercentage;
		}

		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		// seeking is only available in video mode
		return (this._streamingMode == STREAMING_VIDEO_MODE);
	}

	@Override
	public boolean canSeekForward() {
		// seeking is only available in video mode
		return (this._streamingMode == STREAMING_VIDEO_MODE);
	}

	@Override
	public boolean isFullScreen() {		
		Point screenSize = Util.getScreenSize(_wm.getDefaultDisplay());
		
		return (screenSize.x + screenSize.y) == (this._surfaceWidth + this._surfaceHeight);
	}

	@Override
	public void toggleFullScreen() {
		if (this._extraListener != null) {
			this._extraListener.onToggleFullScreen(!isFullScreen());
		}
	}

	@Override
	public void onPauseButtonClick() {
		pause();
	}

	@Override
	public void onPlayButtonClick() {		
		if(this._streamingMode == STREAMING_LIVE_MODE && this._extraListener != null)
		{
			this._ctrl.setProgressLoadingVisibility(View.VISIBLE);
			this._ctrl.setPauseButtonVisibility(View.GONE);			
			this._extraListener.onVideoRefresh();
		}else
		{
			start();
		}
	}

	/**
	 * Stored so a controller attached later gets the same title.
	 */
	public void setTitle(String name) {
		this._title = name;
		if (this._ctrl != null) {
			this._ctrl.setTitle(name);
		}
	}

	/**
	 * Callbacks for actions this view cannot complete alone: the full-screen switch, the stop
	 * position in video mode and a live refresh request.
	 */
	public interface VideoViewExtraEventListener {
		void onToggleFullScreen(boolean forceFull);

		void onPlaybackStopInVideoMode(int pos);
		
		void onVideoRefresh();
	}

	 /** 
     * return specified frame of the current video source
     * @param time frame time in microseconds, 0 for any frame
     * @return Bitmap framebitmap or null,failed
     */ 
	private Bitmap getVideoFrame(long time)
	{
		// The retriever is released in finally whether or not a frame was read. Both caught
		// exception types are printed and yield null.
		Bitmap bitmap=null;
	        if(this._sourceUri!=null){
	            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	            try {
	               // The source is passed as a URI string with an empty header map.
	               retriever.setDataSource(this._sourceUri.toString(),new HashMap<String, String>());	              
	               if(time==0)
	               {
	            	   bitmap= retriever.getFrameAtTime();
	               }else
	               {
	            	   bitmap= retriever.getFrameAtTime(time);
	               }                   
	            }catch(IllegalArgumentException ex) {
	                ex.printStackTrace();
	            }catch(RuntimeException ex) {
	                ex.printStackTrace();
	            } finally {
	                try {
	                    retriever.release();
	                }catch(Exception ex) {
	                    // Ignore failures while cleaning up.
	                }
	            }
	        }

	        return bitmap;
	}


}
