package com.qualenix.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view with a camera: two fingers pinch and pan it, one finger drags are handed to the
 * subclass through the onDrag hooks, in view coordinates.
 */
public class ZoomableImageView extends ImageView
{
	/**
	 * A pinch keeps the scale within these; both start at 1, so until they are set a pinch only
	 * pans.
	 */
	public float minScale = 1.0f;
	public float maxScale = 1.0f;
	/**
	 * Content size in content units; at zero, clampCamera puts the offset at half the view.
	 */
	public float contentWidth = 0.0f;
	public float contentHeight = 0.0f;

	private final CanvasCamera camera = new CanvasCamera();

	/**
	 * Offset of the content inside the view, in content units; the camera's own translation.
	 */
	public final Offset imageOffset = camera.translation;

	private Boolean dragging = false;
	private Boolean pinching = false;
	private Boolean scaleChanged = false;
	private float pinchDistance;
	private float pinchScale;
	private final Offset pinchFocus = Offset.of(0.0f, 0.0f);

	public ZoomableImageView(Context context)
	{
		super(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CanvasCamera getCanvasCamera()
	{
		return this.camera;
	}

	public void applyMatrix(Canvas canvas)
	{
		canvas.concat(this.camera.getMatrix());
	}

	/**
	 * Back to the smallest scale, with the content kept in view.
	 */
	public void resetZoom()
	{
		this.camera.setScale(this.minScale);
		clampCamera();
	}

	/**
	 * Along each side the content either covers the view edge to edge or, when smaller than the
	 * view, sits in its middle.
	 */
	public void clampCamera()
	{
		float scale = this.camera.getScale();
		this.imageOffset.set(clamp(this.imageOffset.x, getWidth() / scale, this.contentWidth),
				clamp(this.imageOffset.y, getHeight() / scale, this.contentHeight));
	}

	private static float clamp(float offset, float view, float content)
	{
		// E.g. a 1000 px wide view at scale 2 is 500 units: content 300 wide sits at offset 100,
		// while content 800 wide keeps its offset within -300 to 0.
		if(content <= view)
			return (view - content) / 2.0f;
		return Math.max(view - content, Math.min(0.0f, offset));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			this.dragging = true;
			onDragStart(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger turns a drag into a pinch; the subclass gets onSecondPointerDown
			// instead of onDragEnd.
			if(this.dragging)
			{
				this.dragging = false;
				onSecondPointerDown(event);
			}
			startPinch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// After a pinch the remaining finger does nothing until all fingers lift or another
			// comes down.
			if(this.dragging)
				onDragMove(event);
			else if(this.pinching && event.getPointerCount() > 1)
				movePinch(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the pinch, even with more than two down.
			endPinch();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(this.dragging)
			{
				this.dragging = false;
				onDragEnd(event);
			}
			endPinch();
			break;
		}
		// Returning true on ACTION_DOWN is what makes the view receive the rest of the gesture.
		return true;
	}

	private void startPinch(MotionEvent event)
	{
		this.pinching = true;
		// At least 1 px, so two fingers on one spot never divide by zero in movePinch.
		this.pinchDistance = Math.max(1.0f, spacing(event));
		this.pinchScale = this.camera.getScale();
		// the content point under the fingers' midpoint stays under it while they move
		this.pinchFocus.set(midX(event) / this.pinchScale - this.imageOffset.x, midY(event) / this.pinchScale - this.imageOffset.y);
	}

	private void movePinch(MotionEvent event)
	{
		// Relative to the start: at scale 1.5 with fingers 200 px apart, moving them 300 px apart
		// gives 2.25 before the clamp.
		float scale = Math.max(this.minScale, Math.min(this.maxScale, this.pinchScale * spacing(event) / this.pinchDistance));
		this.camera.setScale(scale);
		// Puts pinchFocus back under the fingers' midpoint; clampCamera below may shift it at the
		// content edges.
		this.imageOffset.set(midX(event) / scale - this.pinchFocus.x, midY(event) / scale - this.pinchFocus.y);
		clampCamera();
		this.scaleChanged = true;
		onScaleChanged(scale);
		invalidate();
	}

	private void endPinch()
	{
		if(!this.pinching)
			return;
		this.pinching = false;
		if(this.scaleChanged)
			clearScaleChanged();
	}

	private static float spacing(MotionEvent event)
	{
		// Only pointers 0 and 1 count; a third finger is ignored.
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private static float midX(MotionEvent event)
	{
		return (event.getX(0) + event.getX(1)) / 2.0f;
	}

	private static float midY(MotionEvent event)
	{
		return (event.getY(0) + event.getY(1)) / 2.0f;
	}

	// hooks for subclasses

	protected void onDragStart(MotionEvent event)
	{
	}

	protected void onDragMove(MotionEvent event)
	{
	}

	protected void onDragEnd(MotionEvent event)
	{
	}

	protected void onSecondPointerDown(MotionEvent event)
	{
	}

	protected void onScaleChanged(float newZoom)
	{
	}

	/**
	 * Called once a pinch that changed the scale has ended.
	 */
	protected void clearScaleChanged()
	{
		// An override that skips super leaves the flag set.
		this.scaleChanged = false;
	}
}
