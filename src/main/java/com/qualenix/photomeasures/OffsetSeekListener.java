/*
 * Turns the seek bar into the shared primitive base size, 20 plus progress (progress 10 gives 30).
 * Every primitive is prepared again before the redraw, so drawing uses the new size.
 */
package com.qualenix.photomeasures;

import android.widget.SeekBar;

class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Editor owner;

    OffsetSeekListener(Editor owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Primitive.setBaseSize(20.0f + progress);
        owner.primitiveEditor.prepareAll();
        owner.primitiveEditor.redraw();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
