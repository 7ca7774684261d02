/*
 * Forwards each click to the EditStyle it was built with by calling onButtonLine with the clicked
 * view.
 */
package com.qualenix.photomeasures;

import android.view.View;

//--------------------------------------------------------------------------------------------------
class LineClickListener implements View.OnClickListener 
{
	//--------------------------------------------------------------------------------------------------
	final EditStyle editStyle;
	//--------------------------------------------------------------------------------------------------
	LineClickListener(EditStyle editStyle)
	{
		// The target is fixed at construction and every click goes to it.
		this.editStyle = editStyle;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onClick(View v)
	{
		editStyle.onButtonLine(v);
	}
	//--------------------------------------------------------------------------------------------------
}
