/*
 * Animation listener for the export bar container; it acts only when the animation ends, setting
 * the container to GONE.
 */
package com.qualenix.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Same as HideViewOnAnimationEnd but governed by keepExportBarVisible, so two containers can animate
 * out independently.
 */
class HideExportBarOnAnimationEnd implements Animation.AnimationListener {
    final FileBrowserActivity activity;
    final ViewGroup container;
    HideExportBarOnAnimationEnd(FileBrowserActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }
    @Override public void onAnimationEnd(Animation animation) {
        // The flag is checked at the end rather than the start, so setting keepExportBarVisible
        // while the animation runs keeps the container visible.
        if (!activity.keepExportBarVisible)
            container.setVisibility(View.GONE);
    }
    @Override public void onAnimationRepeat(Animation arg0) { }
    @Override public void onAnimationStart(Animation arg0) { }
}
