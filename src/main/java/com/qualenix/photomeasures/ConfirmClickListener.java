package com.qualenix.photomeasures;

import android.app.AlertDialog;
import android.view.View;

/**
 * The delete dialog's OK button: deletes the selected shape, then the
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
		this.editor.primitiveEditor.deleteSelected();
		this.dialog.dismiss();
		return;
	}

}
