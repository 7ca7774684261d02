package com.qualenix.utils;

/**
 * Sizes of the editor's sliding panels, in pixels: how far the selection menu and the side bars
 * move when they slide in or out.
 */
public class LayoutMetrics {
	public static final float selectionMenuSize = AppContextHolder.dpToPixels(64);
	public static final float barWidth = AppContextHolder.dpToPixels(64);
}
