package com.scoreloop.client.android.ui;

/**
 * Stand-in for the Scoreloop SDK's award text source: the game names each award's texts.
 */
public interface AchievementTranslator {
	String getTitle(String identifier);

	String getDescription(String identifier);
}
