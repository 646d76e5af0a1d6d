/*
 * Turns the hue of a bitmap by drawing it through a colour matrix into a new bitmap, leaving the
 * source as it was.
 */
package com.almera.common;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/**
 * Colour changes of bitmaps.
 */
public final class GraphicsUtils {
	private GraphicsUtils() {
	}

	/** A new copy of src with its hue turned by the given degrees. */
	public static Bitmap hue(Bitmap src, float degrees) {
		double angle = Math.toRadians(degrees);
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);
		// Luminance weights, so the rotation keeps brightness. At 0 degrees c is 1 and s is 0, so
		// the first row becomes 1, 0, 0 and the matrix is the identity; alpha passes through
		// unchanged.
		float lr = 0.213f, lg = 0.715f, lb = 0.072f;
		ColorMatrix matrix = new ColorMatrix(new float[] {
				lr + c * (1 - lr) + s * -lr, lg + c * -lg + s * -lg, lb + c * -lb + s * (1 - lb), 0, 0,
				lr + c * -lr + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb + c * -lb + s * -0.283f, 0, 0,
				lr + c * -lr + s * -(1 - lr), lg + c * -lg + s * lg, lb + c * (1 - lb) + s * lb, 0, 0,
				0, 0, 0, 1, 0 });
		return Util.drawFiltered(src, matrix);
	}
}
