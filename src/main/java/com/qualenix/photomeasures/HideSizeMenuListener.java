/*
 * Forwards every click to the held editor's onHideSizeMenu, passing along the clicked view.
 */
package com.qualenix.photomeasures;

import android.view.View;

class HideSizeMenuListener implements View.OnClickListener
{
	final Editor editor;
	
	HideSizeMenuListener(Editor ctx)
	{
		this.editor = ctx;
	}
	
	@Override
	public void onClick(View view)
	{
		editor.onHideSizeMenu(view);
	}
}
