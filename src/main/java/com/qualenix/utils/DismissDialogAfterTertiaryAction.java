package com.qualenix.utils;

import android.app.Dialog;
import android.view.View;

/**
 * Runs the activity's tertiary action first, then dismisses the dialog, matching the primary and
 * secondary listeners.
 */
class DismissDialogAfterTertiaryAction implements View.OnClickListener {
    final FileBrowserActivity activity;
    final Dialog dialog;
    DismissDialogAfterTertiaryAction(FileBrowserActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override public void onClick(View arg0) { activity.onTertiaryAction(); dialog.dismiss(); }
}
