/*
 * On the UI thread after a successful import, reloads the files, refreshes title and list, then
 * opens the editor 300 ms later.
 */
package com.qualenix.utils;

import android.os.Handler;

class RefreshThenLaunchRunnable implements Runnable {
    final ImportPhotoRunnable parent;
    RefreshThenLaunchRunnable(ImportPhotoRunnable parent) {
        this.parent = parent;
    }
    @Override public void run() {
        parent.activity.files.reload();
        parent.activity.refreshTitle();
        parent.activity.refreshList();
        new Handler().postDelayed(new LaunchEditorRunnable(this), 300);
    }
}
