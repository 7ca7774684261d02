/*
 * Turns the seek bar into the shared vertical scale Primitive.scaleY = 1.7*(0.2 + progress/100),
 * so progress 0 gives 0.34, 50 gives 1.19 and 100 gives 2.04. Every primitive is then prepared
 * again and redrawn.
 */
package com.qualenix.photomeasures;

import android.widget.SeekBar;

class ScaleSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Editor owner;

    ScaleSeekListener(Editor owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Primitive.scaleY = 1.7f * (0.2f + (((float) progress) / 100));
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
