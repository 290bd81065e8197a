/*
 * Reports a fling as next or previous when it travels far enough, fast enough, and more sideways
 * than up or down. onDown returns true so the GestureDetector keeps following the gesture and can
 * deliver onFling; while disabled every fling is left unhandled.
 */
package com.landazo.brainjiggle.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns horizontal flings into next (to the left) and previous (to the right) while enabled.
 */
public class GestureNextPrevListener extends GestureDetector.SimpleOnGestureListener {
	public interface OnGestureNextPrevListener {
		void onGestureNext();
		void onGesturePrevious();
	}

	private OnGestureNextPrevListener listener;
	private boolean enabled = true;
	private int minDistance;
	private int minVelocity;

	public GestureNextPrevListener(Context context, OnGestureNextPrevListener listener) {
		this.listener = listener;
		ViewConfiguration vc = ViewConfiguration.get(context);
		// Twice the touch slop, so short drags do not count as a swipe.
		minDistance = vc.getScaledTouchSlop() * 2;
		minVelocity = vc.getScaledMinimumFlingVelocity();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Without the starting event no distance can be measured.
		if (!enabled || e1 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		// A fling with velocityX 800 and velocityY 900 is rejected as mostly vertical, however far
		// it travels.
		if (Math.abs(dx) < minDistance || Math.abs(velocityX) < minVelocity
				|| Math.abs(velocityX) < Math.abs(velocityY))
			return false;
		if (dx < 0)
			listener.onGestureNext();
		else
			listener.onGesturePrevious();
		return true;
	}
}
