/*
 * Checks static helpers of AppContextHolder and Offset in the Robolectric application: the two
 * licence checks, the palette by index, the fallback to a toast when no activity is held, dp
 * conversion, and segment intersection. Each test sets its own inputs and asserts the result
 * directly.
 */
package com.qualenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.qualenix.photomeasures.EventLogger;
import com.qualenix.photomeasures.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Rules of the app-wide helpers: the licence checks, the palette, messages without an activity
 * and segment crossings.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

	@Test
	public void licenceChecksAnswerUnpaidWhateverIsStored() {
		// Every stored setting tied to the full version is switched on, yet both checks must still
		// report lite and locked.
		EventLogger.setDropboxEnabled(true);
		EventLogger.setExportQuality(13);
		EventLogger.setCompressedExport(true);
		EventLogger.setProtectImage(true);
		assertTrue(AppContextHolder.isLite());
		assertTrue(AppContextHolder.isLocked());
	}

	@Test
	public void paletteIndexesGiveTheButtonsColours() {
		assertEquals(Color.BLACK, AppContextHolder.getColor(0));
		assertEquals(Color.WHITE, AppContextHolder.getColor(1));
		// Hues of yellow, red, blue, purple, orange, bluegreen and green
		float[][] hues = { {2, 50, 70}, {3, 0, 10}, {4, 230, 250}, {5, 260, 300}, {6, 25, 45},
				{7, 170, 190}, {8, 110, 130} };
		float[] hsv = new float[3];
		for (float[] h : hues) {
			Color.colorToHSV(AppContextHolder.getColor((int) h[0]), hsv);
			assertTrue("index " + (int) h[0], hsv[0] >= h[1] && hsv[0] <= h[2]);
		}
		// Text labels use dark text on 1, 2, 6 and 8: those are lighter than every other colour.
		float darkest = 1;
		for (int i : new int[] {1, 2, 6, 8}) {
			darkest = Math.min(darkest, Color.luminance(AppContextHolder.getColor(i)));
		}
		for (int i : new int[] {0, 3, 4, 5, 7}) {
			assertTrue("index " + i, Color.luminance(AppContextHolder.getColor(i)) < darkest);
		}
	}

	@Test
	public void messageWithoutActivityIsAToast() {
		// With no context held, showMessage must fall back to a toast.
		AppContextHolder.context = null;
		AppContextHolder.showMessage(MainApplication.getAppContext(), "done");
		assertEquals("done", ShadowToast.getTextOfLatestToast());
		float density = MainApplication.getAppContext().getResources().getDisplayMetrics().density;
		// dpToPx rounds 10 times the display density, so a density of 1.5 gives 15.
		assertEquals(Math.round(10 * density), AppContextHolder.dpToPx(10));
	}

	@Test
	public void intersectionWritesOutOnlyWhenSegmentsCross() {
		// (-1, -1) marks that nothing was written, since intersection sets out only when the
		// segments cross.
		Offset out = Offset.of(-1, -1);
		// The two diagonals of the square from 0 to 2 cross at its centre, (1, 1).
		Offset.intersection(Offset.of(0, 0), Offset.of(2, 2), Offset.of(0, 2), Offset.of(2, 0), out);
		assertEquals(1, out.x, 1e-6f);
		assertEquals(1, out.y, 1e-6f);

		// The lines cross at (3, 3), beyond both segments; parallel segments never cross.
		out.set(-1, -1);
		Offset.intersection(Offset.of(0, 0), Offset.of(2, 2), Offset.of(0, 6), Offset.of(2, 4), out);
		// The segments y = 0 and y = 1 are parallel, so out must keep (-1, -1) after both calls.
		Offset.intersection(Offset.of(0, 0), Offset.of(2, 0), Offset.of(0, 1), Offset.of(2, 1), out);
		assertEquals(-1, out.x, 0);
		assertEquals(-1, out.y, 0);
		assertFalse(Offset.segmentsIntersect(Offset.of(0, 0), Offset.of(2, 2), Offset.of(0, 6), Offset.of(2, 4)));
		assertTrue(Offset.segmentsIntersect(Offset.of(0, 0), Offset.of(2, 2), Offset.of(0, 2), Offset.of(2, 0)));
	}
}
