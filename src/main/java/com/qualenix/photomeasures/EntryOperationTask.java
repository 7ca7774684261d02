package com.qualenix.photomeasures;

import android.os.AsyncTask;

import com.qualenix.utils.FSEntry;
import com.qualenix.utils.FileBrowserActivity;
import com.qualenix.utils.StoragePaths;

import java.util.ArrayList;

/**
 * Applies one operation to every photo of the clipboard off the UI thread: 0 deletes them, 1
 * copies and 2 moves them into the current folder. The clipboard's list is emptied and the busy
 * indicator ended when done.
 */
public class EntryOperationTask extends AsyncTask<Void, Void, Void> {

	private final ArrayList<FSEntry> entries;
	private final FileBrowserActivity callback;
	private final int operation;
	private final String destination;

	public EntryOperationTask(ArrayList<FSEntry> entries, FileBrowserActivity callback, int operation) {
		this.entries = entries;
		this.callback = callback;
		this.operation = operation;
		// Taken when the task is built. The photos go to the folder open at that moment, even if
		// the list changes while the task runs.
		this.destination = (callback.currentDirectory == null) ? null : callback.currentDirectory.getPhysicalName();
	}

	@Override
	protected Void doInBackground(Void... params) {
		StoragePaths database = StoragePaths.getInstance();
		for (FSEntry entry : entries) {
			String directory = entry.getPhysicalDirectory();
			if (0 == operation) {
				database.deleteDirectory(entry.getPhysicalName(), directory);
			} else if (1 == operation) {
				// The copy is made next to the photo, then moved into the current folder.
				database.duplicateEntry(entry.getLogicalDirectoryName(), entry.getPhysicalName(), directory);
				if (!directory.equals(destination)) {
					// The original is looked up again after duplicating, because the folder's list
					// has changed.
					FSEntry original = database.findEntry(entry.getPhysicalName(), directory);
					// The copy is the entry right after the original, hence getIndex() + 1.
					database.moveEntry(database.getEntries(directory).get(original.getIndex() + 1), destination);
				}
			} else if (!directory.equals(destination)) {
				database.moveEntry(entry, destination);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// entries is the clipboard's own list, so clearing it empties the clipboard once the work
		// is done.
		entries.clear();
		callback.dismissProgress();
		callback.refreshList();
	}
}
