package com.qualenix.utils;

import android.util.Log;

/**
 * Errors the app catches are reported here instead of thrown: they are logged, and reporting
 * never throws itself.
 */
public class ErrorReporter {
	private static final String TAG = "ErrorReporter";

	public static void report(Throwable error) {
		try {
			// String.valueOf keeps a null error from throwing while the message is built.
			Log.e(TAG, String.valueOf(error), error);
		} catch (Throwable ignored) {
			// A failing log must not turn a reported error into a crash.
		}
	}
}
