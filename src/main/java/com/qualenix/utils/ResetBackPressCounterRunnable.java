/*
 * When run, sets the layout's backPressCount back to zero.
 */
package com.qualenix.utils;

class ResetBackPressCounterRunnable implements Runnable {
    final BackButtonHandlerLayout layout;
    ResetBackPressCounterRunnable(BackButtonHandlerLayout layout) {
        this.layout = layout;
    }
    @Override public void run() { layout.backPressCount = 0; }
}
