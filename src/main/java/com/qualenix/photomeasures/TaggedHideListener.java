/*
 * Animation listener that sets its view to GONE when the animation ends, unless the view carries a
 * tag under R.id.visible.
 */
package com.qualenix.photomeasures;

import android.view.View;
import android.view.animation.Animation;

import com.qualenix.photomeasures.lite.R;

class TaggedHideListener implements Animation.AnimationListener {
	
	final Editor editor;
	final View view;
	
	TaggedHideListener(Editor editor, View view) {
		this.editor = editor;
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// A non-null tag marks the view as wanted visible, so it is kept even though its hide
		// animation ended.
		if (view.getTag(R.id.visible) == null) {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
}
