package com.qualenix.photomeasures;

import android.app.AlertDialog;
import android.view.View;

import com.qualenix.utils.DropboxManager;

/**
 * Confirms the Dropbox sign-out. The service clears the link in the background, so the Dropbox rows
 * are redrawn after the same 2 s delay as a sign-in.
 */
class LogoutConfirmListener implements View.OnClickListener {
	final Settings owner;
	final AlertDialog dialog;

	LogoutConfirmListener(Settings owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		DropboxManager.requestLogout();
		dialog.dismiss();
		// Removing first leaves only one pending refresh if a refresh was already queued.
		owner.dropboxHandler.removeCallbacks(owner.dropboxRefresher);
		owner.dropboxHandler.postDelayed(owner.dropboxRefresher, 2000);
	}
}
