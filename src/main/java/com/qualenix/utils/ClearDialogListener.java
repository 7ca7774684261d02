/*
 * Click handler that clears the activity's export selection and then dismisses the dialog it was
 * built with, so the clearing happens before the dialog closes.
 */
package com.qualenix.utils;

import android.app.Dialog;
import android.view.View;

class ClearDialogListener implements View.OnClickListener {
    final FileBrowserActivity activity;
    final Dialog              dialog;

    ClearDialogListener(FileBrowserActivity a, Dialog dialog){
        activity       = a;
        this.dialog    = dialog;
    }
    @Override
    public void onClick(View v) {
        activity.exportSelection.clear();
        dialog.dismiss();
    }
}
