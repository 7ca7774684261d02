/*
 * Waits for the editor image view's first global layout, unregisters itself so it runs once,
 * stores the view's size in Primitive.originPoint, then calls onScreenRotated.
 */
package com.qualenix.photomeasures;

import android.view.ViewTreeObserver;

class LayoutSizeListener
implements ViewTreeObserver.OnGlobalLayoutListener {

	final Editor editor;

	LayoutSizeListener(Editor editor)
	{
		this.editor = editor;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onGlobalLayout()
	{
		this.editor.imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

		Primitive.originPoint.set(this.editor.imageView.getWidth(), this.editor.imageView.getHeight());

		this.editor.onScreenRotated();
	}

}
