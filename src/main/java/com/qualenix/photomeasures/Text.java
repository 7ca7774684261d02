/*
 * Models an axis-aligned text box annotation whose four corners stay linked so that neighbouring
 * corners share an x or a y coordinate, with optional arrows running from the box center to anchor
 * points. Touch editing starts in isNearPoint, which picks an arrow or a corner and records which
 * corners must follow it; moveTargetTo, onDrag and moveTo then move the corners and set the dirty
 * flag. prepareForDraw builds an enlarged hit rectangle in image coordinates for isInside.
 * beginDraw rebuilds the screen-space outline, the handle circles and a StaticLayout only while
 * dirty, and drawWithAlpha paints them. State round-trips through XML, which includes the hit
 * rectangle, and through a Parcel, which leaves it out and is used to hand the box to the
 * EditTextBox activity.
 */
package com.qualenix.photomeasures;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.Geometry;
import com.qualenix.utils.ImageOrientation;
import com.qualenix.utils.Offset;
import com.qualenix.utils.TouchMetrics;
import com.qualenix.utils.XmlElement;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Text box primitive defined by four corners: firstPoint, horizontalCorner (level with firstPoint,
 * at secondPoint's x), secondPoint (the corner opposite firstPoint) and thirdPoint, with optional
 * arrows anchored at the box center.
 */
public class Text extends Primitive 
{
    /**
     * Starts with every corner at the origin and no arrows; the text scale comes from the app-wide
     * default rather than a parameter.
     */
    public Text(int uniqueId) 
    {
        super(uniqueId);
        this.horizontalCorner = Offset.of(0.0f, 0.0f);
        this.secondPoint = Offset.of(0.0f, 0.0f);
        this.thirdPoint = Offset.of(0.0f, 0.0f);
        this.scale = EventLogger.getDefaultTextScale();
        this.arrows = null;
        this.initFields();
        this.initPaints();
    }
    
    private void initFields()
    {
    }
    
    private void initPaints()
    {
        // The halo is one unit wider than the border and is drawn under it, so it shows as a thin
        // rim on both sides of the border.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6.0F * Primitive.textScale);
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(false);
    	
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setStrokeWidth(7.0F * Primitive.textScale);
        haloPaint.setAntiAlias(true);
        haloPaint.setDither(false);
        
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAlpha(127);
        handlePaint.setAntiAlias(true);
        handlePaint.setDither(false);
        
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setDither(false);
        textPaint.setTextAlign(Paint.Align.CENTER);
        invertedTextPaint.setStyle(Paint.Style.FILL);
        invertedTextPaint.setAntiAlias(true);
        invertedTextPaint.setDither(false);
        invertedTextPaint.setTextAlign(Paint.Align.CENTER);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Writes the three corners this class adds, the hit rectangle, the text and the scale; the
     * arrow list is written only when it has at least one entry, so an empty list reads back as
     * null.
     */
    @Override
    public void writeTo(XmlElement xmlElement) {
        super.writeTo(xmlElement);
        xmlElement.setFloat(this.horizontalCorner.x, "P1.x");
        xmlElement.setFloat(this.horizontalCorner.y, "P1.y");
        xmlElement.setFloat(this.secondPoint.x, "P2.x");
        xmlElement.setFloat(this.secondPoint.y, "P2.y");
        xmlElement.setFloat(this.thirdPoint.x, "P3.x");
        xmlElement.setFloat(this.thirdPoint.y, "P3.y");
        xmlElement.setFloat(this.boundsOrigin.x, "BBO.x");
        xmlElement.setFloat(this.boundsOrigin.y, "BBO.y");
        xmlElement.setFloat(this.boundsVector0.x, "BBv0.x");
        xmlElement.setFloat(this.boundsVector0.y, "BBv0.y");
        xmlElement.setFloat(this.boundsVector1.x, "BBv1.x");
        xmlElement.setFloat(this.boundsVector1.y, "BBv1.y");
        xmlElement.setCDataChild(this.rawText, "Raw");
        xmlElement.setFloat(this.scale, "S");
        if (this.arrows != null && this.arrows.size() > 0) {
            xmlElement.setObjectList(this.arrows, "Aw");
        }
    }
    
    /**
     * Restores a box from the keys written by writeTo; a missing scale falls back to the default
     * text scale.
     */
    public Text(XmlElement xmlElement) {
        super(xmlElement);
        this.horizontalCorner = Offset.of(xmlElement.getFloat("P1.x"), xmlElement.getFloat("P1.y"));
        this.secondPoint = Offset.of(xmlElement.getFloat("P2.x"), xmlElement.getFloat("P2.y"));
        this.thirdPoint = Offset.of(xmlElement.getFloat("P3.x"), xmlElement.getFloat("P3.y"));
        this.boundsOrigin = Offset.of(xmlElement.getFloat("BBO.x"), xmlElement.getFloat("BBO.y"));
        this.boundsVector0 = Offset.of(xmlElement.getFloat("BBv0.x"), xmlElement.getFloat("BBv0.y"));
        this.boundsVector1 = Offset.of(xmlElement.getFloat("BBv1.x"), xmlElement.getFloat("BBv1.y"));
        this.rawText = xmlElement.getChildText("Raw");
        this.scale = xmlElement.getFloatOrDefault("S", EventLogger.getDefaultTextScale());
        this.arrows = null;
        // Entries are cast to Arrow, so the "Aw" child list is expected to hold only arrows
        // written by writeTo.
        ArrayList objectList = xmlElement.getChildObjects("Aw");
        if (objectList != null && objectList.size() > 0) {
            int n = objectList.size();
            this.arrows = new ArrayList(n);
            Iterator<Object> iterator = objectList.iterator();
            while (iterator.hasNext()) {
                this.arrows.add((Arrow)iterator.next());
            }
        }
        this.initFields();
        this.initPaints();
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int n) {
        // The read order in readFromParcel must match this write order exactly; the int flag tells
        // the reader whether a typed arrow list follows. The hit rectangle is not written, so a
        // copy made from a parcel has no bounds until prepareForDraw runs.
        super.writeToParcel(parcel, n);
        parcel.writeFloat(this.horizontalCorner.x);
        parcel.writeFloat(this.horizontalCorner.y);
        parcel.writeFloat(this.secondPoint.x);
        parcel.writeFloat(this.secondPoint.y);
        parcel.writeFloat(this.thirdPoint.x);
        parcel.writeFloat(this.thirdPoint.y);
        parcel.writeString(this.rawText);
        parcel.writeFloat(this.scale);
        int b;
        if (this.arrows != null) {
            b = 1;
        }
        else {
            b = 0;
        }
        parcel.writeInt(b);
        if (b != 0) {
            parcel.writeTypedList(this.arrows);
        }
    }
    
    /**
     * Parcelable factory that Android uses when a Bundle unpacks a Text, as with the "PK" entry
     * set in attachEditor.
     */
    public static final Parcelable.Creator<Text> CREATOR = new TextCreator();
    
    /**
     * Fields are filled by the superclass constructor, which calls readFromParcel; the paints are
     * set up afterwards.
     */
    public Text(Parcel parcel) {
        super(parcel);
        this.initFields();
        this.initPaints();
    }
    
    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        this.horizontalCorner = Offset.of(parcel.readFloat(), parcel.readFloat());
        this.secondPoint = Offset.of(parcel.readFloat(), parcel.readFloat());
        this.thirdPoint = Offset.of(parcel.readFloat(), parcel.readFloat());
        this.rawText = parcel.readString();
        this.scale = parcel.readFloat();
        this.arrows = null;
        // A non-zero flag means a list was written, even an empty one, so an empty list survives
        // the parcel as empty rather than null.
        if (Boolean.valueOf(parcel.readInt() != 0)) {
            this.arrows = new ArrayList();
            parcel.readTypedList(this.arrows, Arrow.CREATOR);
        }
    }
    
    /**
     * Text size multiplier passed to setTextScale, which raises anything below 0.7 to 0.7.
     */
    protected float scale;
    protected String rawText;
    /**
     * Null when the box has no arrows; arrow tails sit at the box center and their heads are the
     * handles drawn in addHandleCircles.
     */
    protected ArrayList<Arrow> arrows;
    /**
     * Corner level with firstPoint and below or above secondPoint: it shares firstPoint's y and
     * secondPoint's x, while thirdPoint shares firstPoint's x and secondPoint's y.
     */
    protected Offset horizontalCorner;
    protected Offset secondPoint;
    protected Offset thirdPoint;
    private Paint haloPaint=new Paint();
    private TextPaint textPaint=new TextPaint();
    private Paint invertedTextPaint=new Paint();
    private Path textPath = new Path();
    /**
     * Axis-aligned box in screen coordinates, rebuilt by beginDraw; used to clip the text and to
     * set the layout width.
     */
    private RectF textBounds = new RectF();
    private Rect textRect = new Rect();
    private Rect lineHeightBounds=new Rect();
    private Offset scratchVector = Offset.of(0.0f, 0.0f);
    /**
     * Hit rectangle in image coordinates as an origin plus two edge vectors, built by
     * prepareForDraw and read by isInside.
     */
    private Offset boundsOrigin;
    private Offset boundsVector0;
    private Offset boundsVector1;
    /**
     * Arrow chosen by the last isNearPoint call; moveTargetTo forwards drags to it when no corner
     * is targeted.
     */
    private Arrow selectedArrow;
    private StaticLayout layout = null;
    /**
     * Corner whose x follows the dragged corner; linkedY is the one whose y follows, which keeps
     * the box a rectangle.
     */
    private Offset linkedX;
    private Offset linkedY;
    
    @Override
    public Boolean isInside(Offset offset) {
        try {
        	Offset offset2 = Offset.of(offset.x - this.boundsOrigin.x, offset.y - this.boundsOrigin.y);
            float a = Offset.dot(offset2, this.boundsVector0);
            if (0.0f <= a && a <= Offset.dot(this.boundsVector0, this.boundsVector0)) {
                a = Offset.dot(offset2, this.boundsVector1);
                if (0.0f <= a && a <= Offset.dot(this.boundsVector1, this.boundsVector1)) {
                    return true;
                }
            }
            
            Boolean b=false;
            if(this.arrows!=null)
            {
	            // A point outside the box can still hit one of its arrows.
	            for(Arrow arrow:this.arrows)
	            {
	            	b|=arrow.isInside(offset);
	            }
            }
            
            return b;
        }
        catch (Exception ex) {
           return false;
        }
    }
    
    @Override
    public float getLineScale() {
        return Offset.distance(this.firstPoint, this.secondPoint);
    }
    
	/**
	 * The whole filled box counts as edge for this primitive.
	 */
	@Override
	public Boolean isOnEdge(Offset pt)
	{
		return isInside(pt);
	}
    
    @Override
    public void moveTo(Offset offset) {
        Offset offset2 = Offset.of(offset.x - this.currentPoint.x, offset.y - this.currentPoint.y);
        this.firstPoint.x += offset2.x;
        this.firstPoint.y += offset2.y;
        this.horizontalCorner.x += offset2.x;
        this.horizontalCorner.y += offset2.y;
        this.secondPoint.x += offset2.x;
        this.secondPoint.y += offset2.y;
        this.thirdPoint.x += offset2.x;
        this.thirdPoint.y += offset2.y;
        if (this.arrows != null) {
            for (Arrow cGPrim : this.arrows) {
                cGPrim.firstPoint = Offset.of((this.firstPoint.x + this.secondPoint.x) / 2.0f, (this.firstPoint.y + this.secondPoint.y) / 2.0f);
            }
        }
        this.currentPoint = offset;
        this.dirty = true;
    }
    
    @Override
    public void setFirstPoint(Offset point) {
        this.firstPoint = new Offset(point);
        this.horizontalCorner = new Offset(point);
        this.secondPoint = new Offset(point);
        this.thirdPoint = new Offset(point);
    }
    
    @Override
    public void moveTargetTo(Offset targetPt) {
        if (this.targetPoint != null) {
            this.targetPoint.x = targetPt.x;
            this.targetPoint.y = targetPt.y;
            if (this.linkedX != null) {
                this.linkedX.x = targetPt.x;
            }
            if (this.linkedY != null) {
                this.linkedY.y = targetPt.y;
            }
            this.dirty = true;
        }
        else if(selectedArrow!=null)
        {
    		selectedArrow.moveTargetTo(targetPt);
    		selectedArrow.drawQuad(this.firstPoint, this.horizontalCorner, this.secondPoint, this.thirdPoint);
        }
    }
    
    @Override
    public float distanceTo(Offset offset) {
        float a = Geometry.distanceToSegment(offset, this.firstPoint, this.horizontalCorner);
        float a2 = Geometry.distanceToSegment(offset, this.horizontalCorner, this.secondPoint);
        float a3 = Geometry.distanceToSegment(offset, this.secondPoint, this.thirdPoint);
        float a4 = Geometry.distanceToSegment(offset, this.thirdPoint, this.firstPoint);
        return Math.min(Math.min(Math.min(a, a2), a3), a4);
    }
    
    protected void setTextScale(float scale)
    {
    	float minInputScale=0.7f; 
    	
    	if(scale<minInputScale)
    	{
    		scale=minInputScale;
    	}
    	
        float size=20.0f*scale * Primitive.textScale*Primitive.lineScale*1.7f;
    	
        this.textPaint.setTextSize(size);
        this.invertedTextPaint.setTextSize(size);        
    }
    
    @Override
    protected void beginDraw() {
        // Skips all path and layout work until a corner moves or another change sets the dirty
        // flag.
        if (!this.dirty) {
            return;
        }
        
        // The flag is cleared before the degenerate-width check below, so an early return leaves
        // the freshly reset paths empty until the box changes again.
        this.dirty = false;
        this.outlinePath.reset();
        this.fillPath.reset();
        this.textPath.reset();
        this.setTextScale(this.scale);
        
        Offset offset = new Offset(this.firstPoint);
        Offset offset2 = new Offset(this.horizontalCorner);
        Offset offset3 = new Offset(this.secondPoint);
        Offset offset4 = new Offset(this.thirdPoint);
        float densityScale = Primitive.densityScale;
        offset.scale(densityScale, densityScale);
        offset2.scale(densityScale, densityScale);
        offset3.scale(densityScale, densityScale);
        offset4.scale(densityScale, densityScale);
        // The corners are converted from image coordinates to screen coordinates: scaled by
        // density, then mapped through the canvas matrix.
        offset.transform(Primitive.canvasMatrix);
        offset2.transform(Primitive.canvasMatrix);
        offset3.transform(Primitive.canvasMatrix);
        offset4.transform(Primitive.canvasMatrix);
        // Uses the inherited offset field as a scratch unit vector along the top edge; a keeps
        // that edge's length in screen pixels.
        this.offset.set(offset2.x - offset.x, offset2.y - offset.y);
        float a = this.offset.length();
        if (a < 0.0001f) {
            return;
        }
        this.offset.divide(a, a);
        this.scratchVector.set(offset4.x - offset.x, offset4.y - offset.y);
        float a2 = this.scratchVector.length();
        this.scratchVector.normalize();
        float min = 20.0f * Primitive.textScale;
        // After this, a holds the shorter side of the box.
        if (a >= a2) {
            a = a2;
        }
        // Built from firstPoint and secondPoint with min and max, so the box is the same whichever
        // way it was dragged.
        this.textBounds = new RectF((offset.x < offset3.x) ? offset.x : offset3.x, (offset.y < offset3.y) ? offset.y : offset3.y, (offset.x > offset3.x) ? offset.x : offset3.x, (offset.y > offset3.y) ? offset.y : offset3.y);
        
        if (this.rawText != null && this.rawText.length() > 0) {
            this.textPaint.getTextBounds(this.rawText, 0, this.rawText.length(), this.textRect);
        }
        
        this.textPaint.getTextBounds("Ig", 0, 2, this.lineHeightBounds);
            
        // Rounded corners need the shorter side to be at least the corner radius; with textScale 1
        // the radius is 20, so a 30 × 15 box gets square corners.
        if (min <= a) {
            this.outlinePath.addRoundRect(this.textBounds, min, min, Path.Direction.CW);
        }
        else {
            this.outlinePath.addRect(this.textBounds, Path.Direction.CW);
        }
        
        if(this.arrows!=null && !this.arrows.isEmpty())
        {
        	// Unlike textBounds, these bounds are in image coordinates, matching the arrows' own
        	// points.
        	float boundsLeft = (this.firstPoint.x < secondPoint.x) ? this.firstPoint.x : secondPoint.x;
			float boundsTop = (this.firstPoint.y < secondPoint.y) ? this.firstPoint.y : secondPoint.y;
			
			float boundsRight = (this.firstPoint.x > secondPoint.x) ? this.firstPoint.x : secondPoint.x;
			float boundsBottom = (this.firstPoint.y > secondPoint.y) ? this.firstPoint.y : secondPoint.y;
			
			RectF primBounds=new RectF(boundsLeft,boundsTop,boundsRight,boundsBottom);

        	for(Arrow arrow:this.arrows)
        	{
        		 // Each arrow is re-fitted to the current corners and forced to rebuild its own
        		 // paths on its next draw.
        		 arrow.drawQuad(this.firstPoint, this.horizontalCorner, this.secondPoint, this.thirdPoint);
        		 arrow.dirty=true;
        		 arrow.checkBounds(primBounds);
        	}
        }
                
        addHandleCircles();
        buildLayout();
    }

	/**
	 * Appends to fillPath without clearing it; beginDraw resets fillPath before calling this. The
	 * radius is added after the transform, so handles keep a fixed screen size at any zoom.
	 */
	public void addHandleCircles()
	{
		Offset pt1 = new Offset(firstPoint);
        Offset pt2 = new Offset(horizontalCorner);
        Offset pt3 = new Offset(secondPoint);
        Offset pt4 = new Offset(thirdPoint);
        float densityScale = Primitive.densityScale;
        pt1.scale(densityScale, densityScale);
        pt2.scale(densityScale, densityScale);
        pt3.scale(densityScale, densityScale);
        pt4.scale(densityScale, densityScale);
        pt1.transform(Primitive.canvasMatrix);
        pt2.transform(Primitive.canvasMatrix);
        pt3.transform(Primitive.canvasMatrix);
        pt4.transform(Primitive.canvasMatrix);
                
        this.fillPath.addCircle(pt1.x, pt1.y, TouchMetrics.handleRadius, Path.Direction.CW);
        this.fillPath.addCircle(pt2.x, pt2.y, TouchMetrics.handleRadius, Path.Direction.CW);
        this.fillPath.addCircle(pt3.x, pt3.y, TouchMetrics.handleRadius, Path.Direction.CW); 
        this.fillPath.addCircle(pt4.x, pt4.y, TouchMetrics.handleRadius, Path.Direction.CW);
        
        if(this.arrows!=null && !this.arrows.isEmpty())
        {
        	// One extra handle per arrow, at its head (secondPoint).
        	for(Arrow arrow:this.arrows)
        	{    		
        		Offset pt5=new Offset(arrow.secondPoint);
        		pt5.scale(densityScale, densityScale);
        		pt5.transform(Primitive.canvasMatrix);
        		this.fillPath.addCircle(pt5.x, pt5.y, TouchMetrics.handleRadius, Path.Direction.CW);
        	}
        }
	}
    
    public int getOrientation()
    {
        Offset anchor=Offset.of(Primitive.anchorPoint.x / 2.0f, Primitive.anchorPoint.y / 2.0f);
     	Offset center=Offset.of((this.firstPoint.x + this.secondPoint.x) / 2.0f, (this.firstPoint.y + this.secondPoint.y) / 2.0f);
    	boolean horizontal=Math.abs(this.firstPoint.x-this.secondPoint.x)>=Math.abs(this.firstPoint.y-this.secondPoint.y);
    	
    	int result=0;
        
    	if(horizontal)
    	{
    		if(center.y>anchor.y)
    		{
    			result=0;
    		}
    		else
    		{
    			result=1;
    		}
    	}
    	else
    	{
    		if(center.x<anchor.x)
    		{
    			result=3;
    		}
    		else
    		{
    			result=2;
    		}
    	}
    	
    	return result;
    }
    
    @Override
    public void attachEditor(Editor editor) 
    {
    	Offset firstPt=new Offset(this.firstPoint);
    	Offset secondPt=new Offset(this.secondPoint);
    	firstPt.add(Primitive.anchorPoint);
    	secondPt.add(Primitive.anchorPoint);
    	
    	Intent intent = new Intent(editor, EditTextBox.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("PK", this);
        bundle.putParcelableArrayList("PKS", editor.getPrimitiveEditor().getPrimitives());
        bundle.putParcelable("IIN", editor.getImageInfo());
        bundle.putString("DIN", editor.getDirectory());
        bundle.putString("FIN", editor.getFileName());
        intent.putExtra("PrimBundle", bundle);
        editor.launchActivity(intent, Editor.SELECT_TEXT_REQUEST);
    }
    
    @Override
    public Boolean isSelectable()
    {
    	Boolean result = true;
    	result &= Offset.distance(this.firstPoint, this.horizontalCorner) > 0.0001f;
    	result &= Offset.distance(this.firstPoint, this.thirdPoint) > 0.0001f;
    	return result;
    }	
    
	protected void buildLayout()
	{
		try
		{
			if (this.rawText == null || this.rawText.length() <= 0) 
			{			
				this.layout=null;
				return;
			}

			Layout.Alignment align=Layout.Alignment.ALIGN_NORMAL;
			float spacingMult=1.0f;
			float spacingAdd=0.0f;
			boolean includePadding=false;
			
			this.layout=new StaticLayout(this.rawText, this.textPaint, (int) this.textBounds.width(), align, spacingMult, spacingAdd, includePadding);
		}
		catch(Exception err)
		{
			ErrorReporter.report(err);
		}
	}
    
	@Override
	public void onDrag(Offset delta) {
		this.secondPoint.copyFrom(delta);
		this.horizontalCorner.x = delta.x;
		this.thirdPoint.y = delta.y;
		this.dirty = true;
	}
	
	@Override
	public void updateStrokeWidths()
	{
		this.borderPaint.setStrokeWidth(Primitive.textScale * 6.0F);
		this.haloPaint.setStrokeWidth(Primitive.textScale * 7.0F);
	}
	
	public void removeLastArrow()
	{
		if(this.arrows != null && this.arrows.size()>0)
		{
			int lastArrow=this.arrows.size()-1;
			this.arrows.remove(lastArrow);
		}
	}
	
	@Override
	public void prepareForDraw() 
	{
		try 
		{
			this.locked=false;
			Offset offset = Offset.of(this.horizontalCorner.x - this.firstPoint.x, this.horizontalCorner.y - this.firstPoint.y);
			float a = offset.length();
			if (a < 1.0E-4f) {
				// Degenerate box: the origin shares the firstPoint object, and both vectors are
				// (-1,-1). Arrows are not prepared in this case.
				this.boundsOrigin = this.firstPoint;
				this.boundsVector0 = Offset.of(-1.0f, -1.0f);
				this.boundsVector1 = Offset.of(-1.0f, -1.0f);
			} 
			else 
			{
				offset.divide(a, a);
				Offset offset2 = Offset.of(this.thirdPoint.x - this.firstPoint.x, this.thirdPoint.y - this.firstPoint.y);
				float a2 = offset2.length();
				if (a2 < 1.0E-4f) {
					this.boundsOrigin = this.firstPoint;
					this.boundsVector0 = Offset.of(-1.0f, -1.0f);
					this.boundsVector1 = Offset.of(-1.0f, -1.0f);
				} 
				else 
				{
					offset2.divide(a2, a2);
					// Converts the touch radius from screen units into image units, so the grab
					// margin keeps the same size on screen as the zoom changes.
					float h = TouchMetrics.touchRadius / (Primitive.scaleX * Primitive.textScale);
					this.boundsOrigin = Offset
							.of(this.firstPoint.x - (offset.x * h + offset2.x * h), this.firstPoint.y - (offset.y * h + offset2.y * h));
					this.boundsVector0 = Offset.of(offset.x * a + offset.x * h * 2.0f, offset.y * a + offset.y * h * 2.0f);
					this.boundsVector1 = Offset.of(offset2.x * a2 + offset2.x * h * 2.0f, offset2.y * a2 + offset2.y * h * 2.0f);

					if(this.arrows != null)
					{
						for(Arrow arrow:this.arrows)
						{
							arrow.prepareForDraw();
						}
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			ErrorReporter.report(ex);
		}

	}
	
    @Override
    public Boolean isNearPoint(Offset position) {
        this.selectedArrow=null;
        this.targetPoint=null;
        // Grab radius in image units: 1.5 × the touch radius, divided by the view scale and the
        // density.
        float maxAreaProportion = TouchMetrics.touchRadius * 1.5f / (Primitive.scaleX * Primitive.densityScale);
        
        if(this.arrows!=null)
        {
        	float dist=maxAreaProportion;

   	        for(Arrow arrow:this.arrows)
        	{
   	        	float arrowDist=arrow.distanceWithin(position, dist);

   	        	if(arrowDist>=0.0f)
   	        	{
   	        		this.selectedArrow=arrow;
   	        		dist=arrowDist;
   	        	}
	         }
        }
        
        if(this.selectedArrow!=null)
        {
        	return true;
        }
        
        // Corners are tried in a fixed order and the first one within range wins; the neighbours
        // linked to each corner are the ones that share its x or its y.
        if (Offset.distance(position, this.firstPoint) < maxAreaProportion) {
            this.targetPoint = this.firstPoint;
            this.linkedX = this.thirdPoint;
            this.linkedY = this.horizontalCorner;
        }
        else if (Offset.distance(position, this.horizontalCorner) < maxAreaProportion) {
            this.targetPoint = this.horizontalCorner;
            this.linkedX = this.secondPoint;
            this.linkedY = this.firstPoint;
        }
        else if (Offset.distance(position, this.secondPoint) < maxAreaProportion) {
            this.targetPoint = this.secondPoint;
            this.linkedX = this.horizontalCorner;
            this.linkedY = this.thirdPoint;
        }
        else if (Offset.distance(position, this.thirdPoint) < maxAreaProportion) {
            this.targetPoint = this.thirdPoint;
            this.linkedX = this.firstPoint;
            this.linkedY = this.secondPoint;
        }
        else {
            this.targetPoint = null;
            this.linkedX = null;
            this.linkedY = null;
        }
        // The corner snaps to the touch at once, and its neighbours follow, so the box reshapes on
        // the press as well as on the drag.
        if (this.targetPoint != null) {
            this.targetPoint.copyFrom(position);
            this.linkedX.x = position.x;
            this.linkedY.y = position.y;
            return true;
        }
        return false;
    }
    
    @Override
    public void drawWithAlpha(int color, int borderColor, Boolean drawHandles, Canvas canvas) {
    	boolean darkText;
        int textColor = Color.BLACK;
        int invertedTextColor = Color.WHITE;

        darkText=(color == AppContextHolder.getColor(1) || 
			color == AppContextHolder.getColor(2) || 
			color == AppContextHolder.getColor(8) || 
			color == AppContextHolder.getColor(6));
        
        // Other fill colors use light text with a dark halo
        if (!darkText) {
            textColor = Color.WHITE;
            invertedTextColor = Color.BLACK;
        }
        // Stroke widths follow the current vertical view scale, and the handles use half of the
        // global alpha.
        float thickness = 6.0f * (Primitive.scaleY * Primitive.textScale);
        this.borderPaint.setStrokeWidth(thickness);
        this.haloPaint.setStrokeWidth(7.0f * (Primitive.scaleY * Primitive.textScale));
        this.borderPaint.setColor(color);
        this.haloPaint.setColor(borderColor);
        this.handlePaint.setColor(color);
        this.handlePaint.setAlpha(Primitive.alpha / 2);
        this.textPaint.setColor(textColor);
        this.invertedTextPaint.setColor(invertedTextColor);
        this.borderPaint.setAlpha(Primitive.alpha);
        this.haloPaint.setAlpha(Primitive.alpha);
        this.textPaint.setAlpha(Primitive.alpha);
        this.invertedTextPaint.setAlpha(Primitive.alpha);
        
        if(this.arrows!=null && this.arrows.size()>0)
        {
	        // Arrows are drawn first, so the box covers their tails; their handles are left out
	        // because addHandleCircles already puts them in this box's fillPath.
	        for(Arrow arrow:this.arrows)
        	{
	        	arrow.drawWithAlpha(color, borderColor, false, canvas);
        	}
        }
        
        // handlePaint fills, so this paints the outline as a translucent background behind the
        // text.
        canvas.drawPath(this.outlinePath, this.handlePaint);
        if (this.rawText != null && this.rawText.length() > 0) 
        {
        	canvas.save();
        	// save and restore bracket the clip and translate so later strokes are not clipped or
        	// shifted.
        	canvas.clipRect(this.textBounds);
        	
        	Offset textOrigin=Offset.of(this.textBounds.centerX(), this.textBounds.centerY());
        
        	if(this.layout!=null)
        	{
            	// Moves the layout origin to the box's center x and raises it by half the layout
            	// height, centering the block of lines vertically.
            	canvas.translate(textOrigin.x, textOrigin.y-this.layout.getHeight()/2.0f);
            	this.layout.draw(canvas);
        	}
        	
        	canvas.restore();
        }
        
        // Halo before border, so the narrower border sits on top of the wider halo.
        canvas.drawPath(this.outlinePath, this.haloPaint);
        canvas.drawPath(this.outlinePath, this.borderPaint);
        
        // Handles show only when requested and the box is not locked; prepareForDraw clears the
        // lock.
        if (drawHandles && !locked) 
        {
        	canvas.drawPath(this.fillPath, Primitive.fillPaint);
            canvas.drawPath(this.fillPath, Primitive.strokePaint);
        }
    }
    
    public void addArrow()
    {
        if(this.arrows==null)
        {
        	this.arrows = new ArrayList<>(1);
        }
        
    	Arrow arrow=new Arrow(0);
    	arrow.color=this.color;
    	arrow.scale=4;
    	arrow.arrowIndex=0;
    	arrow.rawText=null;
    	arrow.secondPoint=this.computeArrowAnchor(this.arrows.size());
    	arrow.firstPoint=Offset.of((this.firstPoint.x + this.secondPoint.x) / 2.0f, (this.firstPoint.y + this.secondPoint.y) / 2.0f);
    	arrow.prepareForDraw();
    	this.arrows.add(arrow);
    }
    
    public Offset computeArrowAnchor(int index)
    {
    	Offset center=Offset.of((this.firstPoint.x + this.secondPoint.x) / 2.0f, (this.firstPoint.y + this.secondPoint.y) / 2.0f);
    	Offset offset=new Offset(Primitive.anchorPoint);
    	
        // For this orientation, the width and height of anchorPoint are swapped before use here;
        // getOrientation uses them unswapped.
        if(Primitive.orientation==ImageOrientation.UIImageOrientationLeft)
        {
        	float tmp=offset.x;
        	offset.x=offset.y;
        	offset.y=tmp;
        }
        
        Offset halfSize=Offset.of(offset.x / 2.0f, offset.y / 2.0f);
        // The margin is 1/50 of the smaller half-size; for (1000,800) that is 8.
        float margin=Math.min(halfSize.x, halfSize.y)/50.0f;
		
	    float width=Math.abs(this.firstPoint.x-this.secondPoint.x);
	    float height=Math.abs(this.firstPoint.y-this.secondPoint.y);
        	
		int orientation=this.getOrientation();
		float valueLeft=0.0f;
		float valueTop;
		
		// The anchor is placed beyond the box edge that faces away from the image center
		if(orientation==0)
		{
			float edge=center.y-height/2.0f;
			valueTop=Math.max(edge-height, edge/2.0f);
		}
		else if(orientation==1)
		{
			float edge=center.y+height/2.0f;
			valueTop=Math.min(edge+height, edge+(offset.y-edge)/2.0f);
		}
		else
		{
			if(orientation==2)
			{
				float edge=center.x-width/2.0f;
				valueLeft=Math.max(edge-width, edge/2.0f);
			}
			else if(orientation==3)
			{
				float edge=center.x+width/2.0f;
				valueLeft=Math.min(edge+width, edge+(offset.x-edge)/2.0f);
			}
			valueTop=0.0f;
		}
        
        // Orientations 2 and 3 spread the heads down the box's vertical span instead of across its
        // width.
        if(orientation!=0 && orientation!=1)
        {
        	float halfHeight=height/2.0f;
	        float top=Math.max(margin, center.y-halfHeight);
            return Offset.of(valueLeft, top+(Math.min(offset.y-margin, center.y+halfHeight)-top)*index/8.0f);
        }
        
        float halfWidth=width/2.0f;
        float left=Math.max(margin, center.x-halfWidth);
        return Offset.of(left+(Math.min(offset.x-margin, center.x+halfWidth)-left)*index/8.0f, valueTop);
    }
	
}
