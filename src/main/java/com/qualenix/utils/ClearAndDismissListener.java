/*
 * Click handler that empties the host activity's export selection and then closes the dialog it
 * was built with.
 */
package com.qualenix.utils;

import android.app.Dialog;
import android.view.View;

class ClearAndDismissListener implements View.OnClickListener
{
	final FileBrowserActivity host;
	final Dialog dialog;
	
	ClearAndDismissListener (FileBrowserActivity host, Dialog dialog)
	{
		this.host = host;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		host.exportSelection.clear();
		dialog.dismiss();
	}
	
}
