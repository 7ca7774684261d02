/*
 * Animation listener that hides the editor's selection menu when an animation ends, unless the
 * editor marks the menu as visible again.
 */
package com.qualenix.photomeasures;

import android.view.View;
import android.view.animation.Animation;

class EditorHideListener implements Animation.AnimationListener {

	final Editor editor;
	
	EditorHideListener(Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// If the menu was shown again while the hide animation was still running,
		// selectionMenuVisible is set, so the view is left visible.
		if (!editor.selectionMenuVisible) {
			editor.selectionMenu.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
}
