/*
 * Callback that receives the new total score after points are added.
 */
package com.landazo.brainjiggle.core;

public interface OnScoreChangeListener {
	void onScoreChanged(int newScore);
}
