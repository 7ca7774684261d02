/*
 * Click handler that commits the activity's export selection and then dismisses the dialog it
 * holds, so the commit always runs before the dialog closes.
 */
package com.qualenix.utils;

import android.app.Dialog;
import android.view.View;

class CommitDialogListener implements View.OnClickListener {
    final FileBrowserActivity activity;
    final Dialog              dialog;

    CommitDialogListener(FileBrowserActivity a, Dialog dialog){
        activity       = a;
        this.dialog    = dialog;
    }
    @Override
    public void onClick(View v) {
        activity.exportSelection.commit();
        dialog.dismiss();
    }
}
