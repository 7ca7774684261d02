/*
 * Preview that centers its camera, at the shared Primitive.zoom scale, on the midpoint of the
 * start and end points. The point is first mapped through the image's flip and left rotation, and
 * the camera is then clamped and redrawn.
 */
package com.qualenix.photomeasures;

import android.content.Context;
import android.util.AttributeSet;

import com.qualenix.utils.ImageOrientation;
import com.qualenix.utils.Offset;

public class TextPreview 
	extends PrimitivePreview {

	public TextPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextPreview(Context context) {
		super(context);
	}
	
	@Override
	public void fitToView() {
		if (background == null) {
			return;
		}
		Offset backgroundSize = Offset.of(background.getWidth(),
				background.getHeight());
		if (imageInfo != null && 
				imageInfo.orientation == ImageOrientation.UIImageOrientationLeft) {
			// A left-rotated image is shown with width and height swapped.
			backgroundSize.x = background.getHeight();
			backgroundSize.y = background.getWidth(); 
		}			
		contentWidth = backgroundSize.x;
		contentHeight = backgroundSize.y;
		// center the camera on the midpoint between the start and end points
		scale = Primitive.zoom;
		Offset objectCenter = Offset.of((startPoint.x + endPoint.x)/2.0f,
							(startPoint.y + endPoint.y)/2.0f);
		if (imageInfo != null && imageInfo.flipped) {
			// A flip mirrors both axes. Example: in a 400×300 background, (100,50) becomes
			// (300,250).
			objectCenter.set(
				background.getWidth() - objectCenter.x,
				background.getHeight() - objectCenter.y);
		}
		if (imageInfo != null && imageInfo.orientation == ImageOrientation.UIImageOrientationLeft) {
			// A quarter turn maps (x, y) to (y, width − x). Example: (100,50) in a 400-wide
			// background becomes (50,350).
			objectCenter.set(
				objectCenter.y,
				background.getWidth() - objectCenter.x);
		}						
		Offset viewCenter = Offset.of(
				getWidth()/2.0f/scale,
				getHeight()/2.0f/scale);
		Offset objectOffsetInView = Offset.of(
				objectCenter.x*Primitive.densityScale - viewCenter.x,
				objectCenter.y*Primitive.densityScale - viewCenter.y);
		getCanvasCamera().setScale(scale);
		// The negative offset puts the scaled object center at the view center; clampCamera runs
		// afterwards.
		getCanvasCamera().setTranslation(-objectOffsetInView.x, -objectOffsetInView.y);
		clampCamera();
		invalidate();
	}

}
