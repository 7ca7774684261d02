package com.qualenix.photomeasures;

import android.app.AlertDialog;
import android.view.View;

/**
 * Applies the primitive editor's changes before closing, so they take effect even though the
 * dialog is dismissed.
 */
class ConfirmClickListener implements View.OnClickListener {

	final Editor editor;
	final AlertDialog dialog;

	ConfirmClickListener(Editor forEditor, final AlertDialog forDialog)
	{
		this.editor = forEditor;
		this.dialog = forDialog;
	}

	@Override
	public void onClick(View view)
	{
		this.editor.primitiveEditor.applyChanges();
		this.dialog.dismiss();
		return;
	}

}
