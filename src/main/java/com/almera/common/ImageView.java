/*
 * Keeps the last bitmap given through setImageBitmap so it can recycle it; images set in any other
 * way are not tracked.
 */
package com.almera.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * An image view that recycles the bitmaps given to it: on recycle(), and by itself when a new
 * bitmap replaces the old one unless auto recycle is off.
 */
public class ImageView extends android.widget.ImageView {
	private Bitmap _bitmap;
	private boolean _autoRecycle = true;

	public ImageView(Context context) {
		super(context);
	}

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAutoRecycle(boolean autoRecycle) {
		_autoRecycle = autoRecycle;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		Bitmap old = _bitmap;
		_bitmap = bm;
		super.setImageBitmap(bm);
		// The old bitmap is recycled only after the view has switched to the new one, and not when
		// the same bitmap is set again; with auto recycle on, callers must stop using a bitmap
		// once it is replaced.
		if (_autoRecycle && old != null && old != bm && !old.isRecycled()) {
			old.recycle();
		}
	}

	public void recycle() {
		if (_bitmap != null) {
			Bitmap old = _bitmap;
			_bitmap = null;
			// The drawable is cleared before recycling so the view never draws a recycled bitmap.
			setImageDrawable(null);
			if (!old.isRecycled()) {
				old.recycle();
			}
		}
	}
}
