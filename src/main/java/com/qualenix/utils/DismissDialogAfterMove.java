package com.qualenix.utils;

import android.app.Dialog;
import android.view.View;

/**
 * Moves the selection here, then dismisses the dialog; the move runs while the dialog is still
 * shown.
 */
class DismissDialogAfterMove implements View.OnClickListener {
    final FileBrowserActivity activity;
    final Dialog dialog;
    DismissDialogAfterMove(FileBrowserActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View arg0) {
        activity.moveSelection();
        // Reached only after moveSelection returns; an exception from it leaves the dialog open.
        dialog.dismiss();
    }
}
