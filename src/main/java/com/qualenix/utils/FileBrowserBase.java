package com.qualenix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Scrolling list of the browser (Files: photo grid, Directories: folder list). Its one child, the
 * container, holds the item views at child index == list index, each placed by its margins. A tap
 * on an item goes to onEntryTapped; a long press drags a copy of it on the activity's overlay, and
 * the release goes to dropOnEntry, which by default moves the entry to the dropped place.
 */
public abstract class FileBrowserBase extends ScrollViewTwoFingers
{
	public FileBrowserActivity activity;
	protected Context context;
	public RelativeLayout container;
	protected StoragePaths database;
	// Item dragged by the finger, if any
	FileItemView dragged = null;
	// Entries shown before the last reload
	private final ArrayList<FSEntry> shownEntries = new ArrayList<FSEntry>();

	public FileBrowserBase(Context context)
	{
		super(context);
		init(context);
	}

	public FileBrowserBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		this.context = context;
		// The context must be a FileBrowserActivity, or construction fails with a
		// ClassCastException.
		this.activity = (FileBrowserActivity) context;
		this.database = StoragePaths.getInstance();
		container = new RelativeLayout(context);
		// The container's height wraps its items, so it can grow past the view and be scrolled.
		addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	//----------------------------------------------------------------------------------------------
	// Hooks of the lists
	//----------------------------------------------------------------------------------------------
	protected abstract FileItemView createItem(FSEntry entry, int index, Object snap);

	// Top-left corner of cell index in the container
	protected abstract Offset cellOrigin(int index);

	// List index of a point of the container
	public abstract int indexAt(Offset point, FileItemView v);

	// The model entry of an item, as the database holds it now
	protected abstract FSEntry entryOf(FileItemView item);

	protected abstract ArrayList<FSEntry> getFSEntries();

	public abstract void onEntryTapped(Offset point, FileItemView view);

	// Called after a reload for each item that was not shown before, in list order
	protected void registerItem(FileItemView item)
	{
	}

	// A list left without entries takes the browser back to normal state
	protected void ensureNormalMode()
	{
		activity.setState(FileBrowserStates.eFileBrowserNormal);
	}

	//----------------------------------------------------------------------------------------------
	// Reload
	//----------------------------------------------------------------------------------------------
	public void refresh()
	{
		reload();
		afterReload();
	}

	// The lists add their new items after this
	protected void reload()
	{
		// The entries are read before the items are released, so afterReload can tell which items
		// are new.
		shownEntries.clear();
		for (int i = 0; i < container.getChildCount(); i++)
		{
			shownEntries.add(((FileItemView) container.getChildAt(i)).entry);
		}
		releaseEntries();
	}

	// Removes the items; overlay copies are not purged
	protected void releaseEntries()
	{
		// Runs backwards because removeViewAt shifts every later child down by one.
		for (int i = container.getChildCount() - 1; i >= 0; i--)
		{
			// Items with purgeable false stay in the container and keep their order.
			if (((FileItemView) container.getChildAt(i)).purgeable)
			{
				container.removeViewAt(i);
			}
		}
	}

	protected void afterReload()
	{
		final int n = container.getChildCount();
		for (int i = 0; i < n; i++)
		{
			FileItemView item = (FileItemView) container.getChildAt(i);
			// gridIndex is set again on every reload, so it always equals the child index.
			item.gridIndex = i;
			// Matched with FSEntry.equals, so an entry that was shown before the reload is not
			// registered again.
			if (!shownEntries.contains(item.entry))
			{
				registerItem(item);
			}
		}
		if (0 == n)
		{
			ensureNormalMode();
		}
	}

	// The item showing entry (same physical name), or null
	public FileItemView findItem(FSEntry entry)
	{
		for (int i = 0; i < container.getChildCount(); i++)
		{
			FileItemView item = (FileItemView) container.getChildAt(i);
			if (item.entry.equals(entry))
			{
				return item;
			}
		}
		return null;
	}

	//----------------------------------------------------------------------------------------------
	// Drag
	//----------------------------------------------------------------------------------------------
	void startDrag(Offset point, FileItemView item)
	{
		dragged = item;
		activity.activeItems.add(item);
		// The lists stop scrolling while the finger drags the copy
		container.requestDisallowInterceptTouchEvent(true);
		activity.overlay.showOverlay(point, item);
		// The item is hidden rather than removed, so its cell stays taken and indexOfChild still
		// finds it on drop.
		item.setVisibility(View.INVISIBLE);
	}

	void dragTo(Offset point, FileItemView item, int action)
	{
		// Other actions, such as a second finger, leave the copy where it is; ACTION_CANCEL drops
		// it like a release.
		if (MotionEvent.ACTION_MOVE == action)
		{
			activity.overlay.updateOverlay(point, item);
		}
		else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action)
		{
			dropOnEntry(point, item);
		}
	}

	// The drag of item is over; after the last overlay the lists scroll again
	protected void endDrag(FileItemView item, Boolean lastOverlay)
	{
		dragged = null;
		if (lastOverlay)
		{
			container.requestDisallowInterceptTouchEvent(false);
		}
	}

	/**
	 * Drop inside the list: the entry moves to the cell under the point and the copy flies there;
	 * dropped on its own cell or outside the list, the copy goes back.
	 */
	public void dropOnEntry(Offset position, FileItemView source)
	{
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) source.getLayoutParams();
		// The touch point is relative to the item, so adding its margins gives a container point:
		// margins (100, 240) plus touch (30, 10) give (130, 250).
		int index = indexAt(Offset.add(Offset.of(params.leftMargin, params.topMargin), position), source);
		Boolean lastOverlay;
		// A negative index, one past the items, or the item's own cell sends the copy back.
		if (index >= 0 && index < container.getChildCount() && index != container.indexOfChild(source))
		{
			// Only the database is reordered here; the views follow on the next reload.
			database.reorderEntry(entryOf(source), index);
			// The target is in the browser's parent's coordinates: browser at (0, 120), cell (200,
			// 600), scroll 400 give (200, 320).
			Offset target = Offset.add(Offset.positionOf(this),
					Offset.subtract(cellOrigin(index), Offset.of(getScrollX(), getScrollY())));
			lastOverlay = activity.overlay.animateOverlay(position, target, source, false, true);
		}
		else
		{
			lastOverlay = activity.overlay.animateBack(position, source);
		}
		// Scrolling is only given back when the overlay reports that this was its last copy.
		endDrag(source, lastOverlay);
	}
}
