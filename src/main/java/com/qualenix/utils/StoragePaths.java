package com.qualenix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.token.TokenGenerator;

import com.qualenix.photomeasures.EntryRestorer;
import com.qualenix.photomeasures.MainApplication;

/**
 * The folders of photos kept on the device. A folder is the directory <storage>/<folder> and a
 * photo the directory <storage>/<folder>/<entry>, both named by 32 lowercase hex characters (the
 * physical names). Each holds a data.xfo with its logical (shown) name; a photo also holds
 * data.jpg, data.xpr and data.ctf. data.ord gives the order of a folder's photos, and the one at
 * the storage root the order of the folders. Every local change is handed to DropboxManager.
 */
public class StoragePaths
{
	/**
	 * The instance is created lazily under the class lock. Creating it scans the whole storage.
	 */
	private static StoragePaths instance = null;

	// Folders in the order of the root data.ord; each index is the folder's position.
	private final ArrayList<FSEntry> folders = new ArrayList<>();
	// Photos of each folder, by the folder's physical name, in the order of its data.ord.
	private final HashMap<String, ArrayList<FSEntry>> entries = new HashMap<>();

	//--------------------------------------------------------------------------------------------------
	StoragePaths()
	{
		// The root must exist before the first scan. The scan with writeOrder false only reads, so
		// no order is written or uploaded at startup.
		new File(getStoragePath()).mkdirs();
		updateFolder(null, false);
	}

	//--------------------------------------------------------------------------------------------------
	public static synchronized StoragePaths getInstance()
	{
		if (instance == null)
		{
			instance = new StoragePaths();
		}
		return instance;
	}

	//--------------------------------------------------------------------------------------------------
	// Paths and files
	//--------------------------------------------------------------------------------------------------

	/**
	 * The app's private data directory, without a trailing slash.
	 */
	public static String getDataPath()
	{
		return MainApplication.getAppContext().getFilesDir().getAbsolutePath();
	}

	/**
	 * The root of the folders, without a trailing slash.
	 */
	public static String getStoragePath()
	{
		return getDataPath() + "/storage";
	}

	/**
	 * Absolute path of a path relative to the storage root ("d/e/data.jpg", "data.ord").
	 */
	public static String getLocalPath(String relativePath)
	{
		return getStoragePath() + "/" + relativePath;
	}

	public static boolean exists(String path)
	{
		return new File(path).exists();
	}

