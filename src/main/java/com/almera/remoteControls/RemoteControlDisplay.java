/*
 * Shows an overlay where the user builds a three-digit channel number with remote keys and, after
 * a pause, reports the chosen channel to a listener. The field holds the number right-aligned and
 * padded with underscores, and "___" means nothing has been entered. readKeyDown feeds digits,
 * stepping keys, enter and back into that field. Each key restarts a 2.5-second countdown on a
 * shared Handler; when the countdown ends, sendRemote looks the number up in the application's
 * channel container. showByChannelId displays a known channel without choosing it, and its
 * show-only flag makes the timeout just hide the overlay.
 */
package com.almera.remoteControls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.business.channels.ChannelData;
import com.almera.common.Util;
import com.almera.model.global.GlobalData;

public class RemoteControlDisplay extends RelativeLayout {

	private GlobalData _global;
	private ViewGroup _layoutRemoteControl;
	private ViewGroup _layoutRemoteControlBg;
	private ViewGroup _layoutCHNo;
	private TextView _txtChNo;
	private TextView _txtChName;

	private RemoteControl _remoteControl;

	/**
	 * Set by showByChannelId and cleared by any entry key; while true, the timeout hides the
	 * overlay instead of confirming a channel.
	 */
	private boolean _showOnly;
	/**
	 * Milliseconds of inactivity after the last key before the entry is acted on.
	 */
	private int _remoteControlTimeout = 2500;
	private Handler _remoteControlHandler;
	private Runnable _remoteControlRunnable;

	public interface OnRemoteControlListener {
		public void onRemoteControlShow();
		public void onRemoteControlHide();
		public void onRemoteControlCancel();
		public void onRemoteControlConfirm(ChannelData channelData);
	}

	private OnRemoteControlListener _listener;

