/*
 * Base drawable shape: static fields hold drawing state that every instance shares (scales, zoom,
 * canvas matrix, selection mode, paints), while each instance keeps an id, a first point, a color
 * and a lock flag. draw chooses between selection rendering with handles and plain content, and
 * both go through beginDraw and drawWithAlpha; the base versions draw nothing, never report a hit
 * and return Float.MAX_VALUE from distanceTo. Instances round-trip through XML (UId, P0.x, P0.y,
 * Color) and through a Parcel in a fixed field order. Because the statics are global, a caller
 * that changes zoom or text scale for one view has to restore them afterwards.
 */
package com.qualenix.photomeasures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.GraphicsDefaults;
import com.qualenix.utils.ImageOrientation;
import com.qualenix.utils.Offset;
import com.qualenix.utils.UIColor;
import com.qualenix.utils.XmlElement;
import com.qualenix.utils.XmlSerializable;

public class Primitive implements XmlSerializable, Parcelable
{
	static public float scaleX = 1.0f;
	static public float scaleY = 1.0f;
	
	static public float zoom = 1.0f;
	static public float lineScale = 1.0f;
	static public float densityScale = 1.0f;
	static public float minZoomFactor = 1.0f;
	static public float textScale = 1.0f;
	/**
	 * Stroke width of the label outlines, times textScale.
	 */
	static public float outlineWidth = 2.0f;
	
	static public Offset anchorPoint = Offset.of(0,0);
	static public Offset originPoint = Offset.of(0,0);
	static public ImageOrientation orientation;
	static public ImageOrientation mirroredOrientation;

	static public Boolean unusedFlag = false;
	/**
	 * Chooses the path in draw(): true draws with handles, false draws plain content;
	 * SelectedPrimitiveView sets it around each of its draws.
	 */
	static public Boolean selectionMode = false;
	/**
	 * Current canvas transform, read by computeBounds; PrimitivePreview points it at its own
	 * matrix buffer in onDraw, so it must be set before bounds are computed.
	 */
	static public Matrix canvasMatrix = null;
	/**
	 * Opacity from 0 to 255; PrimitivePreview lowers it to 127 for the shape list and sets it back
	 * to 255 for the selected shape.
	 */
	static public int alpha = 255;
	static public Paint strokePaint = new Paint();
	static public Paint fillPaint = new Paint();
	static public final Typeface labelTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
	
	/**
	 * Centered label paint; its text size changes only through updateTextSize, so until
	 * setBaseSize runs it keeps the Paint default.
	 */
	private static final Paint labelPaint;
	static
	{
	    labelPaint = new Paint();
	    labelPaint.setTextAlign(Paint.Align.CENTER);
	    labelPaint.setTypeface(labelTypeface);
	}
	
    static
    {
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(GraphicsDefaults.strokeWidth);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(false);
		
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setAlpha(127); //255/2
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(false);
    }
    
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	/**
	 * Sole basis of equals, and stored as UId in XML.
	 */
	protected int uniqueId;
	protected Offset firstPoint;
	protected Offset currentPoint;
	/**
	 * Stays null after an XML load, in which case moveTargetTo does nothing.
	 */
	protected Offset targetPoint;
	
	protected int color;
	/**
	 * Set on construction and by moveTargetTo; PrimitivePreview forces it true on every redraw.
	 */
	protected Boolean dirty;
	/**
	 * True for shapes built from an id, false when loaded from XML; written to a Parcel as 1 or 0.
	 */
	protected Boolean locked;

	protected Offset offset = Offset.of(0.0f, 0.0f);
	
	protected Path outlinePath = new Path();
	protected Path fillPath = new Path();
	
	protected Paint borderPaint = new Paint();
	protected Paint handlePaint = new Paint();

	// paint utilities
	
	protected void beginDraw()
	{
		// nothing to do
	}
	
