package com.landazo.brainjiggle.view;

import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Shared view animations.
 */
public class Animations {
	/**
	 * A short side to side shake whose swing grows with the view's width.
	 */
	public static Animation getJiggle(int width) {
		// The swing is 3% of the width and never under 2 px: a 200 px view swings 6 px, and a view
		// not yet laid out still swings 2 px.
		float swing = Math.max(2, width * 0.03f);
		Animation anim = new TranslateAnimation(-swing, swing, 0, 0);
		anim.setDuration(250);
		// One full cycle, left, right and back, in 250 ms.
		anim.setInterpolator(new CycleInterpolator(1));
		return anim;
	}
}
