package com.qualenix.photomeasures;

import android.app.AlertDialog;
import android.view.View;

/**
 * Closes a Settings dialog and does nothing else: the logout and reset cancel buttons and the legal
 * notice's OK.
 */
class DismissListener implements View.OnClickListener {
	final AlertDialog dialog;

	DismissListener(Settings owner, AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Only closes the dialog. Nothing the dialog offered is applied.
		dialog.dismiss();
	}
}