	/**
	 * Clamps start so that a box of the given size centered on it stays inside the rectangle
	 * between the origin and anchorPoint, both mapped through canvasMatrix. Example: mapped
	 * corners (0,0) and (100,50) with size (20,10) allow centers with x from 10 to 90 and y from 5
	 * to 45, so start (95,2) becomes (90,5). If the box is larger than the rectangle, p0 passes p1
	 * and the final min yields p1.
	 */
	protected Offset computeBounds(Offset start, Offset size)
	{
		Offset result = new Offset(start);
		
		Offset first = Offset.of(0.0f, 0.0f);
		Offset second = new Offset(anchorPoint);

		// Both corners are mapped into canvas space; the min/max that follows reorders them in
		// case the matrix mirrors an axis.
		first.transform(canvasMatrix);
		second.transform(canvasMatrix);

		Offset p0 = Offset.of(Math.min(first.x, second.x), Math.min(first.y, second.y));
		Offset p1 = Offset.of(Math.max(first.x, second.x), Math.max(first.y, second.y));

		p0.add(size.x/2, size.y/2);
		p1.subtract(size.x/2, size.y/2);

		result.set(Math.max(p0.x, result.x), Math.max(p0.y, result.y));
		result.set(Math.min(p1.x, result.x), Math.min(p1.y, result.y));
		
		return result;
	}
	
	public void prepareForDraw()
	{
		// nothing to do
	}

	public void finishDraw()
	{
		// nothing to do
	}

	public void updateStrokeWidths()
	{
		// nothing to do
	}

	static private float baseSize;
	
	static public void updateTextSize()
	{
		labelPaint.setTextSize(getTextSize());
	}

	static public float getTextSize()
	{
		// Text size is 1.7 times the base size, so a base of 10 gives 17.
		return 1.7f * baseSize;
	}

	static public float getBaseSize()
	{
		return baseSize;
	}
	
	static public void setBaseSize(float size)
	{
		baseSize = size;
		updateTextSize();
	}

	/**
	 * Writes the label's advance width and tight glyph height, both multiplied by textScale, into
	 * dst at the origin. Example: width 40 and height 12 with textScale 2 give (0,0,80,24). Null
	 * or empty text leaves dst with its previous value.
	 */
	static public void measureLabel(String text, RectF dst)
	{
		if(text == null || dst == null)
		{
			return;
		}

		int length = text.length();
		
		if(length > 0)
		{
		    Rect bounds = new Rect();		    
		    labelPaint.getTextBounds(text, 0, length, bounds);
		    
		    float width = labelPaint.measureText(text);
		    float height = bounds.height();
		    
		    dst.set(0, 0, width * textScale, height * textScale);
		}
	}

	/**
	 * Both branches draw with the shape's color and a black border; only selection mode asks for
	 * handles.
	 */
	public void draw(Canvas canvas)
	{
		if(selectionMode)
		{	
			beginDraw();
			
			Boolean drawHandles = true;
			drawWithAlpha(color, Color.BLACK, drawHandles, canvas);
		}
		else
		{
			drawContent(canvas);
		}
	}
	
	public void drawContent(Canvas canvas)
	{
		beginDraw();
		
		Boolean drawHandles = false;
		drawWithAlpha(color, Color.BLACK, drawHandles, canvas);
	}

	public void drawWithAlpha(int colorValue, int borderColor, Boolean drawHandles, Canvas canvas)
	{
		// nothing to draw
	}
	
	public Boolean isNearPoint(Offset point)
	{
		return false;
	}

	public Boolean isOnEdge(Offset point)
	{
	    return false;
	}

	public Boolean isInside(Offset point)
	{
		return false;
	}

	public float getLineScale()
	{
		return 1.0f;
	}
	
	public float distanceTo(Offset point)
	{
		return Float.MAX_VALUE;
	}

	public void moveTo(Offset point)
	{
		// nothing to do
	}
	
