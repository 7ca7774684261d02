/*
 * Vertical list of folder items, one per entry from database.getDirectories(), each placed at its
 * index times a shared item height. reload builds the items through createItem and then reselects
 * the activity's current directory. selectEntry collapses the previous folder, expands the new one
 * and asks the activity to refresh its file list when the selection changed. Taps are routed by
 * the activity's state: normal selects the folder, organize opens dialog 15, and export toggles
 * the folder in the export selection. itemHeight stays 0 until a layout or size change runs
 * relayoutItems, so positions use the default height until then.
 */
package com.qualenix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualenix.photomeasures.lite.R;

import java.util.ArrayList;

public  class Directories extends FileBrowserBase{

    /**
     * Set by registerItem to the item whose entry index is 0; afterReload selects it without
     * revealing and then clears it, so that selection happens once.
     */
    private FileItemView topItem    = null;
    /**
     * cache view height
     */
    private int itemHeight = 0;

    @Override
    protected void afterReload()
    {
        super.afterReload();
        if(topItem != null)
        {
            selectEntry(topItem.entry,false);
            topItem = null;
        }
    }

    /**
     * Item height is a twelfth of the view height, but never less than the default item height.
     */
    private void updateItemHeight()
    {
        // Example: a 1200 px tall view gives 100; if the default height is 120, the larger default
        // wins.
        int actualHeight = (getHeight() / 12);
        itemHeight = (actualHeight > getDefaultItemHeight()) ? actualHeight : getDefaultItemHeight();
    }

    /*
        Resizes and repositions every item to the current item height
     */
    protected void relayoutItems()
    {
        try
        {
            // Height must be refreshed first, because cellOrigin below reads itemHeight.
            updateItemHeight();
            FileItemView item;
            ViewGroup.LayoutParams lp;
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                // Every child of container is taken to be a FileItemView; any other child throws
                // ClassCastException, which the catch reports.
                item = (FileItemView) container.getChildAt(i);
                lp = item.getLayoutParams();
                lp.height = itemHeight;
                item.setLayoutParams(lp);
                item.setCellOrigin(cellOrigin(i));
                item.updateLayout();
            }
        }catch(Exception ex){ErrorReporter.report(ex);}
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Relayout only when the bounds moved; the children's new layout params request another
        // pass, and that pass then skips this step.
        if(changed)
        {
            relayoutItems();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The call is skipped only when the new and old sizes are all zero.
        if((w!=0) || (h!= 0) ||(oldw!=0) || (oldh!=0)) relayoutItems();
    }

    @Override
    protected FSEntry entryOf(FileItemView item)
    {
        // Resolves the item through database by path instead of returning item.entry.
        return database.findFolder(item.entry.getPath());
    }

    @Override
    protected FileItemView createItem(FSEntry entry, final int index, Object objectView)
    {
        FileItemView item;
        // The height falls back to the default until updateItemHeight has run once.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (itemHeight == 0) ? getDefaultItemHeight() : itemHeight
        );
        item = new DirectoryView(context,entry,this,null);

