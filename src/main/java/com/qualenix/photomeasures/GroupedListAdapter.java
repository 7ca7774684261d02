package com.qualenix.photomeasures;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.qualenix.utils.AppContextHolder;

import java.util.ArrayList;

/**
 * Photos grouped under a folder heading, for the Search and Deleted Entries lists. Rows are plain
 * text views built in code, indented past the group indicator.
 */
abstract class GroupedListAdapter<G, C> extends BaseExpandableListAdapter {
	private final Context context;
	private ArrayList<G> groups = new ArrayList<G>();
	private ArrayList<ArrayList<C>> children = new ArrayList<ArrayList<C>>();

	GroupedListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The heading shown for a group.
	 */
	abstract String groupText(G group);

	void clear() {
		groups.clear();
		children.clear();
	}

	/**
	 * Appends child to its group, which is opened after the others when it is new.
	 */
	void add(G group, C child) {
		// indexOf compares by equals, so children with equal group keys share one heading. Deleted
		// photos from two folders with the same name end up in one group.
		int index = groups.indexOf(group);
		if (index < 0) {
			groups.add(group);
			children.add(new ArrayList<C>());
			index = groups.size() - 1;
		}
		children.get(index).add(child);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public G getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public C getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as ids, so hasStableIds answers false. Ids shift whenever the list is
		// reloaded.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child id is unique only within its group.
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
		row.setText(groupText(getGroup(groupPosition)));
		return row;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	TextView rowView(View convertView, int leftDp) {
		// Any TextView is reused. Padding is set on every call, so a recycled row always gets the
		// indent asked for.
		TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(context);
		row.setPadding(AppContextHolder.dpToPx(leftDp), AppContextHolder.dpToPx(10), AppContextHolder.dpToPx(8), AppContextHolder.dpToPx(10));
		return row;
	}
}
