/*
 * Zoomable view that shows a background photo with a list of shapes and one selected shape, framed
 * around the span from startPoint to endPoint. fitToView runs on every layout and turns the
 * imageInfo orientation and flip into a camera scale and translation. onDraw applies the camera,
 * the same orientation and flip, draws the bitmap and publishes the resulting canvas matrix
 * through Primitive.canvasMatrix. It then swaps Primitive's global zoom, text scale and line scale
 * for the preview's own scale, draws the list at half alpha and the selection at full alpha, and
 * restores the globals, all under one lock shared by every preview.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.qualenix.utils.GraphicsDefaults;
import com.qualenix.utils.ImageData;
import com.qualenix.utils.ImageOrientation;
import com.qualenix.utils.Offset;
import com.qualenix.utils.ZoomableImageView;

import java.util.ArrayList;

public class PrimitivePreview extends ZoomableImageView
{
	public ImageData imageInfo = null;
	
	protected Bitmap background = null;
	protected Paint paint = null;
	/**
	 * Reused every frame; Primitive.canvasMatrix keeps pointing at this object after onDraw
	 * returns.
	 */
	protected Matrix matrix = new Matrix(); // buffer
	protected ArrayList<Primitive> primitives = null;
	protected Primitive selected = null;
	
	protected Offset startPoint = null;
	protected Offset endPoint = null;
	
	protected float scale = 1.0f;
	
	/**
	 * Static, so two previews never swap Primitive's global scales at the same time.
	 */
	private static final Object drawLock = new Object();

	public void setSelection(Primitive object, Offset startPoint, Offset endPoint)
	{
		this.selected = object;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	@SuppressLint("InlinedApi")
	protected void initPaint()
	{
		paint = new Paint();
		
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}
	
	/**
	 * Sets zoom and pan so the span between startPoint and endPoint fills the view with a 1.3
	 * margin. It needs startPoint and endPoint to be non-null whenever background is set; with no
	 * imageInfo the photo is taken as upright.
	 */
	public void fitToView()
	{
		if(background == null)
		{
			// nothing to see
			return;
		}
		
		Offset backgroundSize = Offset.of(background.getWidth(), background.getHeight()); 
		
		if(imageInfo != null)
		{
			// Left orientation shows the photo turned by 90 degrees, so width and height trade
			// places.
			if(imageInfo.orientation == ImageOrientation.UIImageOrientationLeft)
			{
				backgroundSize.x = background.getHeight();
				backgroundSize.y = background.getWidth();
			}
		}
		
		contentWidth = backgroundSize.x;
		contentHeight = backgroundSize.y;
		
		Offset delta = Offset.of(Math.abs(endPoint.x - startPoint.x), Math.abs(endPoint.y - startPoint.y));
		Offset viewSize = Offset.of(getWidth(), getHeight());  
		
		float factor = 1.3f; // safe zone;
		
		// The background size cancels out, leaving view size over span over the margin. Example: a
		// 1000x800 view, a 200x100 span and densityScale 1 give 3.85 and 6.15; the smaller, 3.85,
		// is then capped at 2.5 when minZoomFactor is 1. A zero span on one axis makes that term
		// infinite, so the other axis or the cap decides.
		float newZoom =	Math.min(
							(viewSize.x / backgroundSize.x) / (delta.x / backgroundSize.x) / factor / Primitive.densityScale, 
							(viewSize.y / backgroundSize.y) / (delta.y / backgroundSize.y) / factor / Primitive.densityScale
						);
		
		// constrain max zoom for fit
		
		newZoom = Math.min(2.5f / Primitive.minZoomFactor, newZoom);
		
		scale = newZoom;
		
		Offset center = Offset.of((startPoint.x + endPoint.x)/2.0f, (startPoint.y + endPoint.y)/2.0f);

		// Mirrors the center through the bitmap's middle, matching the 180-degree turn applied in
		// onDraw.
		if(imageInfo != null && imageInfo.flipped)
		{
			center.set(background.getWidth() - center.x, background.getHeight() - center.y);
		}

		// Maps (u,v) to (v, width-u), the same mapping as the rotate 270 and translate in onDraw,
		// so the center lands where the photo point is drawn.
		if(imageInfo != null && imageInfo.orientation == ImageOrientation.UIImageOrientationLeft)
		{
			float u = center.x;
			float v = center.y;

			center.set(v, background.getWidth() - u);
		}

		// Half the view in content units; subtracting it from the center places the span's
		// midpoint in the middle of the view.
		Offset corner = Offset.of(getWidth()/2.0f/newZoom, getHeight()/2.0f/newZoom);

		center.x *= Primitive.densityScale;
		center.y *= Primitive.densityScale;

		Offset origin = Offset.of(center.x - corner.x, center.y - corner.y);
		
		getCanvasCamera().setScale(scale);
		getCanvasCamera().setTranslation(-origin.x, -origin.y);
		
		clampCamera();

		invalidate();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Refitting here uses the view's laid-out size; before layout, getWidth and getHeight
		// would not yet reflect it.
		super.onLayout(changed, left, top, right, bottom);
		fitToView();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		synchronized(drawLock)
		{
			canvas.save();

			applyMatrix(canvas);
			
			if(imageInfo != null)
			{
				// Requires background to be non-null whenever imageInfo is set, because its width
				// is read here.
				if(imageInfo.orientation == ImageOrientation.UIImageOrientationLeft )
				{
					canvas.rotate(270.0f);	
					canvas.translate(-background.getWidth(), 0.0f);
				}

				if(imageInfo.flipped)
				{
					canvas.translate(background.getWidth(), background.getHeight());
					canvas.rotate(180.0f);
				}
			}
			
			// Captures camera plus orientation so that shapes can map photo coordinates through
			// Primitive.canvasMatrix.
			canvas.getMatrix(matrix);
			
			Primitive.canvasMatrix = matrix;
	
			if(background != null)
			{
				canvas.drawBitmap(background, GraphicsDefaults.bitmapMatrix, paint);
			}
	
			// Shapes are drawn on the restored canvas, so any mapping into photo space goes
			// through canvasMatrix.
			canvas.restore();
	
			// temporarily override the global scale factors for the preview zoom
			
			float oldZoom = Primitive.zoom;
			float oldTextScale = Primitive.textScale;
			float oldLineScale = Primitive.lineScale;
			
			Primitive.zoom = scale;
			// Text scales with the preview zoom, while lines keep a scale of 1.
			Primitive.textScale = Primitive.zoom * Primitive.minZoomFactor;
			Primitive.lineScale = 1.0f;
			Primitive.updateTextSize();
			Primitive.alpha = 127;
			
			if(primitives != null && primitives.size() > 0)
			{
				for(Primitive item : primitives)
				{
					item.prepareForDraw();
					// Every item is marked dirty on every frame, so each one is treated as changed
					// under the swapped scales.
					item.dirty = true;
					item.finishDraw();
					
					item.drawContent(canvas);
				}
			}
			
			// Set back to 255 rather than to its earlier value, so the selection draws fully
			// opaque.
			Primitive.alpha = 255;
	
			if(selected != null)
			{
				selected.prepareForDraw();
				selected.dirty = true;
				selected.finishDraw();
				
				selected.drawContent(canvas);
			}
			
			// Restores the saved globals so that other views go on drawing with their own scales.
			Primitive.zoom = oldZoom;
			Primitive.textScale = oldTextScale;
			Primitive.lineScale = oldLineScale;
			Primitive.updateTextSize();
		}
	}
	
	public PrimitivePreview(Context context)
	{
		super(context);
		initPaint();
	}
	
	public PrimitivePreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}
	
	/**
	 * Assigning the bitmap neither refits nor redraws; fitToView takes effect at the next layout
	 * or explicit call.
	 */
	public void setBackground(Bitmap bitmap)
	{
		background = bitmap;
	}

	public void setImageInfo(ImageData imageInfo)
	{
		this.imageInfo = imageInfo;
	}

	public void setPrimitiveList(ArrayList<Primitive> primitives)
	{
		this.primitives = primitives;
	}
}
