/*
 * Contract for an achievement. check() reports whether it is earned, still possible or out of
 * reach, and each helper maps a boolean onto two of those results.
 */
package com.landazo.brainjiggle.core;

public interface Achievement {
	enum CheckResult {
		POSSIBLE, PERFORM, IMPOSSIBLE;
		public static CheckResult possibleImpossible(boolean v) {
			return v ? POSSIBLE : IMPOSSIBLE;
		}
		
		public static CheckResult performPossible(boolean v) {
			return v ? PERFORM : POSSIBLE;
		}
		
		public static CheckResult performImpossible(boolean v) {
			return v ? PERFORM : IMPOSSIBLE;
		}
	};
	
	CheckResult check(AchieveManager achman);
	void setup(AchieveManager achman, boolean chained);
	String description();
	String title();
	String id();
	int points();
}
