package com.qualenix.utils;

import android.app.Dialog;
import android.view.View;

/**
 * Runs the activity's primary action, then dismisses the dialog; the action runs while the dialog
 * is still shown.
 */
class DismissDialogAfterPrimaryAction implements View.OnClickListener {
    final FileBrowserActivity activity;
    final Dialog dialog;
    DismissDialogAfterPrimaryAction(FileBrowserActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View arg0) {
        activity.onPrimaryAction();
        dialog.dismiss();
    }
}
