/*
 * Stores the application context in a static field at process start; getAppContext returns null
 * until onCreate has run.
 */
package com.qualenix.photomeasures;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {
	private static Context appContext;

	public static Context getAppContext() {
		return MainApplication.appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MainApplication.appContext = getApplicationContext();
	}
}
