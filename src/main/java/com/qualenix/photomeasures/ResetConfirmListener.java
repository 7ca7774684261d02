package com.qualenix.photomeasures;

import android.app.AlertDialog;
import android.view.View;

import com.qualenix.utils.DropboxManager;

/**
 * Confirms the Dropbox reset: the service rebuilds its index and synchronizes everything again.
 */
class ResetConfirmListener implements View.OnClickListener {
	final AlertDialog dialog;

	ResetConfirmListener(Settings owner, AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Only sends the request; the dialog closes at once without waiting.
		DropboxManager.requestReset();
		dialog.dismiss();
	}
}
