package com.qualenix.utils;

import android.view.View;
import android.view.animation.Animation;

/**
 * End of a drop animation: the overlay copy leaves the layer; the source shows again, or, when the
 * entry moved, both lists are rebuilt.
 */
class AnimationEndListener implements Animation.AnimationListener {
    final FileBrowserOverlay layer;
    final FileItemView overlay;
    final Boolean shrinkAway;
    final FileItemView source;
    final Boolean moved;
    AnimationEndListener(FileBrowserOverlay layer, FileItemView overlay, Boolean shrinkAway,
            FileItemView source, Boolean moved) {
        this.layer = layer;
        this.overlay = overlay;
        this.shrinkAway = shrinkAway;
        this.source = source;
        this.moved = moved;
    }
    @Override public void onAnimationEnd(Animation animation) {
        overlay.clearAnimation();
        layer.removeView(overlay);
        // The layer's children and its overlayViews list both drop the copy, so the two stay in
        // step.
        layer.overlayViews.remove(overlay);
        source.browser.activity.activeItems.remove(source);
        // A moved source is not made visible again; updateViews rebuilds both lists from the model
        // instead.
        if (moved)
            source.browser.activity.updateViews();
        else
            source.setVisibility(View.VISIBLE);
    }
    @Override public void onAnimationRepeat(Animation animation) { }
    @Override public void onAnimationStart(Animation animation) { }
}
