package com.qualenix.utils;

import android.app.Dialog;
import android.view.View;

/**
 * Copies the selection here first, then dismisses the dialog, matching the move and delete
 * listeners.
 */
class DismissDialogAfterCopy implements View.OnClickListener {
    final FileBrowserActivity activity;
    final Dialog dialog;
    DismissDialogAfterCopy(FileBrowserActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    /**
     * The copy runs first; if copySelection throws, the dialog stays open.
     */
    @Override public void onClick(View arg0) { activity.copySelection(); dialog.dismiss(); }
}
