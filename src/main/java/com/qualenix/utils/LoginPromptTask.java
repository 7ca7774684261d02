package com.qualenix.utils;

import android.app.Activity;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.qualenix.photomeasures.lite.R;

/**
 * Runs on the UI thread: shows why sign-in is needed, then opens the Dropbox sign-in. Its result is
 * read back by DropboxManager.requestFinishAuth when the activity resumes.
 */
class LoginPromptTask implements Runnable
{
	final DropboxManager host;
	final Activity activity;
	final String message;

	LoginPromptTask(DropboxManager host, Activity activity, String message)
	{
		this.host = host;
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run()
	{
		// The reason is shown first, as a long toast, so it is on screen as the sign-in opens.
		// Toast needs the UI thread.
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		// The manifest's AuthActivity scheme is "db-" plus this key
		Auth.startOAuth2Authentication(activity, activity.getString(R.string.dropbox_app_key));
	}
}
