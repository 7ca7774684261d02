package com.qualenix.photomeasures;

import android.app.AlertDialog;
import android.view.View;

/**
 * Closes the dialog and discards the edits; editor is not used.
 */
class CancelClickListener3 implements View.OnClickListener {

	final Editor editor;
	final AlertDialog dialog;

	CancelClickListener3(Editor forEditor, final AlertDialog forDialog)
	{
		this.editor = forEditor;
		this.dialog = forDialog;
	}

	@Override
	public void onClick(View view)
	{
		this.dialog.dismiss();
		return;
	}

}
