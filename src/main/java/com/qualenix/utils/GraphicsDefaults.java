package com.qualenix.utils;

import android.graphics.Matrix;

/**
 * Shared drawing defaults: the outline width of the shapes' handles, in pixels, and the identity
 * matrix a bitmap is drawn with at its own size and place.
 */
public class GraphicsDefaults {
	/**
	 * Evaluated once, when the class is first used.
	 */
	public static final float strokeWidth = AppContextHolder.dpToPixels(1.5f);
	/**
	 * One instance is shared by all drawing, so it must stay the identity and never be modified.
	 */
	public static final Matrix bitmapMatrix = new Matrix();
}
