package com.scoreloop.client.android.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Scoreloop online leaderboard and awards service, which can't be reached:
 * it keeps the awarded ids and the last submitted score in this process only.
 */
public class ScoreloopManagerSingleton {
	private static final ScoreloopManagerSingleton instance = new ScoreloopManagerSingleton();

	private AchievementTranslator translator;
	private final List<String> awarded = new ArrayList<String>();
	private Integer score;

	public static ScoreloopManagerSingleton get() {
		return instance;
	}

	public void setAchievementTranslator(AchievementTranslator translator) {
		this.translator = translator;
	}

	AchievementTranslator getAchievementTranslator() {
		return translator;
	}

	public synchronized void achieveAward(String id, boolean showToast, boolean submitNow) {
		if (!awarded.contains(id))
			awarded.add(id);
	}

	synchronized List<String> getAwarded() {
		return new ArrayList<String>(awarded);
	}

	/**
	 * Nothing has to travel anywhere, so the continuation runs at once.
	 */
	public void submitAchievements(Runnable continuation) {
		continuation.run();
	}

	public void submitScore(int score) {
		this.score = score;
	}

	Integer getScore() {
		return score;
	}
}
