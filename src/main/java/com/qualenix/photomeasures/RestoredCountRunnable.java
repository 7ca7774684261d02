package com.qualenix.photomeasures;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;

//--------------------------------------------------------------------------------------------------
/**
 * After a restore: tells how many photos came back, lists the records that are left (the failed
 * ones stay selected) and updates the buttons.
 */
class RestoredCountRunnable implements Runnable
{
	//--------------------------------------------------------------------------------------------------
	final DeletedEntries owner;
	final int restored;
	//--------------------------------------------------------------------------------------------------
	RestoredCountRunnable(DeletedEntries owner, int restored)
	{
		this.owner = owner;
		this.restored = restored;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void run()
	{
		// For example, 3 restored shows the kRestored text followed by " 3".
		AppContextHolder.showMessage(owner, AppContextHolder.getString(R.string.kRestored) + " " + restored, false, false);
		// Reload before expanding, so the groups opened are the ones left after the restore.
		owner.adapter.reload();
		owner.expandAllGroups();
		owner.updateButtons();
	}
}
