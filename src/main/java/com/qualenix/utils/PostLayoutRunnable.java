package com.qualenix.utils;

/**
 * Posted after a layout: keeps an overlay where it was on screen, now measured from its target
 * view, which the layout may have moved.
 */
class PostLayoutRunnable implements Runnable {
    final FileBrowserOverlay layer;
    final FileItemView target;
    final Offset absolutePosition;
    PostLayoutRunnable(FileBrowserOverlay layer, FileItemView target, Offset absolutePosition) {
        this.layer = layer;
        this.target = target;
        this.absolutePosition = absolutePosition;
    }
    @Override public void run() {
        // The offset is the saved window position minus the target's new one. For example,
        // (300,500) and (100,400) give (200,100).
        layer.updateOverlay(Offset.subtract(absolutePosition, Offset.positionOf(target)), target);
    }
}
