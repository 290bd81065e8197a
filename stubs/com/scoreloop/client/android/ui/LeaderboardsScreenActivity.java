package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the Scoreloop leaderboard screen: shows the score last submitted in this process.
 */
public class LeaderboardsScreenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView score = new TextView(this);
		score.setPadding(16, 16, 16, 16);
		Integer value = ScoreloopManagerSingleton.get().getScore();
		score.setText(value == null ? "-" : String.valueOf(value));
		setContentView(score);
	}
}
