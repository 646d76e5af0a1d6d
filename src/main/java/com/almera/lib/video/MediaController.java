/*
 * Player overlay that drives a MediaPlayerControl: its buttons and seek bar call into the player,
 * and while it is shown a runnable copies position, duration and buffering into the seek bar and
 * time labels once a second. show arms a hide timer and hide cancels both runnables; _showing
 * decides whether the refresh loop continues. A spinner lists the video sources, and a choice
 * other than the current one goes to the command listener along with the previous source. The host
 * calls setMediaPlayer and setAnchorView before showing.
 */
package com.almera.lib.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.almera.app.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The controls laid over the player: title, play/pause, seek bar and times, full screen, the
 * big centre play button, the loading spinners and the quality selector.
 */
public class MediaController extends FrameLayout implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();

		void onPauseButtonClick();

		void onPlayButtonClick();
	}

	public interface MediaControlCommandListener {
		void onVideoQualitySelected(VideoSrcData newItem, VideoSrcData oldItem);
	}

	/**
	 * Milliseconds before show() hides the controller again.
	 */
	private static final int DEFAULT_TIMEOUT = 3000;

	private MediaPlayerControl _player;
	private MediaControlCommandListener _cmdListener;
	private boolean _showing;
	private TextView _txtTitle;
	private ImageButton _btnPause;
	private ImageButton _btnFullScreen;
	private SeekBar _progress;
	private TextView _txtTime;
	private TextView _txtTimeCurrent;
	private View _pgbLoading;
	private View _pgbPrepareLoading;
	private View _layoutPausePlayButton;
	private Spinner _spinnerVideoSrc;
	private ArrayList<VideoSrcData> _videoSrcItems = new ArrayList<VideoSrcData>();
	/**
	 * Index of the current source, -1 when there is none; used to ignore spinner callbacks for the
	 * entry that is already selected.
	 */
	private int _selectedVideoSrc = -1;

	private final Runnable _hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable _progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (_showing) {
				postDelayed(this, 1000);
			}
		}
	};

	public MediaController(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
		_txtTitle = (TextView) findViewById(R.id.txtTitle);
		_btnPause = (ImageButton) findViewById(R.id.pause);
		_btnFullScreen = (ImageButton) findViewById(R.id.fullscreen);
		_progress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		_txtTime = (TextView) findViewById(R.id.time);
		_txtTimeCurrent = (TextView) findViewById(R.id.time_current);
		_pgbLoading = findViewById(R.id.pgbLoading);
		_pgbPrepareLoading = findViewById(R.id.pgbPrepareLoading);
		_layoutPausePlayButton = findViewById(R.id.layoutPausePlayButton);
		_spinnerVideoSrc = (Spinner) findViewById(R.id.spinnerVideoSrc);
		_btnPause.setOnClickListener(this);
		_btnFullScreen.setOnClickListener(this);
		_layoutPausePlayButton.setOnClickListener(this);
		// The seek bar works in thousandths of the duration.
		_progress.setMax(1000);
		_progress.setOnSeekBarChangeListener(this);
		_spinnerVideoSrc.setOnItemSelectedListener(this);
		// Starts hidden; show makes it visible.
		setVisibility(View.GONE);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		_player = player;
		updatePausePlay();
		updateFullScreen();
	}

	/**
	 * The controller lays itself over the anchor when that is a ViewGroup, in place of any
	 * controller an earlier player left there.
	 */
	public void setAnchorView(View view) {
		// A view can have only one parent, so the controller leaves its old one before it is added
		// again.
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (view instanceof ViewGroup) {
			ViewGroup anchor = (ViewGroup) view;
			// Counting down keeps each removal from shifting children that have not been checked
			// yet.
			for (int i = anchor.getChildCount() - 1; i >= 0; i--) {
				if (anchor.getChildAt(i) instanceof MediaController) {
					anchor.removeViewAt(i);
				}
			}
			// If the anchor is not a ViewGroup, the controller stays detached and is not shown
			// anywhere.
			anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void setMediaControlCommandListener(MediaControlCommandListener listener) {
		_cmdListener = listener;
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/** A timeout of 0 keeps the controller up until hide(). */
	public void show(int timeout) {
		_showing = true;
		setVisibility(View.VISIBLE);
		// Keeps the controls drawn above the video and the other children of the anchor.
		bringToFront();
		updatePausePlay();
		updateFullScreen();
		// Restarting both runnables keeps a single refresh loop across repeated calls and moves
		// the hide time to timeout from now.
		removeCallbacks(_progressRunnable);
		post(_progressRunnable);
		removeCallbacks(_hideRunnable);
		if (timeout > 0) {
			postDelayed(_hideRunnable, timeout);
		}
	}

	public void hide() {
		_showing = false;
		removeCallbacks(_hideRunnable);
		removeCallbacks(_progressRunnable);
		setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return _showing;
	}

	public void setTitle(String title) {
		_txtTitle.setText(title);
	}

	public void updatePausePlay() {
		boolean playing = _player != null && _player.isPlaying();
		_btnPause.setImageResource(playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
	}

	public void updateFullScreen() {
		boolean full = _player != null && _player.isFullScreen();
		_btnFullScreen.setImageResource(full ? R.drawable.ic_media_fullscreen_shrink
				: R.drawable.ic_media_fullscreen_stretch);
	}

	public void setProgressEnabled(boolean enabled) {
		_progress.setEnabled(enabled);
	}

	public void setProgressLoadingVisibility(int visibility) {
		_pgbLoading.setVisibility(visibility);
	}

	public void setPrepareProgressVisibility(int visibility) {
		_pgbPrepareLoading.setVisibility(visibility);
	}

	public void setPauseButtonVisibility(int visibility) {
		_layoutPausePlayButton.setVisibility(visibility);
	}

	public void setVideoSrcBitRate(ArrayList<VideoSrcData> items) {
		_videoSrcItems = items;
		// The spinner reports position 0 when its adapter is set; presetting 0 makes
		// onItemSelected ignore that report, so the listener hears of no change that did not
		// happen.
		_selectedVideoSrc = items.isEmpty() ? -1 : 0;
		ArrayList<String> texts = new ArrayList<String>();
		for (VideoSrcData item : items) {
			texts.add(item.getBitRateText());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, texts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerVideoSrc.setAdapter(adapter);
		// The selector is shown only when there is a choice, that is, more than one source.
		_spinnerVideoSrc.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
	}

	/** Selects the entry of that id without telling the listener. */
	public void setSelectedVideoSrcBitRate(long videoSrcId) {
		for (int i = 0; i < _videoSrcItems.size(); i++) {
			if (_videoSrcItems.get(i).getId() == videoSrcId) {
				// Setting the index before setSelection makes the resulting onItemSelected match
				// it and return early. An unknown id leaves the selection unchanged.
				_selectedVideoSrc = i;
				_spinnerVideoSrc.setSelection(i);
				return;
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Ignores the entry that is already current and any position past the list.
		if (position == _selectedVideoSrc || position >= _videoSrcItems.size()) {
			return;
		}
		// oldItem is null when no source was selected before.
		VideoSrcData oldItem = _selectedVideoSrc >= 0 ? _videoSrcItems.get(_selectedVideoSrc) : null;
		_selectedVideoSrc = position;
		if (_cmdListener != null) {
			_cmdListener.onVideoQualitySelected(_videoSrcItems.get(position), oldItem);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View view) {
		if (_player == null) {
			return;
		}
		if (view == _btnFullScreen) {
			_player.toggleFullScreen();
			updateFullScreen();
		} else if (view == _layoutPausePlayButton || !_player.isPlaying()) {
			_player.onPlayButtonClick();
		} else {
			_player.onPauseButtonClick();
		}
		// The icon is refreshed after any action, since the player's state may have changed.
		updatePausePlay();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && _player != null && _player.getDuration() > 0) {
			// Long arithmetic keeps duration times 1000 from overflowing an int; e.g. duration
			// 120,000 ms and progress 250 seek to 30,000 ms. Ignored while the duration is zero or
			// unknown.
			_player.seekTo((int) ((long) _player.getDuration() * progress / 1000));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Cancels the hide timer so the controls stay up while the thumb is dragged.
		removeCallbacks(_hideRunnable);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Re-arms the default timeout from the moment the drag ends.
		show();
	}

	private void updateProgress() {
		if (_player == null) {
			return;
		}
		int duration = _player.getDuration();
		int position = _player.getCurrentPosition();
		if (duration > 0) {
			// E.g. 30,000 of 120,000 ms sets 250; buffer percent times 10 maps 0 to 100 onto the
			// same 0 to 1000 range.
			_progress.setProgress((int) (1000L * position / duration));
			_progress.setSecondaryProgress(_player.getBufferPercentage() * 10);
			_txtTime.setText(formatTime(duration));
		} else {
			// A duration of zero or less is shown as live, with no total time.
			_txtTime.setText(R.string.media_controller_live_text);
		}
		_txtTimeCurrent.setText(formatTime(position));
	}

	private static String formatTime(int ms) {
		int seconds = Math.max(0, ms / 1000);
		// E.g. 3,725,000 ms becomes 1:02:05; hours are not padded, and negative input shows
		// 0:00:00.
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
