/*
 * The request goes through the static DropboxManager, so it reads no state of the host activity;
 * the stored dialog is dismissed only after the request call returns.
 */
package com.qualenix.utils;

import android.app.AlertDialog;
import android.view.View;

/**
 * Starts a Dropbox connection request and dismisses the dialog.
 */
class DropboxConnectListener implements View.OnClickListener
{
	final FileBrowserActivity host;
	final AlertDialog dialog;
	
	DropboxConnectListener (FileBrowserActivity host, AlertDialog dialog)
	{
		this.host = host;
		this.dialog = dialog;	
	}
	
	@Override
	public void onClick(View v)
	{
	 DropboxManager.requestConnect();
	 dialog.dismiss();
	}
	
}
