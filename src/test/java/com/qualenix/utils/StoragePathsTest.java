/*
 * Checks that changes made through the shared StoragePaths and EntryRestorer singletons survive a
 * reload. Each test changes storage through the singleton, then builds a new StoragePaths and
 * compares the logical names, order and data.jpg files it finds. Before each test, setUp resets
 * the singleton, empties the restorer's deleted list and adds a folder named "Trips". Each photo
 * gets a unique physical name from TokenGenerator and a data.jpg file, so finding that file in a
 * folder shows that a move, copy or restore carried the photo's data along.
 */
package com.qualenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.token.TokenGenerator;

import com.qualenix.photomeasures.EntryRestorer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Folders and photos on disk: what is added, renamed, moved, copied, ordered, deleted and restored
 * is what a fresh read of the storage finds, with the photo's files.
 */
@RunWith(RobolectricTestRunner.class)
public class StoragePathsTest
{
	private Application app;
	private StoragePaths storage;
	/**
	 * Physical name of the "Trips" folder made in setUp; the logical name "Trips" is what the
	 * assertions compare.
	 */
	private String trips;

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		AppContextHolder.context = app;
		// The singletons outlive a test; they are brought back to this test's empty data directory.
		storage = StoragePaths.getInstance();
		storage.updateFolder(null, false);
		// The restorer is also a singleton, so deleted entries from earlier tests would otherwise
		// stay; the restore tests read get(0) and expect exactly two entries.
		EntryRestorer.getInstance().getDeletedEntries().clear();
		trips = newName();
		storage.addFolder("Trips", trips, false);
	}

	private static String newName()
	{
		return new TokenGenerator().getToken();
	}

	/**
	 * Returns the photo's physical name. FileOutputStream does not create parent directories, so
	 * this write throws IOException unless addEntry has already made the photo's folder.
	 */
	private String addPhoto(String logicalName, String folder) throws IOException
	{
		String name = newName();
		storage.addEntry(logicalName, name, folder, false);
		FileOutputStream out = new FileOutputStream(StoragePaths.getLocalPath(folder + "/" + name + "/data.jpg"));
		out.write(logicalName.getBytes("UTF-8"));
		out.close();
		return name;
	}

	private static boolean hasPhoto(String folder, String name)
	{
		return new File(StoragePaths.getLocalPath(folder + "/" + name + "/data.jpg")).isFile();
	}

	private static ArrayList<String> names(ArrayList<FSEntry> list)
	{
		ArrayList<String> names = new ArrayList<>();
		for (FSEntry entry : list)
		{
			names.add(entry.getLogicalDirectoryName());
		}
		return names;
	}

	/**
	 * Each getNextStartedService call removes one intent from Robolectric's record of started
	 * services, so calling this empties the queue and a later call sees only the newer requests.
	 */
	private ArrayList<Intent> syncRequests()
	{
		ArrayList<Intent> requests = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			requests.add(intent);
		}
		return requests;
	}

	//--------------------------------------------------------------------------------------------------
	@Test
	public void photoAddedToAFolderIsFoundAfterReload() throws IOException
	{
		String beach = addPhoto("Beach", trips);

		StoragePaths reloaded = new StoragePaths();
		assertEquals("Trips", reloaded.findFolder(trips).getLogicalDirectoryName());
		assertTrue(reloaded.hasFolderName("Trips"));
		FSEntry found = reloaded.findEntry(beach, trips);
		assertEquals("Beach", found.getLogicalDirectoryName());
		assertEquals(trips + "/" + beach, found.getPath());
		assertEquals("Beach", StoragePaths.readLogicalName(found.getPath()));
		assertNull(reloaded.getEntries(newName()));
	}

	@Test
	public void renameMoveAndDuplicateKeepThePhotoFiles() throws IOException
	{
		String beach = addPhoto("Beach", trips);
		String home = newName();
		storage.addFolder("Home", home, false);

		// The rename changes only the logical name; the physical name beach still locates the
		// photo for the move and the file checks.
		storage.renameEntry(beach, "Sea", trips);
		storage.moveEntry(storage.findEntry(beach, trips), home);
		assertFalse(hasPhoto(trips, beach));
		assertTrue(hasPhoto(home, beach));

		storage.duplicateEntry("Sea", beach, home);
		ArrayList<FSEntry> copies = storage.getEntries(home);
		assertEquals(2, copies.size());
		// The copy keeps the logical name "Sea", is appended after the original at position 1, and
		// gets its own physical name with its own data.jpg.
		assertTrue(hasPhoto(home, copies.get(1).getPhysicalName()));

		// Creates a third folder, "Work", after Trips and Home, which is why it is read back at
		// position 2 with index 2.
		storage.moveToNewDirectory(beach, "Work");

		StoragePaths reloaded = new StoragePaths();
		assertEquals("[Trips, Home, Work]", names(reloaded.getDirectories()).toString());
		FSEntry work = reloaded.getDirectories().get(2);
		assertEquals(2, work.getIndex());
		assertEquals("[Sea]", names(reloaded.getEntries(work.getPhysicalName())).toString());
		assertTrue(hasPhoto(work.getPhysicalName(), beach));
		assertEquals("[Sea]", names(reloaded.getEntries(home)).toString());
		assertTrue(reloaded.getEntries(trips).isEmpty());
	}

	@Test
	public void orderWrittenIsOrderRead() throws IOException
	{
		addPhoto("A", trips);
		addPhoto("B", trips);
		addPhoto("C", trips);
		String home = newName();
		storage.addFolder("Home", home, false);

		// Moving C, the third photo, to position 0 gives C, A, B; moving Home to the front gives
		// Home, Trips. The check on position 2 shows that indexes are renumbered too.
		storage.reorderEntry(storage.getEntries(trips).get(2), 0);
		storage.reorderEntry(storage.findFolder(home), 0);

		StoragePaths reloaded = new StoragePaths();
		assertEquals("[C, A, B]", names(reloaded.getEntries(trips)).toString());
		assertEquals("[Home, Trips]", names(reloaded.getDirectories()).toString());
		assertEquals(2, reloaded.getEntries(trips).get(2).getIndex());
	}

	@Test
	public void orderDownloadedIsAppliedAndPhotosItDoesNotNameLeave() throws IOException
	{
		String a = addPhoto("A", trips);
		String b = addPhoto("B", trips);
		addPhoto("C", trips);

		// A data.ord from elsewhere names B, then A.
		ArrayList<EntryOrder> order = new ArrayList<>();
		order.add(new EntryOrder(b));
		order.add(new EntryOrder(a));
		XmlDocument document = new XmlDocument(StoragePaths.getLocalPath(trips + "/data.ord"), XmlDocument.CreateNew);
		document.setElements(order, "OL");
		document.save();

		// C has a data.jpg but is not named in data.ord, and after loading it is no longer in the
		// list.
		storage.loadOrder(trips);
		assertEquals("[B, A]", names(storage.getEntries(trips)).toString());
	}

	@Test
	public void deletedPhotoIsRestoredIntoItsFolder() throws IOException
	{
		String beach = addPhoto("Beach", trips);
		addPhoto("Hill", trips);
		// Empties the queue of sync requests made while the photos were added, so the loop below
		// sees only requests from the delete.
		syncRequests();

		storage.deleteDirectory(beach, trips);
		assertNull(storage.findEntry(beach, trips));
		assertFalse(hasPhoto(trips, beach));
		// The deletion reaches Dropbox as a delete of the photo's data.
		Intent delete = null;
		for (Intent request : syncRequests())
		{
			if ("DF".equals(request.getStringExtra("CD")))
			{
				delete = request;
			}
		}
		assertEquals(beach, delete.getStringExtra("PF"));
		assertEquals(trips, delete.getStringExtra("PD"));

		EntryRestorer restorer = EntryRestorer.getInstance();
		FSDeletedEntry deleted = restorer.getDeletedEntries().get(0);
		assertEquals("Beach", deleted.getLogicalName());
		assertEquals("Trips", deleted.getLogicalDirectoryName());

		assertTrue(restorer.restore(deleted));
		restorer.saveChanges();
		assertTrue(restorer.getDeletedEntries().isEmpty());
		// The first restore has already taken the entry off the deleted list, so restoring the
		// same entry a second time returns false.
		assertFalse(restorer.restore(deleted));
		StoragePaths reloaded = new StoragePaths();
		// The restored photo is added after Hill, not back in its old first place.
		assertEquals("[Hill, Beach]", names(reloaded.getEntries(trips)).toString());
		assertTrue(hasPhoto(trips, beach));
	}

	@Test
	public void photosOfADeletedFolderAreRestoredIntoANewFolderOfItsName() throws IOException
	{
		String beach = addPhoto("Beach", trips);
		String hill = addPhoto("Hill", trips);
		storage.removeEntry(trips);
		assertTrue(storage.getDirectories().isEmpty());
		assertFalse(new File(StoragePaths.getLocalPath(trips)).exists());

		EntryRestorer restorer = EntryRestorer.getInstance();
		// A copy is needed because restore removes entries from the restorer's list, and looping
		// over that list while it changes would throw ConcurrentModificationException.
		ArrayList<FSDeletedEntry> deleted = new ArrayList<>(restorer.getDeletedEntries());
		assertEquals(2, deleted.size());
		for (FSDeletedEntry entry : deleted)
		{
			assertTrue(restorer.restore(entry));
		}

		ArrayList<FSEntry> folders = new StoragePaths().getDirectories();
		// Only one "Trips" folder comes back, so the second restore puts its photo into the folder
		// the first restore created, which has a new physical name.
		assertEquals("[Trips]", names(folders).toString());
		String folder = folders.get(0).getPhysicalName();
		assertNotEquals(trips, folder);
		assertTrue(hasPhoto(folder, beach));
		assertTrue(hasPhoto(folder, hill));
	}

	@Test
	public void syncedChangesAreReadBackAndDroppedPhotosLoseTheirFiles() throws IOException
	{
		String beach = addPhoto("Beach", trips);
		HashMap<String, Object> cache = new HashMap<>();
		cache.put(beach, "thumbnail");

		// A new name arrives in the photo's data.xfo, as a download writes it.
		new StoragePaths().renameEntry(beach, "Shore", trips);
		assertTrue(storage.syncEntry(cache, beach));
		assertFalse(cache.containsKey(beach));
		assertEquals("Shore", storage.findEntry(beach, trips).getLogicalDirectoryName());
		// The first call returns true because it found a change and removed the photo from the
		// cache. Nothing has changed since, so a second call returns false.
		assertFalse(storage.syncEntry(cache, beach));

		// Unlike deleteDirectory, this two-argument removal deletes the photo's folder without
		// adding an entry to the restorer's deleted list.
		storage.removeEntry(beach, trips);
		assertNull(storage.findEntry(beach, trips));
		assertFalse(new File(StoragePaths.getLocalPath(trips + "/" + beach)).exists());
		assertTrue(EntryRestorer.getInstance().getDeletedEntries().isEmpty());
	}
}
