/*
 * Draws a magnified view of the area around a touch point: the raw photo through imageMatrix and
 * the measurement primitives through zoomMatrix, both centred on the same focus point. updateView
 * rebuilds both matrices and the clip rectangle from an image point. It then calls updateMode,
 * which asks the editor to move the magnifier to the other top corner when the touch comes near
 * it. model, sourceBitmap, imageInfo and zoomView are public fields set from outside. updateView
 * needs imageInfo, and it also needs sourceBitmap whenever the image is flipped or rotated left.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.ErrorReporter;
import com.qualenix.utils.ImageData;
import com.qualenix.utils.ImageOrientation;
import com.qualenix.utils.Offset;

import java.util.ArrayList;

public class Magnifier extends View{
	
	/**
	 * Magnifier size in pixels, fixed when the class loads; updateView puts the focus point at
	 * half of each.
	 */
	private static int magnifierWidth=AppContextHolder.dpToPx(120);
	private static int magnifierHeight=AppContextHolder.dpToPx(120);
	
	public EditorModel model=null;  //provides all the info on the lines, angles, etc...

	public Bitmap sourceBitmap=null;   //magnified area (raw image)
	
	public ImageData imageInfo=null;
	
	public Boolean showSelectedOnly=false;
	
	public MeasuresZoomView zoomView=null;
	
	private Offset focusPoint=Offset.of(0, 0);
	private Matrix imageMatrix=new Matrix();
	private Matrix zoomMatrix=new Matrix();
	
	/**
	 * Mode values; updateMode's switch tests the literals 0 and 1, which must stay equal to these.
	 */
	private static int leftMode=0;
	private static int rightMode=1;
	
	private int mode=leftMode;
	
	/**
	 * Clip for the primitives, in zoomMatrix's input coordinates; each updateView replaces it with
	 * a new rectangle.
	 */
	private RectF clipBounds=new RectF();
	
	public Magnifier(Context context) {
		super(context);
	}
	
	public Magnifier(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public Magnifier(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@SuppressLint("InlinedApi")
	public void reset(){
		imageMatrix.reset();
		zoomMatrix.reset();
		mode=leftMode;
	}
	
	/**
	 * Swaps the magnifier's corner when the touch comes within 140dp of it. In left mode it moves away
	 * from the top-left corner, and in right mode it moves back when the touch reaches the top-right.
	 */
	public void updateMode(Offset newPosition){
		try{
			
			// Without a zoom view the image point cannot be mapped to the screen, so the mode
			// stays as it is.
			if (zoomView==null) return;
			
			float margin=AppContextHolder.dpToPx(140);
			Offset point=zoomView.imageToScreen(newPosition.x,newPosition.y);
			
			// Move the magnifier out of the way when the touch point gets close to it
			if (point.y<margin){
				// Only a touch inside the top band of height margin can switch sides; for example,
				// with a 140dp margin, a touch at screen (50dp, 60dp) in left mode moves the
				// magnifier to the right.
				switch(mode){
				case 0:
					if (point.x<margin){
						mode=rightMode;
						model.editor.positionMagnifier(false);
					}
				break;
				case 1:
					if (point.x>AppContextHolder.getDisplay().getWidth()-margin){
						mode=leftMode;
						model.editor.positionMagnifier(true);
					}
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e);
	      }
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
		canvas.save();
		// showSelectedOnly skips the photo and draws only the selected primitive.
		if(!showSelectedOnly && sourceBitmap!=null && imageInfo!=null)
			canvas.drawBitmap(sourceBitmap,imageMatrix,null);	
	    
		// setMatrix replaces the canvas matrix instead of adding to it, so the primitives go
		// through zoomMatrix alone and are then clipped; restore below undoes both the matrix and
		// the clip.
		canvas.setMatrix(zoomMatrix);
		canvas.clipRect(clipBounds);
		
		if (model!=null){
	    	if (showSelectedOnly){
	    		if (model.selectedPrimitive!=null)
	    			model.selectedPrimitive.drawContent(canvas);
	    	}else{
	    		ArrayList<Primitive> primitivesList=model.getPrimitives();
		    	if (primitivesList!=null && primitivesList.size()>0){
		    		for (Primitive primitive: primitivesList){
		    			primitive.drawContent(canvas);
		    		}
		    	}
	    	}
		}
		
		canvas.restore();
    }
	
	/**
	 * focusPoint is the density-scaled image point passed in.
	 */
	public void updateView(Offset newPosition){
		// The photo zoom is 1.5 times the primitives' horizontal scale, which matches the 1.5
		// factor applied to the scaled primitive coordinates in zoomMatrix.
		float magnifiedScaleX=Primitive.scaleX*1.5f;
		
		Offset fp=new Offset(newPosition);
		fp.scale(Primitive.densityScale, Primitive.densityScale);
		focusPoint.copyFrom(fp);
		Offset center=Offset.of(magnifierWidth/2, magnifierHeight/2);
		
		// Moves the focus point to the origin, applies the image's rotation there, scales, then
		// shifts the point to the magnifier's centre so the touched pixel sits in the middle.
		imageMatrix.setTranslate(-focusPoint.x, -focusPoint.y);
		
		if (imageInfo.flipped)
    		imageMatrix.postRotate(180.0f);
        if(imageInfo.orientation==ImageOrientation.UIImageOrientationLeft)
        {
        	imageMatrix.postRotate(270.0f);
        }
        
        imageMatrix.postScale(magnifiedScaleX,magnifiedScaleX);
        imageMatrix.postTranslate(center.x, center.y);
        
        
        // The bitmap rotations are repeated on the point used for the primitives. Flipped maps (x,
        // y) to (w-x, h-y), so (100, 50) in a 1000x800 bitmap becomes (900, 750). Left orientation
        // then maps (x, y) to (y, w-x).
        if (imageInfo.flipped)
			fp.set(sourceBitmap.getWidth()-fp.x, sourceBitmap.getHeight()-fp.y);
    	Offset imageFocusPoint=Offset.of(fp.x,fp.y);
    	
        if(imageInfo.orientation==ImageOrientation.UIImageOrientationLeft)
        	imageFocusPoint.set(fp.y, sourceBitmap.getWidth()-fp.x);
        
        // Offset of the image inside the zoom view, in scaled coordinates
        float zoomOffsetX=0;
        float zoomOffsetY=0;
        if (zoomView!=null){
        	// The zoom view's image offset is scaled by scaleX like the primitive coordinates, so
        	// it can be subtracted from them in zoomMatrix.
        	zoomOffsetX=zoomView.imageOffset.x*Primitive.scaleX;
        	zoomOffsetY=zoomView.imageOffset.y*Primitive.scaleX;
        }
        
        Offset original=Offset.of(this);
        original.scale(magnifiedScaleX, magnifiedScaleX);
        original.scale(Primitive.scaleX,Primitive.scaleX);
        imageFocusPoint.scale(Primitive.scaleX,Primitive.scaleX);
        
        // Does for the primitives what imageMatrix does for the photo: focus point to the origin,
        // scale by 1.5, then move to the centre.
        zoomMatrix.setTranslate(-imageFocusPoint.x-zoomOffsetX, -imageFocusPoint.y-zoomOffsetY);
        
        zoomMatrix.postScale(1.5f, 1.5f);
        zoomMatrix.postTranslate(center.x,center.y);
        
        // The clip's half-size is a third of the magnifier, so the clip spans two thirds and fills
        // the magnifier after the 1.5 zoom; for example, 360 px gives a 240 px clip drawn 360 px
        // wide.
        Offset magnifierCenter=Offset.of(magnifierWidth/3, magnifierHeight/3);
        
        Offset difference=Offset.of(this);
        float desiredWidth = difference.x / 1.5f;
        float desiredHeight = difference.y / 1.5f;
        
        desiredWidth+=zoomOffsetX;
        desiredHeight+=zoomOffsetY;
        
        // Centres the clip on the scaled focus point, shifted by this view's offset divided by 1.5
        // plus the zoom offset, minus the same offset scaled by magnifiedScaleX and scaleX.
        clipBounds=new RectF(imageFocusPoint.x-magnifierCenter.x+desiredWidth-original.x,imageFocusPoint.y-magnifierCenter.y+desiredHeight-original.y,
        							imageFocusPoint.x+magnifierCenter.x+desiredWidth-original.x,imageFocusPoint.y+magnifierCenter.y+desiredHeight-original.y);
        
        // Checks whether the new touch point means the magnifier should swap corners, before
        // invalidate repaints it with the new matrices.
        updateMode(newPosition);
        
	    invalidate();
	}
	
	

}
