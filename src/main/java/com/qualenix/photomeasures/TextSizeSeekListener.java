/*
 * Turns the text size bar into the label's scale with 0.7 + progress/100, the inverse of the
 * mapping in setupViews, so progress 0..430 gives scale 0.7..5.0. Each move marks the label dirty
 * and repaints the preview.
 */
package com.qualenix.photomeasures;

import android.widget.SeekBar;

import com.qualenix.photomeasures.lite.R;

class TextSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final EditTextBox owner;

    TextSizeSeekListener(EditTextBox owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        owner.text.scale = 0.7f + ((float) progress)/100;
        owner.text.dirty = true;
        owner.findViewById(R.id.text_preview).postInvalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
