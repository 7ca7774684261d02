/*
 * Grid browser of the entries in the activity's current directory. Loading fetches the entries
 * from the database, tells the activity whether any exist, and creates one FileEntryView per entry
 * at its row-major cell origin; layout and size changes recompute the grid and reposition every
 * child. Taps are dispatched by browser state, and drops over the directories view can move a file
 * into another directory.
 */
package com.qualenix.utils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.qualenix.photomeasures.lite.R;

import java.util.ArrayList;

public class Files extends FileBrowserBase
{

	// grid cell width
	private int cellWidth = 0;
	// grid cell height
	private int cellHeight = 0;
	
	/**
	 * Zero until computeGridSize runs; cellOrigin and indexAt test it so they never divide by
	 * zero.
	 */
	private int columns = 0;
	
	public Files(Context context)
	{
		super(context);
	}

	public Files(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Columns are as many drawable widths as fit, capped at 4 in portrait and 6 in landscape, and
	 * the full width is shared among them; height comes from a fixed resource. Example: width 1080
	 * and drawable width 200 in portrait give 5, capped to 4, so cells are 270 wide.
	 */
	private void computeGridSize()
	{
		// Simple layout : use max number of views fitting in layout
		columns = getWidth() / getDrawableWidth();
		int rows = getHeight() / getDrawableHeight();
		final Boolean portrait = getHeight() > getWidth();

		columns = Math.min(columns, portrait ? 4 : 6);
		rows = Math.min(rows, portrait ? 6 : 4);

		cellWidth = getWidth() / columns;
		
		cellHeight = (int) getResources().getDimension(R.dimen.file_entry_height);
	}

	@Override
	protected FileItemView createItem(FSEntry entry, int index, Object snap)
	{
		FrameLayout.LayoutParams layout;
	
		// Before the first relayout the cell sizes are zero, so the view takes the drawable size
		// instead.
		layout = new FrameLayout.LayoutParams (
					cellWidth != 0? cellWidth : getDrawableWidth(),
					cellHeight != 0? cellHeight : getDrawableHeight());		
		
		final FileEntryView v = new FileEntryView(this.context, entry, this, snap);
		v.setId(index + 3000);
		v.setLayoutParams(layout);
			
		// Inserting at the index keeps the container's child order equal to the grid order that
		// relayoutEntries relies on.
		container.addView (v, index);
		v.setCellOrigin(cellOrigin(index));
		v.updateLayout();
		return v;
	}

	@Override
	protected Offset cellOrigin(int index)
	{
		if (columns == 0)
		{
			return Offset.of(0, 0);
		}
		
		// Row-major layout: with 4 columns, index 9 is row 2, column 1, so its origin is
		// (cellWidth, 2 * cellHeight).
		int lineIndex = index / columns;
		int columnIndex = index % columns;

		return Offset.of(columnIndex * cellWidth, lineIndex
				* cellHeight);
	}
	
	/**
	 * Return grid index from absolute position.
	 * 
	 * @param point
	 *            Coordinates in absolute frame.
	 * @param v
	 *            View
	 * @return Point's index in grid.
	 */
	@Override
	public int indexAt(Offset point, FileItemView v)
	{
		// Inverse of cellOrigin: with 4 columns and 270 by 300 cells, point (600, 350) gives
		// column 2, row 1, index 6.
		if (columns <= 0) return 0;
		int columnIndex = (int) (point.x / cellWidth);
		int lineIndex = (int) (point.y / cellHeight);
		return lineIndex * columns + columnIndex;
	}

	@Override
	protected void ensureNormalMode()
	{
		// Only in normal mode does an empty list notify the activity; in organize or export mode
		// nothing happens.
		if (FileBrowserStates.eFileBrowserNormal == activity.state)
		{
			activity.onNoEntries();
		}
		
	}

	@Override
	protected FSEntry entryOf(FileItemView fileItemView) {
		// The entry is looked up again by physical name and directory, so the result comes from
		// the database rather than the view's own field.
		return database.findEntry(fileItemView.entry.getPhysicalName(), fileItemView.entry.getPhysicalDirectory());
	}


	// Drop of a file: over the directories view, the file moves to the directory
	// under the drop point (if it is another one) and the overlay is animated into it.
	// Elsewhere, default behavior.
	@Override
	public void dropOnEntry(Offset position, FileItemView source)
	{
		Directories dirs = activity.directories;
	
		// Drop point as the source position plus the touch position, with y clamped to the
		// directories view height.
		Offset directoriesPoint = Offset.positionOf(source);
		directoriesPoint.add(position);
		
		int h = dirs.getHeight();
		directoriesPoint.y = Math.min(directoriesPoint.y , h); 
		
		// Dropped over the directories view
		if (directoriesPoint.x < dirs.getWidth())
		{				
				// Scroll offsets are added so the index refers to the directories' content rather
				// than the visible area.
				int index = dirs.indexAt( 
					Offset.add(Offset.of(dirs.getScrollX(), dirs.getScrollY()), directoriesPoint),
					(FileItemView) dirs.container.getChildAt(0));
			
				int n  = dirs.container.getChildCount();
				FileItemView destination = null;
				
				for (int i = 0; i < n; i++)
				{
					FileItemView child = (FileItemView) dirs.container.getChildAt(i);
					if (index == child.gridIndex)
					{
						destination = child;
						break;
					}
				}
				
				boolean move = false;
				
				if (null != destination)
				{
					String destinationName = destination.entry.getPhysicalName();
					String originDir = source.entry.getPhysicalDirectory ();
					
					// Dropping a file onto its own directory does not move it; names compare
					// without case.
					move = (!destinationName.equalsIgnoreCase(originDir));
				}

				if (move)
				{
					this.database.moveEntry(source.entry, destination.entry.getPhysicalName());
					DropboxManager.disableSyncAndUploads();
				}
			    
				// The animation target is the drop point moved up and left by half a cell.
				Offset hitSpot = Offset.subtract(directoriesPoint, Offset.of(cellWidth/2, cellHeight/2)) ;
				
				// The overlay shrinks away whether or not a move happened; the returned flag tells
				// endDrag whether this was the last overlay.
				Boolean animatingLastView = activity.overlay.animateOverlay (position, hitSpot, source, true, move);	
				super.endDrag(source, animatingLastView);
				return;
		}
	
		super.dropOnEntry(position, source);
	}
	
	/**
	 * Only marks the views, leaving the activity's export selection unchanged; any exception, such
	 * as a failed cast, is reported and stops the loop.
	 */
	public void enableExportAll()
	{
	    try  
		{
			int n = container.getChildCount();
			for (int i = 0; i < n; i++)
			{
				FileItemView view = (FileItemView) container.getChildAt(i);
				view.setExport(true);
			}
		}
		catch (Exception e)
		{
			ErrorReporter.report(e);
		}
	}
	
	public void disableExportAll() 
	{
	    try  
		{
			int n = container.getChildCount();
			for (int i = 0; i < n; i++)
			{
				FileItemView view = (FileItemView) container.getChildAt(i);
				view.setExport(false);
			}
		}
		catch (Exception e)
		{
			ErrorReporter.report(e);
		}
	}

	protected int getDrawableHeight()
	{
		return (int) getResources().getDimension(R.dimen.file_drawable_height);
	}

	protected int getDrawableWidth()
	{
		return (int) getResources().getDimension(R.dimen.file_drawable_width);

	}
	
	@Override
	protected ArrayList<FSEntry> getFSEntries()
	{
		return database.getEntries(activity.currentDirectory.getPhysicalName());
	}
	
	public void fadeOut()
	{
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setDuration(200);
		// The FadeOutRunnable is scheduled after the fade's own 200 ms duration, so it runs as the
		// container finishes fading.
		new Handler().postDelayed(new FadeOutRunnable(this, this), animation.getDuration());
		// Alpha fade of the container
		container.clearAnimation();

		container.startAnimation(animation);
		activity.invalidateCache();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (changed)
		{
			relayoutEntries();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// Nothing to do when all sizes are 0.
		if ( (0 == w) && (0 == h) && (0 == oldw) && (0 == oldh))
		{
			return;
		}
		
		relayoutEntries();
	}

	protected void relayoutEntries() 
	{
		try
		{
			// The grid is recomputed before the loop so every child takes the new cell size and
			// origin; an exception is reported and leaves later children untouched.
			computeGridSize();
		
			final int n = container.getChildCount();
			for (int i = 0; i < n; i++)
			{
				final FileItemView view = (FileItemView) container.getChildAt(i);
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = cellWidth;
				params.height = cellHeight;
				view.setLayoutParams(params);
				view.setCellOrigin(cellOrigin(i));
				view.updateLayout();
			}
		}	
		catch (Exception e)
		{
			ErrorReporter.report(e);
		}		
	}
	
	protected void loadEntries (ArrayList<Object> snaps)
	{
		final ArrayList<FSEntry> entries = database.getEntries(activity.currentDirectory.getPhysicalName());
			
		super.reload();
		
		if (null == entries || entries.isEmpty())
		{
			ensureNormalMode();
		}
		else
		{
			activity.onEntriesLoaded();
		}

		
		if (null != entries && !entries.isEmpty())
		{
			int i = 0;
			
		for (FSEntry entry: entries) 
		{
			Object snap = null;
			// When snaps are given they are read in step with the entries, so the list must be at
			// least as long as the entry list.
			if (null != snaps)
			{
				snap = snaps.get(i);
			}
			
			FileItemView view = createItem(entry, i++, snap);
			
			if (activity.state == FileBrowserStates.eFileBrowserOrganize)
			{
				view.setOrganizeMode(false);
			}
		}
		}
	}
	
	@Override
	protected void reload()
	{
		loadEntries(null);
	}
	
	public void openEntry(FSEntry e) 
	{
		if (null == e)
		{
			return;
		}
		
		// Disable Dropbox sync before the update.
		DropboxManager.disableSync();
		
		// The activity prepares its transition and drops its cache before the open is queued on
		// the UI thread.
		activity.prepareTransition();
		activity.invalidateCache();
		activity.runOnUiThread( new OpenEntryRunnable (this, e));
	}
	
	//-----------------------------------------------------------------------------------------------
	// releaseEntries
	//-----------------------------------------------------------------------------------------------
	@Override
	protected void releaseEntries ()
	{
		// Release each entry view first
		if (null != container)
		{
			int n = container.getChildCount();
			for (int i = 0; i < n; i++)
			{
				// Each child is cast to FileEntryView, the type createItem adds, and released
				// before the base class releases the rest.
				FileEntryView view = (FileEntryView) this.container.getChildAt(i);
				view.release();
			}
		}
			
		super.releaseEntries();
	}

	// Tapping on an entry depends on the browser state: normal, organize
	// or export
	@Override
	public void onEntryTapped(Offset point, FileItemView view)
	{
		// Update the last touched view to get the model when dialog is shown.
		EntryTapTracker.track (view);
		
		final FSEntry entry = view.entry;
		final FileBrowserStates state = activity.state;

		if (FileBrowserStates.eFileBrowserNormal == state)
		{
			openEntry(entry);
		}
		else
		// Organize option
		if (FileBrowserStates.eFileBrowserOrganize == state)
		{
			// Taps are hit-tested in the view's coordinates: above 54 dp the left half duplicates
			// and the right half opens dialog 12; from 54 dp to 155 dp opens dialog 14; lower taps
			// do nothing.
			int halfWidth = view.getWidth() / 2;
			int titleHeight = AppContextHolder.dpToPx(54);
			int footerHeight = AppContextHolder.dpToPx(155);
			
			// Top-left area: duplicate
			if (point.x <= halfWidth && point.y < titleHeight)
			{
				// Duplication is allowed in the full app, or in the lite app only for premium
				// users; refresh then shows the copy.
				if (!AppContextHolder.isLite() || activity.isPremium())
				{
					final FSEntry ne = view.entry;
					this.database.duplicateEntry(ne.getLogicalDirectoryName(), 
							ne.getPhysicalName(), ne.getPhysicalDirectory());
					refresh();
				}
			}
			else
				// Top-right area
				if (point.x > halfWidth && point.y < titleHeight)
				{
					activity.selectedEntry = view.entry;
					activity.showDialog(12);
				}
				else
					// Area below the title
					if (point.y >= titleHeight &&  point.y <= footerHeight)
					{
						activity.selectedEntry = view.entry;
						activity.showDialog(14);
					}
		}
		else
		// Export option.
		if (FileBrowserStates.eFileBrowserExport == state)
		{
			// An exported view is unmarked and removed from the selection; otherwise the view is
			// marked only if the selection accepts the entry.
			if (view.exported)
			{
				view.setExport(false);
				// Remove from the export selection.
				activity.exportSelection.removeItem(view.entry);
			}
			else
			{
				// Add the entry to the export selection; the view
				// changes only on success.
				boolean success = activity.exportSelection.addItem(view.entry);

				if (success)
				{
					view.setExport(true);
				}
				// Display an alert if no success
				else				
				{
					String message = 	 
							AppContextHolder.getString(R.string.kExportLimitExp1) + " 10 "
							+ AppContextHolder.getString(R.string.kExportLimitExp2);
					AppContextHolder.showMessage (activity, message);
				}
			}
		}
	}

}
