/*
 * Click handler that commits the host activity's export selection, then dismisses the dialog it
 * was constructed with.
 */
package com.qualenix.utils;

import android.app.Dialog;
import android.view.View;

class DialogActionListener implements View.OnClickListener
{
	final FileBrowserActivity host;
	final Dialog dialog;
	
	DialogActionListener (FileBrowserActivity host, Dialog dialog)
	{
		this.host = host;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		host.exportSelection.commit();
		dialog.dismiss();
	}
	
}
