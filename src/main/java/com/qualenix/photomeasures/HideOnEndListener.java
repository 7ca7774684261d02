/*
 * Animation listener that sets its view to GONE when the animation ends. The view then takes no
 * layout space and receives no touches. The other callbacks do nothing.
 */
package com.qualenix.photomeasures;

import android.view.View;
import android.view.animation.Animation;

class HideOnEndListener implements Animation.AnimationListener {
	
	final Editor editor;
	final View view;
	
	HideOnEndListener(Editor editor, View view) {
		this.editor = editor;
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}	
	
}
