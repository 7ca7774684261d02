/*
 * Forwards clicks on the ok button to the text box's onButtonOk, which finishes with confirmed
 * unchanged.
 */
package com.qualenix.photomeasures;

import android.view.View;

class TextBoxOkClickListener implements View.OnClickListener {
    final EditTextBox owner;

    TextBoxOkClickListener(EditTextBox owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onButtonOk(v);
    }
}
