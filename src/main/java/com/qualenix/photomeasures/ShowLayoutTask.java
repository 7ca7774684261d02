/*
 * Runnable that makes the editor's magnifierView visible when it runs, reading the field at run
 * time.
 */
package com.qualenix.photomeasures;

import android.view.View;

class ShowLayoutTask implements Runnable {

	final Editor editor;
	
	ShowLayoutTask(Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public void run() {
		editor.magnifierView.setVisibility(View.VISIBLE);
	}

}
