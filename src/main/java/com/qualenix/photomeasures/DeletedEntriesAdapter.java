package com.qualenix.photomeasures;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.FSDeletedEntry;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The deleted photos kept by EntryRestorer, grouped by the folder they were deleted from, in the
 * order the folders first appear. A tapped photo joins or leaves the selection, which onRestore
 * works through directly.
 */
class DeletedEntriesAdapter extends BaseExpandableListAdapter {
	final DeletedEntries owner;
	private ArrayList<String> folders = new ArrayList<String>();
	private ArrayList<ArrayList<FSDeletedEntry>> photos = new ArrayList<ArrayList<FSDeletedEntry>>();
	private ArrayList<FSDeletedEntry> selection = new ArrayList<FSDeletedEntry>();

	DeletedEntriesAdapter(DeletedEntries owner) {
		this.owner = owner;
		reload();
	}

	/**
	 * Reads the stored records again, e.g. after a restore removed some, and redraws the list.
	 */
	void reload() {
		folders.clear();
		photos.clear();
		for (FSDeletedEntry entry : EntryRestorer.getInstance().getDeletedEntries()) {
			int group = folders.indexOf(entry.getLogicalDirectoryName());
			if (group < 0) {
				folders.add(entry.getLogicalDirectoryName());
				photos.add(new ArrayList<FSDeletedEntry>());
				group = folders.size() - 1;
			}
			photos.get(group).add(entry);
		}
		notifyDataSetChanged();
	}

	/**
	 * The live selection: removing an entry from it unselects that photo.
	 */
	ArrayList<FSDeletedEntry> getSelection() {
		return selection;
	}

	void toggle(int groupPosition, int childPosition) {
		FSDeletedEntry entry = getChild(groupPosition, childPosition);
		if (!selection.remove(entry))
			selection.add(entry);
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
	public String getGroup(int groupPosition) {
		return folders.get(groupPosition);
	}

	@Override
	public FSDeletedEntry getChild(int groupPosition, int childPosition) {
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
		row.setText(getGroup(groupPosition));
		return row;
	}

	/**
	 * A photo row shows its name and deletion date, with a check box drawn for the selection.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		FSDeletedEntry entry = getChild(groupPosition, childPosition);
		TextView row = rowView(convertView, 56);
		row.setText(entry.getLogicalName() + "\n" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(entry.getDate()));
		row.setCompoundDrawablesWithIntrinsicBounds(0, 0, selection.contains(entry) ?
				android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 0);
		return row;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private TextView rowView(View convertView, int leftDp) {
		TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(owner);
		row.setPadding(AppContextHolder.dpToPx(leftDp), AppContextHolder.dpToPx(10), AppContextHolder.dpToPx(8), AppContextHolder.dpToPx(10));
		return row;
	}
}
