package com.qualenix.photomeasures;

import android.view.View;
import android.view.WindowManager;

//--------------------------------------------------------------------------------------------------
/**
 * Focus listener of the text fields of EditMeasure and EditAngle: a field that gains focus asks the
 * window to keep the soft keyboard shown, since the custom keyboard row types into that field.
 * Losing focus changes nothing.
 */
class MeasureFocusListener implements View.OnFocusChangeListener
{
	//--------------------------------------------------------------------------------------------------
	final BaseActivity owner;
	//--------------------------------------------------------------------------------------------------
	MeasureFocusListener(BaseActivity owner)
	{
		this.owner = owner;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onFocusChange(View v, boolean hasFocus)
	{
		// The mode is set on the whole window, so it stays after this field loses focus and
		// applies to every field.
		if(hasFocus)
			owner.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}
