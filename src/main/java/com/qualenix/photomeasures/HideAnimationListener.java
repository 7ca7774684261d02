/*
 * Hides the editor's size menu only when the animation ends, so the menu stays visible while the
 * animation plays and is then removed from layout.
 */
package com.qualenix.photomeasures;

import android.view.View;
import android.view.animation.Animation;

class HideAnimationListener implements Animation.AnimationListener {
    final Editor owner;

    HideAnimationListener(Editor owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.sizeMenu.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {            }

    @Override
    public void onAnimationStart(Animation animation) {}
}
