package com.qualenix.photomeasures;

import android.widget.Button;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.DropboxManager;

/**
 * Posted 1.5 s after the Synchronize tap: hands the sync to DropboxManager, which runs it in the
 * background, and gives the button back its idle label with no progress icon, so it can be tapped
 * again.
 */
class SyncCompleteTask implements Runnable {
	final Settings owner;

	SyncCompleteTask(Settings owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		DropboxManager.requestSyncStart();
		// Cleared when the sync is handed over, so a tap during the background sync is accepted
		// again.
		owner.synchronizing = false;
		Button synchronizeButton = (Button)owner.findViewById(R.id.dropbox_synchronize);
		synchronizeButton.setText(R.string.kSynchronize);
		// Four zeros remove every compound drawable, the progress icon included.
		synchronizeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
}
