/*
 * Runnable that refreshes the host activity's views whenever it is posted or run.
 */
package com.qualenix.utils;

class DeferredRefreshTask implements Runnable
{
	final FileBrowserActivity host;
	
	DeferredRefreshTask (FileBrowserActivity host)
	{
		this.host = host;	
	}
	
	@Override
	public void run() 
	{
       host.updateViews();
	}
}
