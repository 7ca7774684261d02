/*
 * Click handler whose only effect is dismissing the alert dialog handed to its constructor; the
 * host reference is just stored.
 */
package com.qualenix.utils;

import android.app.AlertDialog;
import android.view.View;

class DismissAlertListener implements View.OnClickListener
{
	final FileBrowserActivity host;
	final AlertDialog dialog;
	
	DismissAlertListener (FileBrowserActivity host, AlertDialog dialog)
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
