package com.qualenix.utils;

import android.view.animation.AlphaAnimation;

/**
 * Runs when the grid's fade-out ends: reloads the grid for the current folder and fades it in.
 */
class FadeOutRunnable implements Runnable {
    final Files owner;
    final Files files;
    FadeOutRunnable(Files owner, Files files) {
        this.owner = owner;
        this.files = files;
    }
    @Override public void run() {
        files.refresh();
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(200);
        // Any animation left on the container is dropped before the 200 ms fade-in from 0 to 1
        // starts.
        files.container.clearAnimation();
        files.container.startAnimation(animation);
    }
}
