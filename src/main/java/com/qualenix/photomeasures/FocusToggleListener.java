/*
 * Shows the date/time buttons while the label's edit field has focus and the arrow buttons
 * otherwise, so exactly one of the two groups is visible.
 */
package com.qualenix.photomeasures;

import android.view.View;

class FocusToggleListener implements View.OnFocusChangeListener {
    final EditTextBox owner;

    FocusToggleListener(EditTextBox owner) {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            owner.timeGroup.setVisibility(View.VISIBLE);
            owner.arrowsGroup.setVisibility(View.GONE);
        }
        else {
            owner.timeGroup.setVisibility(View.GONE);
            owner.arrowsGroup.setVisibility(View.VISIBLE);
        }
    }
}
