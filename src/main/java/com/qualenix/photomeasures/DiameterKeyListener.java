package com.qualenix.photomeasures;

import android.view.View;

//--------------------------------------------------------------------------------------------------
/**
 * Diameter key of the custom keyboard row in EditMeasure and EditAngle; forwards to the screen's handler.
 */
class DiameterKeyListener implements View.OnClickListener
{
	//--------------------------------------------------------------------------------------------------
	final BaseActivity owner;
	//--------------------------------------------------------------------------------------------------
	DiameterKeyListener(BaseActivity owner)
	{
		this.owner = owner;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onClick(View v)
	{
		// The diameter key goes through the same path as the other custom keys. The sign lands in
		// whichever field is focused, or nowhere when none is.
		owner.onButtonDiameter(v);
	}
}
