package com.qualenix.photomeasures;

import android.view.View;

//--------------------------------------------------------------------------------------------------
/**
 * Slash key of the custom keyboard row in EditMeasure and EditAngle; forwards to the screen's handler.
 */
class SlashKeyListener implements View.OnClickListener
{
	//--------------------------------------------------------------------------------------------------
	final BaseActivity owner;
	//--------------------------------------------------------------------------------------------------
	SlashKeyListener(BaseActivity owner)
	{
		// The EditMeasure or EditAngle screen holding the row, typed as BaseActivity so one
		// listener serves both.
		this.owner = owner;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onClick(View v)
	{
		// Passes the pressed key's view to the screen's handler unchanged.
		owner.onButtonSlash(v);
	}
}
