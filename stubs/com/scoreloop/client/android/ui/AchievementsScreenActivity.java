package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Stand-in for the Scoreloop awards screen: lists the awards given in this process, each with
 * the title and description the game's translator gives.
 */
public class AchievementsScreenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		ScoreloopManagerSingleton sm = ScoreloopManagerSingleton.get();
		AchievementTranslator translator = sm.getAchievementTranslator();
		if (translator != null) {
			for (String id : sm.getAwarded()) {
				TextView item = new TextView(this);
				item.setPadding(16, 16, 16, 16);
				item.setText(translator.getTitle(id) + "\n" + translator.getDescription(id));
				list.addView(item);
			}
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}
}
