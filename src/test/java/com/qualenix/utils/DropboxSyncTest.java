package com.qualenix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.CheckBox;

import com.dropbox.core.android.AuthActivity;
import com.qualenix.photomeasures.EntryRestorer;
import com.qualenix.photomeasures.Settings;
import com.qualenix.photomeasures.lite.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.token.TokenGenerator;
import dropboxstandin.DropboxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dropbox sync end to end: the app's own service, run on the intents it sends itself, against the
 * stand-in server (stubs/dropbox). Dropbox is switched on in Settings, which the lite build refuses
 * until a test buys the full version; the test then hands over a token in place of the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Application app;
	private DropboxStandIn server;
	private StoragePaths storage;
	private ActivityController<Settings> settingsScreen;
	private String token;
	/**
	 * The arg1 of every message sent to progressMessenger, in the order they arrive.
	 */
	private final List<Integer> progress = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		AppContextHolder.context = app;
		// Each test starts with the lite build locked; signIn unlocks it.
		AppContextHolder.purchased = false;
		// The singletons outlive a test; they are brought back to this test's empty data directory.
		storage = StoragePaths.getInstance();
		storage.updateFolder(null, false);
		// The restorer's list of deleted entries is static, so it is cleared to keep one test's
		// deletes out of the next.
		EntryRestorer.getInstance().getDeletedEntries().clear();
		// The handler runs on the main looper, so progress arrives only when that looper is idled,
		// as pump and idle do.
		DropboxManager.progressMessenger = new Messenger(new Handler(Looper.getMainLooper(), message -> progress.add(message.arg1)));
		server = DropboxStandIn.start(temp.newFolder("server"));
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	//---- The jobs

	@Test
	public void photoAddedLocallyArrivesOnServer() throws Exception
	{
		signIn();
		sync();
		String trips = newName();
		storage.addFolder("Trips", trips, false);
		String photo = addPhoto(trips, "Bridge", bytes(3000, 1));
		// Runs the requests queued by adding the folder and the photo before the sync.
		pump();
		// Cleared after pump, so only the sync's own calls are checked.
		server.calls.clear();
		sync();

		// Every listed file must be byte-equal locally and on the server.
		for (String file : new String[] {"data.ord", trips + "/data.xfo", trips + "/data.ord", trips + "/" + photo + "/data.jpg",
				trips + "/" + photo + "/data.xpr", trips + "/" + photo + "/data.ctf", trips + "/" + photo + "/data.xfo"})
			assertArrayEquals(file, local(file), server.readFile("/" + file));
		// Folders first, then an entry's files, then the order files that list them, the top one last
		assertEquals(Arrays.asList("create_folder_v2 /" + trips, "create_folder_v2 /" + trips + "/" + photo,
				"upload /" + trips + "/" + photo + "/data.ctf", "upload /" + trips + "/" + photo + "/data.jpg",
				"upload /" + trips + "/" + photo + "/data.xfo", "upload /" + trips + "/" + photo + "/data.xpr",
				"upload /" + trips + "/data.ord", "upload /" + trips + "/data.xfo", "upload /data.ord"), calls("create_folder_v2", "upload"));
		assertEquals(1002, (int)progress.get(progress.size() - 1));
	}

	@Test
	public void photoAddedOnServerArrivesInFolders() throws Exception
	{
		signIn();
		sync();
		String harbour = newName();
		String boats = newName();
		byte[] jpg = bytes(5000, 2);
		putHarbour(harbour, boats, jpg);
		sync();

		assertEquals("Harbour", storage.findFolder(harbour).getLogicalDirectoryName());
		assertEquals("Boats", storage.findEntry(boats, harbour).getLogicalDirectoryName());
		assertArrayEquals(jpg, local(harbour + "/" + boats + "/data.jpg"));
		assertEquals(1, storage.getDirectories().size());
	}

	@Test
	public void aFileGoneBeforeItsDownloadIsSkipped() throws Exception
	{
		signIn();
		sync();
		String harbour = newName();
		String boats = newName();
		byte[] jpg = bytes(5000, 12);
		putHarbour(harbour, boats, jpg);
		String entry = "/" + harbour + "/" + boats;

		// The other device takes the thumbnail, first in the queue, back once the sync has listed it
		server.calls.clear();
		// The sync is started by hand rather than with sync(), so the file can disappear between
		// its steps.
		click(R.id.dropbox_synchronize);
		idle(1500);
		pump(() -> {
			// The file is deleted only once, after the listing has named it.
			if (!calls("list_folder").isEmpty() && server.exists(entry + "/data.ctf"))
				server.delete(entry + "/data.ctf");
		});
		// The download is still tried once, and its failure does not stop the rest of the sync.
		assertEquals(Collections.singletonList("download " + entry + "/data.ctf"), calls("download " + entry + "/data.c"));
		assertArrayEquals(jpg, local(harbour + "/" + boats + "/data.jpg"));
		assertEquals("Boats", storage.findEntry(boats, harbour).getLogicalDirectoryName());
		assertEquals(1002, (int)progress.get(progress.size() - 1));
	}

	@Test
	public void photoDeletedLocallyLeavesTheServer() throws Exception
	{
		signIn();
		sync();
		String trips = newName();
		storage.addFolder("Trips", trips, false);
		String bridge = addPhoto(trips, "Bridge", bytes(2000, 4));
		String tower = addPhoto(trips, "Tower", bytes(2000, 5));
		pump();
		sync();

		storage.deleteDirectory(bridge, trips);
		pump();
		server.calls.clear();
		sync();
		assertFalse(server.exists("/" + trips + "/" + bridge));
		assertTrue(server.exists("/" + trips + "/" + tower));
		// Sent once: a delete done leaves the queue
		assertEquals(Collections.singletonList("delete_v2 /" + trips + "/" + bridge), calls("delete_v2"));
		assertArrayEquals(local(trips + "/data.ord"), server.readFile("/" + trips + "/data.ord"));
	}

	@Test
	public void photoDeletedOnServerLeavesTheFolder() throws Exception
	{
		signIn();
		sync();
		String trips = newName();
		storage.addFolder("Trips", trips, false);
		String tower = addPhoto(trips, "Tower", bytes(2000, 5));
		String bridge = addPhoto(trips, "Bridge", bytes(2000, 11));
		String harbour = newName();
		storage.addFolder("Harbour", harbour, false);
		pump();
		sync();

		// Another device deletes one photo, moves the other to Harbour and writes the new orders
		server.delete("/" + trips + "/" + tower);
		server.delete("/" + trips + "/" + bridge);
		for (String file : new String[] {"data.jpg", "data.xpr", "data.ctf", "data.xfo"})
			server.putFile("/" + harbour + "/" + bridge + "/" + file, local(trips + "/" + bridge + "/" + file));
		server.putFile("/" + trips + "/data.ord", order());
		server.putFile("/" + harbour + "/data.ord", order(bridge));
		sync();
		assertNull(storage.findEntry(tower, trips));
		assertEquals(0, storage.getEntries(trips).size());
		assertEquals("Bridge", storage.findEntry(bridge, harbour).getLogicalDirectoryName());

		// Also after a restart and a reset
		storage.updateFolder(null, false);
		assertEquals(0, storage.getEntries(trips).size());
		assertEquals(1, storage.getEntries(harbour).size());
		click(R.id.dropbox_reset);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_red).performClick();
		pump();
		sync();
		assertFalse(server.exists("/" + trips + "/" + tower));
		assertFalse(server.exists("/" + trips + "/" + bridge));
		assertEquals(0, storage.getEntries(trips).size());
		assertEquals(1, storage.getEntries(harbour).size());
	}

	@Test
	public void resetSyncsEverythingAgainWithoutSendingWhatIsThere() throws Exception
	{
		signIn();
		sync();
		String trips = newName();
		storage.addFolder("Trips", trips, false);
		// 4 MiB plus 1000 bytes, so the content hash covers two blocks.
		byte[] jpg = bytes((4 << 20) + 1000, 6);
		String photo = addPhoto(trips, "Panorama", jpg);
		pump();
		sync();
		// The revision kept for the photo. It is unchanged after the reset only if the photo was
		// not sent again.
		String rev = rev("/" + trips + "/" + photo + "/data.jpg");

		// Settings > Reset, confirmed
		click(R.id.dropbox_reset);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_red).performClick();
		pump();
		server.calls.clear();
		sync();
		// A full listing; every file is checked by its content hash (two blocks for the photo): only
		// the order files, always overwritten, are sent again
		assertEquals(1, calls("list_folder ").size());
		assertTrue(calls("get_metadata").contains("get_metadata /" + trips + "/" + photo + "/data.jpg"));
		assertEquals(Arrays.asList("upload /" + trips + "/data.ord", "upload /data.ord"), calls("upload"));
		assertEquals(Collections.emptyList(), calls("download"));
		assertEquals(rev, rev("/" + trips + "/" + photo + "/data.jpg"));
		assertArrayEquals(jpg, local(trips + "/" + photo + "/data.jpg"));

		// The server drops the saved cursor: the sync lists everything again by itself
		server.expireCursors();
		server.calls.clear();
		sync();
		// The continue call fails on the expired cursor, and one full listing follows.
		assertEquals(1, calls("list_folder/continue").size());
		assertEquals(1, calls("list_folder ").size());
		assertEquals(Arrays.asList("upload /" + trips + "/data.ord", "upload /data.ord"), calls("upload"));
		assertEquals(1002, (int)progress.get(progress.size() - 1));
	}

	@Test
	public void signOutUnlinksAndRevokesTheToken() throws Exception
	{
		signIn();
		sync();

		// Settings > Log out, confirmed
		click(R.id.dropbox_logout);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_red).performClick();
		pump();
		idle(2000);
		// The server no longer accepts the token, so it was revoked there.
		assertFalse(server.accepts(token));
		assertFalse(DropboxManager.linked);
		assertNull(DropboxManager.userName);
		assertEquals(View.GONE, settings().findViewById(R.id.dropbox_synchronize_group).getVisibility());
		assertFalse(((CheckBox)settings().findViewById(R.id.dropbox_enable)).isChecked());

		// Later changes wait for the next sign-in: nothing reaches the server
		server.calls.clear();
		// A change made while signed out is queued but not sent.
		storage.addFolder("Trips", newName(), false);
		pump();
		DropboxManager.requestSyncStart();
		pump();
		assertEquals(Collections.emptyList(), server.calls);
		// and a sync asks for the sign-in again
		assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	//---- The rules the sync rests on

	@Test
	public void bothSidesChangedThePhotoTheServerCopyWins() throws Exception
	{
		signIn();
		sync();
		String trips = newName();
		storage.addFolder("Trips", trips, false);
		String photo = addPhoto(trips, "Bridge", bytes(2000, 7));
		pump();
		sync();

		byte[] theirs = bytes(2500, 8);
		// The photo changes on both sides before the upload is queued.
		server.putFile("/" + trips + "/" + photo + "/data.jpg", theirs);
		Files.write(new File(StoragePaths.getLocalPath(trips + "/" + photo + "/data.jpg")).toPath(), bytes(2600, 9));
		DropboxManager.requestUpload(photo, trips, "jpg");
		pump();
		server.calls.clear();
		sync();
		// The upload is tried, yet both sides end with the server's bytes.
		assertTrue(calls("upload").contains("upload /" + trips + "/" + photo + "/data.jpg"));
		assertArrayEquals(theirs, server.readFile("/" + trips + "/" + photo + "/data.jpg"));
		assertArrayEquals(theirs, local(trips + "/" + photo + "/data.jpg"));
		assertNotNull(storage.findEntry(photo, trips));
	}

	@Test
	public void contentHashAndQueueOrder() throws Exception
	{
		// Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MiB block
		byte[] data = bytes((4 << 20) + 10, 10);
		File file = temp.newFile("big.jpg");
		Files.write(file.toPath(), data);
		MessageDigest overall = MessageDigest.getInstance("SHA-256");
		// 4 << 20 = 4,194,304 bytes, one block.
		overall.update(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(data, 4 << 20)));
		overall.update(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(data, 4 << 20, data.length)));
		StringBuilder hex = new StringBuilder();
		for (byte b : overall.digest())
			hex.append(String.format("%02x", b & 0xff));
		assertEquals(hex.toString(), ContentHasher.contentHash(file.getPath()));
		// An empty file that exists still gets a hash; a missing file gives "" rather than an
		// exception.
		assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", ContentHasher.contentHash(temp.newFile().getPath()));
		assertEquals("", ContentHasher.contentHash(file.getPath() + ".missing"));

		// Deepest first: an entry's files, then its folder's, the top order last
		String dir = "/" + newName();
		String entry = dir + "/" + newName();
		List<String> paths = new ArrayList<>(Arrays.asList("/data.ord", dir + "/data.xfo", entry + "/data.xfo", dir + "/data.ord", entry + "/data.jpg"));
		// At the same depth, files sort by name: data.jpg before data.xfo, and data.ord before
		// data.xfo.
		Collections.sort(paths, DropboxLists.sortOrder);
		assertEquals(Arrays.asList(entry + "/data.jpg", entry + "/data.xfo", dir + "/data.ord", dir + "/data.xfo", "/data.ord"), paths);
	}

	//---- Helpers

	/**
	 * Ticks Dropbox in Settings: refused while the lite build is locked, then, bought, the sign-in
	 * starts; back from it with the stand-in's token, Dropbox is linked.
	 */
	private void signIn()
	{
		settingsScreen = Robolectric.buildActivity(Settings.class).setup();
		pump();
		click(R.id.dropbox_enable_button);
		// The refused tick starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(((CheckBox)settings().findViewById(R.id.dropbox_enable)).isChecked());

		AppContextHolder.purchased = true;
		click(R.id.dropbox_enable_button);
		pump();
		assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		token = server.issueToken();
		AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", token).putExtra("UID", "1");
		// Pausing and resuming stands for coming back from the sign-in screen.
		settingsScreen.pause().resume();
		pump();
		// Gives the main looper 2 s to finish linking.
		idle(2000);
		assertTrue(DropboxManager.linked);
		assertEquals(View.VISIBLE, settings().findViewById(R.id.dropbox_synchronize_group).getVisibility());
	}

	/** Taps Synchronize in Settings and runs the sync to its end. */
	private void sync()
	{
		click(R.id.dropbox_synchronize);
		// Runs 1.5 s of the main-looper work that the click posted before the service requests are
		// handled.
		idle(1500);
		pump();
	}

	/**
	 * Runs the service as Android does: one instance handles every start request, including those
	 * it sends itself, then stops.
	 */
	private void pump()
	{
		pump(() -> {});
	}

	/** As pump, running afterStep after each request the service handles. */
	private void pump(Runnable afterStep)
	{
		// When nothing was started there is nothing to run, and no service is built.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null)
			return;
		// One service instance handles every request, the way one running service would.
		ServiceController<DropboxManager> service = Robolectric.buildService(DropboxManager.class, intent).create();
		for (int steps = 0; intent != null; steps++)
		{
			// A sync that keeps queuing requests fails after 300 steps instead of looping forever.
			assertTrue("the sync does not settle", steps < 300);
			service.get().onHandleIntent(intent);
			afterStep.run();
			// Idling between requests lets progress messages and posted work arrive before the
			// next request.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
		}
		service.destroy();
	}

	private Settings settings()
	{
		return settingsScreen.get();
	}

	private void click(int id)
	{
		settings().findViewById(id).performClick();
	}

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A photo as an import leaves it: picture, drawing and thumbnail files beside its name. */
	private String addPhoto(String folder, String logicalName, byte[] jpg) throws IOException
	{
		String name = newName();
		storage.addEntry(logicalName, name, folder, false);
		String dir = StoragePaths.getLocalPath(folder + "/" + name);
		Files.write(new File(dir, "data.jpg").toPath(), jpg);
		Files.write(new File(dir, "data.xpr").toPath(), xml("<P/>"));
		// The thumbnail is the first 100 bytes of the picture; only its presence matters.
		Files.write(new File(dir, "data.ctf").toPath(), Arrays.copyOf(jpg, 100));
		return name;
	}

	private static String newName()
	{
		return new TokenGenerator().getToken();
	}

	private static byte[] bytes(int size, long seed)
	{
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	private static byte[] local(String relativePath) throws IOException
	{
		return Files.readAllBytes(new File(StoragePaths.getLocalPath(relativePath)).toPath());
	}

	private static byte[] xml(String text)
	{
		// The text is ASCII, so the default charset gives the same bytes.
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text).getBytes();
	}

	/** Another device adds the folder "Harbour" with the photo "Boats", whose picture is jpg. */
	private void putHarbour(String harbour, String boats, byte[] jpg) throws IOException
	{
		server.putFile("/" + harbour + "/" + boats + "/data.jpg", jpg);
		server.putFile("/" + harbour + "/" + boats + "/data.xpr", xml("<P/>"));
		server.putFile("/" + harbour + "/" + boats + "/data.ctf", bytes(100, 3));
		server.putFile("/" + harbour + "/" + boats + "/data.xfo", logicalName("Boats"));
		server.putFile("/" + harbour + "/data.xfo", logicalName("Harbour"));
		server.putFile("/" + harbour + "/data.ord", order(boats));
		server.putFile("/data.ord", order(harbour));
	}

	/** A data.xfo as another device writes it. */
	private byte[] logicalName(String name) throws IOException
	{
		File file = temp.newFile();
		XmlDocument document = new XmlDocument(file.getPath(), XmlDocument.CreateNew);
		document.setString("LN", name);
		document.save();
		return Files.readAllBytes(file.toPath());
	}

	/** A data.ord as another device writes it. */
	private byte[] order(String... names) throws IOException
	{
		ArrayList<EntryOrder> items = new ArrayList<>();
		for (String name : names)
			items.add(new EntryOrder(name));
		File file = temp.newFile();
		XmlDocument document = new XmlDocument(file.getPath(), XmlDocument.CreateNew);
		document.setElements(items, "OL");
		document.save();
		return Files.readAllBytes(file.toPath());
	}

	/** The server's calls, in order, as "route path" without "/2/files/", that start with a prefix. */
	private List<String> calls(String... prefixes)
	{
		List<String> found = new ArrayList<>();
		for (String call : server.calls)
		{
			String shortCall = call.replace("/2/files/", "");
			for (String prefix : prefixes)
				if (shortCall.startsWith(prefix))
					found.add(shortCall);
		}
		return found;
	}

	private String rev(String path) throws Exception
	{
		// The revision is read from the local sync journal, not from the server.
		return new SyncJournal().getRev(path);
	}
}
