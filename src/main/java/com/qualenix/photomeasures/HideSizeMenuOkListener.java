/*
 * Forwards every click to the held editor's onHideSizeMenu, the same handler HideSizeMenuListener
 * calls.
 */
package com.qualenix.photomeasures;

import android.view.View;

class HideSizeMenuOkListener implements View.OnClickListener
{
	final Editor editor;
	
	HideSizeMenuOkListener(Editor ctx)
	{
		this.editor = ctx;
	}
	
	@Override
	public void onClick(View view)
	{
		editor.onHideSizeMenu(view);
	}
}
