package com.qualenix.utils;

/** Checks again every 100 ms while loading, then schedules the completion task. */
class DelayedCheckRunnable implements Runnable {
    final FileBrowserActivity activity;
    DelayedCheckRunnable(FileBrowserActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        // Re-posts the shared checkRunnable rather than this instance, so polling continues
        // through whatever the activity holds.
        if (activity.isLoading())
            activity.rootView.postDelayed(activity.checkRunnable,100);
        else
            activity.scheduler.schedule(activity.completionTask);
    }
}
