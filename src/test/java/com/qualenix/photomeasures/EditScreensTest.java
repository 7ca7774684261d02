/*
 * Opens each edit screen (EditMeasure, EditAngle, EditTextBox, EditStyle) with the extras its
 * caller builds, operates its controls, and reads the finished screen's result. Every start
 * carries a bundle under the PrimBundle extra, holding the shape or measure under PK; the text and
 * style screens also need the shape list, image data and a stored photo, which `shapeBundle`
 * writes to storage. `result` asserts the screen finished with the expected code and returns the
 * PK parcelable, or null when nothing came back. Measures are copied and passed through
 * `updateText` to check the label a unit produces, and `measureLabelsFormatEachUnit` gives the
 * label of each unit number used by the other tests.
 */
package com.qualenix.photomeasures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.ImageData;
import com.qualenix.utils.ImageProcessor;
import com.qualenix.utils.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.token.TokenGenerator;

/**
 * The four edit screens, each started with the Intent its real start builds (Line and
 * Angle.attachEditor, Text.attachEditor, Editor.onMenuSelectionStyle) and ended with its own
 * control; the result is read back as Editor.onActivityResult reads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreensTest {

	/**
	 * The screens read their input from a Bundle under the PrimBundle extra, not from separate
	 * extras.
	 */
	private static Intent start(Class<? extends Activity> screen, Bundle bundle) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("PrimBundle", bundle);
		return intent;
	}

	private static Bundle measureBundle(Measure measure) {
		Bundle bundle = new Bundle();
		// PK carries the single measure being edited.
		bundle.putParcelable("PK", measure);
		return bundle;
	}

	// The bundle Text.attachEditor and Editor.onMenuSelectionStyle build, around a stored photo.
	private static Bundle shapeBundle(Primitive shape) throws Exception {
		// Random tokens give each call its own stored folder and photo, so repeated starts never
		// clash.
		String dir = new TokenGenerator().getToken();
		String file = new TokenGenerator().getToken();
		StoragePaths.getInstance().addFolder("Shapes", dir, false);
		StoragePaths.getInstance().addEntry("Wall", file, dir, false);
		// The 60 x 40 image gives the screens a real photo to load for their preview.
		ImageProcessor.saveImage(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), new int[] { 60, 40 }, file, dir);
		ArrayList<Primitive> shapes = new ArrayList<Primitive>();
		shapes.add(shape);
		Bundle bundle = new Bundle();
		bundle.putParcelable("PK", shape);
		// PKS is a list holding only the shape itself, and IIN is empty image data.
		bundle.putParcelableArrayList("PKS", shapes);
		bundle.putParcelable("IIN", new ImageData());
		bundle.putString("DIN", dir);
		bundle.putString("FIN", file);
		return bundle;
	}

	// What the screen returned, as Editor.onActivityResult copies it.
	private static <T> T result(Activity screen, int code) {
		ShadowActivity shadow = shadowOf(screen);
		// Fails unless the screen has already finished, so every result is read from a closed
		// screen.
		assertTrue(screen.isFinishing());
		assertEquals(code, shadow.getResultCode());
		Intent data = shadow.getResultIntent();
		// A cancel returns no data or no bundle; both give null, not an exception. The cast is
		// unchecked, so a wrong T fails only where the caller uses the value.
		return (data == null || data.getBundleExtra("PrimBundle") == null) ? null
				: (T) data.getBundleExtra("PrimBundle").getParcelable("PK");
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	//----------------------------------------------------------------------------------------------
	// the jobs
	//----------------------------------------------------------------------------------------------

	@Test
	public void feetAndInchesTypedInEditMeasureComeBackAsTheLabel() {
		Line line = new Line(1);
		line.measure.mainText = "12";
		// Unit 2 is centimetres, as the label table below shows.
		line.measure.unit = 2;
		EditMeasure screen = Robolectric.buildActivity(EditMeasure.class, start(EditMeasure.class, measureBundle(line.measure))).setup().get();
		assertEquals("12", ((EditText) screen.findViewById(R.id.measure_edit_text)).getText().toString());

		click(screen, R.id.unit_imperial);
		click(screen, R.id.unit2);
		// Choosing feet and inches hides the single field and uses the separate feet and inches
		// fields.
		assertEquals(View.GONE, screen.findViewById(R.id.measure_edit_text).getVisibility());
		((EditText) screen.findViewById(R.id.measure_edit_text_ft)).setText("5");
		EditText inches = (EditText) screen.findViewById(R.id.measure_edit_text_in);
		inches.setText("3");
		// The IME Done action on the inches field closes the screen with RESULT_OK.
		inches.onEditorAction(EditorInfo.IME_ACTION_DONE);

		// The returned measure is copied and passed through updateText so its display text is
		// rebuilt from the stored fields.
		Measure back = new Measure((Measure) result(screen, Activity.RESULT_OK));
		back.updateText();
		// Unit 6 is feet and inches, so the two fields combine into 5' 3".
		assertEquals(6, back.unit);
		assertEquals("5' 3\"", back.displayText);
	}

	@Test
	public void editAngleReturnsTheTypedLabelInDegreesAndTheKeyboardRowTypes() {
		Angle angle = new Angle(2);
		// Unit 0 is no unit, so the degree button must change it.
		angle.measure.unit = 0;
		EditAngle screen = Robolectric.buildActivity(EditAngle.class, start(EditAngle.class, measureBundle(angle.measure))).setup().get();
		EditText main = (EditText) screen.findViewById(R.id.measure_edit_text);
		main.requestFocus();
		// The keyboard-row buttons type into the screen's current focus, which must be set by hand
		// under Robolectric.
		shadowOf(screen).setCurrentFocus(main);
		main.setText("45");
		// Each row button appends its character: 45 becomes 45-/.
		click(screen, R.id.button_keyboard_minus);
		click(screen, R.id.button_keyboard_slash);
		assertEquals("45-/", main.getText().toString());
		main.setText("45");
		click(screen, R.id.unit_deg);
		((EditText) screen.findViewById(R.id.comment_edit_text)).setText("roof");
		// Back closes the screen and keeps the edit.
		screen.findViewById(R.id.main_view).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Measure back = new Measure((Measure) result(screen, Activity.RESULT_OK));
		back.updateText();
		// Degrees is unit 8, giving the º sign after the number.
		assertEquals("45\u00ba", back.displayText);
		// The comment field is returned as the custom text.
		assertEquals("roof", back.customText);
	}

	@Test
	public void editTextBoxReturnsTheTextOnOkAndNothingOnCancel() throws Exception {
		Text text = new Text(3);
		Bundle bundle = shapeBundle(text);
		EditTextBox screen = Robolectric.buildActivity(EditTextBox.class, start(EditTextBox.class, bundle)).setup().get();
		EditText field = (EditText) screen.findViewById(R.id.edit_text);
		field.setText("Door");
		// Once the first 300 ms are over, keys typed leave the field its focus; Back takes it.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		field.requestFocus();
		View main = screen.findViewById(R.id.main_view);
		// A key down and up on the panel leaves the focus in the text field.
		main.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
		main.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D));
		assertTrue(field.isFocused());
		// Back on key up only takes the focus away from the field; the screen stays open until OK.
		main.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(field.isFocused());
		// Each plus press adds one arrow to the text box.
		click(screen, R.id.button_arrow_plus);
		// Progress 130 is scale 2.0: 0.7 plus 0.01 a step.
		((SeekBar) screen.findViewById(R.id.text_size)).setProgress(130);
		click(screen, R.id.ok);
		// The result is the Text itself, read straight from the bundle with no copy.
		Text back = result(screen, Activity.RESULT_OK);
		assertEquals("Door", back.rawText);
		assertEquals(1, back.arrows.size());
		assertEquals(2.0f, back.scale, 0.001f);

		// The same bundle starts a second screen; a cancel returns no result even after an edit.
		EditTextBox cancelled = Robolectric.buildActivity(EditTextBox.class, start(EditTextBox.class, bundle)).setup().get();
		((EditText) cancelled.findViewById(R.id.edit_text)).setText("Window");
		click(cancelled, R.id.cancel);
		assertNull(result(cancelled, Activity.RESULT_CANCELED));
	}

	@Test
	public void editStyleReturnsTheChosenStyleOnOkAndNothingOnCancel() throws Exception {
		Line line = new Line(4);
		Bundle bundle = shapeBundle(line);
		EditStyle screen = Robolectric.buildActivity(EditStyle.class, start(EditStyle.class, bundle)).setup().get();
		// The line tab shows first; the measure button brings back the line tab, the line button
		// the measure (style) tab.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.line_frame).getVisibility());
		click(screen, R.id.button_line);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.measure_frame).getVisibility());
		// Crosses and then dotted set two separate fields, the arrow style (3) and the dash style
		// (1); the second press does not undo the first.
		click(screen, R.id.eLineWithCrosses);
		click(screen, R.id.eLineDotted);
		// Blue is colour index 4.
		click(screen, R.id.color_blue);
		click(screen, R.id.button_measure);
		// Aligned up is stored as measure position 2.
		click(screen, R.id.eMeasurePositionAlignedUp);
		((SeekBar) screen.findViewById(R.id.measure_position_bar)).setProgress(150);
		click(screen, R.id.ok);

		Line back = result(screen, Activity.RESULT_OK);
		assertEquals(3, back.arrowStyle);
		assertEquals(1, back.dashStyle);
		assertEquals(AppContextHolder.getColor(4), back.color);
		assertEquals(2, back.measurePosition);
		assertEquals(0.5f, back.measureOffset, 0.001f);

		EditStyle cancelled = Robolectric.buildActivity(EditStyle.class, start(EditStyle.class, bundle)).setup().get();
		click(cancelled, R.id.eLineWithArrowsOnly);
		// The change to arrows only is dropped when the screen is cancelled.
		click(cancelled, R.id.cancel);
		assertNull(result(cancelled, Activity.RESULT_CANCELED));

		// With no image data the preview shows the photo upright.
		bundle.remove("IIN");
		EditStyle upright = Robolectric.buildActivity(EditStyle.class, start(EditStyle.class, bundle)).setup().get();
		click(upright, R.id.eLineDotted);
		click(upright, R.id.ok);
		assertEquals(1, ((Line) result(upright, Activity.RESULT_OK)).dashStyle);
	}

	//----------------------------------------------------------------------------------------------
	// the rules
	//----------------------------------------------------------------------------------------------

	@Test
	public void unitButtonsFollowTheUnitTypeAndKeepTheUnitWhenToggledBack() {
		Measure measure = new Measure();
		measure.mainText = "3";
		// Unit 9 is kilometres, shown on the third metric button.
		measure.unit = 9;
		EditMeasure screen = Robolectric.buildActivity(EditMeasure.class, start(EditMeasure.class, measureBundle(measure))).setup().get();
		RadioButton unit3 = (RadioButton) screen.findViewById(R.id.unit3);
		assertTrue(unit3.isChecked());
		assertEquals("km", unit3.getText().toString());

		click(screen, R.id.unit_imperial);
		assertEquals("' \"", ((RadioButton) screen.findViewById(R.id.unit2)).getText().toString());
		assertEquals("yd", unit3.getText().toString());
		// Kilometres has no imperial button, so no button is checked on that row.
		assertEquals(-1, ((android.widget.RadioGroup) screen.findViewById(R.id.unit)).getCheckedRadioButtonId());
		click(screen, R.id.unit_symbols);
		assertEquals(AppContextHolder.getString(R.string.kNoUnit), unit3.getText().toString());
		click(screen, R.id.unit_metric);
		// Going back to metric checks the kilometres button again and keeps unit 9.
		assertTrue(unit3.isChecked());
		assertEquals(9, screen.getSelectedUnit());

		// symbols: unit0 diameter, unit1 degrees, unit2 arc; a hidden label is stored as 2
		click(screen, R.id.unit_symbols);
		// The first symbols button is the diameter sign, unit 10.
		click(screen, R.id.unit0);
		click(screen, R.id.visible_off);
		// a tap on the background around the panel closes it, keeping the edit
		click(screen, R.id.main_view);
		Measure back = new Measure((Measure) result(screen, Activity.RESULT_OK));
		back.updateText();
		assertEquals("3\u2300", back.displayText);
		// The hidden label comes back as visibility 2.
		assertEquals(2, back.visibility);
	}

	@Test
	public void measureLabelsFormatEachUnit() {
		// Index is the unit number: 0 none, 1 to 3 mm, cm, m, 4 feet, 5 inches, 6 feet and inches,
		// 7 yd, 8 degrees, 9 km, 10 diameter, 11 arc.
		String[] expected = { "7", "7 mm", "7 cm", "7 m", "7'", "7\"", "7'", "7 yd", "7\u00ba", "7 km", "7\u2300", "7\u25E0" };
		for (int unit = 0; unit < expected.length; unit++) {
			Measure measure = new Measure();
			measure.mainText = "7";
			measure.showMain = true;
			measure.unit = unit;
			measure.updateText();
			// With only the main text, feet and inches (6) shows feet alone, like unit 4.
			assertEquals(expected[unit], measure.displayText);
		}
		// feet and inches with one part missing, and no text at all
		Measure feet = new Measure();
		feet.showMain = true;
		feet.unit = 6;
		feet.subText = "4";
		feet.updateText();
		// With only the inches part, only inches are shown.
		assertEquals("4\"", feet.displayText);
		Measure empty = new Measure();
		empty.updateText();
		// A measure with no text and no flags set shows a question mark.
		assertEquals("?", empty.displayText);
	}

	@Test
	public void styleChoicesHidingTheLabelAndCentering() throws Exception {
		Line line = new Line(5);
		line.measureOffset = 0.4f;
		EditStyle screen = Robolectric.buildActivity(EditStyle.class, start(EditStyle.class, shapeBundle(line))).setup().get();
		// An offset of 0.4 opens the bar at 140.
		assertEquals(140, ((SeekBar) screen.findViewById(R.id.measure_position_bar)).getProgress());
		click(screen, R.id.measure_center);
		// Centring sets the bar back to 100, an offset of 0.
		assertEquals(100, ((SeekBar) screen.findViewById(R.id.measure_position_bar)).getProgress());
		// Rotation is offered only for the aligned positions.
		click(screen, R.id.eMeasurePositionAlignedMiddle);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.measure_rotate).getVisibility());
		click(screen, R.id.eMeasurePositionNone);
		assertEquals(View.GONE, screen.findViewById(R.id.measure_rotate).getVisibility());
		// With no position, a disabled cover is shown over the bar.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.measure_position_bar_disabled).getVisibility());
		// The unmatched red button is index 3.
		click(screen, R.id.button_line);
		click(screen, R.id.color_red);
		click(screen, R.id.ok);

		Line back = result(screen, Activity.RESULT_OK);
		// The none position is stored as 4, and it hides the label (visibility 2).
		assertEquals(4, back.measurePosition);
		assertEquals(2, back.measure.visibility);
		// Centring keeps the offset at exactly zero.
		assertEquals(0.0f, back.measureOffset, 0);
		assertEquals(AppContextHolder.getColor(3), back.color);
	}
}
