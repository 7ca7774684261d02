package com.qualenix.utils;

/**
 * Touch sizes on screen, in pixels: the radius a tap may miss a shape by, the drawn handles'
 * radius, the drag that starts a direction and the step between drag samples.
 */
public class TouchMetrics {
	/**
	 * Converted once, when the class first loads; a later change of screen density is not picked
	 * up.
	 */
	public static final float touchRadius = AppContextHolder.dpToPixels(24);
	public static final float handleRadius = AppContextHolder.dpToPixels(6);
	public static final float dragStartDistance = AppContextHolder.dpToPixels(10);
	public static final float dragSampleDistance = AppContextHolder.dpToPixels(4);
}
