package com.qualenix.utils;

/**
 * An axis-aligned box from (left, top), width by height.
 */
public class BoundingBox {
	public float left;
	public float top;
	public float width;
	public float height;

	public static BoundingBox make(float left, float top, float width, float height) {
		BoundingBox box = new BoundingBox();
		box.left = left;
		box.top = top;
		box.width = width;
		box.height = height;
		return box;
	}

	// Edges included.
	public boolean contains(Offset point) {
		// A negative width or height contains nothing; a zero-size box contains only its corner
		// point.
		return point.x >= left && point.x <= left + width && point.y >= top && point.y <= top + height;
	}
}
