package com.qualenix.photomeasures;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.FSEntry;
import com.qualenix.utils.StoragePaths;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Search results: the photos whose name contains the typed text, ignoring case, grouped by their
 * folder in the folders' order. Only folders with a match make a group; empty text matches nothing.
 */
class SearchResultAdapter extends BaseExpandableListAdapter {
	final Search owner;
	private ArrayList<FSEntry> folders = new ArrayList<FSEntry>();
	private ArrayList<ArrayList<FSEntry>> photos = new ArrayList<ArrayList<FSEntry>>();

	SearchResultAdapter(Search owner) {
		this.owner = owner;
	}

	/**
	 * Rebuilds the groups for the text and redraws the list.
	 */
	void filter(String text) {
		folders.clear();
		photos.clear();
		String query = text.trim().toLowerCase(Locale.getDefault());
		if (query.length() > 0) {
			StoragePaths storage = StoragePaths.getInstance();
			for (FSEntry folder : storage.getDirectories()) {
				ArrayList<FSEntry> matches = new ArrayList<FSEntry>();
				ArrayList<FSEntry> entries = storage.getEntries(folder.getPhysicalName());
				if (entries != null) {
					for (FSEntry entry : entries) {
						String name = entry.getLogicalDirectoryName();
						if (name != null && name.toLowerCase(Locale.getDefault()).contains(query))
							matches.add(entry);
					}
				}
				if (matches.size() > 0) {
					folders.add(folder);
					photos.add(matches);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return folders.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return photos.get(groupPosition).size();
	}

	@Override
	public FSEntry getGroup(int groupPosition) {
		return folders.get(groupPosition);
	}

	@Override
	public FSEntry getChild(int groupPosition, int childPosition) {
		return photos.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView row = rowView(convertView, 40);
		row.setTypeface(null, Typeface.BOLD);
		row.setText(getGroup(groupPosition).getLogicalDirectoryName());
		return row;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView row = rowView(convertView, 56);
		row.setText(getChild(groupPosition, childPosition).getLogicalDirectoryName());
		return row;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Rows are plain text views, indented past the group indicator.
	 */
	private TextView rowView(View convertView, int leftDp) {
		TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(owner);
		row.setPadding(AppContextHolder.dpToPx(leftDp), AppContextHolder.dpToPx(10), AppContextHolder.dpToPx(8), AppContextHolder.dpToPx(10));
		return row;
	}
}
