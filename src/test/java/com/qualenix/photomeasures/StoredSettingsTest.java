package com.qualenix.photomeasures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;
import android.content.Context;

import com.qualenix.utils.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored settings: what a fresh install reads, what one screen writes being what another
 * reads after the app restarts, and the sizes and colours the editor's shapes take from them.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredSettingsTest {

	// Writes reach the disk and every preference is read from it again, as after a restart.
	private static void restartApp() {
		// Pending writes reach the disk before the preferences are read again.
		QueuedWork.waitToFinish();
		MainApplication.getAppContext().reloadSharedPreferences();
	}

	@Test
	public void freshInstallStartsWithDropboxOffAndEditorDefaults() {
		assertFalse(EventLogger.isDropboxEnabled());
		assertEquals(10, EventLogger.getExportQuality());
		assertTrue(EventLogger.isTutorialsEnabled());
		assertFalse(EventLogger.isProtectImage());
		assertEquals(0, EventLogger.getDrawType());
		assertEquals(3, EventLogger.getLineColor());
		assertEquals(36.0f, EventLogger.getFontSize(), 0);
		assertEquals(1.0f, EventLogger.getPrimitiveSize(), 0);
		assertEquals(0, EventLogger.getDefaultUnit());
	}

	@Test
	public void settingsWrittenAreReadAfterRestart() {
		EventLogger.setTutorialsEnabled(false);
		EventLogger.setProtectImage(true);
		EventLogger.setHardwareAcceleration(false);
		EventLogger.setExportQuality(12);
		EventLogger.setDrawType(2);
		EventLogger.setTextColor(5);
		EventLogger.setFontSize(50.0f);
		EventLogger.setPrimitiveSize(1.5f);
		// The unit last chosen in EditMeasure is the one a new measure starts with.
		EventLogger.logUnit(4);
		restartApp();

		assertFalse(EventLogger.isTutorialsEnabled());
		assertTrue(EventLogger.isProtectImage());
		assertFalse(EventLogger.isHardwareAcceleration());
		assertEquals(12, EventLogger.getExportQuality());
		assertEquals(2, EventLogger.getDrawType());
		assertEquals(5, EventLogger.getTextColor());
		assertEquals(50.0f, EventLogger.getFontSize(), 0);
		assertEquals(1.5f, EventLogger.getPrimitiveSize(), 0);
		// A new Measure takes its unit from the stored setting.
		assertEquals(4, new Measure().unit);
	}

	@Test
	public void storedSizesOverrideTheLivePreview() {
		EventLogger.setFontSize(50.0f);
		EventLogger.setPrimitiveSize(1.5f);
		// Both sizes use the same factor: 50 x 1.7 = 85 and 1.5 x 1.7 = 2.55.
		assertEquals(85.0f, Primitive.getTextSize(), 0.001f);
		assertEquals(2.55f, Primitive.scaleY, 0.001f);

		// The size sliders preview on Primitive; cancel writes the stored sizes back.
		Primitive.setBaseSize(80.0f);
		Primitive.scaleY = 3.0f;
		// Writing the stored values again is what puts back the sizes the preview changed.
		EventLogger.setFontSize(EventLogger.getFontSize());
		EventLogger.setPrimitiveSize(EventLogger.getPrimitiveSize());
		assertEquals(50.0f, Primitive.getBaseSize(), 0);
		assertEquals(2.55f, Primitive.scaleY, 0.001f);
	}

	@Test
	public void newShapeTakesTheColourStoredForItsDrawType() {
		EventLogger.setLineColor(0);
		EventLogger.setAngleColor(4);
		EventLogger.setTextColor(8);
		int[] expected = { 0, 4, 8 };
		for (int type = 0; type < 3; type++) {
			// Draw types 0, 1 and 2 take the line, angle and text colours.
			EventLogger.setDrawType(type);
			assertEquals(AppContextHolder.getColor(expected[type]), new Primitive(1).color);
		}
	}
}
