package com.qualenix.photomeasures;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.qualenix.utils.FSEntry;

/**
 * Opens the tapped photo in the Editor, with its physical directory under "dA" and its physical
 * name under "fA", as the browser opens a photo.
 */
class SearchChildClickListener implements ExpandableListView.OnChildClickListener {
	final Search owner;

	SearchChildClickListener(Search owner) {
		this.owner = owner;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		FSEntry entry = owner.adapter.getChild(groupPosition, childPosition);
		Intent intent = new Intent(owner, Editor.class);
		Bundle bundle = new Bundle();
		// The physical directory and name are passed, not the displayed logical ones, as the
		// browser does.
		bundle.putString("dA", entry.getPhysicalDirectory());
		bundle.putString("fA", entry.getPhysicalName());
		intent.putExtras(bundle);
		owner.startActivity(intent);
		// True marks the click as handled.
		return true;
	}
}
