/*
 * Keeps a measured line between two model-space points and turns it into screen-space paths for
 * its stroke, end marks, label and handles. The constructors, the XML writer and the Parcel pair
 * load and save the same fields. resetPosition then aims start and end at the very Offset objects
 * of the stored points, so in-place edits by onDrag, moveTo and moveTargetTo change what is drawn.
 * The editing methods set dirty, and beginDraw rebuilds the paths only while it is set;
 * drawWithAlpha calls it before stroking. Hit tests mix model units (distance to the segment,
 * divided by scaleX) with screen units for the label box.
 */
package com.qualenix.photomeasures;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualenix.utils.BoundingBox;
import com.qualenix.utils.Geometry;
import com.qualenix.utils.Offset;
import com.qualenix.utils.TouchMetrics;
import com.qualenix.utils.XmlElement;

/**
 * Measured line from firstPoint to secondPoint, labelled with its measure. The line is drawn from
 * start to end, which are the two stored points themselves (start is secondPoint, the point a drag
 * moves). Arrow reuses it for the pointers of a text box, without a label.
 */
public class Line extends Primitive
{
	//--------------------------------------------------------------------------------------------------
	// stored state; restored by readFromParcel before any field initialiser runs, so none has one
	protected Offset secondPoint;
	/**
	 * May be null after a Parcel read, since the writer sends a presence flag, so the drawing and
	 * hit-test code checks it; the XML constructor falls back to a new Measure instead.
	 */
	protected Measure measure;
	/**
	 * 0 arrows at both ends, 1 reversed arrows, 2 limit bars, 3 crosses, 4 single arrow at start,
	 * 5 plain line, 6 arrows only.
	 */
	protected int arrowStyle;
	/**
	 * 0 continuous, 1 dotted, 2 large dots, 3 morse.
	 */
	protected int dashStyle;
	/**
	 * 0 horizontal, 1 aligned on the line, 2 aligned above, 3 aligned below, 4 no label.
	 */
	protected int measurePosition;
	/**
	 * Label place along the line, -1 at end to 1 at start; 0 is the middle.
	 */
	protected float measureOffset;
	/**
	 * Turns the label by half a turn on top of the automatic left-to-right turn in beginDraw; a
	 * Parcel carries it as an int 0 or 1.
	 */
	protected Boolean measureRotated;

	// set by Text.addArrow for the arrows it adds
	protected float scale;
	protected int arrowIndex;
	protected String rawText;

	/**
	 * start and end alias secondPoint and firstPoint (see resetPosition); they are not copies.
	 */
	protected Offset start;
	protected Offset end;
	/**
	 * The stored end picked by isNearPoint, aliasing firstPoint or secondPoint so that
	 * moveTargetTo edits that end in place; null when neither end is near.
	 */
	protected Offset selectedPoint;

	/**
	 * End marks go in their own path, kept apart from outlinePath so they are stroked without the
	 * dash effect.
	 */
	private Path endPath = new Path();

	//--------------------------------------------------------------------------------------------------
	public Line(int uniqueId)
	{
		super(uniqueId);

		secondPoint = Offset.of(0.0f, 0.0f);
		measure = new Measure();
		measureRotated = false;
		resetPosition();
		initPaints();
	}

	//--------------------------------------------------------------------------------------------------
	public Line(XmlElement e)
	{
		super(e);

		// These keys must match the ones written by writeTo.
		secondPoint = Offset.of(e.getFloat("P1.x"), e.getFloat("P1.y"));
		arrowStyle = e.getInt("AS");
		dashStyle = e.getInt("DS");
		measurePosition = e.getInt("MP");
		measureOffset = e.getFloat("MO");
		measureRotated = e.getBoolean("MR");

		// A missing Measure child gives a fresh default measure, so a line loaded from XML always
		// has one.
		measure = (Measure) e.getChildObject("Measure");
		if(measure == null)
			measure = new Measure();

		resetPosition();
		initPaints();
	}

	//--------------------------------------------------------------------------------------------------
	public Line(Parcel in)
	{
		super(in);
		initPaints();
	}

	//--------------------------------------------------------------------------------------------------
	private void initPaints()
	{
		// Round caps on both paints also round the dash ends and the tips of the end marks.
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		borderPaint.setAntiAlias(true);

		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setStrokeCap(Paint.Cap.ROUND);
		handlePaint.setAntiAlias(true);
	}

