package com.qualenix.utils;

/**
 * Sizes of the editor's sliding panels, in pixels: how far the selection menu and the side bars
 * move when they slide in or out. The bar width covers the widest bar, the colour bar (72dp
 * buttons and 2dp padding each side).
 */
public class LayoutMetrics {
	/**
	 * Both are converted once, when this class is first loaded, and keep that value afterwards.
	 */
	public static final float selectionMenuSize = AppContextHolder.dpToPixels(64);
	public static final float barWidth = AppContextHolder.dpToPixels(76);
}
