/*
 * Forwards clicks on the cancel button to the text box's onButtonCancel, which clears confirmed
 * before finishing.
 */
package com.qualenix.photomeasures;

import android.view.View;

class TextBoxCancelClickListener implements View.OnClickListener {
    final EditTextBox owner;

    TextBoxCancelClickListener(EditTextBox owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onButtonCancel(v);
    }
}
