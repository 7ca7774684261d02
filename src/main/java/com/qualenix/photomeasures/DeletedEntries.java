/*
 * Activity that lists deleted entries in an expandable list and restores the ones the user
 * selects. The adapter holds the selection. updateButtons reads it to swap the done button for
 * cancel and restore. onRestore hands each selected entry to the EntryRestorer instance, saves
 * once, and reports the count on the UI thread. These methods read adapter, which only
 * setupListView creates, so onCreate must run first.
 */
package com.qualenix.photomeasures;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.BackButtonHandlerLayout;
import com.qualenix.utils.CustomButton;
import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.FSDeletedEntry;

import java.util.ArrayList;
import java.util.Iterator;

//--------------------------------------------------------------------------------------------------
public class DeletedEntries extends Activity 
{
	//--------------------------------------------------------------------------------------------------
	private ExpandableListView listView = null;
	// keep a reference to the adapter so we can access the collected selection
	DeletedEntriesAdapter adapter = null;

	//--------------------------------------------------------------------------------------------------
	private ExpandableListView.OnChildClickListener childClickListener = new DeletedEntryClickListener(this);
	
	//--------------------------------------------------------------------------------------------------
	// package
	//--------------------------------------------------------------------------------------------------
	final void updateButtons()
	{
		// A null selection counts as zero selected.
		ArrayList<FSDeletedEntry> selection = adapter.getSelection();
		int nrOfSelected = (selection != null ? selection.size() : 0);
		if(nrOfSelected == 0)
		{
			// With nothing selected only done shows, and cancel and restore are hidden.
			findViewById(R.id.done).setVisibility(View.VISIBLE);
			findViewById(R.id.cancel).setVisibility(View.GONE);
			findViewById(R.id.restore).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.done).setVisibility(View.GONE);
			findViewById(R.id.cancel).setVisibility(View.VISIBLE);
			findViewById(R.id.restore).setVisibility(View.VISIBLE);
			// The label becomes the kRestore text plus the count; with 3 selected, " (3)" is
			// appended.
			CustomButton btnRestore = (CustomButton) findViewById(R.id.restore_button);
			if(btnRestore != null)
				btnRestore.setText(AppContextHolder.getString(R.string.kRestore)+" ("+nrOfSelected+")");
		}
	}
	//--------------------------------------------------------------------------------------------------
	final void expandAllGroups()
	{
		// The group count is read from the adapter on each pass. listView is checked inside the
		// loop, so with no list view nothing expands.
		for(int i=0; i<adapter.getGroupCount(); i++)
		{
			if(listView != null)
				listView.expandGroup(i);
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	// public
	//--------------------------------------------------------------------------------------------------
	public void onTouchIntercepted(View event)
	{
		// do nothing but handle the event
	}
	
	//--------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppContextHolder.setContext(this);
		setContentView(R.layout.activity_deletedentries);
		
		// The width is applied once the content is set, and only then is the list wired.
		applyWindowWidth();
		setupListView();
	}
	
	//--------------------------------------------------------------------------------------------------
	private void setupListView()
	{
		((BackButtonHandlerLayout) findViewById(R.id.activity_root_view)).activity = this;
		
		// If the layout has no such list, no adapter or child listener is set and adapter stays
		// null.
		listView = (ExpandableListView) findViewById(R.id.document_list_deleted);
		if(listView != null)
		{
			adapter = new DeletedEntriesAdapter(this);
			listView.setAdapter(adapter);
			listView.setOnChildClickListener(childClickListener);
			
			// expand the groups on the UI thread
			runOnUiThread(new ExpandGroupsRunnable(this));
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	public void onCancel(View sender)
	{
		// Closes without restoring or changing the selection.
		finish();
	}

	//--------------------------------------------------------------------------------------------------
	public void onRestore(View sender)
	{
		ArrayList<FSDeletedEntry> selection = this.adapter.getSelection();
		int nrOfSelected = (selection != null ? selection.size() : 0);
		// A null or empty selection shows a prompt instead of restoring anything.
		if(nrOfSelected == 0)
			AppContextHolder.showMessage(this, AppContextHolder.getString(R.string.kRestoreSelectPhotos), false, false);
		else
		{
			EntryRestorer restorer = EntryRestorer.getInstance();
			int restored = 0;
			for (Iterator<FSDeletedEntry> iter = selection.iterator(); iter.hasNext(); )
		    {
				FSDeletedEntry entry = iter.next();
				// An entry whose restore returns false stays in the selection. Removing through
				// the iterator drops restored entries without a ConcurrentModificationException.
				if(restorer.restore(entry))
				{
					restored++;
					iter.remove();
				}
		    }
			// Changes are saved once after the loop rather than per entry, even when nothing was
			// restored.
			restorer.saveChanges();
			
			// report the number of restored entries on the UI thread
			runOnUiThread(new RestoredCountRunnable(this, restored));
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	protected void applyWindowWidth()
	{
		try
		{
			// set our activities width to the measured screen width
			int maxWidth = AppContextHolder.getDisplay().getWidth();
			// Any exception is reported, not thrown, and the window then keeps its layout width.
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.width = maxWidth;
			getWindow().setAttributes(layoutParams);
		}
		catch(Exception ex)
		{
			ErrorReporter.report(ex);
		}
	}
}
