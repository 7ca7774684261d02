package com.qualenix.photomeasures;

/**
 * Posted by Settings after a Dropbox change; redraws the Dropbox rows once the sign-in or sign-out
 * has had time to finish.
 */
class DropboxRefreshTask implements Runnable {
	final Settings owner;

	DropboxRefreshTask(Settings owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Redraws from whatever state the Dropbox change has reached when this runs.
		owner.refreshDropboxState();
	}
}
