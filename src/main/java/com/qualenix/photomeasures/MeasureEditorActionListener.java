package com.qualenix.photomeasures;

import android.view.KeyEvent;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

//--------------------------------------------------------------------------------------------------
/**
 * Editor action of the text fields of EditMeasure and EditAngle: Done (or the Enter key) closes the
 * screen, and finish saves the fields into the returned measure. Other actions, such as Next, keep
 * their default handling.
 */
class MeasureEditorActionListener implements TextView.OnEditorActionListener
{
	//--------------------------------------------------------------------------------------------------
	final BaseActivity owner;
	//--------------------------------------------------------------------------------------------------
	MeasureEditorActionListener(BaseActivity owner)
	{
		this.owner = owner;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// The Enter key arrives as a down and an up event; only the down event closes.
		if(actionId == EditorInfo.IME_ACTION_DONE ||
			(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
		{
			owner.finish();
			// Returning true consumes the action, so no default handling runs after finish.
			return true;
		}
		// False for everything else, including the Enter up event, since the down event already
		// closed the screen.
		return false;
	}
}
