package com.qualenix.photomeasures;

import android.view.View;

//--------------------------------------------------------------------------------------------------
/**
 * Minus key of the custom keyboard row in EditMeasure and EditAngle; forwards to the screen's handler.
 */
class MinusKeyListener implements View.OnClickListener
{
	//--------------------------------------------------------------------------------------------------
	final BaseActivity owner;
	//--------------------------------------------------------------------------------------------------
	MinusKeyListener(BaseActivity owner)
	{
		// The EditMeasure or EditAngle screen holding the row, typed as BaseActivity so one
		// listener serves both.
		this.owner = owner;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onClick(View v)
	{
		// Passes the pressed key's view to the screen's handler unchanged.
		owner.onButtonMinus(v);
	}
}
