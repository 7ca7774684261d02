package com.qualenix.photomeasures;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Searches again on every change of the typed text and opens all result groups.
 */
class SearchTextWatcher implements TextWatcher {
	final Search owner;

	SearchTextWatcher(Search owner) {
		this.owner = owner;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		owner.adapter.filter(s.toString());
		// Expands after filtering, because filter replaces the groups.
		owner.expandAllGroups();
	}
}
