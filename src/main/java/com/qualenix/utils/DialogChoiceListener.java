package com.qualenix.utils;

import android.app.AlertDialog;
import android.view.View;

/**
 * Dismisses its dialog, then shows the rename dialog (12) or else the new folder dialog (13).
 */
class DialogChoiceListener implements View.OnClickListener{
    final FileBrowserActivity activity;
    final Boolean            isRename;
    final AlertDialog        dialog;

    DialogChoiceListener(FileBrowserActivity a, Boolean rename, AlertDialog ad) {
        activity   = a;
        isRename   = rename;
        dialog     = ad;
    }
    @Override
    public void onClick(View v) {
        // isRename must be non-null because it is unboxed here.
        if(isRename){
            dialog.dismiss();
            activity.showDialog(12);
        } else{
            dialog.dismiss();
            activity.showDialog(13);
        }


    }
}
