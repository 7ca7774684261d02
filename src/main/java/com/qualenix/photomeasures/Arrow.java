/*
 * Arrow is a Line that keeps no measure. Each of its three constructors (from an id, an XML
 * element or a parcel) builds the line state through Line and then nulls measure. The visibility
 * check and hit testing look only at the start point. drawQuad takes a center from the quad's
 * v1-v3 diagonal and passes it with start and end to Offset.intersection once for each edge.
 */
package com.qualenix.photomeasures;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualenix.utils.Offset;
import com.qualenix.utils.XmlElement;

//--------------------------------------------------------------------------------------------------
public class Arrow extends Line
{
	//--------------------------------------------------------------------------------------------------
	// public
	//--------------------------------------------------------------------------------------------------
	public Arrow(int uniqueId)
	{
		super(uniqueId);
		
		// Cleared after super returns, so whatever Line set up for the measure is dropped.
		this.measure = null;
	}

	//--------------------------------------------------------------------------------------------------
	public Arrow(XmlElement element)
	{
		super(element);
		
		this.measure = null;
	}
	
	//--------------------------------------------------------------------------------------------------
	public static final Parcelable.Creator<Arrow> CREATOR = new ArrowCreator();
	
	//--------------------------------------------------------------------------------------------------
	public Arrow(Parcel inbox)
	{
		super(inbox);
		
		this.measure = null;
	}
	
	//--------------------------------------------------------------------------------------------------
	// protected
	//--------------------------------------------------------------------------------------------------
	protected void checkBounds(RectF visibleRect)
	{
		// Only the start point decides here: if it leaves the visible rectangle, Line resets the
		// position; otherwise the position is updated.
		if(!visibleRect.contains(this.start.x, this.start.y))
			super.resetPosition();
		else
			updatePosition();
	}

	//--------------------------------------------------------------------------------------------------
	public float distanceWithin(Offset position, float minDistance)
	{
		// Only a distance strictly below minDistance counts as a hit, so an equal distance returns
		// -1.
		float distance = Offset.distance(position, this.start); 
		if(distance<minDistance)
		{
			// A hit records start as the selected point; a miss leaves selectedPoint as it was.
			this.selectedPoint = this.start;
			return distance;
		}
		return -1;
	}
	
	//--------------------------------------------------------------------------------------------------
	public void drawQuad(Offset v1, Offset v2, Offset v3, Offset v4)
	{
		// c is the midpoint of diagonal v1-v3; for example, v1 (0,0) and v3 (10,20) give (5,10).
		float tX = (v1.x + v3.x) / 2f;
		float tY = (v1.y + v3.y) / 2f;
		Offset c = Offset.of(tX, tY);
		// The edges go in order v1-v2, v2-v3, v3-v4, then v4-v1, which closes the quad.
		Offset.intersection(start, c, v1, v2, end);
		Offset.intersection(start, c, v2, v3, end);
		Offset.intersection(start, c, v3, v4, end);
		Offset.intersection(start, c, v4, v1, end);
	}
}
