package com.qualenix.photomeasures;

import android.view.View;

//--------------------------------------------------------------------------------------------------
/**
 * Space key of the custom keyboard row in EditMeasure and EditAngle; forwards to the screen's handler.
 */
class SpaceKeyListener implements View.OnClickListener
{
	//--------------------------------------------------------------------------------------------------
	final BaseActivity owner;
	//--------------------------------------------------------------------------------------------------
	SpaceKeyListener(BaseActivity owner)
	{
		this.owner = owner;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onClick(View v)
	{
		// Passes the tapped view through unchanged; the listener holds no state, so one instance
		// can serve every space key of a screen.
		owner.onButtonSpaceBar(v);
	}
}
