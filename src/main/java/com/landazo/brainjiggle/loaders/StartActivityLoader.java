/*
 * Runs three boilingBrain steps of the StartActivity in a fixed order: findFillEdge,
 * fillUpBubbleCache, then loadOverBubbles.
 */
package com.landazo.brainjiggle.loaders;

import com.landazo.brainjiggle.StartActivity;

public class StartActivityLoader implements Runnable {
	StartActivity sa;
	
	public StartActivityLoader(StartActivity sa) {
		this.sa = sa;
	}
	
	@Override
	public void run() {
		sa.boilingBrain.findFillEdge();
		sa.boilingBrain.fillUpBubbleCache();
		sa.boilingBrain.loadOverBubbles();
	}
}
