package com.qualenix.utils;

/**
 * Posted 120 s after each sync step starts; a step that stalls ends the sync.
 */
class TimeoutTask implements Runnable
{
	final DropboxManager host;

	TimeoutTask(DropboxManager host)
	{
		this.host = host;
	}

	@Override
	public void run()
	{
		// Ends the whole sync, not only the stalled step.
		host.finishSync();
	}
}