	//--------------------------------------------------------------------------------------------------
	// serialization
	//--------------------------------------------------------------------------------------------------
	/**
	 * Writes the state into e; the keys must stay clear of the tags of the Measure and Color
	 * children, since lookups find the first descendant with a tag.
	 */
	@Override
	public void writeTo(XmlElement e)
	{
		super.writeTo(e);

		e.setFloat(secondPoint.x, "P1.x");
		e.setFloat(secondPoint.y, "P1.y");
		e.setInt(arrowStyle, "AS");
		e.setInt(dashStyle, "DS");
		e.setInt(measurePosition, "MP");
		e.setFloat(measureOffset, "MO");
		e.setBoolean(measureRotated, "MR");
		e.replaceObject(measure, "Measure");
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);

		// The order here must match readFromParcel field for field; booleans travel as ints.
		out.writeFloat(secondPoint.x);
		out.writeFloat(secondPoint.y);
		out.writeInt(arrowStyle);
		out.writeInt(dashStyle);
		out.writeInt(measurePosition);
		out.writeFloat(measureOffset);
		out.writeInt(measureRotated ? 1 : 0);

		// A presence flag comes before the measure, so readFromParcel knows whether a Parcelable
		// follows.
		out.writeInt(measure != null ? 1 : 0);
		if(measure != null)
			out.writeParcelable(measure, flags);
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);

		secondPoint = Offset.of(in.readFloat(), in.readFloat());
		arrowStyle = in.readInt();
		dashStyle = in.readInt();
		measurePosition = in.readInt();
		measureOffset = in.readFloat();
		measureRotated = in.readInt() != 0;

		if(in.readInt() != 0)
			measure = in.readParcelable(Measure.class.getClassLoader());
		else
			measure = null;

		// Re-aims start and end at the newly created secondPoint and at firstPoint as super leaves
		// it, and marks the paths for rebuild.
		resetPosition();
	}

	//--------------------------------------------------------------------------------------------------
	public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>()
	{
		public Line createFromParcel(Parcel in)
		{
			return new Line(in);
		}

		public Line[] newArray(int size)
		{
			return new Line[size];
		}
	};

	//--------------------------------------------------------------------------------------------------
	// geometry
	//--------------------------------------------------------------------------------------------------
	/**
	 * Points start and end back at the stored ends.
	 */
	protected void resetPosition()
	{
		// These are aliases, not copies, so later in-place changes to the stored points show up in
		// start and end without another call; any method that replaces a stored point object must
		// call this again.
		start = secondPoint;
		end = firstPoint;
		dirty = true;
	}

	//--------------------------------------------------------------------------------------------------
	protected void updatePosition()
	{
		dirty = true;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void setFirstPoint(Offset point)
	{
		// separate copies, so moving one end never drags the other
		firstPoint = new Offset(point);
		secondPoint = new Offset(point);
		// Until this runs, start and end still point at the replaced objects.
		resetPosition();
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void onDrag(Offset point)
	{
		// Edits in place, so start, which aliases secondPoint, follows without resetPosition.
		secondPoint.copyFrom(point);
		dirty = true;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public Boolean isSelectable()
	{
		// A freshly placed line, whose ends setFirstPoint made equal, is not selectable until it
		// is dragged apart.
		return Offset.distance(firstPoint, secondPoint) > 0.0001f;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public float getLineScale()
	{
		return Offset.distance(firstPoint, secondPoint);
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public float distanceTo(Offset p)
	{
		return Geometry.distanceToSegment(p, firstPoint, secondPoint);
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Picks the nearer end within 1.5 touch radii and snaps it to p.
	 */
	@Override
	public Boolean isNearPoint(Offset p)
	{
		// Pick radius in model units; e.g. touchRadius 20 and scaleX 2 give 15.
		float min = TouchMetrics.touchRadius * 1.5f / scaleX;
		float d0 = Offset.distance(p, firstPoint);
		float d1 = Offset.distance(p, secondPoint);

		selectedPoint = null;
		// On a tie the second point wins, so d0 = d1 = 10 picks secondPoint, the start end that a
		// drag also moves.
		if(d1 < min && d1 <= d0)
			selectedPoint = secondPoint;
		else if(d0 < min)
			selectedPoint = firstPoint;

		if(selectedPoint == null)
			return false;

		// Snaps the picked end to p at once, so the end jumps under the finger on touch.
		moveTargetTo(p);
		return true;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void moveTargetTo(Offset p)
	{
		if(selectedPoint != null)
		{
			selectedPoint.copyFrom(p);
			dirty = true;
		}
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void moveTo(Offset point)
	{
		// Moves both ends by the change since currentPoint; e.g. currentPoint (10,10) and point
		// (13,8) shift both by (3,-2).
		float dx = point.x - currentPoint.x;
		float dy = point.y - currentPoint.y;

		firstPoint.add(dx, dy);
		secondPoint.add(dx, dy);
		// The new point becomes the origin of the next delta.
		currentPoint = point;
		dirty = true;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public Boolean isInside(Offset p)
	{
		// The segment test is in model units, while isOnEdge tests the label in screen units.
		return distanceTo(p) < TouchMetrics.touchRadius / scaleX || isOnEdge(p);
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Hit test on the label, at least two touch radii wide and high.
	 */
	@Override
	public Boolean isOnEdge(Offset p)
	{
		if(measure == null || measure.visibility != 1 || measure.totalSize == null)
			return false;

		// Example: touchRadius 20 gives limit 40, so a 100 by 30 label is hit inside a 100 by 40
		// box centred on measure.position.
		float limit = TouchMetrics.touchRadius * 2.0f;
		float w = Math.max(limit, measure.totalSize.x);
		float h = Math.max(limit, measure.totalSize.y);
		BoundingBox box = BoundingBox.make(measure.position.x - w / 2, measure.position.y - h / 2, w, h);

		// measure.position is in screen space, hence the conversion of p.
		return box.contains(toScreen(p));
	}

	//--------------------------------------------------------------------------------------------------
	// editing
	//--------------------------------------------------------------------------------------------------
	public void updateMeasure()
	{
		if(measure != null)
			measure.updateText();
		dirty = true;
	}

	//--------------------------------------------------------------------------------------------------
	public void recalculate()
	{
		// Goes through prepareForDraw, which refreshes the label text and marks the paths for
		// rebuild.
		prepareForDraw();
	}

	//--------------------------------------------------------------------------------------------------
	public void rotateMeasure()
	{
		measureRotated = !measureRotated;
		dirty = true;
	}

	//--------------------------------------------------------------------------------------------------
	public void applyArrowStyle(int style)
	{
		arrowStyle = style;
		dirty = true;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	public void attachEditor(Editor e)
	{
		// The measure goes to its editor; the result comes back under request code 1500.
		Intent i = new Intent(e, EditMeasure.class);

		Bundle b = new Bundle();
		b.putParcelable("PK", measure);

		i.putExtra("PrimBundle", b);
		e.launchActivity(i, Editor.SELECT_MEASURE_REQUEST);
	}

	//--------------------------------------------------------------------------------------------------
	// drawing
	//--------------------------------------------------------------------------------------------------
	@Override
	public void prepareForDraw()
	{
		// Unlocking lets drawWithAlpha show the handles again when asked.
		locked = false;
		if(measure != null)
			measure.updateText();
		resetPosition();
	}

	//--------------------------------------------------------------------------------------------------
	private static Offset toScreen(Offset p)
	{
		// Copies p so the caller's point is untouched; densityScale and canvasMatrix are static,
		// so every primitive shares this one mapping.
		Offset q = new Offset(p);
		// Density scaling comes before the canvas matrix.
		q.scale(densityScale, densityScale);
		q.transform(canvasMatrix);
		return q;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Rebuilds the line, its ends, its label and its handles in screen space.
	 */
	@Override
	protected void beginDraw()
	{
		if(!dirty)
			return;
		// Cleared before the early return, so a zero-length line is not rebuilt again until
		// something changes.
		dirty = false;

		// All paths are emptied first, so a zero-length line draws nothing rather than its
		// previous shape.
		outlinePath.reset();
		fillPath.reset();
		endPath.reset();
		if(measure != null)
			measure.path.reset();

		// p0 is the start (secondPoint) and p1 the end (firstPoint).
		Offset p0 = toScreen(start);
		Offset p1 = toScreen(end);
		float length = Offset.distance(p0, p1);
		if(length < 0.0001f)
			return;

		// unit vector from end to start, and its perpendicular
		Offset dir = Offset.of((p0.x - p1.x) / length, (p0.y - p1.y) / length);
		// perp is dir turned a quarter turn; it spreads arrow wings, bars and crosses sideways.
		Offset perp = Offset.of(-dir.y, dir.x);

		// the gap left in the line around a label placed on it
		Offset q0 = new Offset(p1);
		// Both start at p1, so unless a label placement below moves them, the line is drawn whole
		// from p0 to p1 and the second piece has zero length.
		Offset q1 = new Offset(p1);

		if(measure != null && measure.visibility == 1 && measure.totalSize != null)
		{
			// Maps measureOffset -1..1 to 0..1 from p1 toward p0; e.g. p1 (0,0), p0 (100,0) and
			// offset 0.5 give along 0.75 and center (75,0).
			float along = (1.0f + measureOffset) / 2.0f;
			Offset center = Offset.of(p1.x + (p0.x - p1.x) * along, p1.y + (p0.y - p1.y) * along);

			if(measurePosition == 0)
			{
				// A horizontal label sits on center; computeLeaders is handed q0 and q1 together
				// with both ends.
				measure.moveTo(center);
				measure.computeLeaders(p0, p1, center, q0, q1);
			}
			else
			{
				// text reads left to right unless rotated
				float angle = (float) Math.atan2(-dir.y, -dir.x);
				// Keeps the angle within (-pi/2, pi/2] so the text is never upside down; a line
				// running leftward at pi becomes 2pi, the same as 0.
				if(angle > Math.PI / 2 || angle <= -Math.PI / 2)
					angle += (float) Math.PI;
				if(measureRotated)
					angle += (float) Math.PI;

				// The offset across the line is negative for above (2), positive for below (3) and
				// zero otherwise; e.g. label height 30 and textScale 1 give 25.
				float shift = (measure.totalSize.y / 2.0f + 10.0f * textScale) * (measurePosition == 2 ? -1 : measurePosition == 3 ? 1 : 0);
				// With screen y pointing down, angle 0 gives up = (0,1), so the negative shift for
				// above moves the label upward.
				Offset up = Offset.of((float) -Math.sin(angle), (float) Math.cos(angle));
				Offset where = Offset.of(center.x + up.x * shift, center.y + up.y * shift);
				measure.drawRotated(new Offset(where), angle);

				if(measurePosition == 1)
				{
					// Gap around an on-line label: e.g. length 200, center 100 from p1, label
					// width 60 and textScale 1 give half 40, a 60 and b 140, so the line breaks
					// between 60 and 140 from p1; a and b stay clamped to the line.
					float half = measure.totalSize.x / 2.0f + 10.0f * textScale;
					float a = Math.max(0.0f, Offset.distance(center, p1) - half);
					float b = Math.min(length, Offset.distance(center, p1) + half);
					q0.set(p1.x + dir.x * b, p1.y + dir.y * b);
					q1.set(p1.x + dir.x * a, p1.y + dir.y * a);
				}
			}
		}

		// Style 6 draws only the end marks.
		if(arrowStyle != 6)
		{
			outlinePath.moveTo(p0.x, p0.y);
			outlinePath.lineTo(q0.x, q0.y);
			outlinePath.moveTo(q1.x, q1.y);
			outlinePath.lineTo(p1.x, p1.y);
		}

		// The end mark size follows both the text scale and the vertical scale.
		float size = 12.0f * textScale * scaleY;
		// dir points outward at p0 and its negation outward at p1; style 4 marks only the start.
		addEnd(p0, dir, perp, size);
		if(arrowStyle != 4)
			addEnd(p1, Offset.of(-dir.x, -dir.y), perp, size);

		// Handle circles at both ends; drawWithAlpha shows them only when asked and unlocked.
		fillPath.addCircle(p0.x, p0.y, TouchMetrics.handleRadius, Path.Direction.CW);
		fillPath.addCircle(p1.x, p1.y, TouchMetrics.handleRadius, Path.Direction.CW);
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Adds the end mark of the arrow style at e, where out points away from the line.
	 */
	private void addEnd(Offset e, Offset out, Offset perp, float size)
	{
		// Example: size 12 gives arrow wings 12 back from the tip and 6 to each side.
		float h = size / 2.0f;
		// Style 5 matches no case and adds nothing.
		switch(arrowStyle)
		{
		// The tip sits at e and the wings are pulled back along the line, so the arrow points
		// outward.
		case 0:
		case 4:
		case 6:
			endPath.moveTo(e.x - out.x * size + perp.x * h, e.y - out.y * size + perp.y * h);
			endPath.lineTo(e.x, e.y);
			endPath.lineTo(e.x - out.x * size - perp.x * h, e.y - out.y * size - perp.y * h);
			break;
		// The wings lie beyond e, so the tip at e points inward.
		case 1:
			endPath.moveTo(e.x + out.x * size + perp.x * h, e.y + out.y * size + perp.y * h);
			endPath.lineTo(e.x, e.y);
			endPath.lineTo(e.x + out.x * size - perp.x * h, e.y + out.y * size - perp.y * h);
			break;
		// A bar across the end, twice size long.
		case 2:
			endPath.moveTo(e.x + perp.x * size, e.y + perp.y * size);
			endPath.lineTo(e.x - perp.x * size, e.y - perp.y * size);
			break;
		// Two diagonals crossing at e, each arm reaching h along out and h along perp.
		case 3:
			endPath.moveTo(e.x + (out.x + perp.x) * h, e.y + (out.y + perp.y) * h);
			endPath.lineTo(e.x - (out.x + perp.x) * h, e.y - (out.y + perp.y) * h);
			endPath.moveTo(e.x + (out.x - perp.x) * h, e.y + (out.y - perp.y) * h);
			endPath.lineTo(e.x - (out.x - perp.x) * h, e.y - (out.y - perp.y) * h);
			break;
		}
	}

	//--------------------------------------------------------------------------------------------------
	private PathEffect dashEffect(float width)
	{
		// Pattern lengths scale with the stroke width; dashStyle 0 and any unknown value fall to
		// the default, a solid line.
		switch(dashStyle)
		{
		case 1:
			// Width 6 gives 6 on and 12 off.
			return new DashPathEffect(new float[] { width, width * 2 }, 0);
		case 2:
			return new DashPathEffect(new float[] { width * 3, width * 3 }, 0);
		case 3:
			// Long, gap, short, gap: 24, 12, 6, 12 for width 6.
			return new DashPathEffect(new float[] { width * 4, width * 2, width, width * 2 }, 0);
		default:
			return null;
		}
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Text draws its arrows through here without beginDraw, so the paths are rebuilt here too.
	 */
	@Override
	public void drawWithAlpha(int colorValue, int borderColor, Boolean showHandles, Canvas canvas)
	{
		beginDraw();

		float absScale = textScale * scaleY;

		// The border stroke is one unit wider than the colour stroke drawn over it, leaving a
		// half-unit rim on each side.
		borderPaint.setStrokeWidth(7 * absScale);
		borderPaint.setColor(borderColor);
		borderPaint.setAlpha(alpha);
		handlePaint.setStrokeWidth(6 * absScale);
		handlePaint.setColor(colorValue);
		handlePaint.setAlpha(alpha);

		// Border and colour strokes share one pattern so their dashes line up.
		PathEffect dashes = dashEffect(6 * absScale);
		borderPaint.setPathEffect(dashes);
		handlePaint.setPathEffect(dashes);
		canvas.drawPath(outlinePath, borderPaint);
		canvas.drawPath(outlinePath, handlePaint);

		// Dashes are removed before the end marks, so arrows, bars and crosses stay solid.
		borderPaint.setPathEffect(null);
		handlePaint.setPathEffect(null);
		canvas.drawPath(endPath, borderPaint);
		canvas.drawPath(endPath, handlePaint);

		if(measure != null)
		{
			// The label takes the same colours as the line.
			measure.setColors(colorValue, borderColor);
			measure.draw(canvas);
		}

		if(showHandles && !locked)
		{
			canvas.drawPath(fillPath, fillPaint);
			canvas.drawPath(fillPath, strokePaint);
		}
	}
}
