/*
 * Wraps DeletedEntries.expandAllGroups in a Runnable, so the call can be queued to run later
 * rather than at once.
 */
package com.qualenix.photomeasures;

//--------------------------------------------------------------------------------------------------
/**
 * Opens every group of the deleted photos list.
 */
class ExpandGroupsRunnable implements Runnable
{
	//--------------------------------------------------------------------------------------------------
	final DeletedEntries owner;
	//--------------------------------------------------------------------------------------------------
	ExpandGroupsRunnable(DeletedEntries owner)
	{
		// Holds the screen until the task runs.
		this.owner = owner;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void run()
	{
		owner.expandAllGroups();
	}
}
