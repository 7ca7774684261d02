package com.qualenix.utils;

import android.app.Dialog;
import android.view.View;

/**
 * Asks to delete the selection first, then dismisses the dialog, matching the move and copy
 * listeners.
 */
class DismissDialogAfterDeleteRequest implements View.OnClickListener {
    final FileBrowserActivity activity;
    final Dialog dialog;
    DismissDialogAfterDeleteRequest(FileBrowserActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    /**
     * Dialog 18 is requested before this one closes; if askDeleteSelection throws, this dialog
     * stays open.
     */
    @Override public void onClick(View arg0) { activity.askDeleteSelection(); dialog.dismiss(); }
}
