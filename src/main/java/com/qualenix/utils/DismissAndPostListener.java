/*
 * Dialog button handler that dismisses the dialog and then schedules the activity's delayedTask on
 * its handler to run 200 ms later.
 */
package com.qualenix.utils;

import android.content.DialogInterface;

class  DismissAndPostListener implements DialogInterface.OnClickListener {
    final FileBrowserActivity activity;

    DismissAndPostListener(FileBrowserActivity a){
        activity = a;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.handler.postDelayed(activity.delayedTask, 200);
    }
}
