/*
 * Click listener that passes the clicked view to the activity's onUpgrade.
 */
package com.qualenix.utils;

import android.view.View;

class UpgradeClickListener implements View.OnClickListener {
    final FileBrowserActivity activity;
    UpgradeClickListener(FileBrowserActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View arg0) {
        activity.onUpgrade(arg0);
    }
}