	/**
	 * Copies the coordinates into the existing targetPoint object instead of replacing it, and
	 * marks the shape dirty only when a target exists.
	 */
	public void moveTargetTo(Offset point)
	{
		if(targetPoint != null)
		{
			targetPoint.x = point.x;
			targetPoint.y = point.y;
			
			dirty = true;
		}
	}

	public void onDrag(Offset offset)
	{
		// nothing to do
	}

	public Boolean isSelectable()
	{
		return true;
	}

	// proxy calls
	public void setFirstPoint(Offset point)
	{
		firstPoint = point;
	}
	
	public void setCurrentPoint(Offset point)
	{
		currentPoint = point;
	}

	public void attachEditor(Editor editor)
	{
		// nothing to do
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(other == null)
		{
			return false;
		}
		
		if(other == this)
		{
			return true;
		}
		
		if(!(other instanceof Primitive)) 
		{
			return false;
		}
		
		return ((Primitive)other).uniqueId == this.uniqueId;
	}
	
	// creation
	public Primitive(XmlElement parent)
	{
		super();
		
		dirty = true;

		// Reads the same keys that writeTo writes: UId, P0.x, P0.y and Color.
		uniqueId = parent.getInt("UId");
		
		float x0 = parent.getFloat("P0.x");
		float y0 = parent.getFloat("P0.y");
		
		firstPoint = Offset.of(x0, y0);
		
		UIColor colorObject = (UIColor)parent.getChildObject("Color"); 
		
		if(colorObject != null)
		{
			color = colorObject.color;
		}
		else
		{
			color = Color.RED;
		}
		
		targetPoint = null;
		locked = false;

		dirty = true;
	}

	/**
	 * Fields are read in the exact order writeToParcel writes them.
	 */
	public Primitive(Parcel parcel)
	{
		super();
		
		dirty = true;
		readFromParcel(parcel);
		dirty = true;
	}
	
	/**
	 * The color index depends on EventLogger.getDrawType(): 1 takes the angle color, 2 takes the
	 * text color, and any other value takes the line color. AppContextHolder resolves that index
	 * to a color. The shape starts at (0,0) and locked.
	 */
	public Primitive(int uniqueId)
	{
		super();
		
		dirty = true;
		
		this.uniqueId = uniqueId;

		int colorIndex;

		switch(EventLogger.getDrawType())
		{
		case 1:
			colorIndex = EventLogger.getAngleColor();
			break;
		case 2:
			colorIndex = EventLogger.getTextColor();
			break;
		default:
			colorIndex = EventLogger.getLineColor();
			break;
		}

		firstPoint = Offset.of(0, 0);
		color = AppContextHolder.getColor(colorIndex);
		locked = true;
	}
	
	// serialization
	@Override
	public void writeTo(XmlElement parent)
	{
		// firstPoint must not be null, because its coordinates are written directly.
		parent.setInt(uniqueId, "UId");
		parent.setFloat(firstPoint.x, "P0.x");
		parent.setFloat(firstPoint.y, "P0.y");
		
		parent.replaceObject(new UIColor(color), "Color");
	}
	
	// serialization	
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The order id, x, y, color, lock must match readFromParcel; changing one side alone
		// shifts every later field.
		parcel.writeInt(uniqueId);
		parcel.writeFloat(firstPoint.x);
		parcel.writeFloat(firstPoint.y);
		parcel.writeInt(color);
		parcel.writeInt(locked ? 1 : 0);
	}	
	
	public void readFromParcel(Parcel parcel)
	{
		uniqueId = parcel.readInt();
		
		// Java evaluates arguments left to right, so x is read before y.
		firstPoint = Offset.of(parcel.readFloat(), parcel.readFloat());
		
		color = parcel.readInt();
		locked = parcel.readInt() != 0;
	}
	
	public static final Parcelable.Creator<Primitive> CREATOR = new PrimitiveCreator();
}
