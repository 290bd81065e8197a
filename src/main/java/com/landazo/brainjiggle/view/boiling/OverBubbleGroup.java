/*
 * Keeps a changing set of surface bubble animations that all share one 13-frame FrameAnimation.
 * live, called on each simulation step, may start a new bubble, with a chance that falls as the
 * live count rises from sizeFrom toward sizeTo. draw plays each bubble on the current surface line
 * and moves finished ones into cache, which getBubble reuses before creating new ones. Positions
 * come from BoilingBrain's l2gX and l2gY, so the brain's bounds must be set before construction.
 */
package com.landazo.brainjiggle.view.boiling;

import android.content.res.Resources;
import android.graphics.Canvas;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

public class OverBubbleGroup {
	long lastTime = 0;
	LinkedList<FrameAnimationDrawable> overb; 
	LinkedList<FrameAnimationDrawable> cache;
	Random random;
	int sizeFrom;
	int sizeTo;
	float radius;
	int duration;
	FrameAnimation fa;
	
	private final BoilingBrain boilingBrain;
		
	public OverBubbleGroup(BoilingBrain boilingBrain, int sizeFrom, int sizeTo, float radius, int duration) {
		this.boilingBrain = boilingBrain;
		
		overb = new LinkedList<FrameAnimationDrawable>();
		cache = new LinkedList<FrameAnimationDrawable>();
		

		// With sizeTo 0 or less nothing is set up, and live never adds because the list can't be
		// below sizeTo.
		if (sizeTo > 0) {
		random = new Random();
		
		this.sizeFrom = sizeFrom;
		this.sizeTo = sizeTo;
		this.radius = radius;
		this.duration = duration;
		fa = new FrameAnimation(duration);
		
		// Frames are 2 × radius of the width wide and radius of the height tall; radius 0.055 on
		// 500 × 400 gives 55 × 22.
		int width = Math.round(2 * this.radius * this.boilingBrain.content.getBounds().width());
		int height = Math.round(this.radius * this.boilingBrain.content.getBounds().height());
		
		Resources res = this.boilingBrain.context.getResources();
		
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0000), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0001), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0002), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0003), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0004), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0005), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0006), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0007), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0008), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0009), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0010), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0011), width, height));
		fa.addFrame(Utils.resize(res.getDrawable(R.drawable.bubble_0012), width, height));
		}	
	}
	
	void live(long currentTime) {
		
		if (overb.size() < sizeTo) {
			float p;
			
			// Below sizeFrom the integer division gives at least 1, so a bubble is always added;
			// e.g. sizeFrom 10 with 4 live gives 2.
			if (sizeFrom > overb.size()) {
				p = sizeFrom / (overb.size() + 1);
			} else if (sizeFrom < sizeTo) {
				// Between the bounds p falls linearly from 0.5 toward 0: sizeFrom 10, sizeTo 20
				// and 15 live give 0.25.
				p = (1 - ((float)overb.size() - sizeFrom) / (sizeTo - sizeFrom)) / 2.f;
			} else
				p = 0;
			
			float s = random.nextFloat();
			if (s <= p) {
				float x = random.nextFloat();		
				
				overb.add(getBubble(x, currentTime));
				lastTime = currentTime;
			}
		}
	}
	
	FrameAnimationDrawable getBubble(float x, long currentTime) {
		FrameAnimationDrawable fad;
		if (cache.size() > 0) {
			fad = cache.poll();
			// A reused bubble gets a new left and start time; its top is set in draw.
			fad.left = boilingBrain.l2gX(x - radius);
			fad.reset(currentTime);
		} else
			fad = createOverBubble(x, radius,currentTime, duration);	
		
		return fad;
	}
	
	private FrameAnimationDrawable createOverBubble(float x, float r, long currentTime, int duration) {
		int left = boilingBrain.l2gX(x - r);
		// The top sits radius above the surface and the frame is radius tall, so its bottom rests
		// on the surface line.
		int top = boilingBrain.l2gY(boilingBrain.getFillLevel() + r);
		return new FrameAnimationDrawable(fa, left, top, currentTime);
	}
	
	public void draw(Canvas canvas, long currentTime) {
		
		
		
		Iterator<FrameAnimationDrawable> it = overb.iterator();
		// Recomputed each frame so bubbles follow changes made by setFillLevel.
		int top = boilingBrain.l2gY(radius + boilingBrain.getFillLevel()) + 1;
		while (it.hasNext()) {
			FrameAnimationDrawable fad = it.next();
			// Finished animations move to cache for getBubble to reuse.
			if (fad.isEnd(currentTime)) {
				it.remove();
				cache.add(fad);
			} else {
				fad.top = top;
				fad.draw(canvas, null, currentTime);
			}
		}
	}
	
}
