package com.qualenix.utils;

import android.view.View;

/**
 * Remembers the view tapped last, whichever list or editor it belongs to.
 */
public class EntryTapTracker {
	/**
	 * Only the most recent view is kept; each call replaces it, null included.
	 */
	private static View lastTapped;

	public static void track(View view) {
		lastTapped = view;
	}
}