	public static void copyFile(File source, File destination) throws IOException
	{
		InputStream in = new FileInputStream(source);
		try
		{
			OutputStream out = new FileOutputStream(destination);
			try
			{
				byte[] buffer = new byte[16384];
				int n;
				// read returns -1 at the end of the file. Both streams are closed even when a read
				// or write throws, the output first.
				while ((n = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, n);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The logical name kept in relativeDirectory/data.xfo ("d" for a folder, "d/e" for a photo),
	 * or null when it cannot be read.
	 */
	public static String readLogicalName(String relativeDirectory)
	{
		String path = getLocalPath(relativeDirectory + "/data.xfo");
		// This is null when data.xfo is missing, so such a directory is counted neither as a
		// folder nor as a photo.
		String logicalName = new XmlDocument(path).getString("LN");
		// An emptied name is stored as an empty LN, which reads back as null
		return (logicalName == null && exists(path)) ? "" : logicalName;
	}

	//--------------------------------------------------------------------------------------------------
	private static void writeLogicalName(String relativeDirectory, String logicalName)
	{
		// Parsed, not created, so that a photo's image information in the same file is kept.
		XmlDocument document = new XmlDocument(getLocalPath(relativeDirectory + "/data.xfo"),
				XmlDocument.ParseFromBuilder);
		document.setString("LN", logicalName);
		document.save();
	}

	//--------------------------------------------------------------------------------------------------
	private static String orderPath(String relativeDirectory)
	{
		// Null stands for the storage root, whose data.ord lists the folders.
		return (relativeDirectory == null) ? "data.ord" : (relativeDirectory + "/data.ord");
	}

	//--------------------------------------------------------------------------------------------------
	private static ArrayList<String> readOrder(String relativeDirectory)
	{
		ArrayList<String> names = new ArrayList<>();
		ArrayList<? extends XmlSerializable> items =
				new XmlDocument(getLocalPath(orderPath(relativeDirectory))).getElements("OL");
		if (items != null)
		{
			for (XmlSerializable item : items)
			{
				// Every OL element is read as an EntryOrder. Any other type would throw
				// ClassCastException.
				names.add(((EntryOrder) item).order);
			}
		}
		return names;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Writes the physical names of list as the order of relativeDirectory (null: the folder list),
	 * and queues its upload, unless the file already holds that order.
	 */
	private static void writeOrder(String relativeDirectory, ArrayList<FSEntry> list)
	{
		ArrayList<EntryOrder> items = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		for (FSEntry entry : list)
		{
			items.add(new EntryOrder(entry.getPhysicalName()));
			names.add(entry.getPhysicalName());
		}
		// The order is compared with the file, not the index, so an unchanged order writes and
		// uploads nothing.
		if (names.equals(readOrder(relativeDirectory)))
		{
			return;
		}
		// CreateNew replaces the whole file, so the order written is always the full list.
		XmlDocument document = new XmlDocument(getLocalPath(orderPath(relativeDirectory)), XmlDocument.CreateNew);
		document.setElements(items, "OL");
		document.save();
		DropboxManager.requestUpload(orderPath(relativeDirectory), null, null);
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Puts the entries named in order first, in that order; the others follow in their current
	 * order. Indexes are then set to the positions.
	 */
	private static void applyOrder(ArrayList<FSEntry> list, ArrayList<String> order)
	{
		ArrayList<FSEntry> sorted = new ArrayList<>(list.size());
		// A name in order that matches no entry is skipped, and a name repeated in order places
		// its entry only once. For example, list [a,b,c] with order [c,x,a] becomes [c,a,b] with
		// indexes 0, 1, 2.
		for (String name : order)
		{
			for (FSEntry entry : list)
			{
				if (entry.getPhysicalName().equals(name) && !sorted.contains(entry))
				{
					sorted.add(entry);
				}
			}
		}
		for (FSEntry entry : list)
		{
			if (!sorted.contains(entry))
			{
				sorted.add(entry);
			}
		}
		list.clear();
		list.addAll(sorted);
		reindex(list);
	}

	//--------------------------------------------------------------------------------------------------
	private static void reindex(ArrayList<FSEntry> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			list.get(i).setIndex(i);
		}
	}

	//--------------------------------------------------------------------------------------------------
	private static void deleteAll(File file)
	{
		// listFiles is null for a plain file. Children are deleted first, since a directory can
		// only be deleted once it is empty.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteAll(child);
			}
		}
		file.delete();
	}

	//--------------------------------------------------------------------------------------------------
	private static void copyAll(File source, File destination) throws IOException
	{
		destination.mkdirs();
		// Only direct children are copied, each as a file.
		File[] children = source.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				copyFile(child, new File(destination, child.getName()));
			}
		}
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * The photos found on disk in a folder: every entry directory that has a logical name.
	 */
	private static ArrayList<FSEntry> scanEntries(String physicalDirectory)
	{
		ArrayList<FSEntry> list = new ArrayList<>();
		File[] children = new File(getLocalPath(physicalDirectory)).listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				// Plain files such as data.ord are skipped, and so is a directory with no readable
				// name.
				String logicalName = child.isDirectory() ? readLogicalName(physicalDirectory + "/" + child.getName()) : null;
				if (logicalName != null)
				{
					FSEntry entry = new FSEntry(logicalName, child.getName(), physicalDirectory);
					entry.setLevel(1);
					list.add(entry);
				}
			}
		}
		applyOrder(list, readOrder(physicalDirectory));
		return list;
	}

	//--------------------------------------------------------------------------------------------------
	// Reading the index
	//--------------------------------------------------------------------------------------------------

	/**
	 * The folders, in order; index i is at position i.
	 */
	public synchronized ArrayList<FSEntry> getDirectories()
	{
		// This is a new list, so callers cannot reorder the index, but its FSEntry objects are the
		// index's own.
		return new ArrayList<>(folders);
	}

	public synchronized FSEntry findFolder(String physicalName)
	{
		for (FSEntry folder : folders)
		{
			if (folder.getPhysicalName().equals(physicalName))
			{
				return folder;
			}
		}
		return null;
	}

	/**
	 * The photos of a folder, in order, or null when there is no such folder.
	 */
	public synchronized ArrayList<FSEntry> getEntries(String physicalDirectory)
	{
		ArrayList<FSEntry> list = entries.get(physicalDirectory);
		return (list == null) ? null : new ArrayList<>(list);
	}

	public synchronized FSEntry findEntry(String physicalName, String physicalDirectory)
	{
		ArrayList<FSEntry> list = entries.get(physicalDirectory);
		if (list != null)
		{
			for (FSEntry entry : list)
			{
				if (entry.getPhysicalName().equals(physicalName))
				{
					return entry;
				}
			}
		}
		return null;
	}

