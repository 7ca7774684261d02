package com.qualenix.photomeasures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualenix.utils.Offset;
import com.qualenix.utils.XmlDocument;
import com.qualenix.utils.XmlSerializable;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the editor rests on: which handle or shape a touch picks, the XML and Parcel forms of
 * each shape, and the label text of each unit.
 */
@RunWith(RobolectricTestRunner.class)
public class ShapesTest
{
	@Before
	public void setUp()
	{
		Primitive.scaleX = 1.0f;
		Primitive.textScale = 1.0f;
		Primitive.setBaseSize(36.0f);
	}

	private static <T extends Primitive> T drawn(T shape, float... points)
	{
		shape.setFirstPoint(Offset.of(points[0], points[1]));
		for (int i = 2; i < points.length; i += 2)
			shape.onDrag(Offset.of(points[i], points[i + 1]));
		shape.prepareForDraw();
		return shape;
	}

	private static Line line()
	{
		Line line = drawn(new Line(7), 0, 0, 200, 0);
		line.measure.mainText = "5";
		line.measure.showMain = true;
		line.measure.unit = 3;
		line.arrowStyle = 2;
		line.dashStyle = 3;
		line.measurePosition = 1;
		line.measureOffset = 0.5f;
		line.rotateMeasure();
		line.prepareForDraw();
		return line;
	}

	private static Angle angle()
	{
		return drawn(new Angle(8), 0, 0, 20, 0, 40, 0, 60, 0, 80, 0, 100, 0, 100, 6, 100, 50, 100, 100);
	}

	private static Text text()
	{
		Primitive.anchorPoint = Offset.of(400, 300);
		Text text = drawn(new Text(9), 50, 50, 150, 100);
		text.rawText = "Door";
		text.addArrow();
		text.prepareForDraw();
		return text;
	}

	@Test
	public void touchesPickTheNearestHandleOrTheShapeUnderThem()
	{
		Line line = line();
		assertTrue(line.isNearPoint(Offset.of(190, 10)));
		line.moveTargetTo(Offset.of(180, 30));
		assertEquals(180, line.firstPoint3.x, 0.001f);
		assertEquals(0, line.firstPoint.x, 0.001f);
		assertFalse(line.isNearPoint(Offset.of(100, 10)));
		assertTrue(line.isInside(Offset.of(100, 20)));
		assertFalse(line.isInside(Offset.of(100, 80)));

		Angle angle = angle();
		assertTrue(angle.isNearPoint(Offset.of(98, 8)));
		angle.moveTargetTo(Offset.of(90, 10));
		assertTrue(angle.measure.displayText.endsWith("\u00ba"));
		assertTrue(angle.isInside(Offset.of(50, 3)));
		assertFalse(angle.isInside(Offset.of(50, 60)));

		// a corner drags its neighbours along, so the box stays upright
		Text text = text();
		assertTrue(text.isNearPoint(Offset.of(148, 98)));
		text.moveTargetTo(Offset.of(170, 120));
		assertEquals(170, text.firstPoint3.x, 0.001f);
		assertEquals(120, text.thirdPoint.y, 0.001f);
		assertTrue(text.isInside(Offset.of(100, 80)));
		assertFalse(text.isInside(Offset.of(300, 250)));
		// its arrow's tip is grabbed before the corners
		Arrow arrow = text.arrows.get(0);
		assertTrue(text.isNearPoint(arrow.firstPoint3));
		text.moveTargetTo(Offset.of(10, 10));
		assertEquals(10, arrow.firstPoint3.x, 0.001f);
	}

	@Test
	public void shapesComeBackFromTheirXmlForm()
	{
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shapes.xpr").getPath();
		ArrayList<Primitive> shapes = new ArrayList<>();
		shapes.add(line());
		shapes.add(angle());
		shapes.add(text());
		XmlDocument written = new XmlDocument(path, XmlDocument.CreateNew);
		written.setElements(shapes, "Primitives");
		written.save();

		ArrayList<? extends XmlSerializable> read = new XmlDocument(path, XmlDocument.ParseFromBuilder).getElements("Primitives");
		assertEquals(3, read.size());
		assertSameLine((Line) shapes.get(0), (Line) read.get(0));
		assertSameAngle((Angle) shapes.get(1), (Angle) read.get(1));
		assertSameText((Text) shapes.get(2), (Text) read.get(2));
	}

	@Test
	public void shapesComeBackFromTheirParcelForm()
	{
		assertSameLine(line(), parcelled(line()));
		assertSameAngle(angle(), parcelled(angle()));
		assertSameText(text(), parcelled(text()));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Parcelable> T parcelled(T shape)
	{
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(shape, 0);
		parcel.setDataPosition(0);
		T copy = (T) parcel.readParcelable(ShapesTest.class.getClassLoader());
		parcel.recycle();
		return copy;
	}

	private static void assertSameLine(Line expected, Line actual)
	{
		assertEquals(expected.uniqueId, actual.uniqueId);
		assertEquals(expected.color, actual.color);
		assertEquals(expected.firstPoint.x, actual.firstPoint.x, 0.001f);
		assertEquals(expected.firstPoint3.x, actual.firstPoint3.x, 0.001f);
		assertEquals(expected.arrowStyle, actual.arrowStyle);
		assertEquals(expected.dashStyle, actual.dashStyle);
		assertEquals(expected.measurePosition, actual.measurePosition);
		assertEquals(expected.measureOffset, actual.measureOffset, 0.001f);
		assertEquals(expected.measureRotated, actual.measureRotated);
		assertEquals("5 m", actual.measure.displayText);
	}

	private static void assertSameAngle(Angle expected, Angle actual)
	{
		assertEquals(expected.uniqueId, actual.uniqueId);
		assertEquals(expected.firstPoint.x, actual.firstPoint.x, 0.001f);
		assertEquals(expected.measure.displayText, actual.measure.displayText);
		assertEquals(expected.distanceTo(Offset.of(100, 50)), actual.distanceTo(Offset.of(100, 50)), 0.001f);
	}

	private static void assertSameText(Text expected, Text actual)
	{
		assertEquals(expected.uniqueId, actual.uniqueId);
		assertEquals("Door", actual.rawText);
		assertEquals(expected.scale, actual.scale, 0.001f);
		assertEquals(expected.secondPoint.y, actual.secondPoint.y, 0.001f);
		assertEquals(1, actual.arrows.size());
		assertEquals(expected.arrows.get(0).firstPoint3.x, actual.arrows.get(0).firstPoint3.x, 0.001f);
		assertNull(actual.arrows.get(0).measure);
	}

	@Test
	public void labelShowsTheValueWithItsUnit()
	{
		String[] expected = { "5", "5 mm", "5 cm", "5 m", "5'", "5\"", "5' 3\"", "5 yd", "5\u00ba", "5 km", "5\u2300", "5\u25E0" };
		Measure measure = new Measure();
		measure.mainText = "5";
		measure.subText = "3";
		measure.showMain = true;
		for (int unit = 0; unit < expected.length; unit++)
		{
			measure.unit = unit;
			measure.updateText();
			assertEquals(expected[unit], measure.displayText);
		}
		measure.mainText = "";
		measure.unit = 6;
		measure.updateText();
		assertEquals("3\"", measure.displayText);

		// without a value the label shows its default, "?" for a new line
		measure.showMain = false;
		measure.updateText();
		assertEquals("?", measure.displayText);
		assertEquals(1, measure.visibility);
	}
}
