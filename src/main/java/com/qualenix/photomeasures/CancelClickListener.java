/*
 * Forwards each click to the EditStyle it was built with by calling onButtonCancel with the
 * clicked view.
 */
package com.qualenix.photomeasures;

import android.view.View;

//--------------------------------------------------------------------------------------------------
class CancelClickListener implements View.OnClickListener 
{
	//--------------------------------------------------------------------------------------------------
	final EditStyle editStyle;
	//--------------------------------------------------------------------------------------------------
	CancelClickListener(EditStyle editStyle)
	{
		// The target is fixed at construction and every click goes to it.
		this.editStyle = editStyle;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onClick(View v) 
	{
		editStyle.onButtonCancel(v);
	}
	//--------------------------------------------------------------------------------------------------
}
