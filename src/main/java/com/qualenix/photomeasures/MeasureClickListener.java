/*
 * Forwards each click to the EditStyle it was built with by calling onButtonMeasure with the
 * clicked view.
 */
package com.qualenix.photomeasures;

import android.view.View;

//--------------------------------------------------------------------------------------------------
class MeasureClickListener implements View.OnClickListener 
{
	//--------------------------------------------------------------------------------------------------
	final EditStyle editStyle;
	//--------------------------------------------------------------------------------------------------
	MeasureClickListener(EditStyle editStyle)
	{
		// The target is fixed at construction and every click goes to it.
		this.editStyle = editStyle;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onClick(View v) 
	{
		editStyle.onButtonMeasure(v);
	}
	//--------------------------------------------------------------------------------------------------
}
