/*
 * Exercises three sets of editor rules: which handle a touch picks on a drawn angle and text box,
 * how each shape survives a round trip through the drawing XML file and a Parcel, and which label
 * each measure unit index produces. The helpers drawn, angle and text build shapes the same way
 * every time: they reset the shared static scales and anchor, set a first point, then apply drags.
 * Round trips compare XML text, not fields. xml writes a one-shape list to a single file and reads
 * it back, so each call overwrites the file that a following parse reads.
 */
package com.qualenix.photomeasures;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.qualenix.utils.Offset;
import com.qualenix.utils.XmlDocument;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the editor rests on: which handle a touch picks, the XML and Parcel forms of each
 * shape, and the label text of each unit.
 */
@RunWith(RobolectricTestRunner.class)
public class ShapesTest {
	/**
	 * The one file that every xml call overwrites; a parse reads whatever shape the last xml call
	 * wrote.
	 */
	private final String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data.xpr").getPath();

	/**
	 * Points are x,y pairs: the first pair starts the shape and each later pair is one drag, so
	 * the call needs an even count of at least two.
	 */
	private static <T extends Primitive> T drawn(T shape, float... points) {
		// These statics are shared by every Primitive, so they are set again before each shape and
		// no earlier test's values carry over.
		Primitive.scaleX = Primitive.textScale = 1.0f;
		Primitive.anchorPoint = Offset.of(400, 300);
		shape.setFirstPoint(Offset.of(points[0], points[1]));
		for (int i = 2; i < points.length; i += 2)
			shape.onDrag(Offset.of(points[i], points[i + 1]));
		shape.prepareForDraw();
		return shape;
	}

	private static Angle angle() {
		// The pairs trace one leg along the x axis to (100, 0), then a second leg up to (100,
		// 100).
		return drawn(new Angle(8), 0, 0, 20, 0, 40, 0, 60, 0, 80, 0, 100, 0, 100, 6, 100, 50, 100, 100);
	}

	private static Text text() {
		Text text = drawn(new Text(9), 50, 50, 150, 100);
		text.rawText = "Door";
		// This gives the box its first arrow, which the touch test reads as arrows.get(0).
		text.addArrow();
		return text;
	}

	@Test
	public void touchesPickTheNearestHandle() {
		Angle angle = angle();
		assertEquals("93\u00ba", angle.measure.displayText);
		// (98, 8) is near enough to a handle to pick it; moving that target to (100, 0) changes
		// the label from 93º to 90º.
		assertTrue(angle.isNearPoint(Offset.of(98, 8)));
		angle.moveTargetTo(Offset.of(100, 0));
		assertEquals("90\u00ba", angle.measure.displayText);
		assertTrue(angle.isInside(Offset.of(50, 3)));
		assertFalse(angle.isInside(Offset.of(50, 60)));

		// a corner drags its neighbours along, so the box stays upright
		Text text = text();
		assertTrue(text.isNearPoint(Offset.of(148, 98)));
		// The corner picked near (148, 98) moves to (170, 120), and the asserts check that
		// horizontalCorner takes the new x and thirdPoint the new y.
		text.moveTargetTo(Offset.of(170, 120));
		assertEquals(170, text.horizontalCorner.x, 0.001f);
		assertEquals(120, text.thirdPoint.y, 0.001f);
		// an arrow's tip is picked before the corners
		Arrow arrow = text.arrows.get(0);
		assertTrue(text.isNearPoint(new Offset(arrow.secondPoint)));
		text.moveTargetTo(Offset.of(10, 10));
		assertEquals(10, arrow.secondPoint.x, 0.001f);
		assertTrue(text.isInside(Offset.of(12, 12)));
	}

	/** The shape as the drawing file holds it. */
	private String xml(Primitive shape) throws Exception {
		// prepareForDraw runs before saving, as it does in drawn, so a shape read back is written
		// in the same prepared state.
		shape.prepareForDraw();
		ArrayList<Primitive> list = new ArrayList<>();
		list.add(shape);
		XmlDocument document = new XmlDocument(path, XmlDocument.CreateNew);
		document.setElements(list, "Primitives");
		document.save();
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void shapesComeBackFromTheirXmlAndParcelForms() throws Exception {
		// Fields are set away from their defaults so that the round trip would show any field that
		// is lost.
		Line line = drawn(new Line(7), 0, 0, 200, 0);
		line.measure.mainText = "5";
		line.measure.showMain = true;
		line.measure.unit = 3;
		line.arrowStyle = 2;
		line.dashStyle = 3;
		line.measurePosition = 1;
		line.measureOffset = 0.5f;
		line.rotateMeasure();
		for (Primitive shape : new Primitive[] { line, angle(), text() }) {
			String written = xml(shape);
			Primitive read = (Primitive) new XmlDocument(path, XmlDocument.ParseFromBuilder).getElements("Primitives").get(0);
			assertEquals(shape.getClass(), read.getClass());
			// Writing the parsed copy must give exactly the same text as the original, character
			// for character.
			assertEquals(written, xml(read));

			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(shape, 0);
			// The Parcel is rewound to its start; otherwise the read would begin after the data
			// just written.
			parcel.setDataPosition(0);
			assertEquals(written, xml((Primitive) parcel.readParcelable(getClass().getClassLoader())));
		}
		assertTrue(xml(line).contains("<MR>1</MR>"));
		assertTrue(xml(text()).contains("Class=\"Arrow\""));

		// A restored angle is placed: a drag moves the end of its second leg.
		xml(angle());
		Angle restored = (Angle) new XmlDocument(path, XmlDocument.ParseFromBuilder).getElements("Primitives").get(0);
		restored.onDrag(Offset.of(100, 120));
		// A drag of 120 on y lands in P2.y, which shows that the restored angle moves the end of
		// its second leg.
		assertTrue(xml(restored).contains("<P2.y>120.0</P2.y>"));
	}

	@Test
	public void labelShowsTheValueWithItsUnit() {
		// Indexes 0 to 11 line up with these labels. Index 6 joins mainText and subText as feet
		// and inches: "5' 3\"".
		String[] expected = { "5", "5 mm", "5 cm", "5 m", "5'", "5\"", "5' 3\"", "5 yd", "5\u00ba", "5 km", "5\u2300", "5\u25E0" };
		Measure measure = new Measure();
		measure.mainText = "5";
		measure.subText = "3";
		measure.showMain = true;
		for (int unit = 0; unit < expected.length; unit++) {
			measure.unit = unit;
			measure.updateText();
			assertEquals(expected[unit], measure.displayText);
		}
		// With an empty main value, unit 6 shows only the sub value with its inch mark.
		measure.mainText = "";
		measure.unit = 6;
		measure.updateText();
		assertEquals("3\"", measure.displayText);
		// without a value the label shows its default, "?" for a new line
		measure.showMain = false;
		measure.updateText();
		assertEquals("?", measure.displayText);
	}
}
