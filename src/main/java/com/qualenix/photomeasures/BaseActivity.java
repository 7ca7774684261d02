package com.qualenix.photomeasures;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

/**
 * Base of the edit screens (EditMeasure, EditAngle, EditTextBox, EditStyle). Each screen hands its
 * result back from saveChanges, which runs on every way out through finish(), so OK, Back and a
 * background tap all return what the screen's own saveChanges sets.
 */
public class BaseActivity extends Activity
{
	//--------------------------------------------------------------------------------------------------
	/**
	 * Called by the screens right after setContentView; the base has nothing to add to the layout.
	 */
	protected void initLayout()
	{
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Writes the edited views back and sets the result; the screens override it. The base screen
	 * edits nothing, so it has nothing to save.
	 */
	protected void saveChanges()
	{
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * The result must be set before Activity.finish, so the save hook runs first.
	 */
	@Override
	public void finish()
	{
		// Every way out comes through here, so the screen's own result is always set before the
		// activity closes.
		saveChanges();
		super.finish();
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Only the edited object is kept in the saved state, so the views are written back before the
	 * screen can be stopped and recreated.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// A finishing screen runs saveChanges twice, first in finish and again here. Each screen's
		// saveChanges must therefore give the same result when repeated.
		saveChanges();
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * A tap on the background around the edit panel closes the screen, keeping the edits.
	 */
	public void onBackgroundClick(View v)
	{
		finish();
	}

	//--------------------------------------------------------------------------------------------------
	// custom keyboard keys of EditMeasure and EditAngle: each appends its character to the focused
	// field, a press with no field focused does nothing
	//--------------------------------------------------------------------------------------------------
	public void onButtonSlash(View target)
	{
		appendToFocus("/");
	}

	public void onButtonSpaceBar(View target)
	{
		appendToFocus(" ");
	}

	public void onButtonMinus(View target)
	{
		appendToFocus("-");
	}

	public void onButtonDiameter(View target)
	{
		// U+2205 (∅) is the character the diameter key types.
		appendToFocus("\u2205");
	}

	private void appendToFocus(String key)
	{
		View focus = getCurrentFocus();
		// instanceof is false for a null focus and for focused views that are not text fields,
		// such as the keys themselves.
		if(focus instanceof EditText)
			((EditText) focus).append(key);
	}
}
