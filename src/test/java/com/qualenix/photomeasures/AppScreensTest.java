/*
 * Drives the Settings, Help, Search and DeletedEntries screens under Robolectric and checks what
 * each stores, shows or starts. Most tests build their own data through the StoragePaths singleton
 * with `addFolder`, then open screens with `open` and press views with `click` or `clickText`. The
 * purchased flag in AppContextHolder and FileProvider's root cache are static and outlive a test,
 * so they are reset around every test. Shared photos are read back through `shared`, which runs
 * the browser's full export flow. Dropbox requests are seen as started services, which
 * `lastDropboxCommand` drains.
 */
package com.qualenix.photomeasures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.FSDeletedEntry;
import com.qualenix.utils.FSEntry;
import com.qualenix.utils.FileBrowserActivity;
import com.qualenix.utils.FileItemView;
import com.qualenix.utils.ImageProcessor;
import com.qualenix.utils.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import app.token.TokenGenerator;

/**
 * Settings, Help, Search and Deleted Entries, each started as the browser or Settings starts it
 * and driven through its own views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppScreensTest {

	// The test's own purchase: the app never sets it.
	private static void setPurchased(boolean purchased) throws Exception {
		// The field is static, so reflection writes it with a null target; getDeclaredField throws
		// if the field is ever renamed.
		Field field = AppContextHolder.class.getDeclaredField("purchased");
		field.setAccessible(true);
		field.setBoolean(null, purchased);
	}

	@After
	public void unpaid() throws Exception {
		// Runs after every test, so a test that buys the full version cannot leave later tests
		// unlocked.
		setPurchased(false);
	}

	// FileProvider keeps the folders of the first test that shares; forgotten, each test has its own.
	@Before
	@After
	public void forgetProviderRoots() throws Exception {
		// The cache is a static map inside FileProvider; clearing it before and after each test
		// means no cached entry from another test is used.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	private static <T extends Activity> T open(Class<T> screen) {
		// The explicit Intent names the screen itself, and setup() takes it through create, start
		// and resume before it is returned.
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	private static void click(Activity screen, int id) {
		// performClick runs the listener at once; an id missing from the layout fails here with a
		// NullPointerException.
		screen.findViewById(id).performClick();
	}

	// For the buttons the layouts give no id.
	private static void clickText(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case.
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match in tree order and throws if nothing matched, so a label must not
		// also appear earlier on the screen.
		found.get(0).performClick();
	}

	// The command of the last request sent to the Dropbox service, or null.
	private static String lastDropboxCommand() {
		Intent intent, last = null;
		// Each getNextStartedService call removes one intent from the queue, so the loop also
		// clears older requests; a call with no use of its result resets the queue.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			last = intent;
		return (last == null) ? null : last.getStringExtra("CD");
	}

	// A folder with stored photos of these names.
	private static String addFolder(String name, String... photos) throws Exception {
		// Fresh tokens give each folder and photo unique physical names, so tests sharing the
		// singleton's storage do not collide; only the logical names are chosen.
		String dir = new TokenGenerator().getToken();
		StoragePaths.getInstance().addFolder(name, dir, false);
		for (String photo : photos) {
			String file = new TokenGenerator().getToken();
			StoragePaths.getInstance().addEntry(photo, file, dir, false);
			// An 8 x 8 blank image is enough for rows to show; a test that needs real pixels
			// overwrites the file.
			ImageProcessor.saveImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new int[] { 8, 8 }, file, dir);
		}
		// Returns the physical folder name, which later lookups and the editor's extras use.
		return dir;
	}

	// The picture Share hands out for the browser's first photo, selected in export state.
	private static byte[] shared(FileBrowserActivity browser) throws Exception {
		// The first press enters export state; the tap then selects the first row, and the second
		// press opens the confirm dialog.
		click(browser, R.id.button_export);
		browser.files.onEntryTapped(null, (FileItemView) browser.files.container.getChildAt(0));
		click(browser, R.id.button_export);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// The started activity is a chooser, and the share request is the intent wrapped in it.
		Intent share = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The first stream URI is read through the content resolver, which goes through the
		// FileProvider whose cache is cleared around each test.
		try (InputStream in = browser.getContentResolver().openInputStream(share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0))) {
			return in.readAllBytes();
		}
	}

	private static int width(byte[] jpeg) {
		// Returns only the decoded width; undecodable bytes give a null bitmap and a
		// NullPointerException.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
	}

	//----------------------------------------------------------------------------------------------

	@Test
	public void settingsStoresTheTogglesAndStartsTheShareIntents() {
		Settings settings = open(Settings.class);
		// Each toggle is checked against its value before the press, so the test holds whatever
		// earlier tests or defaults left stored.
		boolean tutorials = EventLogger.isTutorialsEnabled();
		click(settings, R.id.tutorials_button);
		assertEquals(!tutorials, EventLogger.isTutorialsEnabled());
		assertEquals(!tutorials, ((CheckBox) settings.findViewById(R.id.tutorials)).isChecked());
		boolean protect = EventLogger.isProtectImage();
		click(settings, R.id.protect_button);
		assertEquals(!protect, EventLogger.isProtectImage());
		boolean hardware = EventLogger.isHardwareAcceleration();
		click(settings, R.id.hardware_acceleration_button);
		assertEquals(!hardware, EventLogger.isHardwareAcceleration());

		click(settings, R.id.email);
		// The e-mail button starts a chooser whose wrapped intent is the SEND request.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(AppContextHolder.getString(R.string.kTellAFriendEmailTitle), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		click(settings, R.id.facebook);
		assertEquals("www.facebook.com", shadowOf(settings).getNextStartedActivity().getData().getHost());
		click(settings, R.id.twitter);
		assertEquals("twitter.com", shadowOf(settings).getNextStartedActivity().getData().getHost());
		clickText(settings, "Help");
		assertEquals(Help.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// Done finishes the screen with RESULT_OK.
		clickText(settings, "Done");
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void lockedRowsRefuseWhileUnpaidAndOpenOncePaidAndShareFollowsTheExportQuality() throws Exception {
		StoragePaths.getInstance().updateFolder(null, false);
		String dir = addFolder("Porch", "Step");
		// A 64 x 48 image whose pixels are all opaque and differ from one index to the next
		// replaces the placeholder, so widths and byte counts of the exported JPEG can be
		// compared.
		int[] noise = new int[64 * 48];
		for (int i = 0; i < noise.length; i++)
			noise[i] = 0xff000000 | (i * 0x9e3779b1);
		// A null size array is passed, unlike addFolder, which passes the image size.
		ImageProcessor.saveImage(Bitmap.createBitmap(noise, 64, 48, Bitmap.Config.ARGB_8888), null,
				StoragePaths.getInstance().getEntries(dir).get(0).getPhysicalName(), dir);
		// The browser is opened first and stays alive; the quality chosen later in Settings
		// decides what its Share hands out.
		FileBrowserActivity browser = open(PhotoMeasuresLite.class);
		Settings settings = open(Settings.class);
		String fullOnly = AppContextHolder.getString(R.string.kFullVersionOnly);
		// While unpaid, the high-quality row is refused: the stored quality stays 10, the low box
		// stays checked and a full-version toast shows.
		click(settings, R.id.export_quality_high_button);
		assertEquals(10, EventLogger.getExportQuality());
		assertTrue(((CheckBox) settings.findViewById(R.id.export_quality_low)).isChecked());
		assertEquals(fullOnly, ShadowToast.getTextOfLatestToast());
		boolean compressed = EventLogger.isCompressedExport();
		// The compressed toggle is refused too, so the stored value must not change.
		click(settings, R.id.export_quality_compressed_button);
		assertEquals(compressed, EventLogger.isCompressedExport());
		click(settings, R.id.dropbox_enable_button);
		assertFalse(EventLogger.isDropboxEnabled());
		clickText(settings, "Restore deleted photos");
		// Restore deleted photos starts nothing while unpaid.
		assertNull(shadowOf(settings).getNextStartedActivity());
		// At the low quality the 64-pixel-wide photo is shared 16 pixels wide.
		assertEquals(16, width(shared(browser)));

		setPurchased(true);
		click(settings, R.id.export_quality_high_button);
		// Once paid, the same press stores 12, and the shared copy becomes 48 pixels wide.
		assertEquals(12, EventLogger.getExportQuality());
		assertTrue(((CheckBox) settings.findViewById(R.id.export_quality_high)).isChecked());
		assertEquals(48, width(shared(browser)));
		click(settings, R.id.export_quality_original_button);
		byte[] original = shared(browser);
		// Original quality keeps the full 64-pixel width.
		assertEquals(64, width(original));
		click(settings, R.id.export_quality_compressed_button);
		byte[] smaller = shared(browser);
		assertEquals(64, width(smaller));
		// Compressed export keeps the width but must give fewer bytes than the original for the
		// same photo.
		assertTrue(smaller.length < original.length);
		clickText(settings, "Restore deleted photos");
		assertEquals(DeletedEntries.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dropboxDialogsAndSynchronizeSendTheirRequests() {
		Settings settings = open(Settings.class);
		// Drains services started while Settings opened, so the assertions below see only the
		// requests these buttons send.
		lastDropboxCommand();

		click(settings, R.id.dropbox_logout);
		Dialog logout = ShadowDialog.getLatestDialog();
		logout.findViewById(R.id.ok_red).performClick();
		assertFalse(logout.isShowing());
		// The red OK closes the logout dialog and sends the DT command.
		assertEquals("DT", lastDropboxCommand());

		click(settings, R.id.dropbox_reset);
		Dialog reset = ShadowDialog.getLatestDialog();
		reset.findViewById(R.id.cancel).performClick();
		assertFalse(reset.isShowing());
		// Cancel closes the reset dialog and sends no request at all.
		assertNull(lastDropboxCommand());
		click(settings, R.id.dropbox_reset);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_red).performClick();
		// Confirming the second reset dialog sends RT.
		assertEquals("RT", lastDropboxCommand());

		click(settings, R.id.legal_notice);
		Dialog legal = ShadowDialog.getLatestDialog();
		assertTrue(legal.isShowing());
		legal.findViewById(R.id.ok).performClick();
		assertFalse(legal.isShowing());

		TextView synchronize = (TextView) settings.findViewById(R.id.dropbox_synchronize);
		synchronize.performClick();
		// The label changes to the synchronizing text at once, before any request goes out.
		assertEquals(AppContextHolder.getString(R.string.kSynchronizing), synchronize.getText().toString());
		// Advances the main looper 1.5 seconds so the posted end of synchronizing runs.
		ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(AppContextHolder.getString(R.string.kSynchronize), synchronize.getText().toString());
		assertEquals("UE", lastDropboxCommand());
		// The synchronizing flag is cleared along with the label, and the request sent is UE.
		assertFalse(settings.synchronizing);
	}

	@Test
	public void helpLoadsItsPageAndWritesToSupport() {
		Help help = open(Help.class);
		WebView page = (WebView) help.findViewById(R.id.help_web_browser);
		// The help page loads from the app's bundled assets.
		assertEquals("file:///android_asset/help/help.html", shadowOf(page).getLastLoadedUrl());
		clickText(help, "Contact us");
		Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject starts with the app name followed by a version.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Photo Measures Lite v"));
		clickText(help, "Done");
		assertTrue(help.isFinishing());
	}

	@Test
	public void searchListsMatchingPhotosByFolderAndOpensTheTappedOne() throws Exception {
		// BEACH is matched against names regardless of case: two of these three photos contain it,
		// and no name in the Garden folder does.
		String dir = addFolder("Zanzibar trip", "Zebra beach", "Mountain", "Beach bar");
		addFolder("Garden", "Shed");
		Search search = open(Search.class);
		((EditText) search.findViewById(R.id.document_search_input)).setText("BEACH");

		SearchResultAdapter results = search.adapter;
		int group = -1;
		// Groups are looked up by folder name, as the test makes no assumption about group order.
		for (int g = 0; g < results.getGroupCount(); g++)
			if (results.getGroup(g).getLogicalDirectoryName().equals("Zanzibar trip"))
				group = g;
		assertEquals(2, results.getChildrenCount(group));
		// The second child is Beach bar, so Zebra beach is the first child.
		assertEquals("Beach bar", results.getChild(group, 1).getLogicalDirectoryName());
		ExpandableListView list = (ExpandableListView) search.findViewById(R.id.document_list_search);
		// The matching folder is shown expanded without a tap.
		assertTrue(list.isGroupExpanded(group));

		FSEntry tapped = results.getChild(group, 0);
		// Child positions are converted to the list's flat position, as performItemClick expects.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
		Intent editor = shadowOf(search).getNextStartedActivity();
		assertEquals(Editor.class.getName(), editor.getComponent().getClassName());
		// The editor receives the physical folder and file names as the dA and fA extras.
		assertEquals(dir, editor.getStringExtra("dA"));
		assertEquals(tapped.getPhysicalName(), editor.getStringExtra("fA"));

		((EditText) search.findViewById(R.id.document_search_input)).setText(" ");
		// A query of only a space clears the results to zero groups.
		assertEquals(0, results.getGroupCount());
	}

	@Test
	public void deletedEntriesRestoresASelectedPhoto() throws Exception {
		String dir = addFolder("Kitchen plans", "Sink wall");
		FSEntry photo = StoragePaths.getInstance().getEntries(dir).get(0);
		// Deleting the entry removes it from the folder's list, and its record goes to the
		// restorer's deleted list.
		StoragePaths.getInstance().deleteDirectory(photo.getPhysicalName(), dir);
		assertEquals(0, StoragePaths.getInstance().getEntries(dir).size());

		DeletedEntries trash = open(DeletedEntries.class);
		DeletedEntriesAdapter deleted = trash.adapter;
		int group = -1;
		// Deleted groups are keyed by the folder's logical name.
		for (int g = 0; g < deleted.getGroupCount(); g++)
			if (deleted.getGroup(g).equals("Kitchen plans"))
				group = g;
		FSDeletedEntry record = deleted.getChild(group, 0);
		assertEquals("Sink wall", record.getLogicalName());
		ExpandableListView list = (ExpandableListView) trash.findViewById(R.id.document_list_deleted);
		// Selecting one record shows the restore bar, whose label counts the selected records,
		// here 1.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
		assertEquals(View.VISIBLE, trash.findViewById(R.id.restore).getVisibility());
		assertEquals(AppContextHolder.getString(R.string.kRestore) + " (1)",
				((TextView) trash.findViewById(R.id.restore_button)).getText().toString());

		click(trash, R.id.restore_button);
		// The toast reports how many were restored, and the entry reappears in its folder with an
		// image that loads again.
		assertEquals(AppContextHolder.getString(R.string.kRestored) + " 1", ShadowToast.getTextOfLatestToast());
		ArrayList<FSEntry> back = StoragePaths.getInstance().getEntries(dir);
		assertEquals("Sink wall", back.get(0).getLogicalDirectoryName());
		assertTrue(ImageProcessor.loadBitmap(back.get(0).getPhysicalName(), dir, true) != null);
		// The restored record leaves the deleted list, and Done appears to close the screen.
		assertFalse(EntryRestorer.getInstance().getDeletedEntries().contains(record));
		assertEquals(View.VISIBLE, trash.findViewById(R.id.done).getVisibility());
		click(trash, R.id.done);
		assertTrue(trash.isFinishing());
	}
}
