/*
 * Holds frames that each show for duration milliseconds and picks one by the time elapsed since
 * start; past the total, the last frame stays up.
 */
package com.landazo.brainjiggle.view.boiling;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class FrameAnimation {
	
	protected ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	
	protected int duration; //in millisec
	protected int sumDuration;
	
	public FrameAnimation(int duration) {
		this.duration = duration;
		this.sumDuration = 0;
	}
	
	public void addFrame(Bitmap bitmap) {
		frames.add(bitmap);
		// 13 frames of 40 ms give 520 ms, and getFrame at time 100 returns frame 2.
		sumDuration = frames.size() * duration;
	}
	
	public Bitmap getFrame(long time) {
		if (time > sumDuration) {
			return frames.get(frames.size() - 1);
		} else {
			return frames.get((int)(time / duration));
		}
	}
	
	public Bitmap getFrameAt(int id) {
		return frames.get(id);
	}
	
	public boolean animationEnd(long time) {
		return time >= sumDuration;
	}
	
	public long getDuration() {
		return sumDuration;
	}
	public long getFrameDuration() {
		return duration;
	}
	
	/**
	 * Appends count more copies of the current frame list, sharing the same bitmaps.
	 */
	public void repeatCurrents(int count) {
		int presize = frames.size();
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < presize; j++) {
				frames.add(frames.get(j));
			}
		}
	}
	
	public int size() {
		return frames.size();
	}
}
