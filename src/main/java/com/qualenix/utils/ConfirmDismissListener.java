/*
 * Click handler that calls the host's confirmAction first and dismisses the dialog only after that
 * call returns.
 */
package com.qualenix.utils;

import android.app.AlertDialog;
import android.view.View;

class ConfirmDismissListener implements View.OnClickListener
{
	final FileBrowserActivity host;
	final AlertDialog dialog;
	
	ConfirmDismissListener (FileBrowserActivity host, AlertDialog dialog)
	{
		this.host = host;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) 
	{
    	host.confirmAction();
		dialog.dismiss();
	}
}
