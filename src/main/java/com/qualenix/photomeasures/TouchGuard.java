package com.qualenix.photomeasures;

import android.os.SystemClock;

/**
 * Holds off new drawing touches for a moment after a zoom or an edge scroll, so the fingers that
 * end the view change do not start a shape.
 */
class TouchGuard {
	Boolean blocking = false;
	private long blockedUntil = 0;

	void block(long millis) {
		// Uptime clock, unaffected by wall-clock changes; a new block replaces the old end time
		// rather than extending it.
		blockedUntil = SystemClock.uptimeMillis() + millis;
	}

	void update() {
		blocking = SystemClock.uptimeMillis() < blockedUntil;
	}

	void release() {
		blockedUntil = 0;
		blocking = false;
	}
}
