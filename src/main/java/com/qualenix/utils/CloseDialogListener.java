/*
 * Click handler that dismisses the alert dialog passed to its constructor, with no other effect on
 * the host activity.
 */
package com.qualenix.utils;

import android.app.AlertDialog;
import android.view.View;

class CloseDialogListener implements View.OnClickListener
{
	final FileBrowserActivity host;
	final AlertDialog dialog;
	
	CloseDialogListener (FileBrowserActivity host, AlertDialog dialog)
	{
		this.host = host;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) 
	{
		dialog.dismiss();
	}
	
}
