package com.qualenix.utils;

import android.graphics.Matrix;
import android.view.View;

/**
 * A point or vector with float coordinates. Instance operations change this offset in place;
 * the static ones leave their arguments alone.
 */
public class Offset {
	public float x;
	public float y;

	private Offset(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * This is a separate copy: later changes to either offset do not reach the other.
	 */
	public Offset(Offset other) {
		this(other.x, other.y);
	}

	public static Offset of(float x, float y) {
		return new Offset(x, y);
	}

	// The view's position in its parent.
	public static Offset of(View view) {
		return new Offset(view.getX(), view.getY());
	}

	// The view's position in its window.
	public static Offset positionOf(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates are whole pixels, so this point never has a fraction.
		return new Offset(at[0], at[1]);
	}

	//----------------------------------------------------------------------------------------------

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void copyFrom(Offset other) {
		set(other.x, other.y);
	}

	public void add(Offset other) {
		add(other.x, other.y);
	}

	public void add(float dx, float dy) {
		x += dx;
		y += dy;
	}

	public void subtract(float dx, float dy) {
		x -= dx;
		y -= dy;
	}

	public void scale(float sx, float sy) {
		x *= sx;
		y *= sy;
	}

	/**
	 * There is no check for zero: a zero divisor gives infinity, or NaN for 0/0.
	 */
	public void divide(float dx, float dy) {
		x /= dx;
		y /= dy;
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y);
	}

	// To length 1; a zero vector stays zero.
	public void normalize() {
		float len = length();
		if (len > 0) {
			divide(len, len);
		}
	}

	// Maps the point through the matrix; a null matrix (none set yet) leaves it as it is.
	public void transform(Matrix matrix) {
		if (matrix == null) {
			return;
		}
		// mapPoints works on an array, so the point goes through a two-element array and back.
		float[] pts = { x, y };
		matrix.mapPoints(pts);
		set(pts[0], pts[1]);
	}

	//----------------------------------------------------------------------------------------------

	public static Offset add(Offset a, Offset b) {
		return new Offset(a.x + b.x, a.y + b.y);
	}

	public static Offset subtract(Offset a, Offset b) {
		return new Offset(a.x - b.x, a.y - b.y);
	}

	public static float dot(Offset a, Offset b) {
		return a.x * b.x + a.y * b.y;
	}

	/**
	 * This is kept squared so that distances can be compared without a square root.
	 */
	public static float distanceSquared(Offset a, Offset b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		return dx * dx + dy * dy;
	}

	public static float distance(Offset a, Offset b) {
		return (float) Math.sqrt(distanceSquared(a, b));
	}

	public static boolean segmentsIntersect(Offset a0, Offset a1, Offset b0, Offset b1) {
		return intersection(a0, a1, b0, b1, null);
	}

	/**
	 * Whether segment a0-a1 crosses segment b0-b1 (ends included). Only when they cross is the
	 * crossing point written to out (if out is not null); otherwise out keeps its value.
	 * Parallel segments do not cross.
	 */
	public static boolean intersection(Offset a0, Offset a1, Offset b0, Offset b1, Offset out) {
		float rx = a1.x - a0.x, ry = a1.y - a0.y;
		float sx = b1.x - b0.x, sy = b1.y - b0.y;
		// d is the cross product of the two directions. Zero means they are parallel or collinear,
		// including when a segment has zero length.
		float d = rx * sy - ry * sx;
		if (d == 0) {
			return false;
		}
		float qx = b0.x - a0.x, qy = b0.y - a0.y;
		// t and u are positions along a and b, from 0 at the start to 1 at the end. For example,
		// a=(0,0)-(2,0) and b=(1,-1)-(1,1) give d=4, t=0.5 and u=0.5, so they cross at (1,0).
		float t = (qx * sy - qy * sx) / d;
		float u = (qx * ry - qy * rx) / d;
		if (t < 0 || t > 1 || u < 0 || u > 1) {
			return false;
		}
		if (out != null) {
			out.set(a0.x + t * rx, a0.y + t * ry);
		}
		return true;
	}
}