	public RemoteControlDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		_global = ((GlobalData) context.getApplicationContext());
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.remote_control_display, this, true);
		setVisibility(View.GONE);

		// These child indices follow the order of views in the inflated layout, so changing that
		// layout means changing these casts.
		_layoutRemoteControl = (ViewGroup) this.getChildAt(0);
		_layoutRemoteControlBg = (ViewGroup) _layoutRemoteControl.getChildAt(0);
		_layoutCHNo = (ViewGroup) _layoutRemoteControl.getChildAt(1);
		_txtChNo = (TextView) _layoutCHNo.getChildAt(0);
		_txtChName = (TextView) _layoutRemoteControl.getChildAt(2);
		// Alpha runs from 0 to 255, so 172 leaves the background partly see-through.
		_layoutRemoteControlBg.getBackground().setAlpha(172);
		_remoteControl = new RemoteControl();
	}

	/**
	 * Creates the Runnable and Handler on first use or after terminate. Removing the pending
	 * callback before posting keeps at most one timeout queued, so each key press pushes the
	 * deadline back by the full timeout.
	 */
	private void reset() {
		if (this._remoteControlRunnable == null) {
			this._remoteControlRunnable = new Runnable() {
				public void run() {
					RemoteControlDisplay.this.sendRemote();
				}
			};
		}
		if (this._remoteControlHandler == null) {
			this._remoteControlHandler = new Handler();
		}
		this._remoteControlHandler.removeCallbacks(this._remoteControlRunnable);
		this._remoteControlHandler.postDelayed(this._remoteControlRunnable, this._remoteControlTimeout);

		// Clears any stale name while the number changes; callers that know the channel set it
		// again afterwards.
		_txtChName.setText("");
	}

	public void setOnRemoteControlListener(OnRemoteControlListener listener) {
		_listener = listener;
	}

	/**
	 * Cancels a pending timeout; clearing the Runnable makes the next reset build a fresh one.
	 */
	public void terminate() {
		if (this._remoteControlHandler != null) {
			this._remoteControlHandler.removeCallbacks(this._remoteControlRunnable);
		}
		this._remoteControlRunnable = null;
	}

	private void sendRemote() {
		try {
			if (this._remoteControlHandler != null) {
				this._remoteControlHandler.removeCallbacks(this._remoteControlRunnable);
			}
			if (this._showOnly) {
				this._showOnly = false;
				this.setVisibility(View.GONE);
				return;
			}

			// For example, "_42" becomes "42"; "___" becomes empty, which skips the lookup and
			// just hides the overlay.
			String chNo = this._txtChNo.getText().toString().replace("_", "");
			this._txtChNo.setText("___");
			if (chNo.length() > 0) {
				if (this._listener != null) {
					ChannelData chData = _global.getChannelDataContainer().getChannelByChannelNo(Integer.parseInt(chNo));
					// An unknown number, or a channel whose id is below 1, keeps the overlay open
					// with "---" and rearms the timer. The field is already "___", so the next
					// timeout finds nothing and hides the overlay.
					if (chData == null) {
						if (this._remoteControlHandler == null) {
							this._remoteControlHandler = new Handler();
						}
						this._remoteControlHandler.removeCallbacks(this._remoteControlRunnable);
						this._remoteControlHandler.postDelayed(this._remoteControlRunnable, this._remoteControlTimeout);

						this._txtChName.setText("---");
						return;
					}
					else if (chData.getChannelId() < 1) {
						if (this._remoteControlHandler == null) {
							this._remoteControlHandler = new Handler();
						}
						this._remoteControlHandler.removeCallbacks(this._remoteControlRunnable);
						this._remoteControlHandler.postDelayed(this._remoteControlRunnable, this._remoteControlTimeout);

						this._txtChName.setText("---");
						return;
					}
					this._listener.onRemoteControlConfirm(chData);
				}
			}
		}
		catch (Exception ex) {
			
		}
		// Reached after a confirm, when nothing was entered, when there is no listener, or after
		// an exception above.
		this.setVisibility(View.GONE);
		if (this._listener != null) {
			this._listener.onRemoteControlHide();
		}
	}

	public void showByChannelId(long channelID) {
		this.showByChannelId(channelID, true);
	}

	/**
	 * Does nothing while the overlay is already visible; a non-positive or unknown id shows
	 * blanks.
	 */
	public void showByChannelId(long channelID, final boolean showOnly) {
		if (this.getVisibility() == View.VISIBLE) {
			return;
		}
		this.reset();
		ChannelData chData = null;
		if (channelID > 0) {
			chData = _global.getChannelDataContainer().getChannelById(channelID);
		}
		if (chData == null) {
			_txtChNo.setText("___");
			_txtChName.setText("---");
		}
		else {
			// Channel 7 formats as "  7" and is displayed as "__7".
			_txtChNo.setText(String.format("%3s", chData.getChannelNo()).replace(' ', '_'));
			_txtChName.setText(chData.getChannelName());
		}
		// The overlay and the show-only flag take effect 100 ms later, so until then getVisibility
		// still reports it as hidden.
		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (showOnly) {
					RemoteControlDisplay.this._showOnly = true;
				}
				RemoteControlDisplay.this.setVisibility(View.VISIBLE);
			}
		}, 100);
		this.requestFocus();
		this.requestFocusFromTouch();
	}

	public boolean readKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && this.getVisibility() == View.VISIBLE) {
			this.sendRemote();
			return true;
		}
		else {
			// Stepping keys count only while the overlay is visible, but a digit key opens it from
			// hidden.
			boolean isDirectionKeyPad = _remoteControl.isDirectionKeyPad(keyCode) && this.getVisibility() == View.VISIBLE ? true : false;
			if (isDirectionKeyPad || _remoteControl.isNumericKeyPad(keyCode)) {
				// Any entry key turns a show-only display into a real selection, so the timeout
				// will confirm it.
				this._showOnly = false;

				this.reset();
				ChannelData chData = null;
				String strChNo = _txtChNo.getText().toString();
				int channelNo = 0;
				if (isDirectionKeyPad) {
					if (!strChNo.equals("___")) {
						try {
							channelNo = Integer.parseInt(strChNo.replace("_", ""));
						}
						catch (Exception ignored) {
						}
					}
					// Zero means the field was blank or did not parse, so there is no current
					// channel to step from.
					if (channelNo != 0) {
						chData = _global.getChannelDataContainer().getChannelByChannelNo(channelNo);
					}
					if (chData != null) {
						String direction = _remoteControl.getDirection(keyCode);
						// Stepping wraps around: past the last channel goes to the first, and
						// before the first goes to the last.
						if (direction.equals("u")) {
							chData = chData.getNextChannelNo();
							if (chData == null) {
								chData = _global.getChannelDataContainer().getFirstChannelNo();
							}
						}
						else if (direction.equals("d")) {
							chData = chData.getPrevChannelNo();
							if (chData == null) {
								chData = _global.getChannelDataContainer().getLastChannelNo();
							}
						}
						channelNo = chData.getChannelNo();
						strChNo = String.format("%3s", Integer.toString(chData.getChannelNo())).replace(' ', '_');
					}
					else {
						// With no current channel, a stepping key starts at the first channel.
						chData = _global.getChannelDataContainer().getFirstChannelNo();
						if (chData != null) {
							strChNo = String.format("%3s", Integer.toString(chData.getChannelNo())).replace(' ', '_');
						}
					}
				}
				else {
					// Digits shift in from the right and only the last three are kept: "__7" plus
					// 3 gives "__73", which is cut to "_73"; adding 5 then gives "735", and adding
					// 1 gives "351".
					strChNo += Integer.toString(Util.getNumpadFromKeyCode(keyCode));
					if (strChNo.length() > 3) {
						strChNo = strChNo.substring(strChNo.length() - 3, strChNo.length());
					}
				}
				_txtChNo.setText(strChNo);

				this.setVisibility(View.VISIBLE);
				if (this._listener != null) {
					this._listener.onRemoteControlShow();
				}
				this.requestFocus();
				this.requestFocusFromTouch();

				// Shows the name for the current number, reusing the channel found while stepping,
				// or "---" when no channel matches.
				if (!strChNo.equals("___")) {
					try {
						channelNo = Integer.parseInt(strChNo.replace("_", ""));
						if (chData == null) {
							chData = _global.getChannelDataContainer().getChannelByChannelNo(channelNo);
						}
						if (chData == null) {
							_txtChName.setText("---");
						}
						else {
							_txtChName.setText(chData.getChannelName());
						}
					}
					catch (Exception ex) {
					}
				}

				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && this.getVisibility() == View.VISIBLE) {
				if (this._txtChNo.getText().toString().equals("___")) {
					if (this._remoteControlHandler != null) {
						this._remoteControlHandler.removeCallbacks(this._remoteControlRunnable);
					}
					this.setVisibility(View.GONE);
					if (this._listener != null) {
						this._listener.onRemoteControlCancel();
						this._listener.onRemoteControlHide();
					}
				}
				else {
					this._txtChNo.setText("___");
					this._txtChName.setText("---");
					if (this._remoteControlHandler == null) {
						this._remoteControlHandler = new Handler();
					}
					this._remoteControlHandler.removeCallbacks(this._remoteControlRunnable);
					this._remoteControlHandler.postDelayed(this._remoteControlRunnable, this._remoteControlTimeout);
				}

				return true;
			}
		}

		// Returning false leaves the key to the caller's own handling.
		return false;
	}

}
