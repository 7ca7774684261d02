/*
 * Keeps a list of copies of file-browser entries chosen by the user, with no two equal entries,
 * and runs bulk operations over it. Each add, remove, clear and commit ends with
 * callback.refreshList, so callback must be set before any of them is called. copyAll, moveAll and
 * deleteAll call callback.showBusy and then hand the list to an EntryOperationTask. commit writes
 * scaled JPEG copies, opens a share chooser and empties the list. Before Ice Cream Sandwich the
 * list is capped at ten entries.
 */
package com.qualenix.photomeasures;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.FSEntry;
import com.qualenix.utils.FileBrowserActivity;
import com.qualenix.utils.ImageProcessor;
import com.qualenix.utils.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class EntryClipboard {

	public FileBrowserActivity callback = null;
	
	/**
	 * Entries are compared with equals. addEntry and addFolder enforce the pre-ICS cap of ten.
	 */
	private ArrayList<FSEntry> entries = new ArrayList<FSEntry>(10);
	private StoragePaths folderIndex = StoragePaths.getInstance();

	protected Boolean isIcsOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public void clear() {
		entries.clear();
		callback.refreshList();
	}
	
	private Boolean contains(FSEntry entry) {
		for (FSEntry held:entries) {
			if (held.equals(entry)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stores a new FSEntry built from the argument, not the argument itself. Returns false for a
	 * duplicate, or when ten entries are already held on a pre-ICS device.
	 */
	private Boolean addEntry(FSEntry entry) {
		if ((isIcsOrLater() || entries.size() < 10) && !contains(entry)) {
			entries.add(new FSEntry(entry));
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Removes only the first equal entry. The break is required: removing from the list inside its
	 * own for-each loop would make the next iteration throw ConcurrentModificationException.
	 */
	private void removeEntry(FSEntry entry) {
		if (entries.size() > 0) {
			int i = 0;
			for (FSEntry held:entries) {
				if (held.equals(entry)) {
					entries.remove(i);
					break;
				}
				i++;
			}			
		}
	}
	
	/**
	 * On pre-ICS devices this adds all or nothing. It counts the folder's entries not yet held and
	 * adds them only if the total stays at ten or below. Example: 7 held and a folder of 5, 2 of
	 * them already held, gives 3 new; 10 ≤ 10, so they are added and true is returned. With 4 new,
	 * 11 exceeds ten and nothing changes. A missing or empty folder returns true.
	 */
	public Boolean addFolder(FSEntry entry) {
		Boolean retValue = false;
		ArrayList<FSEntry> folderEntries = folderIndex.getEntries(entry.getPhysicalName());
		int count = 0;
		if ((folderEntries != null) && (folderEntries.size() > 0)) {
			for (FSEntry folderEntry:folderEntries) {
				if (!contains(folderEntry)) {
					count++;					
				}
			}
		}
		if (isIcsOrLater() || ((count + entries.size()) <= 10)) {
			retValue = true;
			if ((folderEntries != null) && (folderEntries.size() > 0)) {
				for (FSEntry folderEntry:folderEntries) {
					addEntry(folderEntry);
				}
			}			
		}
		callback.refreshList();
		return retValue;
	}

	public Boolean addItem(FSEntry entry) {
		Boolean retValue = addEntry(entry);
		callback.refreshList();
		return retValue;
	}

	public void removeFolder(FSEntry entry) {
		ArrayList<FSEntry> folderEntries = folderIndex.getEntries(entry.getPhysicalName());
		if ((folderEntries != null) && (folderEntries.size() > 0)) {
			for (FSEntry folderEntry:folderEntries) {
				removeEntry(folderEntry);
			}			
		}
		callback.refreshList();		
	}
	
	public void removeItem(FSEntry entry) {
		removeEntry(entry);
		callback.refreshList();
	}

	public void moveAll() {
		if (entries.size() > 0) {
			callback.showBusy();
			// The operation code is 2 here, 1 in copyAll and 0 in deleteAll; it selects what
			// EntryOperationTask does. Nothing runs when the list is empty.
			new EntryOperationTask(entries,callback,2).execute();
		}
	}

	public int size() {
		return entries.size();
	}
	
	public void copyAll() {
		if (entries.size() > 0) {
			callback.showBusy();
			new EntryOperationTask(entries,callback,1).execute();
		}
	}

	/**
	 * Shares copies of the photos of the selection, as drawn (data.ctf) or else as taken (data.jpg),
	 * at the export quality and compression of Settings, with the app the user picks, through
	 * content URIs of the app's file provider, then clears it.
	 */
	public void commit() {
		if (entries.size() > 0) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			// Sides 1/4 (low) to 4/4 (original) of the stored ones: 512 to 2048 px for a 2048 px photo
			float scale = (EventLogger.getExportQuality() - 9) / 4.0f;
			File folder = new File(callback.getCacheDir(), "export");
			folder.mkdirs();
			for (FSEntry entry:entries) {
				Bitmap photo = ImageProcessor.loadBitmap(entry.getPhysicalName(), entry.getPhysicalDirectory(), false);
				// Example: a 2000×1500 bitmap at export quality 11 gives scale 0.5 and a 1000×750
				// copy. The int casts drop any fraction.
				Bitmap scaled = Bitmap.createScaledBitmap(photo, (int) (photo.getWidth() * scale), (int) (photo.getHeight() * scale), true);
				File copy = new File(folder, entry.getPhysicalName() + ".jpg");
				try {
					// JPEG quality is 60 when compressed export is on in Settings, otherwise 90.
					ImageProcessor.writeJpeg(scaled, copy, EventLogger.isCompressedExport() ? 60 : 90);
				} catch (IOException e) {
					ErrorReporter.report(e);
				}
				ImageProcessor.finish(photo, scaled);
				// Content URIs under the provider's authority let the receiving app read files in
				// this app's private cache. FLAG_GRANT_READ_URI_PERMISSION below grants that read
				// access.
				uris.add(FileProvider.getUriForFile(callback, "com.qualenix.photomeasures.lite.provider", copy));
			}
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/jpeg");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			callback.startActivity(Intent.createChooser(intent, null));
			// The list is emptied as soon as the chooser is started, without waiting for the
			// receiving app.
			entries.clear();
		}
		callback.refreshList();
	}

	public void deleteAll() {
		if (entries.size() > 0) {
			callback.showBusy();
			new EntryOperationTask(entries,callback,0).execute();
		}
	}

}
