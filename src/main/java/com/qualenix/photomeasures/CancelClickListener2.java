package com.qualenix.photomeasures;

import android.view.View;

/**
 * Forwards the cancel button to EditTextBox.onButtonCancel, which clears confirmed.
 */
class CancelClickListener2 implements View.OnClickListener {
    final EditTextBox owner;

    CancelClickListener2(EditTextBox owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onButtonCancel(v);
    }
}
