/*
 * Runs the Editor on a stored 400 x 300 gray photo and works it as a user would, through touches
 * on the zoom view, its buttons and menu, and results returned from the edit screens. Each test
 * opens the editor in `setUp`; `touch`, `drag` and `pinch` turn image points into screen events
 * through the view's current zoom, and drawing leaves the new shape selected. Background tasks are
 * queued in `background` and run only when `runBackground` is called, so saving can be checked
 * between pause, autosave and Done. `sentTo` checks which screen was started for a result and
 * keeps its Intent in `request`, which `returnResult` answers. Saved files are checked under the
 * entry folder from `entry`.
 */
package com.qualenix.photomeasures;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.ImageOrientation;
import com.qualenix.utils.ImageProcessor;
import com.qualenix.utils.Offset;
import com.qualenix.utils.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.token.TokenGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor on a real photo entry: drawing, selecting and editing shapes through the zoom view's
 * touches, the editor's buttons and the results of the edit screens, and what is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h940dp")
public class EditorTest {
	/**
	 * Physical names of the folder and photo each test creates; also the extras the editor is
	 * opened with.
	 */
	private String folder, photo;
	/**
	 * Kept so tests can pause, resume and recreate the editor; `editor` must be refreshed after
	 * recreate.
	 */
	private ActivityController<Editor> controller;
	private Editor editor;
	/**
	 * The last intent started for a result, set by sentTo and answered by returnResult.
	 */
	private Intent request;
	/**
	 * Tasks queued instead of executed; run in order only by runBackground.
	 */
	private final ArrayList<Runnable> background = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// AsyncTask work is added to the queue, not run, so saves wait until a test drains it.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		StoragePaths storage = StoragePaths.getInstance();
		// Queues the folder update before the test's own folder and photo are added.
		storage.updateFolder(null, false);
		storage.addFolder("Site", folder = new TokenGenerator().getToken(), false);
		storage.addEntry("Wall", photo = new TokenGenerator().getToken(), folder, false);
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		ImageProcessor.saveImage(bitmap, new int[] { 400, 300 }, photo, folder);
		// Every test starts with the editor already open on that photo.
		open();
	}

	private void open() {
		// fA and dA carry the photo and folder names, the same extras Search sends.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Editor.class).putExtra("fA", photo).putExtra("dA", folder);
		controller = Robolectric.buildActivity(Editor.class, intent).setup();
		// Lets posted start-up work finish before the editor is used.
		ShadowLooper.idleMainLooper();
		editor = controller.get();
	}

	private void runBackground() {
		// Each task is followed by a looper idle, so results posted to the main thread run before
		// the next task; tasks queued meanwhile run too, since the loop rechecks the queue.
		for (; !background.isEmpty(); ShadowLooper.idleMainLooper())
			background.remove(0).run();
	}

	private EditorModel model() {
		return editor.primitiveEditor;
	}

	private void click(int id) {
		// performClick returns true only when a click listener ran, so a view without one fails
		// here.
		assertTrue(editor.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}

	/** Sends one touch at an image point. */
	private void touch(int action, float x, float y) {
		// Converts the image point with the current zoom and scroll, so the same image point still
		// works after a pinch.
		Offset s = editor.imageView.imageToScreen(x, y);
		// A single-pointer event with zero times and no meta state.
		editor.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, s.x, s.y, 0));
	}

	/** One finger down on the first image point, through the others and up on the last. */
	private void drag(float... points) {
		// Points are x, y pairs; the first is the down, and the last is also the up.
		touch(MotionEvent.ACTION_DOWN, points[0], points[1]);
		for (int i = 2; i < points.length; i += 2)
			touch(MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
		// With only two pairs the down and up still come out as separate points, with one move
		// between them.
		touch(MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
		ShadowLooper.idleMainLooper();
	}

	private Line drawLine(float x0, float y0, float x1, float y1) {
		// The midpoint move makes it a drag, and the drawn shape is left selected, so it is
		// returned.
		drag(x0, y0, (x0 + x1) / 2, (y0 + y1) / 2, x1, y1);
		return (Line) model().selectedPrimitive;
	}

	private static void assertAt(float x, float y, Offset p) {
		// Allows half a pixel of rounding from the screen-to-image conversion.
		assertEquals(0, Offset.distance(Offset.of(x, y), p), 0.5f);
	}

	/** The edit screen just started for a result, and a copy of the shape or measure it got. */
	@SuppressWarnings("unchecked")
	private <T extends Parcelable> T sentTo(Class<?> screen, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		request = started.intent;
		Parcel parcel = Parcel.obtain();
		// Writing and reading back through a Parcel gives a separate copy, so changes to it reach
		// the editor only through returnResult.
		parcel.writeParcelable(request.getBundleExtra("PrimBundle").getParcelable("PK"), 0);
		parcel.setDataPosition(0);
		return (T) parcel.readParcelable(EditorTest.class.getClassLoader());
	}

	private void returnResult(Parcelable result) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("PK", result);
		// Answers the stored request with RESULT_OK and the shape under PK, as an edit screen
		// returns it.
		shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("PrimBundle", bundle));
		ShadowLooper.idleMainLooper();
	}

	private File entry() {
		// The entry's folder, where the save files are written.
		return new File(StoragePaths.getLocalPath(folder + "/" + photo));
	}

	//----------------------------------------------------------------------------------------------
	// jobs

	@Test
	public void drawnLineIsSavedOnDoneAndReopenedAsSettingsSayLockedUntilUnlockedAndInSoftware() {
		// A new photo entry has no shapes.
		assertEquals(0, model().getPrimitiveCount());
		Line line = drawLine(100, 100, 300, 100);
		assertAt(100, 100, line.firstPoint);
		assertAt(300, 100, line.secondPoint);
		// A new line has no measure yet, so its label is a question mark.
		assertEquals("?", line.measure.displayText);
		assertEquals(View.VISIBLE, editor.measureButton.getVisibility());
		editor.onMenuDone(null);
		// Done only queues the save; the file appears once the queued work has run.
		runBackground();
		assertTrue(editor.isFinishing());
		assertTrue(new File(entry(), "data.ctf").exists());

		// Hardware drawing is in use until Settings changes it.
		assertEquals(View.LAYER_TYPE_NONE, editor.imageView.getLayerType());
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.protect_button).performClick();
		// The protect and hardware toggles are stored settings that the next editor reads when it
		// opens.
		settings.findViewById(R.id.hardware_acceleration_button).performClick();
		open();
		// The reopened editor draws in software and loads the saved line.
		assertEquals(View.LAYER_TYPE_SOFTWARE, editor.imageView.getLayerType());
		assertEquals(1, model().getPrimitiveCount());
		assertAt(300, 100, ((Line) model().getPrimitives().get(0)).secondPoint);
		drag(100, 200, 300, 200);
		assertEquals(1, model().getPrimitiveCount());
		// While protected, a drag adds no shape and shows a toast instead.
		assertNotNull(ShadowToast.getLatestToast());
		click(R.id.button_menu_unlock);
		drawLine(100, 200, 300, 200);
		// After unlocking, the same drag draws a second line.
		assertEquals(2, model().getPrimitiveCount());
	}

	@Test
	public void drawTypeChosenFromBarOrMenuMakesAnglesAndTextBoxes() {
		click(R.id.button_menu_draw_line);
		// The line menu button opens the draw bar for picking a type.
		assertEquals(View.VISIBLE, editor.drawBar.getVisibility());
		click(R.id.button_draw_angle);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.button_menu_draw_angle).getVisibility());
		// right, then turning down: the first leg ends where the drag turned
		drag(100, 100, 120, 100, 140, 100, 160, 100, 180, 100, 200, 100, 200, 106, 200, 150, 200, 200);
		String degrees = ((Angle) model().selectedPrimitive).measure.displayText;
		// Accepts 90 to 95 degrees, as the turn is placed by sampled moves.
		assertTrue(degrees, degrees.matches("9[0-5]\u00ba"));
		assertEquals(View.VISIBLE, editor.angleButton.getVisibility());
		// The options menu also sets the draw type, here to text.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_text));
		drag(20, 200, 70, 240, 120, 280);
		// The text box ends at the last drag point.
		assertAt(120, 280, ((Text) model().selectedPrimitive).secondPoint);
		assertEquals(View.VISIBLE, editor.textButton.getVisibility());
		// a touch that does not move draws nothing and ends the selection
		drag(300, 50, 300, 50);
		assertNull(model().selectedPrimitive);
		// A tap that does not move drops the selection and adds nothing, so the count stays at
		// two.
		assertEquals(2, model().getPrimitiveCount());
	}

	@Test
	public void selectedLineTakesHandleDragsAndMovesWithTheMagnifier() {
		Line line = drawLine(100, 100, 300, 100);
		// Ending the selection puts the line into the list of shapes.
		click(R.id.button_selection_done);
		assertTrue(model().getPrimitives().contains(line));
		// A tap near the line selects it again and takes it out of the list while it is selected.
		drag(200, 102, 200, 102);
		assertEquals(line, model().selectedPrimitive);
		assertFalse(model().getPrimitives().contains(line));
		// A touch near the second point grabs that handle.
		touch(MotionEvent.ACTION_DOWN, 298, 101);
		touch(MotionEvent.ACTION_MOVE, 320, 150);
		// Held in a move for 200 ms, the magnifier appears; the up hides it and drops the point
		// where the finger ended.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, editor.magnifierView.getVisibility());
		touch(MotionEvent.ACTION_UP, 320, 150);
		assertEquals(View.GONE, editor.magnifierView.getVisibility());
		assertAt(320, 150, line.secondPoint);
		assertAt(100, 100, line.firstPoint);
		// A drag from the line's middle moves both ends by the same 10, 10.
		drag(200, 124, 210, 134);
		assertAt(110, 110, line.firstPoint);
		assertAt(330, 160, line.secondPoint);
		// Back first clears the selection and keeps the editor open.
		editor.onBackPressed();
		assertNull(model().selectedPrimitive);
		assertFalse(editor.isFinishing());
	}

	@Test
	public void magnifierShowsThePhotoUnderTheFinger() throws Exception {
		// red on the left half of the photo, blue on the right
		Bitmap split = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		split.eraseColor(Color.BLUE);
		Canvas left = new Canvas(split);
		left.clipRect(0, 0, 200, 300);
		// The clipped canvas paints only the left 200 columns red, so image point 110, 60 is red.
		left.drawColor(Color.RED);
		ImageProcessor.saveImage(split, new int[] { 400, 300 }, photo, folder);
		open();
		touch(MotionEvent.ACTION_DOWN, 100, 50);
		touch(MotionEvent.ACTION_MOVE, 110, 60);
		// The snapshot is 120 dp square, in pixels for this screen.
		Bitmap shot = Bitmap.createBitmap(AppContextHolder.dpToPx(120), AppContextHolder.dpToPx(120), Bitmap.Config.ARGB_8888);
		editor.findViewById(R.id.magnifier_background).draw(new Canvas(shot));
		int middle = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
		// The magnifier's centre must show the red under the finger, not the blue half.
		assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.blue(middle) < 60);
		touch(MotionEvent.ACTION_UP, 110, 60);
	}

	@Test
	public void selectionIsRecolouredAndDeletedThroughTheDialog() {
		Line line = drawLine(100, 100, 300, 100);
		click(R.id.button_selection_color);
		click(R.id.button_color_blue);
		// The chosen colour is applied to the selection and also used for the next line drawn.
		assertEquals(AppContextHolder.getColor(4), line.color);
		assertEquals(AppContextHolder.getColor(4), drawLine(100, 200, 300, 200).color);
		click(R.id.button_selection_delete);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The red OK deletes only the selected line, leaving the other.
		assertTrue(dialog.findViewById(R.id.ok_red).performClick());
		assertFalse(dialog.isShowing());
		assertNull(model().selectedPrimitive);
		assertEquals(1, model().getPrimitiveCount());
	}

	@Test
	public void sizeMenuPreviewsCancelsAndKeepsSizesAndRotationIsSaved() {
		click(R.id.button_menu_size);
		SeekBar font = (SeekBar) editor.findViewById(R.id.size_font);
		// The font bar previews at once: progress 30 gives a base size of 50, so the size is 20
		// plus the progress.
		font.setProgress(30);
		assertEquals(50.0f, Primitive.getBaseSize(), 0.01f);
		click(R.id.cancel_size);
		// Cancel restores the size in use before, 36.
		assertEquals(36.0f, Primitive.getBaseSize(), 0.01f);
		click(R.id.button_menu_size);
		((SeekBar) editor.findViewById(R.id.size_primitives)).setProgress(180);
		font.setProgress(40);
		click(R.id.ok_size);
		// OK keeps both bars' values: font 40 gives 60, and the shape bar changes
		// Primitive.scaleY.
		assertEquals(60.0f, EventLogger.getFontSize(), 0.01f);
		assertEquals(3.4f, Primitive.scaleY, 0.01f);
		click(R.id.button_menu_rotate);
		// A quarter turn makes the 300-pixel height the content width.
		assertEquals(300.0f, editor.imageView.contentWidth, 0.01f);
		editor.onBackPressed();
		runBackground();
		// Back saves the turn, stored as the left orientation.
		assertEquals(ImageOrientation.UIImageOrientationLeft, ImageProcessor.loadImageInfo(photo, folder).orientation);
	}

	/** Two fingers around the view's middle, 2 * spread apart. */
	private void pinch(int action, float spread) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int f = 0; f < 2; f++) {
			ids[f].id = f;
			// Finger 0 sits spread left of the centre and finger 1 spread right.
			at[f].x = editor.imageView.getWidth() / 2.0f + (2 * f - 1) * spread;
			at[f].y = editor.imageView.getHeight() / 2.0f;
		}
		// Down and up carry one pointer; pointer down, move and pointer up carry both.
		int count = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) ? 1 : 2;
		editor.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pinchZoomsEdgeScrollsAndHoldsOffTheNextTouch() {
		MeasuresZoomView view = editor.imageView;
		pinch(MotionEvent.ACTION_DOWN, 20);
		// The action carries pointer index 1 in the bits above the action code.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 20);
		pinch(MotionEvent.ACTION_MOVE, 60);
		pinch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 60);
		pinch(MotionEvent.ACTION_UP, 60);
		// The fingers move from 40 to 120 apart, three times the distance, so the scale triples
		// from the minimum.
		assertEquals(3 * view.minScale, view.getCanvasCamera().getScale(), 0.01f);
		// Shapes are drawn at the camera's scale.
		assertEquals(view.getCanvasCamera().getScale(), Primitive.scaleX, 0.001f);
		assertEquals(View.VISIBLE, view.leftOverlay.getVisibility());
		drag(190, 150, 210, 150);
		// A drag right after the pinch is ignored, so the lifting fingers do not draw.
		assertEquals(0, model().getPrimitiveCount());
		// After 400 ms the hold-off is over and the same drag draws a line.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		drawLine(190, 150, 210, 150);
		assertEquals(1, model().getPrimitiveCount());
		// held at the left edge, the image scrolls right
		float x = view.imageOffset.x;
		// A finger held 5 pixels from the left edge scrolls the image, raising the x offset within
		// 200 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, view.getHeight() / 2.0f, 0));
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertTrue(view.imageOffset.x > x);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, view.getHeight() / 2.0f, 0));
		// Lifting after an edge scroll adds no shape.
		assertEquals(1, model().getPrimitiveCount());
	}

	@Test
	public void editScreensOpenForTheSelectionAndTheirResultsApply() {
		Line line = drawLine(100, 100, 300, 100);
		click(R.id.button_selection_measure);
		// The measure button starts EditMeasure for a result with a copy of the line's measure.
		Measure measure = sentTo(EditMeasure.class, Editor.SELECT_MEASURE_REQUEST);
		measure.mainText = "12";
		measure.showMain = true;
		measure.unit = 2;
		returnResult(measure);
		// Unit 2 with main text 12 gives 12 cm.
		assertEquals("12 cm", line.measure.displayText);
		click(R.id.button_selection_style);
		Line styled = sentTo(EditStyle.class, Editor.SELECT_STYLE_REQUEST);
		styled.arrowStyle = 5;
		returnResult(styled);
		assertEquals(5, ((Line) model().selectedPrimitive).arrowStyle);
		// A style result replaces the line's style but keeps the measure set before.
		assertEquals("12 cm", ((Line) model().selectedPrimitive).measure.displayText);

		// Type 1 draws angles; the drag turns down at 160, 200.
		EventLogger.setDrawType(1);
		drag(100, 200, 120, 200, 140, 200, 160, 200, 160, 206, 160, 250);
		click(R.id.button_selection_angle);
		measure = sentTo(EditAngle.class, Editor.SELECT_ANGLE_REQUEST);
		measure.customText = "A";
		measure.showCustom = true;
		returnResult(measure);
		assertEquals("A", ((Angle) model().selectedPrimitive).measure.customText);

		// Type 2 draws text boxes.
		EventLogger.setDrawType(2);
		drag(50, 20, 100, 40, 150, 60);
		click(R.id.button_selection_text);
		Text edited = sentTo(EditTextBox.class, Editor.SELECT_TEXT_REQUEST);
		edited.rawText = "Door";
		edited.addArrow();
		returnResult(edited);
		Text text = (Text) model().selectedPrimitive;
		assertEquals("Door", text.rawText);
		assertEquals(1, text.arrows.size());
		// Applying edit results marks the model modified.
		assertTrue(model().modified);
	}

	@Test
	public void pauseAutosavesRecreationKeepsTheSelectionAndDoneWaitsForTheAutosave() {
		drawLine(100, 100, 300, 100);
		Line selected = drawLine(100, 200, 300, 200);
		// Pausing queues an autosave.
		controller.pause();
		runBackground();
		// The autosave writes data.xpr, while data.ctf is written only by Done.
		assertTrue(new File(entry(), "data.xpr").exists());
		assertFalse(new File(entry(), "data.ctf").exists());
		controller.resume();
		// Recreating the activity gives a new Editor, so the field is refreshed before the checks.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		editor = controller.get();
		runBackground();
		assertEquals(2, model().getPrimitiveCount());
		// The same line is selected again, matched by its uniqueId because the object is new.
		assertEquals(selected.uniqueId, model().selectedPrimitive.uniqueId);
		assertEquals(View.VISIBLE, editor.selectionMenu.getVisibility());
		// Done while the pause's autosave is still running saves after it and closes
		controller.pause();
		// Done is pressed while the pause's save is still queued.
		editor.onMenuDone(null);
		runBackground();
		assertTrue(editor.isFinishing());
		// Once the queue is run, Done's save is written and the editor has closed.
		assertTrue(new File(entry(), "data.ctf").exists());
	}
}