	//--------------------------------------------------------------------------------------------------
	private FSEntry findEntry(String physicalName)
	{
		for (ArrayList<FSEntry> list : entries.values())
		{
			for (FSEntry entry : list)
			{
				if (entry.getPhysicalName().equals(physicalName))
				{
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * Whether a folder already has this logical name.
	 */
	public synchronized boolean hasFolderName(String logicalName)
	{
		for (FSEntry folder : folders)
		{
			// This is an exact, case-sensitive comparison.
			if (folder.getLogicalDirectoryName().equals(logicalName))
			{
				return true;
			}
		}
		return false;
	}

	//--------------------------------------------------------------------------------------------------
	// Changes
	//--------------------------------------------------------------------------------------------------

	/**
	 * Adds a folder at the end of the list. fromSync tells that its files come from Dropbox: they
	 * are neither written here nor queued for upload.
	 */
	public synchronized void addFolder(String logicalName, String physicalName, boolean fromSync)
	{
		new File(getLocalPath(physicalName)).mkdirs();
		FSEntry folder = new FSEntry(logicalName, physicalName, null);
		folders.add(folder);
		reindex(folders);
		// The folder gets an empty list so that addEntry and the other per-folder lookups find it.
		entries.put(physicalName, new ArrayList<FSEntry>());
		if (!fromSync)
		{
			// data.xfo is written before the sync is requested, so the folder's name is on disk
			// when it is sent.
			writeLogicalName(physicalName, logicalName);
			DropboxManager.requestFolderSync(physicalName);
			writeOrder(null, folders);
		}
	}

	/**
	 * Adds a photo at the end of its folder. fromSync as for addFolder.
	 */
	public synchronized void addEntry(String logicalName, String physicalName, String physicalDirectory, boolean fromSync)
	{
		new File(getLocalPath(physicalDirectory + "/" + physicalName)).mkdirs();
		FSEntry entry = new FSEntry(logicalName, physicalName, physicalDirectory);
		entry.setLevel(1);
		// The folder must already be in the index. An unknown folder gives null here, and the next
		// line then throws.
		ArrayList<FSEntry> list = entries.get(physicalDirectory);
		list.add(entry);
		reindex(list);
		if (!fromSync)
		{
			writeLogicalName(entry.getPath(), logicalName);
			writeOrder(physicalDirectory, list);
			// The name and order are written first, so the upload carries them.
			DropboxManager.requestUpload(physicalName, physicalDirectory, null);
		}
	}

	/**
	 * Renames a photo, or a folder when physicalDirectory is null.
	 */
	public synchronized void renameEntry(String physicalName, String logicalName, String physicalDirectory)
	{
		if (physicalDirectory == null)
		{
			findFolder(physicalName).setLogicalDirectoryName(logicalName);
			writeLogicalName(physicalName, logicalName);
			DropboxManager.requestFolderSync(physicalName);
		}
		else
		{
			FSEntry entry = findEntry(physicalName, physicalDirectory);
			entry.setLogicalDirectoryName(logicalName);
			writeLogicalName(entry.getPath(), logicalName);
			// "xfo": only the photo's data.xfo changed.
			DropboxManager.requestUpload(physicalName, physicalDirectory, "xfo");
		}
	}

	/**
	 * Moves a photo's files into another folder, at its end.
	 */
	public synchronized void moveEntry(FSEntry entry, String destinationDirectory)
	{
		// The record held in the index is the one updated, whichever object the caller passed.
		FSEntry record = findEntry(entry.getPhysicalName(), entry.getPhysicalDirectory());
		String sourceDirectory = record.getPhysicalDirectory();
		File source = new File(getLocalPath(record.getPath()));
		File destination = new File(getLocalPath(destinationDirectory + "/" + record.getPhysicalName()));
		// The files move first. When the move fails, the index, the orders and Dropbox are left as
		// they were.
		if (!source.renameTo(destination))
		{
			ErrorReporter.report(new IOException("move failed: " + record.getPath()));
			return;
		}
		ArrayList<FSEntry> from = entries.get(sourceDirectory);
		ArrayList<FSEntry> to = entries.get(destinationDirectory);
		from.remove(record);
		reindex(from);
		record.setPhysicalDirectory(destinationDirectory);
		to.add(record);
		reindex(to);
		writeOrder(sourceDirectory, from);
		writeOrder(destinationDirectory, to);
		// The delete at the old place is queued before the upload at the new one.
		DropboxManager.requestDeleteFolderData(record.getPhysicalName(), sourceDirectory);
		DropboxManager.requestUpload(record.getPhysicalName(), destinationDirectory, null);
	}

	/**
	 * Moves a photo into a new folder named logicalFolderName, added at the end of the list.
	 */
	public synchronized void moveToNewDirectory(String physicalName, String logicalFolderName)
	{
		// This searches every folder. An unknown photo gives null, and moveEntry then throws.
		FSEntry entry = findEntry(physicalName);
		String folder = new TokenGenerator().getToken();
		// The folder is created, written and indexed before the move, so the destination directory
		// and its entry list exist.
		addFolder(logicalFolderName, folder, false);
		moveEntry(entry, folder);
	}

	/**
	 * Copies a photo's files under a new physical name, right after the photo, with the same
	 * logical name.
	 */
	public synchronized void duplicateEntry(String logicalName, String physicalName, String physicalDirectory)
	{
		String copyName = new TokenGenerator().getToken();
		try
		{
			copyAll(new File(getLocalPath(physicalDirectory + "/" + physicalName)),
					new File(getLocalPath(physicalDirectory + "/" + copyName)));
		}
		catch (IOException e)
		{
			ErrorReporter.report(e);
			// A partial copy is removed and the index is not touched.
			deleteAll(new File(getLocalPath(physicalDirectory + "/" + copyName)));
			return;
		}
		FSEntry copy = new FSEntry(logicalName, copyName, physicalDirectory);
		copy.setLevel(1);
		ArrayList<FSEntry> list = entries.get(physicalDirectory);
		// The copy goes right after the original. For example, an original at index 2 puts the
		// copy at 3 and moves every later photo down one place.
		list.add(findEntry(physicalName, physicalDirectory).getIndex() + 1, copy);
		reindex(list);
		// This overwrites the copied data.xfo's name only; the image information copied with it
		// stays.
		writeLogicalName(copy.getPath(), logicalName);
		writeOrder(physicalDirectory, list);
		DropboxManager.requestUpload(copyName, physicalDirectory, null);
	}

	/**
	 * Moves a photo within its folder, or a folder within the list, to position index.
	 */
	public synchronized void reorderEntry(FSEntry entry, int index)
	{
		String directory = entry.getPhysicalDirectory();
		ArrayList<FSEntry> list = (directory == null) ? folders : entries.get(directory);
		// indexOf uses equals, so this fetches the stored object. An entry not in the list gives
		// -1, and get throws.
		FSEntry record = list.get(list.indexOf(entry));
		list.remove(record);
		// index counts positions after the removal and must be 0 to size-1. For example, moving a
		// in [a,b,c] to 2 gives [b,c,a].
		list.add(index, record);
		reindex(list);
		writeOrder(directory, list);
	}

	/**
	 * Deletes a photo: its data is kept as a deleted entry that EntryRestorer can restore.
	 */
	public synchronized void deleteDirectory(String physicalName, String physicalDirectory)
	{
		FSEntry entry = findEntry(physicalName, physicalDirectory);
		ArrayList<FSEntry> list = entries.get(physicalDirectory);
		// The entry is kept before it leaves the list. Its local files are not deleted here.
		EntryRestorer.getInstance().keep(entry, findFolder(physicalDirectory).getLogicalDirectoryName());
		list.remove(entry);
		reindex(list);
		writeOrder(physicalDirectory, list);
		DropboxManager.requestDeleteFolderData(physicalName, physicalDirectory);
	}

	/**
	 * Deletes a folder; its photos are kept as deleted entries.
	 */
	public synchronized void removeEntry(String physicalName)
	{
		FSEntry folder = findFolder(physicalName);
		// Every photo is kept before the folder's files are deleted below.
		for (FSEntry entry : entries.get(physicalName))
		{
			EntryRestorer.getInstance().keep(entry, folder.getLogicalDirectoryName());
		}
		deleteAll(new File(getLocalPath(physicalName)));
		entries.remove(physicalName);
		folders.remove(folder);
		reindex(folders);
		writeOrder(null, folders);
		DropboxManager.requestDelete(physicalName);
	}

	/**
	 * Drops a photo and its local files, as Dropbox found it elsewhere; nothing is queued for
	 * Dropbox, whose own order of the folder no longer names it.
	 */
	public synchronized void removeEntry(String physicalName, String physicalDirectory)
	{
		FSEntry entry = findEntry(physicalName, physicalDirectory);
		ArrayList<FSEntry> list = entries.get(physicalDirectory);
		// No order is written, so the folder's local data.ord still names the photo until the
		// order is written again.
		deleteAll(new File(getLocalPath(entry.getPath())));
		list.remove(entry);
		reindex(list);
	}

	//--------------------------------------------------------------------------------------------------
	// Refresh and save
	//--------------------------------------------------------------------------------------------------

	/**
	 * Re-reads a photo after its files changed. A null logical name is read from its data.xfo.
	 */
	public synchronized void refreshEntry(String logicalName, String physicalName, String physicalDirectory)
	{
		FSEntry entry = findEntry(physicalName, physicalDirectory);
		if (logicalName == null)
		{
			logicalName = readLogicalName(physicalDirectory + "/" + physicalName);
		}
		// An unknown photo or an unreadable name leaves the index unchanged.
		if (entry != null && logicalName != null)
		{
			entry.setLogicalDirectoryName(logicalName);
		}
	}

	/**
	 * As above, and drops the photo's picture from the browser's cache (keyed by physical name) so
	 * that it is loaded again.
	 */
	public void refreshEntry(Map<String, ?> cache, String physicalName, String physicalDirectory)
	{
		// The cache is changed outside the lock; only the inner refreshEntry is synchronized.
		cache.remove(physicalName);
		refreshEntry((String) null, physicalName, physicalDirectory);
	}

	/**
	 * Brings a photo's record in line with its files, wherever its folder, and drops its picture
	 * from the cache. Answers whether the record changed, so that the lists showing it must be
	 * refreshed.
	 */
	public synchronized Boolean syncEntry(Map<String, ?> cache, String physicalName)
	{
		// The picture is dropped even when the record turns out unchanged or unknown.
		cache.remove(physicalName);
		FSEntry entry = findEntry(physicalName);
		if (entry == null)
		{
			return false;
		}
		String logicalName = readLogicalName(entry.getPath());
		if (logicalName == null || logicalName.equals(entry.getLogicalDirectoryName()))
		{
			return false;
		}
		entry.setLogicalDirectoryName(logicalName);
		return true;
	}

	/**
	 * Reads a folder's photos again from disk, or, with null, every folder. writeOrder also writes
	 * the order found.
	 */
	public synchronized void updateFolder(String physicalDirectory, boolean writeOrder)
	{
		if (physicalDirectory != null)
		{
			ArrayList<FSEntry> list = scanEntries(physicalDirectory);
			// The list is replaced even when the folder is not in the folder list.
			entries.put(physicalDirectory, list);
			if (writeOrder)
			{
				writeOrder(physicalDirectory, list);
			}
			return;
		}
		// Every FSEntry is rebuilt, so entries that callers obtained earlier are no longer those
		// in the index.
		folders.clear();
		entries.clear();
		File[] children = new File(getStoragePath()).listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				String logicalName = child.isDirectory() ? readLogicalName(child.getName()) : null;
				if (logicalName != null)
				{
					folders.add(new FSEntry(logicalName, child.getName(), null));
					entries.put(child.getName(), scanEntries(child.getName()));
				}
			}
		}
		applyOrder(folders, readOrder(null));
		if (writeOrder)
		{
			// save writes the root order and every folder's order, each only when it differs from
			// its file.
			save();
		}
	}

	/**
	 * Applies a folder's data.ord again, or the folder list's with null.
	 */
	public synchronized void loadOrder(String physicalDirectory)
	{
		ArrayList<FSEntry> list = physicalDirectory == null ? folders : entries.get(physicalDirectory);
		if (list != null)
		{
			// A downloaded order is the whole list: what it no longer names was deleted or moved
			// away on Dropbox and leaves the index; a photo's files go too, so no scan brings it back.
			ArrayList<String> order = readOrder(physicalDirectory);
			for (FSEntry entry : new ArrayList<>(list))
			{
				if (!order.contains(entry.getPhysicalName()))
				{
					list.remove(entry);
					// A folder no longer listed leaves only the folder list. Its files and its
					// entry list stay.
					if (physicalDirectory != null)
					{
						deleteAll(new File(getLocalPath(entry.getPath())));
					}
				}
			}
			applyOrder(list, order);
		}
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Writes the order of the folder list and of every folder where it changed.
	 */
	public synchronized void save()
	{
		writeOrder(null, folders);
		for (FSEntry folder : folders)
		{
			// Every indexed folder has an entry list, since addFolder and updateFolder put one
			// whenever they add a folder.
			writeOrder(folder.getPhysicalName(), entries.get(folder.getPhysicalName()));
		}
	}
}
