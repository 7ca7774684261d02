package com.qualenix.utils;

import android.app.AlertDialog;
import android.view.View;

/**
 * Deletes the selected photo when isPhoto is true; otherwise it removes the selected folder,
 * then updates the views, saves and closes.
 */
class RemoveEntryListener implements View.OnClickListener 
{
		final FileBrowserActivity host;
		final Boolean isPhoto;
		final AlertDialog dialog;
		
		RemoveEntryListener (FileBrowserActivity host, Boolean isPhoto, AlertDialog dialog)
		{
			this.host = host;
			this.isPhoto = isPhoto;
			this.dialog = dialog;
		}
		
		@Override
		public void onClick(View v) 
		{
        	if (isPhoto)
        	{
        		host.database.deleteDirectory(host.selectedEntry.getPhysicalName(),
        				host.selectedEntry.getPhysicalDirectory());
        	}
        	else
        	{
        		// If we delete the current directory entry, picks the
        		// next one after if any, or, if none, the previous.
        		if (host.currentDirectory.getPhysicalName().equalsIgnoreCase(
        				host.selectedEntry.getPhysicalName()))
        		{
        			final int n = host.database.getDirectories().size();
        			// Deleting the only directory leaves no current directory.
        			if (1 == n)
        			{
        				host.currentDirectory = null;
        			}
        			else
        				if (n >= host.currentDirectory.getIndex() + 2)
        				{
        					final FSEntry e = host.database.getDirectories().get(
        							host.currentDirectory.getIndex() + 1);
        					host.directories.selectAndFocus(e);

        				}
        				else
        				{
        					final FSEntry e = host.database.getDirectories().get(
        							host.currentDirectory.getIndex() - 1);
        					host.directories.selectAndFocus(e);
        				}
        		}

        		host.database.removeEntry(host.selectedEntry.getPhysicalName());

        		// No entry left
        		if (host.database.getDirectories().size() == 0)
        		{
        			host.showEmptyPlaceholder();
        		}
        	}
        	// The views are updated before save, and the dialog stays open until both finish.
        	host.updateViews();

        	host.database.save();
        	dialog.dismiss();
		}
}
