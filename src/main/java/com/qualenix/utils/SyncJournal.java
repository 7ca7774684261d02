package com.qualenix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/**
 * The Dropbox list cursor and the last synced rev of each path (lower case, leading slash). Kept in
 * the data folder and written on every change, so a new service instance goes on where the last
 * one stopped.
 */
public class SyncJournal
{
	// Paths always start with "/", so this key never clashes with one
	private static final String kCursorKey = "cursor";
	/**
	 * Each key is a lower-cased path starting with "/", or the cursor key; each value is a rev
	 * string, or the cursor.
	 */
	private final Properties revs = new Properties();
	private final File file = new File(StoragePaths.getDataPath() + "/dbjournal.dat");

	public SyncJournal()
	{
		if (file.exists())
		{
			try (FileInputStream in = new FileInputStream(file))
			{
				// A read error is reported and the journal goes on with the keys read before it,
				// possibly none.
				revs.load(in);
			}
			catch (IOException ex)
			{
				ErrorReporter.report(ex);
			}
		}
	}

	/**
	 * Null when no listing was saved, so the next delta starts a full list_folder.
	 */
	public String getCursor()
	{
		return revs.getProperty(kCursorKey);
	}

	public void setCursor(String cursor)
	{
		// Properties rejects a null value, so the cursor must not be null.
		revs.setProperty(kCursorKey, cursor);
		save();
	}

	public String getRev(String path)
	{
		// Locale.ENGLISH keeps the lower-casing the same under every device locale, so a key saved
		// under one locale is found under another.
		return revs.getProperty(path.toLowerCase(Locale.ENGLISH));
	}

	public void putRev(String rev, String path)
	{
		revs.setProperty(path.toLowerCase(Locale.ENGLISH), rev);
		save();
	}

	public void remove(String path)
	{
		// Nothing is written when the path had no entry.
		if (revs.remove(path.toLowerCase(Locale.ENGLISH)) != null)
			save();
	}

	/**
	 * Drops every rev and the cursor.
	 */
	public void clear()
	{
		revs.clear();
		save();
	}

	//----

	// Written to a temp file first, so a crash never leaves half a journal
	private void save()
	{
		File temp = new File(file.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(temp))
		{
			revs.store(out, null);
		}
		catch (IOException ex)
		{
			ErrorReporter.report(ex);
			return;
		}
		// The rename puts the complete file in place of the old journal.
		temp.renameTo(file);
	}
}
