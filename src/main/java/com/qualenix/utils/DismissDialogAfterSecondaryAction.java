package com.qualenix.utils;

import android.app.Dialog;
import android.view.View;

/**
 * Runs the activity's secondary action first, then dismisses the dialog, matching the primary and
 * tertiary listeners.
 */
class DismissDialogAfterSecondaryAction implements View.OnClickListener {
    final FileBrowserActivity activity;
    final Dialog dialog;
    DismissDialogAfterSecondaryAction(FileBrowserActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override public void onClick(View arg0) { activity.onSecondaryAction(); dialog.dismiss(); }
}
