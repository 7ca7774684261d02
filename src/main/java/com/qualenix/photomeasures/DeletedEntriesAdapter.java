package com.qualenix.photomeasures;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualenix.utils.FSDeletedEntry;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The deleted photos kept by EntryRestorer, grouped by the folder they were deleted from, in the
 * order the folders first appear. A tapped photo joins or leaves the selection, which onRestore
 * works through directly.
 */
class DeletedEntriesAdapter extends GroupedListAdapter<String, FSDeletedEntry> {
	/**
	 * ArrayList compares entries by equals, both in remove and in contains. A row is therefore
	 * drawn checked exactly when an equal entry is in here.
	 */
	private ArrayList<FSDeletedEntry> selection = new ArrayList<FSDeletedEntry>();

	DeletedEntriesAdapter(DeletedEntries owner) {
		super(owner);
		reload();
	}

	/**
	 * Reads the stored records again, e.g. after a restore removed some, and redraws the list.
	 */
	void reload() {
		clear();
		for (FSDeletedEntry entry : EntryRestorer.getInstance().getDeletedEntries())
			add(entry.getLogicalDirectoryName(), entry);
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
		// remove answers false when the entry was not selected. One tap therefore either unselects
		// or selects, and the list never holds an entry twice.
		if (!selection.remove(entry))
			selection.add(entry);
		notifyDataSetChanged();
	}

	@Override
	String groupText(String folderName) {
		return folderName;
	}

	/**
	 * A photo row shows its name and deletion date, with a check box drawn for the selection.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		FSDeletedEntry entry = getChild(groupPosition, childPosition);
		// The 56 dp indent, against 40 for the folder heading, sets the photo rows further in than
		// their group.
		TextView row = rowView(convertView, 56);
		row.setText(entry.getLogicalName() + "\n" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(entry.getDate()));
		row.setCompoundDrawablesWithIntrinsicBounds(0, 0, selection.contains(entry) ?
				android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 0);
		return row;
	}
}
