package com.qualenix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.qualenix.photomeasures.MainApplication;

/**
 * App-wide access to the current context: each screen sets itself here when it starts or resumes.
 * Strings, the colour palette, dp conversions, messages, the display and the licence checks of
 * this lite build all go through it. Without a current activity (service thread, class-load
 * statics) the application context stands in.
 */
public class AppContextHolder {
	/**
	 * Set by each screen and never cleared here, so it can still point at a screen that has
	 * finished.
	 */
	public static Context context;

	// Purchase state of the lite build. Nothing in the app buys the full version, so only a test
	// sets it.
	static boolean purchased = false;

	// Palette by index: 0 black, 1 white, 2 yellow, 3 red, 4 blue, 5 purple, 6 orange,
	// 7 bluegreen, 8 green.
	private static final int[] palette = {
		Color.BLACK, Color.WHITE, 0xFFFFFF00, 0xFFFF0000, 0xFF0000FF,
		0xFF8000C0, 0xFFFF9900, 0xFF00A0A0, 0xFF00FF00
	};

	public static void setContext(Context newContext) {
		context = newContext;
	}

	private static Context current() {
		// The application context only while no screen has set one yet, or after setContext(null).
		return (context != null) ? context : MainApplication.getAppContext();
	}

	//----------------------------------------------------------------------------------------------

	public static String getString(int resId) {
		return current().getString(resId);
	}

	public static int getColor(int index) {
		// No range check: index must be 0 to 8, or this throws ArrayIndexOutOfBoundsException.
		return palette[index];
	}

	public static float dpToPixels(float dp) {
		// Scales by the current display density, e.g. 48 dp is 144 px at density 3.0.
		return dp * current().getResources().getDisplayMetrics().density;
	}

	public static int dpToPx(int dp) {
		// Rounded to the nearest pixel: 4 dp at density 1.5 is 6 px, 3 dp is 5 px (4.5 rounds up).
		return Math.round(dpToPixels(dp));
	}

	public static Display getDisplay() {
		return ((WindowManager) current().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static int getRotation() {
		return getDisplay().getRotation();
	}

	//----------------------------------------------------------------------------------------------

	public static void showMessage(Context target, String message) {
		showMessage(target, message, false, false);
	}

	/**
	 * A short notice as a toast, so an application context will do; longDuration keeps it up
	 * longer, centered shows it in the middle of the screen.
	 */
	public static void showMessage(Context target, String message, boolean longDuration, boolean centered) {
		Toast toast = Toast.makeText(target, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		if (centered) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	/**
	 * A dialog with the message and an OK button; a cancelable alert also goes away with back or
	 * a tap outside.
	 */
	public static void showAlert(Context target, String message, boolean cancelable) {
		// Unlike showMessage, this needs an activity as target, since a dialog needs a window.
		new AlertDialog.Builder(target)
			.setMessage(message)
			.setCancelable(cancelable)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	//----------------------------------------------------------------------------------------------

	public static void enableViews(ViewGroup group) {
		setEnabled(group, true);
	}

	public static void disableViews(ViewGroup group) {
		setEnabled(group, false);
	}

	// Every view below the group, so a hidden bar takes no taps.
	private static void setEnabled(ViewGroup group, boolean enabled) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			child.setEnabled(enabled);
			if (child instanceof ViewGroup) {
				// Recurses into nested groups; the group passed in keeps its own enabled state.
				setEnabled((ViewGroup) child, enabled);
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	/**
	 * True when the current screen is shown on a display other than the device's own.
	 */
	public static boolean isSecondaryMode() {
		return getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY;
	}

	// This is the lite build.
	public static boolean isLite() {
		return true;
	}

	// Full-version features stay locked until the full version is bought.
	public static boolean isLocked() {
		return !purchased;
	}
}
