/*
 * Holds the one- or two-line label of a measurement and turns it into text outlines collected in a
 * Path. Callers set the texts, unit and flags, then call updateText, which chooses displayText and
 * lets computeBounds size both lines and set up the paints. centerOn, alignRightAt, moveTo, drawAt
 * or drawRotated then append outlines to path, and draw paints them. computeLeaders clips a line
 * against the label's padded box. Sizes and paints come from static values in Primitive, and the
 * same fields round-trip through XML and a Parcel, each rebuilding display data with updateText.
 */
package com.qualenix.photomeasures;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualenix.utils.Offset;
import com.qualenix.utils.XmlElement;
import com.qualenix.utils.XmlSerializable;

/*
**	Measure.java
*/

public class Measure
implements XmlSerializable, Parcelable
{

	/**
	 * Width and height of the whole label block as set by computeBounds; it stays null until then,
	 * and centerOn and alignRightAt do nothing while it is null.
	 */
	public Offset totalSize;
	/**
	 * Last anchor passed to drawAt or drawRotated, copied before the visibility check so it is
	 * recorded even when nothing is drawn.
	 */
	public Offset position = Offset.of(0, 0);
	/**
	 * Accumulates the glyph outlines appended by addTextPath and addRotatedTextPath; draw paints
	 * it twice, outline first and fill on top.
	 */
	public Path path = new Path();
	private Paint primaryPaint = new Paint();
	private Paint outlinePaint = new Paint();
	public String mainText;
	public String subText;
	/**
	 * Unit code read by updateText: code 6 combines mainText and subText, any other code appends
	 * unitSuffix's text to mainText, or nothing when unitSuffix returns null.
	 */
	public int unit;
	public String customText;
	public String displayText;
	public Boolean showMain;
	public Boolean showCustom;
	/**
	 * Only the value 1 lets drawAt and drawRotated add text; updateText turns 0 into 1 and leaves
	 * other values as they are.
	 */
	public int visibility;
	public String defaultText;

	/**
	 * Measured sizes of displayText and customText, set by computeBounds; drawing and
	 * computeLeaders read them, so computeBounds has to run first.
	 */
	private Offset primaryBounds;
	private Offset secondaryBounds;

	public Measure()
	{
		this.unit = EventLogger.getDefaultUnit();
		this.displayText = new String();
		this.customText = new String();
		this.mainText = new String();
		this.subText = new String();
		this.showCustom = this.showMain = false;
		// Starting at visibility 0 with both flags off means the first updateText shows
		// defaultText and makes the label visible.
		this.visibility = 0;
		this.defaultText = "?";
	}

	/**
	 * Picks the string to draw, then resizes the label. With neither flag set, defaultText is
	 * shown; with only showCustom set, displayText keeps its previous value because drawAt then
	 * draws customText alone.
	 */
	public void updateText()
	{
		if(this.visibility == 0)
			this.visibility = 1;

		if(! this.showMain && ! this.showCustom)
		{
			// A null defaultText is replaced by "?" before it is used.
			if(this.defaultText == null)
				this.defaultText = "?";
			
			this.displayText = this.defaultText;
		}
		else
		{
			if(this.showMain)
			{
				String str;

				// Example for code 6: mainText "5" and subText "3" give 5' 3", and an empty
				// mainText gives only 3".
				if(6 == this.unit)
				{
					if(this.mainText.length() > 0 && this.subText.length() > 0)
					{
						str = this.mainText + unitSuffix(4) + " " + this.subText + unitSuffix(5);
					}
					else if(this.mainText.length() > 0)
					{
						str = this.mainText + unitSuffix(4);
					}
					else
						str = this.subText + unitSuffix(5);

					this.displayText = str;

				}
				else
				{
					// unitSuffix returns null for unlisted codes, which leaves mainText bare; unit
					// 2 with mainText "12" gives "12 cm".
					str = unitSuffix(this.unit);
					if(str != null)
					{
						str = this.mainText + str;
					}
					else
						str = this.mainText;

					this.displayText = str;
				}
			}
	
		}

		computeBounds();
	}

	/**
	 * Measures both strings with Primitive.measureLabel and reconfigures the paints for the
	 * current text scale. It then sizes the block as the wider line by the sum of both heights.
	 */
	public void computeBounds()
	{

		RectF mainRect = new RectF();
		RectF customRect = new RectF();

		Primitive.measureLabel(this.displayText, mainRect);
		Primitive.measureLabel(this.customText, customRect);

		this.primaryBounds = Offset.of(mainRect.width(), mainRect.height());
		this.secondaryBounds = Offset.of(customRect.width(), customRect.height());

		configurePaints();

		float primaryWidth = this.primaryBounds.x > this.secondaryBounds.x ? this.primaryBounds.x : this.secondaryBounds.x;

		// Both heights are summed even when one line is hidden; the extra 12 is added only when
		// both lines show. Example: primary 80x20 and secondary 50x16 give 80x48 with both shown,
		// and 80x36 otherwise.
		if(this.showMain && this.showCustom)
			this.totalSize = Offset.of(primaryWidth, this.primaryBounds.y + this.secondaryBounds.y + 12);
		else
			this.totalSize = Offset.of(primaryWidth, this.primaryBounds.y + this.secondaryBounds.y);

	}

	/**
	 * Gives both paints the same centred alignment, size and typeface so the stroked outline
	 * traces the filled glyphs exactly; text size and stroke width both scale with
	 * Primitive.textScale.
	 */
	private void configurePaints()
	{
		float textSize = Primitive.getTextSize() * Primitive.textScale;

		this.primaryPaint.setTextAlign(Paint.Align.CENTER);
		this.primaryPaint.setTextSize(textSize);
		this.primaryPaint.setTypeface(Primitive.labelTypeface);

		this.outlinePaint.setTextAlign(Paint.Align.CENTER);
		this.outlinePaint.setTextSize(textSize);
		this.outlinePaint.setTypeface(Primitive.labelTypeface);

		this.primaryPaint.setStyle(Paint.Style.FILL);
		this.primaryPaint.setAntiAlias(true);
		this.primaryPaint.setDither(false);
		this.primaryPaint.setTypeface(Primitive.labelTypeface);

		this.outlinePaint.setStyle(Paint.Style.STROKE);
		this.outlinePaint.setAntiAlias(true);
		this.outlinePaint.setDither(false);
		this.outlinePaint.setTypeface(Primitive.labelTypeface);

		float sw = Primitive.outlineWidth * Primitive.textScale;
		this.outlinePaint.setStrokeWidth(sw);
	}

	public void centerOn(Offset point)
	{
		if(this.totalSize == null)
			return;

		// shifts the anchor left by half the label width

		Offset span = Offset.of(this.totalSize.x/2, this.totalSize.y/2);
		// Only x is shifted; y passes through unchanged and drawAt applies its own vertical
		// placement.
		Offset where = Offset.of(point.x - span.x, point.y);

		drawAt(where);
	}

	public void alignRightAt(Offset point)
	{
		if(this.totalSize == null)
			return;

		// shifts the anchor right by half the label width

		Offset span = Offset.of(this.totalSize.x/2, this.totalSize.y/2);
		Offset where = Offset.of(point.x + span.x, point.y);

		drawAt(where);
	}
	
	public void moveTo(Offset where)
	{
		// Passes a fresh Offset so drawAt's in-place shift of y does not alter the caller's point.
		drawAt(Offset.of(where.x, where.y));
	}

	/**
	 * setColor also replaces the alpha with the colour's own, so Primitive.alpha is applied
	 * afterwards to override it.
	 */
	public void setColors(int fill, int line)
	{
		this.primaryPaint.setColor(fill);
		this.primaryPaint.setAlpha(Primitive.alpha);

		this.outlinePaint.setColor(line);
		this.outlinePaint.setAlpha(Primitive.alpha);
	}

	// static utilities
	static String unitSuffix(int format)
	{
		// Returns the text appended after a value for a unit code, or null for codes not listed,
		// including 6, which updateText builds from codes 4 and 5.
		String rv = null;

		switch(format)
		{
		case 1:
			rv = " mm";
			break;
		case 2:
			rv = " cm";
			break;
		case 3:
			rv = " m";
			break;
		case 4:
			rv = "'";
			break;
		case 5:
			rv = "\"";
			break;
		case 7:
			rv = " yd";
			break;
		case 8:
			rv = "\u00ba";
			break;
		case 9:
			rv = " km";
			break;
		case 10:
			rv = "\u2300";
			break;
		case 11:
			rv = "\u25E0";
			break;
		}

		return rv;
	}

	// XmlSerializable

	@Override
	public void writeTo(XmlElement xml)
	{
		// Each field goes under a short child name that the XML constructor reads back, so the two
		// must stay in step. displayText and layout data are not written; updateText rebuilds them
		// on load.
		xml.setCDataChild(this.mainText, "MM");

		xml.setCDataChild(this.subText, "SM");

		xml.setInt(this.unit, "Unit");

		xml.setCDataChild(this.customText, "CT");

		xml.setBoolean(this.showMain, "ME");
		xml.setBoolean(this.showCustom, "CE");

		xml.setInt(this.visibility, "Vis");
		
		xml.setCDataChild(this.defaultText, "Def");
	}

	public Measure(XmlElement xml)
	{
		this.mainText = xml.getChildText("MM");
		this.subText = xml.getChildText("SM");
		this.unit = xml.getInt("Unit");
		this.customText = xml.getChildText("CT");
		this.showMain = xml.getBoolean("ME");
		this.showCustom = xml.getBoolean("CE");
		this.visibility = xml.getInt("Vis");
		this.defaultText = xml.getChildText("Def");

		// Missing text children become empty strings so the length checks and concatenation in
		// updateText work; a null defaultText is left for updateText to replace.
		if(this.mainText == null)
			this.mainText = new String();
		if(this.subText == null)
			this.subText = new String();
		if(this.customText == null)
			this.customText = new String();
		
		// Rebuilds displayText and bounds, which are not stored, using Primitive's current text
		// settings.
		updateText();
	}


	
	  // Parcelable support
	  @Override
	  public int describeContents()
	  {
		  return 0;
	  }
	
	  @Override
	  public void writeToParcel(Parcel destination, int flags)
	  {
		  // Field order here must match readFromParcel exactly because Parcel values are read back
		  // by position; the Boolean flags travel as 1 or 0.
		  destination.writeString(this.mainText);
		  destination.writeString(this.subText);
		  destination.writeString(this.customText);
		  destination.writeInt(this.unit);
		  destination.writeInt(this.showMain ? 1 : 0);
		  destination.writeInt(this.showCustom ? 1 : 0);
		  destination.writeInt(this.visibility);
		  destination.writeString(this.defaultText);
	  }
	
	  private void readFromParcel(Parcel parcel)
	  {
		  this.mainText = parcel.readString();
		  this.subText = parcel.readString();
		  this.customText = parcel.readString();
		  this.unit = parcel.readInt();
		  // Any stored value other than 1 reads back as false.
		  this.showMain = (parcel.readInt() == 1);
		  this.showCustom = (parcel.readInt() == 1);
		  this.visibility = parcel.readInt();
		  this.defaultText = parcel.readString();
	  }
	
	  /**
	   * Android locates this static field named CREATOR to rebuild Measure objects from a Parcel.
	   */
	  public static final Parcelable.Creator<Measure> CREATOR =
			  										new MeasureCreator();
	  
	  // Constructor used by the Parcelable creator
	  public Measure(Parcel parcel)
	  {
		  // Display text and bounds are not parcelled, so updateText recomputes them after the
		  // fields are read.
		  readFromParcel(parcel);
		  updateText();
	  }


	/**
	 * Copies only text, unit, flags, visibility and defaultText. totalSize stays null and path and
	 * position start fresh, so positioning calls do nothing until updateText or computeBounds runs
	 * on the copy.
	 */
	public Measure(Measure source)
	{
		this.mainText = new String(source.mainText);
		this.subText = new String(source.subText);
		this.customText = new String(source.customText);
		if(source.displayText != null)
			this.displayText = new String(source.displayText);
		this.unit = source.unit;
		this.showMain = source.showMain;
		this.showCustom = source.showCustom;
		this.visibility = source.visibility;
		this.defaultText = source.defaultText;
	}

	/**
	 * Shared by every Measure: each add method resets it, fills it with one string's outline and
	 * appends it to path, so it holds nothing between calls.
	 */
	private static Path scratchPath = new Path();

	  
	/**
	 * The outline is stroked first so the fill drawn second covers its inner half, leaving a
	 * contour around the glyphs.
	 */
	public void draw(Canvas canvas)
	{
		canvas.drawPath(this.path, this.outlinePaint);
		canvas.drawPath(this.path, this.primaryPaint);
	}

	protected void addTextPath(String text, Offset where)
	{
		if(text == null)
			return;

			scratchPath.reset();

		// Because of the paint's centred alignment, where.x is the horizontal middle of the text
		// and where.y is its baseline.
		this.primaryPaint.getTextPath(text, 0, text.length(), where.x, where.y, scratchPath);

		scratchPath.close();

		this.path.addPath(scratchPath);
	}

	protected void addRotatedTextPath(String text, Offset where, float angle)
	{
		if(text == null)
			return;

			scratchPath.reset();

		// The outline is built at the origin so the rotation below pivots on the baseline's middle
		// before the translation moves it into place.
		this.primaryPaint.getTextPath(text, 0, text.length(), 0, 0, scratchPath);

		Matrix transform = new Matrix();

		// angle is in radians and Matrix takes degrees; for example 1.5707964 becomes 90.
		transform.postRotate(angle/3.1415927f*180);

		transform.postTranslate(where.x, where.y);

		scratchPath.transform(transform);

		scratchPath.close();

		this.path.addPath(scratchPath);
	}

	/**
	 * Appends the text for the current flags at where, and draws nothing unless visibility is 1.
	 * In the single-line cases, where.y is moved in place on the caller's Offset.
	 */
	public void drawAt(Offset where)
	{
		this.position.copyFrom(where);

		if(this.visibility != 1)
			return;

		if(this.showMain && this.showCustom)
		{
			// With both lines, displayText's baseline sits dist above where and customText's
			// baseline sits its own height plus dist below, leaving a gap around the anchor.
			float dist = 6 * Primitive.textScale;

			Offset primaryWhere = Offset.of(where.x, where.y - dist);

			addTextPath(this.displayText, primaryWhere);

			Offset secondaryWhere = Offset.of(where.x, where.y + this.secondaryBounds.y + dist);

			addTextPath(this.customText, secondaryWhere);
		}
		else if(this.showCustom)
			{
				where.y += this.secondaryBounds.y/2;
				// where was moved down half the line height just above, which centres this single
				// line vertically on the anchor; the else branch does the same for displayText.
				addTextPath(this.customText, where);
			}
			else
			{
				where.y += this.primaryBounds.y/2;
				addTextPath(this.displayText, where);
			}
	}

	/**
	 * Same placement as drawAt, but along a baseline turned by angle radians; (-sin, cos) is the
	 * unit normal to the direction (cos, sin) and pushes the lines off the anchor.
	 */
	public void drawRotated(Offset where, float angle)
	{
		this.position.copyFrom(where);

		if(this.visibility != 1)
			return;

		if(this.showMain && this.showCustom)
		{
			double sin = Math.sin(angle);
			double cos = Math.cos(angle);

			Offset directionP = Offset.of((float)-sin, (float)cos);

			// Example at angle 0: the normal is (0, 1), so displayText goes dist above where and
			// customText goes dist plus its height below, as in drawAt but with a gap of 12
			// outline widths.
			float dist = 12 * Primitive.outlineWidth * Primitive.textScale;

			Offset whereP = Offset.of(-directionP.x * dist, -directionP.y * dist);

			Offset primaryWhere = Offset.of(where.x + whereP.x, where.y + whereP.y);

			addRotatedTextPath(this.displayText, primaryWhere, angle);

			Offset whereS = Offset.of(directionP.x * (dist + this.secondaryBounds.y), directionP.y * (dist + this.secondaryBounds.y));

			Offset secondaryWhere = Offset.of(where.x + whereS.x, where.y + whereS.y);

			addRotatedTextPath(this.customText, secondaryWhere, angle);
		}
		else if(this.showCustom)
			{
				// Shifts the anchor along the normal by half the line height, as drawAt does
				// vertically; where is changed in place.
				float dist = this.secondaryBounds.y/2;

				float sin = (float)Math.sin(angle);
				float cos = (float)Math.cos(angle);

				Offset direction = Offset.of(-sin, cos);
				where.add(direction.x * dist, direction.y * dist);

				addRotatedTextPath(this.customText, where, angle);
			}
			else
			{
				float dist = this.primaryBounds.y/2;

				float sin = (float)Math.sin(angle);
				float cos = (float)Math.cos(angle);

				Offset direction = Offset.of(-sin, cos);
				where.add(direction.x * dist, direction.y * dist);

				addRotatedTextPath(this.displayText, where, angle);
			}
	}

	// Liang-Barsky clipping of the line against the box; leaves q0 and q1
	// untouched when the line does not cross the box
	private void clipLine(float left, float right, float top, float bottom,
			// line coordinates
			float x0, float y0, float x1, float y1,
			Offset q0, Offset q1)
    {
    	// The segment is x0 + u*dx, y0 + u*dy for u from 0 to 1; u0 and u1 track the entry and
    	// exit parameters inside the box.
    	float dx = x1 - x0;
    	float dy = y1 - y0;
   
    	float u0 = 0f;
    	float u1 = 1f;
    	for(int i = 0; i < 4; ++i)
    	{
    		float p = 1f;
    		float q = 1f;
    		// Each pass tests one side: p is the direction component against that side, q is the
    		// distance from the start to it, and r is where the line meets it.
    		if(i == 0) { p = -dx; q = -(left-x0); }
    		if(i == 1) { q =  (right-x0); p = dx; }
    		if(i == 2) { p = -dy; q = -(top-y0); }
    		if(i == 3) { q =  (bottom-y0); p = dy; }
    	
    		// When p is zero the float division yields an infinity or NaN without throwing, and r
    		// is then not used.
    		float r = q / p;
    	
    		// A segment parallel to a side and outside it cannot cross the box, so the outputs are
    		// left as they were.
    		if(p == 0 && q < 0) return;

    		// p < 0 means the line enters across this side and raises u0; p > 0 means it leaves
    		// and lowers u1. If the two cross, the segment misses the box.
    		if(p < 0f)
	    	{
	    		if(r > u1) return;
	    		if(r > u0) u0 = r;
    		}
    		else if(p > 0f)
    		{
    			if(r < u0) return;
    			if(r < u1) u1 = r;
    		}
   		}
    	
    	// Example: a box 0..10 by 0..10 and the line (-5,5) to (15,5) give u0 0.25 and u1 0.75, so
    	// q0 is (0,5) and q1 is (10,5); a segment wholly inside keeps 0 and 1 and returns its own
    	// ends.
    	q0.set(x0+u0*dx, y0+u0*dy);
    	q1.set(x0+u1*dx, y0+u1*dy);
    }

	// Clips the line s0-s1 against the box around the label centered at
	// labelCenter; the clipped end points are stored in q0 and q1.
	public void computeLeaders(Offset s0, Offset s1, Offset labelCenter, Offset q0, Offset q1)
	{
		// q0 and q1 stay untouched until computeBounds has run.
		if( this.primaryBounds == null )
			return;
		
		// Each box is padded by 10 scaled units on every side so leader lines stop short of the
		// text.
		float safeX = 10 * Primitive.textScale;
		float safeY = 10 * Primitive.textScale;
		float measureHalfNominalX = this.primaryBounds.x * 1.0f / 2;

		if( this.showMain && this.showCustom )
		{
			// With both lines shown, the first box covers displayText above the centre and the
			// second covers customText below it, each including the 6-unit gap drawAt leaves.
			Offset w0 = Offset.of(0,0), w1 = Offset.of(0,0), w2 = Offset.of(0,0), w3 = Offset.of(0,0);
			clipLine(   
				labelCenter.x-measureHalfNominalX-safeX, labelCenter.x+measureHalfNominalX+safeX,
				labelCenter.y-safeY-this.primaryBounds.y-6, labelCenter.y+safeY+6,
		                                                         // line coordinates
				s0.x, s0.y, s1.x, s1.y,
				w0, w1);
			measureHalfNominalX = this.secondaryBounds.x * 1.0f / 2;
			clipLine(   
				labelCenter.x-measureHalfNominalX-safeX, labelCenter.x+measureHalfNominalX+safeX,
				labelCenter.y-safeY-6, labelCenter.y+safeY+this.secondaryBounds.y+6,
		                                                         // line coordinates
				s0.x, s0.y, s1.x, s1.y,
				w2, w3);
			// For each end, the candidate farther from the centre is kept so the result clears
			// both boxes; a candidate from a box the line misses stays at the origin.
			if(Offset.distance(w0, labelCenter) > Offset.distance(w2, labelCenter)) { q0.copyFrom(w0); } else { q0.copyFrom(w2); }
			if(Offset.distance(w1, labelCenter) > Offset.distance(w3, labelCenter)) { q1.copyFrom(w1); } else { q1.copyFrom(w3); }
		}
		else if( this.showCustom )
			{
				// A single line is treated as one box centred on labelCenter with padding on all
				// sides.
				Offset offset = Offset.of(
					this.secondaryBounds.x * 1.0f / 2,
					this.secondaryBounds.y * 1.0f / 2);
				clipLine(	
					// box dimensions coordinates
					labelCenter.x-offset.x-safeX, labelCenter.x+offset.x+safeX,
					labelCenter.y-offset.y-safeY, labelCenter.y+offset.y+safeY,
				                                                         // line coordinates
					s0.x, s0.y, s1.x, s1.y,
					q0, q1);
			}
			else
			{
				Offset offset = Offset.of(
					this.primaryBounds.x * 1.0f / 2,
					this.primaryBounds.y * 1.0f / 2);
				clipLine(	
					// box dimensions coordinates
					labelCenter.x-offset.x-safeX, labelCenter.x+offset.x+safeX,
					labelCenter.y-offset.y-safeY, labelCenter.y+offset.y+safeY,
				                                                         // line coordinates
					s0.x, s0.y, s1.x, s1.y,
					q0, q1);
			}
   }

} // class Measure
