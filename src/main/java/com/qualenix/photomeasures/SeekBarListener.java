/*
 * Turns seek bar movement into the line's measure offset in EditStyle, then redraws the preview
 * and updates the center state. Touch start and stop do nothing.
 */
package com.qualenix.photomeasures;

import android.widget.SeekBar;

//--------------------------------------------------------------------------------------------------
class SeekBarListener implements SeekBar.OnSeekBarChangeListener 
{
	//--------------------------------------------------------------------------------------------------
	final EditStyle editStyle;
	//--------------------------------------------------------------------------------------------------
	SeekBarListener(EditStyle editStyle)
	{
		this.editStyle = editStyle;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// Progress 100 is the neutral point: 0 gives -1.0, 100 gives 0.0 and 150 gives 0.5.
		// fromUser is not checked, so changes made from code also apply.
		editStyle.line.measureOffset = (progress-100) / 100.0f;
		// The offset is written before these calls, so the preview and the center state see the
		// new value.
		editStyle.refreshPreview();
		editStyle.updateCenterState();
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}
	//--------------------------------------------------------------------------------------------------
	@Override public void onStopTrackingTouch(SeekBar seekBar) 
	{
	}
}
