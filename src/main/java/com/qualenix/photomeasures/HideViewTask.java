/*
 * Runnable that sets the given view to GONE when it runs.
 */
package com.qualenix.photomeasures;

import android.view.View;

class HideViewTask implements Runnable {

	final Editor editor;
	final View view;
	
	HideViewTask(Editor editor, View view) {
		this.editor = editor;
		this.view = view;
	}
	
	@Override
	public void run() {
		view.setVisibility(View.GONE);
	}

}
