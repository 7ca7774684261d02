/*
 * Copies the edit field's whole content into the label on every change, marks it dirty and asks
 * the preview to repaint. Only onTextChanged does any work; the other two callbacks are empty.
 */
package com.qualenix.photomeasures;

import android.text.Editable;
import android.text.TextWatcher;

class TextChangeWatcher implements TextWatcher {
    final EditTextBox owner;

    TextChangeWatcher(EditTextBox owner) {
        this.owner = owner;
    }

    @Override
    public void afterTextChanged(Editable comment) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        owner.text.rawText = s.toString();
        owner.text.dirty = true;
        // postInvalidate queues the repaint instead of drawing at once.
        owner.preview.postInvalidate();
    }
}
