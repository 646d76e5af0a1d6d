/*
 * Static helpers for time, storage and device details, bitmap decoding and colour filtering, short
 * slide animations, key codes, layout inflation and registering receivers with the export flag
 * that newer platforms require.
 */
package com.almera.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * Small helpers shared by the screens, adapters and the database classes.
 */
public final class Util {
	private static final int SLIDE_DURATION = 300;

	private Util() {
	}

	/** Seconds since 1970; the caches add their freshness windows in seconds to it. */
	/** Registers a receiver for the app's own broadcasts; from API 33 other apps' are kept out. */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// API 33 is where the not-exported flag is passed; older versions take the two-argument
		// form.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static long getCurrentUnixTimestamp() {
		// Integer division truncates, so e.g. 5,999 ms gives 5.
		return System.currentTimeMillis() / 1000;
	}

	public static long getAvailableInternalDiskSpace() {
		// Bytes free to the app on the partition that holds the data directory.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBytes();
	}

	public static String getDeviceName() {
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already begins with it; the comparison is case
		// sensitive.
		if (model.startsWith(Build.MANUFACTURER)) {
			return model;
		}
		return Build.MANUFACTURER + " " + model;
	}

	public static String getOsReleaseVersion() {
		return Build.VERSION.RELEASE;
	}

	public static Bitmap binaryToBitmap(byte[] data) {
		// Needs a non-null array; returns null when the bytes do not decode.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Bitmap bitmapToGrayscale(Bitmap src) {
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps each pixel to its luminance and keeps its alpha.
		matrix.setSaturation(0);
		return drawFiltered(src, matrix);
	}

	static Bitmap drawFiltered(Bitmap src, ColorMatrix matrix) {
		// Draws into a new ARGB_8888 bitmap of the same size, so the source stays unchanged and
		// the caller owns the result.
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(out).drawBitmap(src, 0, 0, paint);
		return out;
	}

	/** Slides the view up into place from toYDelta below its position. */
	public static void animationSlideToTop(View view, int toYDelta) {
		// Starts one view height below and ends at toYDelta; e.g. height 200 and toYDelta 0 slide
		// the view up 200 px into place over 300 ms. Without fill-after, the view is drawn at its
		// layout position once the animation ends.
		TranslateAnimation anim = new TranslateAnimation(0, 0, view.getHeight(), toYDelta);
		anim.setDuration(SLIDE_DURATION);
		view.startAnimation(anim);
	}

	/** Slides the view by toYDelta over duration ms and keeps it where it ends. */
	public static void animationSlideToTop(View view, int duration, int toYDelta) {
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, toYDelta);
		anim.setDuration(duration);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	public static void animationSlideToBottom(View view) {
		// Ends one view height lower, after which the view is drawn back at its layout position
		// unless the caller hides it.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, view.getHeight());
		anim.setDuration(SLIDE_DURATION);
		view.startAnimation(anim);
	}

	public static Point getScreenSize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public static int getNumpadFromKeyCode(int keyCode) {
		// KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_7 gives 7; any other key gives a
		// value outside 0 to 9.
		return keyCode - KeyEvent.KEYCODE_0;
	}

	public static View inflate(Context context, int layoutId) {
		// With no parent, the root's layout params from the XML are not applied.
		return LayoutInflater.from(context).inflate(layoutId, null);
	}
}
