package com.qualenix.photomeasures;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualenix.utils.FSEntry;
import com.qualenix.utils.StoragePaths;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Search results: the photos whose name contains the typed text, ignoring case, grouped by their
 * folder in the folders' order. Only folders with a match make a group; empty text matches nothing.
 */
class SearchResultAdapter extends GroupedListAdapter<FSEntry, FSEntry> {
	SearchResultAdapter(Search owner) {
		super(owner);
	}

	/**
	 * Rebuilds the groups for the text and redraws the list.
	 */
	void filter(String text) {
		// Clearing first makes a blank query leave an empty list instead of stale results.
		clear();
		// Trimmed and lower-cased in the default locale, like each name below, so " Door " matches
		// "front door".
		String query = text.trim().toLowerCase(Locale.getDefault());
		if (query.length() > 0) {
			StoragePaths storage = StoragePaths.getInstance();
			for (FSEntry folder : storage.getDirectories()) {
				ArrayList<FSEntry> entries = storage.getEntries(folder.getPhysicalName());
				// A folder with null entries is skipped, as is an entry with no name.
				if (entries != null) {
					for (FSEntry entry : entries) {
						String name = entry.getLogicalDirectoryName();
						if (name != null && name.toLowerCase(Locale.getDefault()).contains(query))
							add(folder, entry);
					}
				}
			}
		}
		// Notifies even when nothing matched, so the list empties.
		notifyDataSetChanged();
	}

	@Override
	String groupText(FSEntry folder) {
		return folder.getLogicalDirectoryName();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView row = rowView(convertView, 56);
		row.setText(getChild(groupPosition, childPosition).getLogicalDirectoryName());
		return row;
	}
}
