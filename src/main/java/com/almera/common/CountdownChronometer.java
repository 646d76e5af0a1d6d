/*
 * Shows the time left until the base, refreshed once a second by a runnable the view posts to
 * itself. start and stop set the _running flag that decides whether the runnable posts itself
 * again, and setBase redraws at once.
 */
package com.almera.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counts down to a wall-clock time (epoch ms) once a second, showing hours, minutes and
 * seconds left through the custom format.
 */
public class CountdownChronometer extends TextView {
	private long _base;
	private String _format = "%1$02d:%2$02d:%3$02d";
	private boolean _running;

	private final Runnable _tick = new Runnable() {
		@Override
		public void run() {
			updateText();
			if (_running) {
				postDelayed(this, 1000);
			}
		}
	};

	public CountdownChronometer(Context context) {
		super(context);
	}

	public CountdownChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CountdownChronometer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCustomChronoFormat(String format) {
		_format = format;
	}

	public void setBase(long base) {
		_base = base;
		updateText();
	}

	public void start() {
		_running = true;
		// Removing a pending tick first keeps repeated start calls from running two loops that
		// each post again.
		removeCallbacks(_tick);
		post(_tick);
	}

	public void stop() {
		_running = false;
		removeCallbacks(_tick);
	}

	private void updateText() {
		// Whole seconds left, floored at zero so a past base shows zeros; e.g. 3,725,400 ms left
		// gives 3725 s, which the default format shows as 01:02:05. The tick keeps running after
		// zero is reached.
		long left = Math.max(0, (_base - System.currentTimeMillis()) / 1000);
		setText(String.format(_format, left / 3600, (left / 60) % 60, left % 60));
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes the pending tick so it stops firing for a view that has left the window.
		stop();
		super.onDetachedFromWindow();
	}
}
