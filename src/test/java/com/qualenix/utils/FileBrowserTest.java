/*
 * Robolectric tests that start the lite launcher, seed its folders and photos through the
 * StoragePaths singleton, and drive it the way a user would. Taps and drags go through the
 * window's touch dispatch, and dialogs are read from ShadowDialog. Started activities, results and
 * services are checked on the Robolectric shadows. Folders must be seeded before start() so the
 * activity loads them. After each action the main looper is idled so that posted clicks, reloads
 * and background results run before the asserts. The singletons AppContextHolder, StoragePaths and
 * EntryRestorer are shared between tests, so setUp and tearDown reset them.
 */
package com.qualenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qualenix.photomeasures.DeletedEntries;
import com.qualenix.photomeasures.Editor;
import com.qualenix.photomeasures.EntryRestorer;
import com.qualenix.photomeasures.Help;
import com.qualenix.photomeasures.PhotoMeasuresLite;
import com.qualenix.photomeasures.Search;
import com.qualenix.photomeasures.Settings;
import com.qualenix.photomeasures.lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.token.TokenGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The launcher screen driven through its own views, touches, dialogs and results: folders
 * Kitchen (3 photos) and Garden (1 photo). The window is 320x470 px: folder rows of 56 px on the
 * left 120 px, photo cells of 100x170 px in two columns right of them, below a 48 px title bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileBrowserTest
{
	private Application app;
	private StoragePaths storage;
	/**
	 * Physical folder tokens returned by folder(), compared with
	 * currentDirectory.getPhysicalName() and used to read stored entries.
	 */
	private String kitchen;
	private String garden;
	/**
	 * Built as PhotoMeasuresLite and held as FileBrowserActivity, so the tests can reach the
	 * browser's lists, state and selection.
	 */
	private FileBrowserActivity activity;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Set before the storage singleton is fetched, so storage works against the test
		// application.
		AppContextHolder.context = app;
		// The singletons outlive a test: back to this test's empty data directory.
		storage = StoragePaths.getInstance();
		storage.updateFolder(null, false);
		// Deleted entries from an earlier test would otherwise show up in the restore screen of
		// organizeDeletesAPhotoThenAFolder.
		EntryRestorer.getInstance().getDeletedEntries().clear();
	}

	@After
	public void tearDown()
	{
		// Some tests set purchased to true; clearing it keeps every other test on the lite,
		// non-premium path.
		AppContextHolder.purchased = false;
	}

	// Kitchen and Garden, then the app
	private void seedAndStart() throws Exception
	{
		kitchen = folder("Kitchen", "Sink", "Oven", "Door");
		garden = folder("Garden", "Shed");
		start();
	}

	private String folder(String name, String... photos) throws Exception
	{
		// A fresh token is the physical folder name, while name is only the logical name shown in
		// the list.
		String folder = new TokenGenerator().getToken();
		storage.addFolder(name, folder, false);
		for (String photo : photos)
		{
			String file = new TokenGenerator().getToken();
			storage.addEntry(photo, file, folder, false);
			// Each photo gets a real 40x30 image on disk, saved under its own token inside the
			// folder.
			ImageProcessor.saveImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), new int[] { 40, 30 }, file, folder);
		}
		return folder;
	}

	private void start()
	{
		// setup() takes the activity through create, start and resume, and the idle lets its
		// posted loading and layout finish.
		activity = Robolectric.buildActivity(PhotoMeasuresLite.class).setup().get();
		idle(300);
	}

	private static void idle(long ms)
	{
		// Runs main-looper tasks that are due within ms of virtual time, including delayed posts.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static String names(ArrayList<FSEntry> entries)
	{
		ArrayList<String> names = new ArrayList<>();
		for (FSEntry entry : entries)
		{
			names.add(entry.getLogicalDirectoryName());
		}
		// Gives the list's toString form, so an empty logical name shows as a gap, e.g. "[,
		// Oven]".
		return names.toString();
	}

	// Names shown by a list, and names stored in a folder
	private String names(FileBrowserBase list)
	{
		ArrayList<FSEntry> entries = new ArrayList<>();
		for (int i = 0; i < list.container.getChildCount(); i++)
		{
			// Reads what is on screen: each child of the container is a FileItemView that carries
			// its entry.
			entries.add(item(list, i).entry);
		}
		return names(entries);
	}

	private String stored(String folder)
	{
		return names(storage.getEntries(folder));
	}

	private FileItemView item(FileBrowserBase list, int index)
	{
		return (FileItemView) list.container.getChildAt(index);
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// A touch at (x, y) of the window
	private void touch(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now and the meta state is 0. Dispatching to the decor
		// view means x and y are window coordinates that pass through normal hit testing.
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private float[] at(View v, float x, float y)
	{
		int[] location = new int[2];
		// Turns an offset inside v into window coordinates. If v sits at (0, 104), then (60, 28)
		// becomes (60, 132).
		v.getLocationInWindow(location);
		return new float[] { location[0] + x, location[1] + y };
	}

	private void tap(View v, float x, float y)
	{
		float[] p = at(v, x, y);
		// Down and up are sent with no wait between them, so this is a click and not a long press.
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(MotionEvent.ACTION_UP, p[0], p[1]);
		// The click handler and any dialog it opens are posted, so they only run during this idle.
		idle(300);
	}

	// Long press on v, then the finger moves to (x, y) of the window and lifts
	private void drag(View v, float x, float y)
	{
		// The finger goes down at (50, 80), inside a 100x170 photo cell.
		float[] p = at(v, 50, 80);
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		// Waiting past the long-press timeout is what starts the drag; an earlier move would not
		// pick the photo up.
		idle(ViewConfiguration.getLongPressTimeout() + 200);
		// The finger jumps to the target in a single move, with no intermediate points.
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(300);
	}

	private void press(int id)
	{
		// performClick skips touch handling and the tap zones.
		activity.findViewById(id).performClick();
		idle(300);
	}

	private AlertDialog dialog()
	{
		// The most recently shown dialog; the tests cast it to AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void click(int id)
	{
		dialog().findViewById(id).performClick();
		idle(300);
	}

	// A view of another screen by its text
	private static View withText(Activity screen, String text)
	{
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match and throws if no view on that screen shows the text.
		return found.get(0);
	}

	// Whether a Dropbox request with this extra was sent since the last call
	private boolean queued(String command, String key, String value)
	{
		Intent intent;
		boolean found = false;
		// Drains every started service, so a later call only sees newer requests. Calls with empty
		// strings are used just to empty the queue.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// Matches on the "CD" extra plus one other extra. For ("FT", "CD", "FT") the same
			// extra is checked twice.
			found |= command.equals(intent.getStringExtra("CD")) && value.equals(intent.getStringExtra(key));
		}
		return found;
	}

	// Waits for a background task, running what it posts back on the UI thread
	private void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 250 rounds of 20 ms real sleep, which lets the background thread work, then 20 ms
		// of looper time to run what it posted. That is about 5 s at most. A timeout does not fail
		// here; the asserts that follow do.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			idle(20);
		}
		idle(300);
	}

	private void await(int count) throws InterruptedException
	{
		// Done when the current folder holds count stored entries and the activity reports that it
		// is no longer loading.
		await(() -> count == storage.getEntries(activity.currentDirectory.getPhysicalName()).size() && !activity.isLoading());
	}

	//----------------------------------------------------------------------------------------------
	// Jobs
	//----------------------------------------------------------------------------------------------
	@Test
	public void startShowsTheFoldersAndThePhotosOfTheFirst() throws Exception
	{
		seedAndStart();
		assertEquals("[Kitchen, Garden]", names(activity.directories));
		assertEquals("[Sink, Oven, Door]", names(activity.files));
		assertEquals("Kitchen", text(R.id.title));
		assertEquals(View.GONE, activity.findViewById(R.id.empty_folder).getVisibility());
		// Starting the app sends a service request whose CD extra is FT.
		assertTrue(queued("FT", "CD", "FT"));
		// The launched activity replaces the test application as the shared context.
		assertSame(activity, AppContextHolder.context);
	}

	@Test
	public void tappingAFolderShowsItsPhotos() throws Exception
	{
		seedAndStart();
		// (60, 28) is the centre of a 120x56 folder row.
		tap(item(activity.directories, 1), 60, 28);
		assertEquals(garden, activity.currentDirectory.getPhysicalName());
		assertEquals("[Shed]", names(activity.files));
		assertEquals("Garden", text(R.id.title));
	}

	@Test
	public void tappingAPhotoOpensItInTheEditorAndItsReturnQueuesTheUpload() throws Exception
	{
		seedAndStart();
		FileItemView oven = item(activity.files, 1);
		tap(oven, 50, 80);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Editor.class.getName(), started.intent.getComponent().getClassName());
		// 102 is the request code the browser uses when it opens the editor; fA carries the
		// photo's file token and dA its folder token.
		assertEquals(102, started.requestCode);
		assertEquals(oven.entry.getPhysicalName(), started.intent.getStringExtra("fA"));
		assertEquals(kitchen, started.intent.getStringExtra("dA"));

		// Clears requests sent so far, so only the upload sent by the result is checked.
		queued("", "", "");
		// The returned data is a copy of the editor intent, so the same fA and dA extras come
		// back.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent(started.intent));
		assertTrue(queued("UF", "PF", oven.entry.getPhysicalName()));
		// Returning from the editor rebuilds the cells: the view at index 1 is new, while the
		// names stay in the same order.
		assertNotSame(oven, item(activity.files, 1));
		assertEquals("[Sink, Oven, Door]", names(activity.files));
	}

	@Test
	public void importingAPhotoAddsItAndOpensItInTheEditor() throws Exception
	{
		start();
		// With no seeded folders, the empty-folder hint shows.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_folder).getVisibility());
		press(R.id.button_import);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());

		// No picture: the alert, and the folder stays as it was, also after a restart
		File picture = new File(app.getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		// Text bytes under a .jpg name, so decoding the picked file fails.
		out.write("no picture".getBytes());
		out.close();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		await(() -> !activity.isLoading());
		assertEquals(app.getString(R.string.kErrorImportPhoto), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		String folder = activity.currentDirectory.getPhysicalName();
		// A sum of 0 means neither storage nor the grid gained a photo.
		assertEquals(0, storage.getEntries(folder).size() + activity.files.container.getChildCount());
		// Reloading from disk shows nothing was written.
		storage.updateFolder(null, false);
		assertEquals(0, storage.getEntries(folder).size());

		press(R.id.button_import);
		picker = shadowOf(activity).getNextStartedActivityForResult();
		out = new FileOutputStream(picture);
		// A real 64x48 JPEG this time, so the import succeeds.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The editor is started last, so waiting for it covers the whole import.
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

		// With no folder present, the import created one with the default name.
		assertEquals("[" + app.getString(R.string.kFolderDefaultName) + "]", names(activity.directories));
		FSEntry photo = storage.getEntries(folder).get(0);
		assertTrue(new File(StoragePaths.getLocalPath(photo.getPath() + "/data.jpg")).isFile());
		assertEquals(1, activity.files.container.getChildCount());
		ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Editor.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(photo.getPhysicalName(), editor.intent.getStringExtra("fA"));
		assertEquals(folder, editor.intent.getStringExtra("dA"));
	}

	@Test
	public void organizeRenamesAPhotoAndMovesAnotherToANewFolder() throws Exception
	{
		seedAndStart();
		press(R.id.button_organize);
		assertEquals(FileBrowserStates.eFileBrowserOrganize, activity.state);

		// Body of the photo: choice dialog, then the name field; emptied names stay, after a restart too
		tap(item(activity.files, 0), 50, 100);
		click(R.id.ok);
		// 12 is the id of the rename field inside the dialog.
		EditText name = (EditText) dialog().findViewById(12);
		assertEquals("Sink", name.getText().toString());
		name.setText("");
		click(R.id.ok);
		// An emptied name is stored as is; the list shows it as a gap before Oven.
		assertEquals("[, Oven, Door]", names(activity.files));

		tap(item(activity.files, 2), 50, 100);
		// ok_red on the choice dialog leads to the field with id 13, which names a new folder for
		// the photo.
		click(R.id.ok_red);
		((EditText) dialog().findViewById(13)).setText("");
		click(R.id.ok);
		// Reloading storage and restarting checks that both the rename and the move were
		// persisted.
		storage.updateFolder(null, false);
		start();
		assertEquals("[, Oven]", stored(kitchen));
		// The new folder comes third, after Kitchen and Garden, and holds Door under an empty
		// name.
		FSEntry hall = storage.getDirectories().get(2);
		assertEquals("[Door]", stored(hall.getPhysicalName()));
		assertEquals("[Kitchen, Garden, ]", names(activity.directories));

		press(R.id.button_organize);
		tap(item(activity.files, 0), 50, 100);
		click(R.id.ok);
		((EditText) dialog().findViewById(12)).setText("Basin");
		click(R.id.ok);
		assertEquals("[Basin, Oven]", names(activity.files));
	}

	@Test
	public void duplicateIsRefusedInTheLiteBuildUnlessPremium() throws Exception
	{
		seedAndStart();
		press(R.id.button_organize);
		// (10, 10) is the top-left corner of the cell. In the lite build without a purchase, the
		// tap changes nothing.
		tap(item(activity.files, 1), 10, 10);
		assertEquals("[Sink, Oven, Door]", stored(kitchen));
		assertFalse(activity.isPremium());

		AppContextHolder.purchased = true;
		tap(item(activity.files, 1), 10, 10);
		// The copy is placed right after the original, which gives four entries.
		assertEquals("[Sink, Oven, Oven, Door]", stored(kitchen));
		assertEquals(4, activity.files.container.getChildCount());
	}

	@Test
	public void organizeDeletesAPhotoThenAFolder() throws Exception
	{
		seedAndStart();
		press(R.id.button_organize);
		tap(item(activity.files, 1), 50, 100);
		click(R.id.delete);
		assertEquals("[Sink, Door]", stored(kitchen));
		// The deleted photo is kept by EntryRestorer, so it can be restored later.
		assertEquals("Oven", EntryRestorer.getInstance().getDeletedEntries().get(0).getLogicalName());

		tap(item(activity.directories, 0), 60, 28);
		// In organize mode, tapping a folder opens a dialog titled with that folder's name.
		assertEquals("Kitchen", ((TextView) dialog().findViewById(R.id.title_text)).getText().toString());
		click(R.id.delete);
		assertNull(storage.findFolder(kitchen));
		assertEquals("[Garden]", names(activity.directories));
		// With Kitchen gone, Garden becomes the current folder.
		assertEquals(garden, activity.currentDirectory.getPhysicalName());
		tap(item(activity.files, 0), 50, 100);
		click(R.id.delete);
		// Leaves organize mode before opening Settings.
		press(R.id.button_organize);

		// Settings > Restore deleted photos, bought by the test: all, Done, Done; the browser shows them
		AppContextHolder.purchased = true;
		press(R.id.button_settings);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Settings is built from the intent the browser started, so its result can be handed back
		// to the browser.
		Settings settings = Robolectric.buildActivity(Settings.class, started.intent).setup().get();
		withText(settings, "Restore deleted photos").performClick();
		DeletedEntries trash = Robolectric.buildActivity(DeletedEntries.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		idle(300);
		ExpandableListView list = (ExpandableListView) trash.findViewById(R.id.document_list_deleted);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
		{
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
			{
				// Clicks every child row of every group, selecting each deleted entry.
				list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
			}
		}
		trash.findViewById(R.id.restore_button).performClick();
		trash.findViewById(R.id.done).performClick();
		withText(settings, "Done").performClick();
		// Passes the Settings result to the browser, which then reloads.
		shadowOf(activity).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		idle(300);
		assertEquals("[Shed]", names(activity.files));
		// The restored Kitchen is listed after Garden.
		assertEquals("[Garden, Kitchen]", names(activity.directories));
	}

	@Test
	public void draggingAPhotoOntoAFolderMovesItThere() throws Exception
	{
		seedAndStart();
		// The centre of the Garden row, used as the drop point.
		float[] gardenRow = at(item(activity.directories, 1), 60, 28);
		drag(item(activity.files, 0), gardenRow[0], gardenRow[1]);
		assertEquals("[Oven, Door]", stored(kitchen));
		// The moved photo is added at the end of Garden.
		assertEquals("[Shed, Sink]", stored(garden));
	}

	@Test
	public void draggingAPhotoOntoAnotherCellReordersTheFolder() throws Exception
	{
		seedAndStart();
		float[] third = at(item(activity.files, 2), 50, 80);
		drag(item(activity.files, 0), third[0], third[1]);
		// Sink dropped on the third cell takes that place and the others shift up.
		assertEquals("[Oven, Door, Sink]", stored(kitchen));

		// Dropped on its own cell, nothing moves
		float[] own = at(item(activity.files, 1), 50, 80);
		drag(item(activity.files, 1), own[0], own[1]);
		assertEquals("[Oven, Door, Sink]", stored(kitchen));
	}

	@Test
	public void exportSharesTheSelectedPhotosThroughTheFileProvider() throws Exception
	{
		seedAndStart();
		press(R.id.button_export);
		tap(item(activity.files, 0), 50, 100);
		// In export mode, tapping a folder selects its photos. One photo plus Garden's one photo
		// gives the count of 2.
		tap(item(activity.directories, 1), 60, 28);
		assertEquals("2 " + app.getString(R.string.kPhotosSelected),
				text(R.id.export_count));
		assertTrue(item(activity.files, 0).exported);

		press(R.id.button_share);
		// Confirming the share opens a chooser that wraps the real share intent.
		click(R.id.ok);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertEquals("content", uris.get(0).getScheme());
		// Each photo is shared as a content URI from the app's file provider, not as a file path.
		assertEquals("com.qualenix.photomeasures.lite.provider", uris.get(0).getAuthority());
		// After the share, the selection is cleared.
		assertNoSelection();

		// A selection can also be cleared when the export state ends
		tap(item(activity.files, 1), 50, 100);
		press(R.id.button_export);
		// Leaving export mode through the delete choice drops the selection.
		click(R.id.delete);
		assertNoSelection();
		assertEquals(View.GONE, activity.findViewById(R.id.button_paste).getVisibility());
	}

	private void assertNoSelection()
	{
		assertEquals(0, activity.exportSelection.size());
		assertEquals("0 " + app.getString(R.string.kPhotosSelected), text(R.id.export_count));
		// The set, the count label and the exported flag of a photo and of a folder row must all
		// be cleared.
		assertFalse(item(activity.files, 0).exported || item(activity.files, 1).exported || item(activity.directories, 1).exported);
	}

	@Test
	public void theSelectionIsMovedCopiedAndDeletedInTheCurrentFolder() throws Exception
	{
		seedAndStart();
		press(R.id.button_export);
		tap(item(activity.files, 0), 50, 100);
		// Leaving export with cancel keeps the selection, which makes the paste button appear.
		press(R.id.button_export);
		click(R.id.cancel);
		tap(item(activity.directories, 1), 60, 28);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_paste).getVisibility());

		press(R.id.button_paste);
		// ok moves the selection: Sink leaves Kitchen, and Garden ends up with 2 photos.
		click(R.id.ok);
		await(2);
		assertEquals("[Oven, Door]", stored(kitchen));
		assertEquals("[Shed, Sink]", names(activity.files));
		assertEquals(View.GONE, activity.findViewById(R.id.button_paste).getVisibility());

		selectAndPaste(0);
		// ok_red copies instead, so the selected Shed is duplicated and Garden holds 3.
		click(R.id.ok_red);
		await(3);
		assertEquals("[Shed, Shed, Sink]", stored(garden));

		selectAndPaste(2);
		// The delete choice, confirmed with ok_red, removes the selected Sink and leaves 2.
		click(R.id.delete);
		click(R.id.ok_red);
		await(2);
		assertEquals("[Shed, Shed]", stored(garden));
	}

	private void selectAndPaste(int photo)
	{
		press(R.id.button_export);
		tap(item(activity.files, photo), 50, 100);
		press(R.id.button_export);
		// Cancel keeps the selection so that paste can act on it.
		click(R.id.cancel);
		press(R.id.button_paste);
	}

	@Test
	public void settingsSearchHelpAndTheUpgradePromptOpenFromTheBrowser() throws Exception
	{
		start();
		Class<?>[] screens = { Settings.class, Search.class, Help.class };
		int[] buttons = { R.id.button_settings, R.id.button_search, R.id.button_help };
		for (int i = 0; i < 3; i++)
		{
			// No idle is needed here: the started intent is recorded at once by the shadow.
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		press(R.id.button_upgrade);
		// 20 is the id of the message view in the upgrade dialog.
		assertEquals(app.getString(R.string.kFullVersionOnly), ((TextView) dialog().findViewById(20)).getText().toString());
		click(R.id.ok);
		assertFalse(dialog().isShowing());
		assertFalse(activity.isPremium());
	}

	@Test
	public void backAsksBeforeLeavingTheApp() throws Exception
	{
		start();
		activity.onBackPressed();
		// idle(0) runs only the tasks that are due now, which is enough to show the confirmation.
		idle(0);
		// The negative button keeps the app open; the positive one finishes it.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(300);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		idle(0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dropboxProgressShowsWhileTheSyncRunsAndAnUnlinkedEndOffersToConnect() throws Exception
	{
		seedAndStart();
		TextView sync = (TextView) activity.findViewById(R.id.sync_progress);
		// what 0, arg1 1001, arg2 40 shows the bar, and its text ends with the percentage.
		DropboxManager.progressMessenger.send(Message.obtain(null, 0, 1001, 40));
		idle(0);
		assertEquals(View.VISIBLE, sync.getVisibility());
		assertTrue(sync.getText().toString().endsWith(" 40%"));

		// A photo the sync brought shows as soon as it ends
		storage.addEntry("Shelf", new TokenGenerator().getToken(), kitchen, true);
		// With arg1 1002 the bar hides and the grid reloads, so Shelf appears.
		DropboxManager.progressMessenger.send(Message.obtain(null, 0, 1002, 0));
		idle(0);
		assertEquals(View.GONE, sync.getVisibility());
		assertEquals("[Sink, Oven, Door, Shelf]", names(activity.files));

		DropboxManager.linked = false;
		// With arg1 1003 and the account unlinked, the bar hides and a dialog offers to connect;
		// ok sends the CT request.
		DropboxManager.progressMessenger.send(Message.obtain(null, 0, 1003, 0));
		idle(0);
		assertEquals(View.GONE, sync.getVisibility());
		queued("", "", "");
		click(R.id.ok);
		assertTrue(queued("CT", "CD", "CT"));
	}

	//----------------------------------------------------------------------------------------------
	// Rules
	//----------------------------------------------------------------------------------------------
	@Test
	public void indexesFromAPointFollowTheGridAndTheRows() throws Exception
	{
		seedAndStart();
		// Two columns of 100x170 cells; x past the last column runs into the next row
		assertEquals(3, activity.files.indexAt(Offset.of(150, 200), null));
		// Column 250/100 = 2 and row 0 give 0*2+2 = 2.
		assertEquals(2, activity.files.indexAt(Offset.of(250, 10), null));
		// Rows of 56 px
		assertEquals(2, activity.directories.indexAt(Offset.of(10, 130), null));
		assertEquals(0, activity.directories.indexAt(Offset.of(10, 55), null));
	}

	@Test
	public void organizeTapZonesOfAPhoto() throws Exception
	{
		seedAndStart();
		press(R.id.button_organize);
		// Top-right: the name field at once
		tap(item(activity.files, 1), 90, 10);
		assertTrue(dialog().isShowing());
		assertEquals("Oven", ((EditText) dialog().findViewById(12)).getText().toString());
		click(R.id.cancel);
		// Below 155 dp: nothing
		tap(item(activity.files, 1), 50, 160);
		assertFalse(dialog().isShowing());

		// The organize and export bars take the taps over the tool bar's "+"
		View plus = activity.findViewById(R.id.button_import);
		tap(plus, 5, 5);
		press(R.id.button_export);
		tap(plus, 5, 5);
		// Neither the organize nor the export bar let the tap through, so no picker was started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
