package com.qualenix.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Animation listener that hides the given container once its animation ends, unless the activity's
 * keepOrganizeBarVisible flag says it must stay shown.
 */
class HideViewOnAnimationEnd implements Animation.AnimationListener {
    final FileBrowserActivity activity;
    final ViewGroup container;
    HideViewOnAnimationEnd(FileBrowserActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }
    @Override public void onAnimationEnd(Animation animation) {
        // The flag is read at end time, so setting it while the animation runs cancels the hide.
        if (!activity.keepOrganizeBarVisible)
            container.setVisibility(View.GONE);
    }
    @Override public void onAnimationRepeat(Animation arg0) { }
    @Override public void onAnimationStart(Animation arg0) { }
}
