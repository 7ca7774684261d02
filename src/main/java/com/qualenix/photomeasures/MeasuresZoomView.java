/*
 * Shows a zoomable bitmap with its stored rotation and flip applied and measurement primitives
 * drawn over it, and turns one-finger gestures into edits or edge scrolling. fitToView and
 * resetZoom set the shared scale values in Primitive that primitives use to size lines and text,
 * and onDraw publishes the image matrix for them. A press near an edge while zoomed in posts a
 * delayed runnable instead of editing. Other touches are converted with screenToImage and passed
 * to the EditorModel, subject to its touch guard. fitToView reads imageInfo and the view size, so
 * it belongs after both are set.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.GraphicsDefaults;
import com.qualenix.utils.ImageData;
import com.qualenix.utils.ImageOrientation;
import com.qualenix.utils.Offset;
import com.qualenix.utils.ZoomableImageView;

import java.util.ArrayList;

/*
**	MeasuresZoomView.java
*/

public class MeasuresZoomView
	extends ZoomableImageView
{

	/**
	 * Static, so onDraw in every instance holds the same lock while it sets and uses the shared
	 * Primitive.canvasMatrix.
	 */
	private static final Object drawLock = new Object();

	/**
	 * Delay before longPressRunnable runs after an edge press.
	 */
	static int longPressDelay = 30;	// milissegundos

	public   ImageData imageInfo = null;
	private Bitmap image = null;
	private Paint imagePaint = null;
	private Matrix canvasMatrix = new Matrix();

	/**
	 * Width of the strip along each view edge where a press starts edge scrolling instead of
	 * editing, once the overlays are showing.
	 */
	static private float edgeMargin = AppContextHolder.dpToPixels(40);

	public EditorModel measureManager = null;

	static float hitSize = AppContextHolder.dpToPixels(100);

	/**
	 * Set at the start of each non-edge drag from the model's touchGuard; while it is true, move,
	 * end and second-pointer events skip the model.
	 */
	private Boolean inputLocked;

	public ArrayList<Primitive> extraPrimitives;

	long pressStartTime;


	/**
	 * True from an edge press until the drag ends or a second finger lands, and keeps those events
	 * away from the model.
	 */
	private Boolean longPressActive;

	/**
	 * Records which edge was pressed, reusing the orientation enum as a direction value; only
	 * onDragStart sets it.
	 */
	ImageOrientation edgeDirection;

	/**
	 * The four overlays are shown or hidden together in onScaleChanged; onDragStart checks only
	 * topOverlay's visibility to decide whether edge presses count.
	 */
	public ImageView topOverlay;
	public ImageView leftOverlay;
	public ImageView rightOverlay;
	public ImageView bottomOverlay;

	public MeasuresZoomView
	(
		Context context,
		AttributeSet attributeSet
	)
	{
		super(context, attributeSet);

		this.inputLocked = false;

		this.measureManager = null;
		this.extraPrimitives = null;
		this.longPressActive = false;
		this.edgeDirection = ImageOrientation.UIImageOrientationUp;
		this.handler = null;
		this.longPressRunnable = new LongPressRunnable(this);

		initPaint(); // for bitmap drawing
	}

	@SuppressLint("InlinedApi")
	private void initPaint()
	{
		this.imagePaint = new Paint();
		this.imagePaint.setAntiAlias(true);
		this.imagePaint.setFilterBitmap(true);
		this.imagePaint.setDither(true);
	}

	/*
	** Fits the image to the view. When the image is stored rotated
	** to the left its width and height are swapped before computing
	** the minimum scale.
	*/
	public void fitToView()
	{
		// as dimensões básicas sem rotação
		if(this.image == null) return;

		// Example: a 4000x3000 bitmap stored rotated left counts as 3000x4000; in a 1080x1920
		// view, minScale is min(0.36, 0.48) = 0.36 and maxScale is 1.08.
		Offset sz = Offset.of(this.image.getWidth(), this.image.getHeight());

		// as dimensões efetivas dependem de se a imagem vem "em pé" ou "deitada" do arquivo
		if(this.imageInfo.orientation == ImageOrientation.UIImageOrientationLeft)
		{
			sz.x = this.image.getHeight();
			sz.y = this.image.getWidth();
		}

		Offset view = Offset.of(this.getWidth(), this.getHeight());

		// o fator de escala mínimo é aquele que alinha o lado mais longo da imagem ao lado
		// correspondente no viewport
		this.minScale = Math.min(view.x / sz.x, view.y / sz.y);
		this.maxScale = this.minScale * 3.0f;

		// indica ao modelo base o tamanho em coordenadas de conteúdo
		this.contentWidth = sz.x;
		this.contentHeight = sz.y;

		// E reinicializa nos valores incialmente calculados
		resetZoom();

		Primitive.lineScale = getCanvasCamera().getScale() / this.minScale;

		Primitive.updateTextSize();

		// Every primitive and the driver finish drawing again so they pick up the new line and
		// text scale.
		if(this.measureManager != null)
		{
			ArrayList<Primitive> primitives = measureManager.getPrimitives();

			if(primitives != null && primitives.size() > 0)
				for(Primitive primitive: primitives)
					primitive.finishDraw();

			Primitive driver = this.measureManager.driver;

			if(driver != null)
				driver.finishDraw();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The bitmap is drawn on a transformed canvas. That matrix is captured into
		// Primitive.canvasMatrix before restore so primitives, drawn on the restored canvas, can
		// map image coordinates themselves.
		synchronized(MeasuresZoomView.drawLock)
		{

			canvas.save();

			applyMatrix(canvas);

			// this image rotation mappings
			if(this.imageInfo	!= null)
			{
				if(this.imageInfo.orientation == ImageOrientation.UIImageOrientationLeft)
				{
					// Rotating by 270 and shifting left by the bitmap width puts the stored bitmap
					// upright in the rotated frame.
					canvas.rotate(270);
					canvas.translate(-this.image.getWidth(), 0);
				}

				if(this.imageInfo.flipped)
				{
					// Translating by the full size and then rotating 180 maps a point (x, y) to (w
					// - x, h - y), the same flip that screenToImage undoes.
					canvas.translate(this.image.getWidth(), this.image.getHeight());
					canvas.rotate(180);
				}
			}

			canvas.getMatrix(this.canvasMatrix);

			// Primitive.canvasMatrix refers to this view's matrix object, which is overwritten on
			// each frame.
			Primitive.canvasMatrix = this.canvasMatrix;

			if(this.image != null)
				canvas.drawBitmap(image, GraphicsDefaults.bitmapMatrix, this.imagePaint);

			canvas.restore();

			// An active model draws its own primitives; otherwise every extra primitive is
			// prepared, marked dirty and finished again on each frame before it is drawn.
			if(this.measureManager != null && this.measureManager.active)
			{
				ArrayList<Primitive> primitives = this.measureManager.getPrimitives();

				if(primitives != null && primitives.size() > 0)
					for(Primitive primitive: primitives)
					{
						primitive.drawContent(canvas);
					}
			}
			else if(this.extraPrimitives != null && this.extraPrimitives.size() > 0)
			{
				for(Primitive primitive: this.extraPrimitives)
				{
					primitive.prepareForDraw();
					primitive.dirty = true;
					primitive.finishDraw();
					primitive.drawContent(canvas);
				}
			}
		}
	}

	public void setBackground(Bitmap bitmap)
	{
		this.image = bitmap;
	}

	// This is a delegation to compute derived "constants", from this class's perspective,
	// used by the model primitive drawing routines
	@Override
	public void resetZoom()
	{
		super.resetZoom();

		// Primitive.zoom takes minScale rather than the current zoom, so textScale depends only on
		// the fitted scale.
		Primitive.zoom = this.minScale;

		Primitive.textScale = Primitive.minZoomFactor * Primitive.zoom;
	}

	@Override
	protected void onDragEnd(MotionEvent event)
	{
		// Ending an edge press cancels the pending runnable and ends the view change. A locked
		// gesture is ignored; otherwise the lift point goes to the model in image coordinates.
		if(this.longPressActive)
		{
			if(this.handler != null)
				this.handler.removeCallbacks(this.longPressRunnable);

			this.longPressActive = false;

			if(this.measureManager != null)
				this.measureManager.onViewChangeEnded();
		}
		else if(this.inputLocked)
			return;
		else
		{
			Offset where = screenToImage(event.getX(), event.getY());
			this.measureManager.touchEnded(where);
		}


	}

	@Override
	protected void clearScaleChanged()
	{
		super.clearScaleChanged();

		if(this.measureManager != null)
		{
			this.measureManager.onViewChangeEnded();
		}
	}

	@Override
	protected void onScaleChanged(float newZoom)
	{
		// lineScale is the zoom relative to the fitted scale; for example, zoom 0.72 with minScale
		// 0.36 gives 2.
		Primitive.lineScale = newZoom / this.minScale;

		// The overlays appear once zoom passes 5% of the range above minScale; with a range of
		// 0.36 to 1.08, that means above 0.396.
		if(newZoom > this.minScale + (this.maxScale-this.minScale) * 0.05f)
		{
			topOverlay.setVisibility(View.VISIBLE);
			leftOverlay.setVisibility(View.VISIBLE);
			rightOverlay.setVisibility(View.VISIBLE);
			bottomOverlay.setVisibility(View.VISIBLE);
		}
		else
		{
			topOverlay.setVisibility(View.GONE);
			leftOverlay.setVisibility(View.GONE);
			rightOverlay.setVisibility(View.GONE);
			bottomOverlay.setVisibility(View.GONE);
		}

		// Each scale step starts a view change and relays out the model, and clearScaleChanged
		// ends the change.
		if(this.measureManager != null)
		{
			this.measureManager.onViewChangeStarted();
			this.measureManager.refreshLayout();
		}

	}

	@Override
	protected void onSecondPointerDown(MotionEvent event)
	{
		// A second finger begins a pinch: an edge press is cancelled as in onDragEnd, or else the
		// model's current touch is cancelled so the pinch does not edit shapes.
		if(this.longPressActive)
		{
			if(this.handler != null)
				this.handler.removeCallbacks(this.longPressRunnable);

			this.longPressActive = false;

			if(this.measureManager != null)
				this.measureManager.onViewChangeEnded();
		}
		else if(this.inputLocked)
			return;
		else
		{
			this.measureManager.cancelTouch();
		}
	}

	@Override
	protected void onDragMove(MotionEvent event)
	{
		// Moves reach the model only for unlocked, non-edge drags, converted to image coordinates.
		if(!this.longPressActive && ! this.inputLocked)
		{
			Offset now = screenToImage(event.getX(), event.getY());
			this.measureManager.touchMoved(now);
		}
	}

		/**
		 * Created on the first edge press and used to post and remove longPressRunnable; it is
		 * null before then, hence the checks before removeCallbacks.
		 */
		Handler handler;
		Runnable longPressRunnable;

	// returns the on-image coordinates for the on-screen coordinates provided
	// as canvas is rotated -90 when image is rotated +90, both relative to the
	// original bitmap reference orientation
	protected Offset screenToImage(float x, float y)
	{
		// Undoes the camera, then the left rotation, then the flip, in reverse of onDraw's order,
		// and finally divides by densityScale. Example: with bitmap width 4000 rotated left, point
		// (100, 300) becomes (3700, 100) before that division.
		Matrix matrix = getCanvasCamera().getInverseMatrix();

		float v[] = new float[2];
		v[0] = x;
		v[1] = y;

		matrix.mapPoints(v);

		if(this.imageInfo.orientation == ImageOrientation.UIImageOrientationLeft)
		{
			float aux = v[0];
			v[0] = this.image.getWidth() - v[1];
			v[1] = aux;
		}

		if(this.imageInfo.flipped)
		{
			v[0] = this.image.getWidth() - v[0];
			v[1] = this.image.getHeight() - v[1];
		}

		float screenScale = Primitive.densityScale;

		return Offset.of(v[0]/screenScale, v[1]/screenScale);
	}

	// returns the on-screen screen coordinates for the object coordinates provided
	protected Offset imageToScreen(float x, float y)
	{
		// Reverse of screenToImage: density scale, flip, then rotation (x, y) to (y, w - x), then
		// the camera matrix; with densityScale 1, (3700, 100) maps back to (100, 300).
		float screenScale = Primitive.densityScale;

		x *= screenScale;
		y *= screenScale;

		if(this.imageInfo.flipped)
		{
			x = this.image.getWidth() - x;
			y = this.image.getHeight() - y;
		}

		if(this.imageInfo.orientation == ImageOrientation.UIImageOrientationLeft)
		{
			float aux = x;
			x = y;
			y = this.image.getWidth() - aux;
		}

		Matrix matrix = getCanvasCamera().getMatrix();

		float v[] = new float[2];

		v[0] = x;
		v[1] = y;

		matrix.mapPoints(v);

		return Offset.of(v[0], v[1]);
	}

	public MeasuresZoomView(Context context) 
	{
		super(context);
		this.inputLocked = false;

		this.measureManager = null;
		this.extraPrimitives = null;
		this.longPressActive = false;
		this.edgeDirection = ImageOrientation.UIImageOrientationUp;
		this.handler = null;
		this.longPressRunnable = new LongPressRunnable(this);

		initPaint();
	}

	@Override
	protected void onDragStart(MotionEvent event)
	{
			// Edges are tested left, top, right, bottom and the first match wins, so a press in
			// the top-left corner scrolls left.
			Offset touch = Offset.of(event.getX(), event.getY());	

			// a touch near an edge while zoomed in starts scrolling towards that edge
			if(this.topOverlay.getVisibility() == View.VISIBLE && (touch.x < edgeMargin))
			{
				this.edgeDirection = ImageOrientation.UIImageOrientationLeft;
				this.longPressActive = true;
			}
			else if(this.topOverlay.getVisibility() == View.VISIBLE && touch.y < edgeMargin)
			{
				this.edgeDirection = ImageOrientation.UIImageOrientationUp;
				this.longPressActive = true;
			}
			else if(this.topOverlay.getVisibility() == View.VISIBLE && (touch.x > getWidth() - edgeMargin))
			{
				this.edgeDirection = ImageOrientation.UIImageOrientationRight;
				this.longPressActive = true;
			}
			else if(this.topOverlay.getVisibility() == View.VISIBLE && (touch.y > getHeight()-edgeMargin))
			{
				this.edgeDirection = ImageOrientation.UIImageOrientationDown;
				this.longPressActive = true;
			}
			
			// An edge press posts the runnable after longPressDelay milliseconds, records the
			// start time and starts a view change without touching any shape.
			if(this.longPressActive)
			{
				if(this.handler == null) this.handler = new Handler();
				this.handler.postDelayed(this.longPressRunnable, longPressDelay);
				this.pressStartTime = System.currentTimeMillis();

				if(this.measureManager != null)
					this.measureManager.onViewChangeStarted();
			}
			else
			{
				// Otherwise the touch guard decides for the whole gesture: its blocking state is
				// kept in inputLocked, and a blocked press releases the guard at once.
				Offset where = screenToImage(event.getX(), event.getY());
				this.measureManager.touchGuard.update();
				this.inputLocked = measureManager.touchGuard.blocking;

				if(! this.inputLocked)
					this.measureManager.touchBegan(where);
				else this.measureManager.touchGuard.release();
			}
		}

}
