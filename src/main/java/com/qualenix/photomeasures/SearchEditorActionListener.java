package com.qualenix.photomeasures;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * The keyboard's Search key: the results are already shown as the text is typed, so it only hides
 * the keyboard to uncover them.
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener {
	final Search owner;

	SearchEditorActionListener(Search owner) {
		this.owner = owner;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			InputMethodManager imm = (InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Needs the field's window token; no new search runs, because the watcher has already
			// filtered.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			return true;
		}
		// Other actions keep their default handling.
		return false;
	}
}
