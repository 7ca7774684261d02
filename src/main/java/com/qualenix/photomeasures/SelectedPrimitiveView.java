/*
 * Overlay view that draws one shape. onDraw sets Primitive.selectionMode from selectionEnabled so
 * that draw picks handles or plain content, can clear the shared canvas matrix for that call and
 * put it back, and afterwards sets the global mode to the opposite of selectionEnabled. Nothing is
 * drawn while primitive is null.
 */
package com.qualenix.photomeasures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

public class SelectedPrimitiveView extends View
{
	public Primitive primitive = null;
	public Boolean selectionEnabled = true; 
	public Boolean resetMatrix = false;
	private Matrix savedMatrix = new Matrix();
	
	@SuppressLint("InlinedApi")
	public SelectedPrimitiveView(Context context)
	{
		super(context);
	}
	
	@SuppressLint("InlinedApi")
	public SelectedPrimitiveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();
		
		if(primitive != null)
		{
			canvas.drawColor(Color.TRANSPARENT);
			
			Primitive.selectionMode = selectionEnabled;
			
			if(resetMatrix && Primitive.canvasMatrix != null)
			{
				// Matrix.set copies the values, so the shared matrix can be reset and then
				// refilled from this copy.
				savedMatrix.set(Primitive.canvasMatrix);
				Primitive.canvasMatrix.reset();
			}
			
			primitive.draw(canvas);
			
			if(resetMatrix && Primitive.canvasMatrix != null)
			{
				Primitive.canvasMatrix.set(savedMatrix);
			}
			
			Primitive.selectionMode = !selectionEnabled;
		}
		
		canvas.restore();
	}
}
