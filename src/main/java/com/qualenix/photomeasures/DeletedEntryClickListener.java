/*
 * Passes each tap on a deleted photo's row to the owner's adapter, which adds or removes that
 * photo in the selection, and then has the owner update its buttons.
 */
package com.qualenix.photomeasures;

import android.view.View;
import android.widget.ExpandableListView;

//--------------------------------------------------------------------------------------------------
/**
 * A tapped deleted photo joins or leaves the selection, and the buttons follow the new count.
 */
class DeletedEntryClickListener implements ExpandableListView.OnChildClickListener
{
	//--------------------------------------------------------------------------------------------------
	final DeletedEntries owner;
	//--------------------------------------------------------------------------------------------------
	DeletedEntryClickListener(DeletedEntries owner)
	{
		this.owner = owner;
	}
	//--------------------------------------------------------------------------------------------------
	@Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// toggle removes the entry if it is selected and adds it otherwise, then redraws the rows
		// so the check box follows.
		owner.adapter.toggle(groupPosition, childPosition);
		// Comes after the toggle, so the buttons see the changed selection.
		owner.updateButtons();
		// True marks the click as handled.
		return true;
	}
}
