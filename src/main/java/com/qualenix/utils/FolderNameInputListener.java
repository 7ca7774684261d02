/*
 * Click handler for a dialog's name field that either renames the selected entry or files it under
 * a folder named by the input. Renaming updates the database, the cached entry and the file grid.
 * Otherwise an existing folder name is accepted only when it is the entry's own, and a new name
 * moves the entry into a fresh directory before all views refresh.
 */
package com.qualenix.utils;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.qualenix.photomeasures.lite.R;

class FolderNameInputListener implements View.OnClickListener
{
	final FileBrowserActivity host;
	final EditText nameInput;
	final Boolean isRename;
	final AlertDialog dialog;
	
	FolderNameInputListener (FileBrowserActivity host, EditText nameInput, Boolean isRename, AlertDialog dialog)
	{
		this.host = host;
		this.nameInput = nameInput;
		this.isRename = isRename;
		this.dialog = dialog;
	}
	
		@Override
		public void onClick(View v) 
	{
		final String userInput = nameInput.getText().toString();
		
		if (isRename)
    	{
    		host.database.renameEntry(host.selectedEntry.getPhysicalName(), userInput,
    				host.selectedEntry.getPhysicalDirectory());	
    		host.database.refreshEntry(host.cache, host.selectedEntry.getPhysicalName(), 
    				host.selectedEntry.getPhysicalDirectory());		
    		host.files.refresh();
    		
    		dialog.dismiss();
    	}
        else
		if (host.database.hasFolderName(userInput))
		{
			// The directory already exists: accepted only if it is
			// the entry's own directory.
			if (host.selectedEntry.getLogicalDirectoryName().equals(userInput))
			{
				// The directories view is refreshed only when syncEntry reports true; the dialog
				// closes either way.
				if (host.database.syncEntry(host.cache, 
						host.selectedEntry.getPhysicalName()))
				{
					host.directories.refresh();
				}
				dialog.dismiss();
			}
			else
			{
				// On a clash with another folder the dialog stays open so the name can be edited.
				AppContextHolder.showMessage (
						host.getApplicationContext(), AppContextHolder.getString(R.string.kFolderAlreadyExists));
			}
		}
		else
		{
			host.database.syncEntry(host.cache, host.selectedEntry.getPhysicalName());
			host.database.moveToNewDirectory(host.selectedEntry.getPhysicalName(), userInput);
			host.updateViews();	
			dialog.dismiss();
		}
	}
}
