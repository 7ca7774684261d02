package com.qualenix.utils;

import android.app.AlertDialog;
import android.view.View;

/**
 * Starts a Dropbox connection request and dismisses the dialog; nothing here signs out.
 */
class DropboxSignOutListener implements View.OnClickListener
{
	final FileBrowserActivity host;
	final AlertDialog dialog;
	
	DropboxSignOutListener (FileBrowserActivity host, AlertDialog dialog)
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
