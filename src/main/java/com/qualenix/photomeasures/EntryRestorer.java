/*
 * A single instance, made on first use, loads the records of deleted photos from deleted.dat once.
 * keep moves a photo's files under deleted/, appends a record and writes the list at once. restore
 * moves the files back into a folder, registers the photo there and drops its record, but leaves
 * writing the list to a later saveChanges call. getDeletedEntries returns the same list object
 * that these methods change.
 */
package com.qualenix.photomeasures;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import app.token.TokenGenerator;

import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.FSDeletedEntry;
import com.qualenix.utils.FSEntry;
import com.qualenix.utils.StoragePaths;

/**
 * The deleted photos. Their records are kept in deleted.dat and their files under deleted/, both
 * in the data directory, until they are restored.
 */
public class EntryRestorer
{
	/**
	 * Stays null until the first getInstance call.
	 */
	private static EntryRestorer instance = null;

	/**
	 * Stays empty when deleted.dat is absent or cannot be read.
	 */
	private ArrayList<FSDeletedEntry> deletedEntries = new ArrayList<>();

	//--------------------------------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	private EntryRestorer()
	{
		File file = new File(StoragePaths.getDataPath() + "/deleted.dat");
		if (file.exists())
		{
			try
			{
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try
				{
					// The file holds the whole list as saveChanges wrote it.
					deletedEntries = (ArrayList<FSDeletedEntry>) in.readObject();
				}
				finally
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				// A failed read is reported, and the list stays empty.
				ErrorReporter.report(e);
			}
		}
	}

	//--------------------------------------------------------------------------------------------------
	public static synchronized EntryRestorer getInstance()
	{
		// Synchronized, so two threads calling first cannot both load the file.
		if (instance == null)
		{
			instance = new EntryRestorer();
		}
		return instance;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * The deleted photos, oldest first (the live list).
	 */
	public ArrayList<FSDeletedEntry> getDeletedEntries()
	{
		return deletedEntries;
	}

	//--------------------------------------------------------------------------------------------------
	private static File keptData(String physicalName)
	{
		// keep and restore build the same path from the physical name alone, so a record needs
		// nothing more to find its files.
		return new File(StoragePaths.getDataPath() + "/deleted/" + physicalName);
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Records a photo being deleted from the folder named logicalDirectoryName and keeps its files.
	 */
	public void keep(FSEntry entry, String logicalDirectoryName)
	{
		File kept = keptData(entry.getPhysicalName());
		// Makes deleted/ on first use, since renameTo fails when the target's parent is missing.
		kept.getParentFile().mkdirs();
		// Moves the photo's directory in one rename; on failure no record is added, so a record
		// only exists for files that were moved.
		if (!new File(StoragePaths.getLocalPath(entry.getPath())).renameTo(kept))
		{
			ErrorReporter.report(new java.io.IOException("cannot keep " + entry.getPath()));
			return;
		}
		FSDeletedEntry deleted = new FSDeletedEntry();
		deleted.setLogicalName(entry.getLogicalDirectoryName());
		deleted.setLogicalDirectoryName(logicalDirectoryName);
		deleted.setPhysicalName(entry.getPhysicalName());
		deleted.setPhysicalDirectory(entry.getPhysicalDirectory());
		// Appended, which keeps the list oldest first.
		deletedEntries.add(deleted);
		saveChanges();
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Puts a deleted photo back at the end of its folder. When that folder is gone, a folder of the
	 * same name takes it, created if need be. Answers false when its files are missing.
	 */
	public boolean restore(FSDeletedEntry entry)
	{
		StoragePaths storage = StoragePaths.getInstance();
		File kept = keptData(entry.getPhysicalName());
		// Without the kept directory there is nothing to move, and the record stays in the list.
		if (!kept.isDirectory())
		{
			return false;
		}

		// The original folder, found by physical name, comes first; failing that, the first folder
		// with the same logical name.
		FSEntry folder = storage.findFolder(entry.getPhysicalDirectory());
		if (folder == null)
		{
			for (FSEntry candidate : storage.getDirectories())
			{
				if (candidate.getLogicalDirectoryName().equals(entry.getLogicalDirectoryName()))
				{
					folder = candidate;
					break;
				}
			}
		}
		if (folder == null)
		{
			storage.addFolder(entry.getLogicalDirectoryName(), new TokenGenerator().getToken(), false);
			ArrayList<FSEntry> folders = storage.getDirectories();
			// The last folder of the list is taken as the one just added.
			folder = folders.get(folders.size() - 1);
		}

		// If the move fails, nothing is registered and the record stays, so the restore can be
		// tried again.
		if (!kept.renameTo(new File(StoragePaths.getLocalPath(folder.getPhysicalName() + "/" + entry.getPhysicalName()))))
		{
			return false;
		}
		storage.addEntry(entry.getLogicalName(), entry.getPhysicalName(), folder.getPhysicalName(), false);
		// The record is dropped only once the files and the entry are in place; the list is not
		// written here.
		deletedEntries.remove(entry);
		return true;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Writes the list of deleted photos.
	 */
	public void saveChanges()
	{
		File file = new File(StoragePaths.getDataPath() + "/deleted.dat");
		// The list is written to a temporary file and renamed over deleted.dat, so a write that
		// fails midway leaves the previous file in place.
		File temp = new File(StoragePaths.getDataPath() + "/deleted.dat.tmp");
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
			try
			{
				out.writeObject(deletedEntries);
			}
			finally
			{
				out.close();
			}
			if (!temp.renameTo(file))
			{
				// A failed rename is reported the same way as a failed write.
				throw new java.io.IOException("cannot write " + file);
			}
		}
		catch (Exception e)
		{
			ErrorReporter.report(e);
		}
	}
}
