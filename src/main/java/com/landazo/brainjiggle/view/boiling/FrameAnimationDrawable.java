/*
 * Plays one shared FrameAnimation at a pixel position from its own start time, so several copies
 * show the same frames at different phases; reset restarts one for reuse.
 */
package com.landazo.brainjiggle.view.boiling;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class FrameAnimationDrawable {
	
	protected FrameAnimation frameAnimation;
	protected long startTime;
	public int left;
	public int top;
	
	public FrameAnimationDrawable(FrameAnimation frameAnimation, int left, int top, long currentTime) {
		this.frameAnimation = frameAnimation;
		this.left = left;
		this.top = top;
		this.startTime = currentTime;
	}
	
	public void draw(Canvas canvas, Paint paint, long curtime) {
		// Elapsed time picks the frame; paint may be null.
		long tm = curtime - startTime;
		Bitmap b = frameAnimation.getFrame(tm);
		canvas.drawBitmap(b, left, top, paint);
	}
	
	public boolean isEnd(long time) {
		return frameAnimation.animationEnd(time - startTime);
	}
	
	public void reset(long currentTime) {
		startTime = currentTime;
	}
}
