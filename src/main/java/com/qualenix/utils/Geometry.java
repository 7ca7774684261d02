package com.qualenix.utils;

/**
 * Plane geometry on Offsets.
 */
public class Geometry {
	/**
	 * Distance from p to the nearest point of segment a-b; a segment of length 0 is the point a.
	 */
	public static float distanceToSegment(Offset p, Offset a, Offset b) {
		float lengthSquared = Offset.distanceSquared(a, b);
		// A zero-length segment would make t divide by zero.
		if (lengthSquared == 0) {
			return Offset.distance(p, a);
		}
		// t is the projection of p on a-b, where 0 is a and 1 is b; clamping keeps it on the
		// segment. With a (0,0), b (10,0) and p (15,5), t is 1.5, clamped to 1, giving a distance
		// of about 7.07.
		float t = ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y)) / lengthSquared;
		t = Math.max(0, Math.min(1, t));
		return Offset.distance(p, Offset.of(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y)));
	}
}