        // Ids are offset by 1000 from the list index, so item 0 gets id 1000.
        item.setId(index + 1000);
        item.setLayoutParams(lp);
        // Child position must equal list index, because cellOrigin and indexAt both assume
        // it.
        container.addView(item, index);
        // Example: index 3 with a 100 px height sits at y 300.
        item.setCellOrigin(cellOrigin(index));
        item.updateLayout();
        return item;
    }

    @Override
    protected Offset cellOrigin(int index)
    {
        int height;
        height = itemHeight == 0 ? getDefaultItemHeight() : itemHeight;
        return Offset.of(0, (index) * (height));
    }
    @Override
    public int indexAt(final Offset offset, FileItemView v)
    {
        // Before any relayout itemHeight is 0, so every offset maps to index 0 instead of dividing
        // by zero.
        if(itemHeight <= 0){return 0;}
        // Example: y 250 with height 100 gives index 2; the cast truncates toward zero.
        return (int)(offset.y / itemHeight);
    }

    public Directories(Context context)
    {
        super(context);
    }

    public Directories(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    protected int getDefaultItemHeight()
    {
        // getDimension returns pixels for the current density, and the cast drops the fraction.
        return (int)this.getResources().getDimension(R.dimen.directory_drawable_height);
    }

    @Override
    protected void registerItem(FileItemView item)
    {
        if(item.entry.getIndex() == 0) topItem = item;
    }

    @Override
    protected ArrayList<FSEntry> getFSEntries(){return database.getDirectories();}


    /**
     * reveal true expands and reveals the item, false only expands it. Returns at once while
     * activity.activeItems is non-empty.
     */
    public void selectEntry(FSEntry selection, Boolean reveal)
    {
        if((activity.activeItems != null) && (activity.activeItems.size() > 0) ) return;
        // Becomes false only when the selection is already the current folder; then neither a
        // collapse nor a file list refresh happens.
        Boolean bUpdateListTrigger = true;
        if(
                (selection != null)&&(activity.currentDirectory != null)&&
                        (activity.currentDirectory.getPath().equalsIgnoreCase(selection.getPath()))
                )
        {
            bUpdateListTrigger = false;
        }
        else if(activity.currentDirectory != null)
        {
            //force view contract event
            ((DirectoryView)(findItem(activity.currentDirectory))).collapse();
        }

        // A null selection scrolls to the top and makes the first folder current and expanded.
        if(selection == null)
        {
            this.scrollTo(0, 0);

            if(container.getChildCount() > 0)
            {
                DirectoryView v = (DirectoryView)container.getChildAt(0);
                if(v != null)
                {
                    v.expand();
                    //vector selection to folder item at view root
                    activity.currentDirectory = v.entry;
                }
            }
        }
        else
        {
            // findItem must find an item for selection; that item's entry, not selection itself,
            // becomes the current directory.
            FileItemView item = findItem(selection);
            activity.currentDirectory = item.entry;
            if (reveal)
            {
                ((DirectoryView)item).expandAndReveal();
            }else
                ((DirectoryView)item).expand();

        }
        // Example: a null selection with children present makes the first folder current, so
        // currentDirectory is non-null and no refresh runs; a null selection refreshes only when
        // currentDirectory stays null.
        if((bUpdateListTrigger) && ((selection != null) || (activity.currentDirectory == null)))
        {
            activity.refreshFileList();
        }
    }

    /**
     * Equivalent to selectEntry with reveal set; normal-state taps use it.
     */
    public void selectAndFocus(final FSEntry selection)
    {
        selectEntry(selection, true);
    }

    @Override
    protected void reload()
    {
        super.reload();
        // The database order fixes each item's index, id and y position.
        ArrayList<FSEntry> list = database.getDirectories();
        Boolean organizing = false;
        FileItemView item;
        if ((list != null) && !list.isEmpty())
        {
            int i = 0;
            for (FSEntry entry : list)
            {
                item = createItem(entry, i, null);
                i++;

                // This depends only on the activity state; in organize state each item is drawn
                // unhighlighted.
                organizing = (activity.state == FileBrowserStates.eFileBrowserOrganize);

                if (organizing)
                    item.setHighlighted(false);
            }
        }
        // After rebuilding, the previous current directory is reselected without revealing; a null
        // current directory selects the first folder.
        selectEntry(activity.currentDirectory, false);
    }

    @Override
    public void onEntryTapped(final Offset offset, FileItemView item)
    {
        EntryTapTracker.track(item);

        FileBrowserStates s;
        // The state is read once into s, so every branch compares the same value.
        if (FileBrowserStates.eFileBrowserNormal == (s = activity.state))
        {
            selectAndFocus(item.entry);
        }
        else if(FileBrowserStates.eFileBrowserOrganize == s)
        {
            activity.selectedEntry = item.entry;
            activity.showDialog(15);
        }
        else if(FileBrowserStates.eFileBrowserExport == s)
        {
            // In export state a tap toggles: an exported folder is removed, otherwise addFolder
            // decides whether it can be added.
            if(item.exported)
            {
                item.setExport(false);
                activity.exportSelection.removeFolder(item.entry);

                // Export-all on the file list follows the current folder's export state;
                // activity.currentDirectory must be non-null here.
                if(item.entry.getPath().equalsIgnoreCase(activity.currentDirectory.getPath()))
                {
                    activity.files.disableExportAll();
                }
            }
            else
            {
                // When addFolder refuses the folder, a message reports the limit text "10" and the
                // folder's file count.
                if(activity.exportSelection.addFolder(item.entry))
                {
                    item.setExport(true);

                    if(item.entry.getPath().equalsIgnoreCase(activity.currentDirectory.getPath()))
                    {
                        activity.files.enableExportAll();
                    }
                }
                else
                {
                    // Only the size of this list is used, to report how many files the refused
                    // folder holds.
                    ArrayList entries = database.getEntries(item.entry.getPath());
                    // No message is shown when getEntries returns null.
                    if (entries != null)
                    {
                        // Example message: Exp1 text, 10, Exp2 text, a count such as 12, and Exp3
                        // text, joined by single spaces.
                        String count = "" + entries.size();
                        String limit = "10";
                        String separator  = " ";
                        String msg =
                              AppContextHolder.getString(R.string.kExportFolderLimitExp1) + separator +
                              limit + separator +
                              AppContextHolder.getString(R.string.kExportFolderLimitExp2) + separator +
                              count + separator +
                              AppContextHolder.getString(R.string.kExportFolderLimitExp3);
                        AppContextHolder.showMessage(activity, msg);
                    }
                }
            }
        }
    }
}
