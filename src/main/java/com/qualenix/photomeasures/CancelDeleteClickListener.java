package com.qualenix.photomeasures;

import android.app.AlertDialog;
import android.view.View;

/**
 * The delete dialog's cancel button: closes the dialog and keeps the selection; editor is not
 * used.
 */
class CancelDeleteClickListener implements View.OnClickListener {

	final Editor editor;
	final AlertDialog dialog;

	CancelDeleteClickListener(Editor forEditor, final AlertDialog forDialog)
	{
		this.editor = forEditor;
		this.dialog = forDialog;
	}

	@Override
	public void onClick(View view)
	{
		// This only dismisses the dialog. deleteSelected is never called, so the shape stays
		// selected.
		this.dialog.dismiss();
		return;
	}

}
