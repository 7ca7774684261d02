package com.qualenix.utils;

import android.app.AlertDialog;
import android.view.View;

/**
 * Dismisses its dialog, then shows dialog 12 when positive or dialog 13 otherwise.
 */
class DialogChoiceListener implements View.OnClickListener{
    final FileBrowserActivity activity;
    final Boolean            isPositive;
    final AlertDialog        dialog;

    DialogChoiceListener(FileBrowserActivity a, Boolean positive, AlertDialog ad) {
        activity   = a;
        isPositive = positive;
        dialog     = ad;
    }
    @Override
    public void onClick(View v) {
        // isPositive must be non-null because it is unboxed here.
        if(isPositive){
            dialog.dismiss();
            activity.showDialog(12);
        } else{
            dialog.dismiss();
            activity.showDialog(13);
        }


    }
}
