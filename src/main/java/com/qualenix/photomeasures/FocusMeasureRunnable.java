/*
 * Wraps a requestFocus call on one EditText in a Runnable, so it can be posted and run later
 * rather than at once.
 */
package com.qualenix.photomeasures;

import android.widget.EditText;

//--------------------------------------------------------------------------------------------------
/**
 * Delayed focus request that puts the focus back in EditAngle's main field.
 */
class FocusMeasureRunnable implements Runnable
{
	//--------------------------------------------------------------------------------------------------
	final EditText edit;
	//--------------------------------------------------------------------------------------------------
	FocusMeasureRunnable(EditAngle owner, EditText edit)
	{
		this.edit = edit;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void run()
	{
		// requestFocus may be refused, for example when the field cannot take focus; nothing here
		// tries again.
		edit.requestFocus();
	}
}
