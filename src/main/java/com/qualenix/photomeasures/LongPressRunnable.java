package com.qualenix.photomeasures;

import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.CanvasCamera;
import com.qualenix.utils.ImageOrientation;

/**
 * One edge-scroll step: pans the zoomed image toward the pressed edge, then posts itself again
 * until the view removes it. Steps grow the longer the edge is held.
 */
class LongPressRunnable implements Runnable {
	final MeasuresZoomView view;

	LongPressRunnable(MeasuresZoomView view) {
		this.view = view;
	}

	@Override
	public void run() {
		CanvasCamera camera = view.getCanvasCamera();
		float held = System.currentTimeMillis() - view.pressStartTime;
		// The step starts at 2 dp, grows 1 px per 50 ms held and is capped at 20 dp; for example,
		// 500 ms held gives 2 dp plus 10 px. Dividing by the camera scale keeps the on-screen
		// speed the same at any zoom.
		float step = Math.min(AppContextHolder.dpToPixels(20), AppContextHolder.dpToPixels(2) + held / 50.0f) / camera.getScale();
		if (view.edgeDirection == ImageOrientation.UIImageOrientationLeft) {
			view.imageOffset.x += step;
		} else if (view.edgeDirection == ImageOrientation.UIImageOrientationRight) {
			view.imageOffset.x -= step;
		} else if (view.edgeDirection == ImageOrientation.UIImageOrientationUp) {
			view.imageOffset.y += step;
		} else {
			view.imageOffset.y -= step;
		}
		view.clampCamera();
		if (view.measureManager != null) {
			view.measureManager.refreshLayout();
		}
		view.invalidate();
		// Reposts forever; scrolling stops only when the view removes this callback.
		view.handler.postDelayed(this, MeasuresZoomView.longPressDelay);
	}
}
