/*
 * Callbacks for the start, progress and finish of a timed process.
 */
package com.landazo.brainjiggle.core;

public interface ProgressListener {

	void onProgress(float progress, float max, long elapsed_msec);
	
	void onProgressStart();
	
	void onProgressFinish();
}
