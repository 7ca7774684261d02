/*
 * Dialog button listener that closes the file browser and, on newer platforms, every activity
 * beneath it in its task.
 */
package com.qualenix.utils;

import android.content.DialogInterface;
import android.os.Build;

/** Finishes the activity and, where supported, its whole task. */
class FinishAffinityClickListener implements DialogInterface.OnClickListener {
    final FileBrowserActivity activity;
    FinishAffinityClickListener(FileBrowserActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // finishAffinity arrived in API 16; older versions close only this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            activity.finishAffinity();
        else
            activity.finish();
    }
}
