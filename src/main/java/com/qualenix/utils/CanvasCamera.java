package com.qualenix.utils;

import android.graphics.Matrix;

/**
 * Scale and translation of a zoomable view: a content point p shows on screen at
 * scale * (p + translation).
 */
public class CanvasCamera
{
	private float scale = 1.0f;
	final Offset translation = Offset.of(0.0f, 0.0f);
	private final Matrix matrix = new Matrix();
	private final Matrix inverse = new Matrix();

	public float getScale()
	{
		return this.scale;
	}

	public void setScale(float scale)
	{
		this.scale = scale;
	}

	public void setTranslation(float x, float y)
	{
		this.translation.set(x, y);
	}

	public Matrix getMatrix()
	{
		this.matrix.setTranslate(this.translation.x, this.translation.y);
		// Translation is applied before scaling, so it is in content units: translation 10 at
		// scale 2 moves the content 20 px.
		this.matrix.postScale(this.scale, this.scale);
		return this.matrix;
	}

	public Matrix getInverseMatrix()
	{
		getMatrix().invert(this.inverse);
		return this.inverse;
	}
}
