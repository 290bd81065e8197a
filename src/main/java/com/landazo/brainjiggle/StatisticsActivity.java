/*
 * Statistics screen that reads solved tasks, play time, score, achievement counts and average
 * grade from the application's managers and shows them in labels with the app typeface. If the
 * application data isn't loaded, it finishes before inflating its layout. It also opens the
 * leaderboard screen on request and adds an ad banner when the app isn't unlocked.
 */
package com.landazo.brainjiggle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.landazo.brainjiggle.core.Grade;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.view.CustomTextView;
import com.landazo.brainjiggle.view.TimerView;

public class StatisticsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		
		Utils.checkLocaleChange(this);
		
		BrainJiggle app = (BrainJiggle)this.getApplication();
		// Without loaded data the layout is never inflated and no manager is read.
		if(!app.isLoaded())
		{
			finish();
		} else {		
			this.setContentView(R.layout.stat);
					
			int solved = app.stateManager().getSolvedCount();
			long gameTime = app.stateManager().getGameTime();
	
			long total = app.achieveManager().getTotalCount();
			int achived = app.achieveManager().getAchievedCount();
					
			CustomTextView title = (CustomTextView)findViewById(R.id.statistics_title);
			title.setTypeface(Utils.getTypeface(this));	
					
			CustomTextView tmpCT;
			
			CustomTextView tts = (CustomTextView)findViewById(R.id.tasks_solved_title);
			tts.setTypeface(Utils.getTypeface(this));
			
			tmpCT = (CustomTextView)findViewById(R.id.tasks_solved);
			tmpCT.setTypeface(Utils.getTypeface(this));
			// Shown as solved over total, for example 12/40.
			tmpCT.setText(String.valueOf(solved) + "/" + String.valueOf(app.stateManager().getTasksCount()));
						
			tmpCT = (CustomTextView)findViewById(R.id.score_title);
			tmpCT.setTypeface(Utils.getTypeface(this));
			
			tmpCT = (CustomTextView)findViewById(R.id.score);
			tmpCT.setTypeface(Utils.getTypeface(this));
			tmpCT.setText(String.valueOf(app.getScore()));									
						
			tmpCT = (CustomTextView)findViewById(R.id.time_title);
			tmpCT.setTypeface(Utils.getTypeface(this));
						
			tmpCT = (CustomTextView)findViewById(R.id.time);
			tmpCT.setTypeface(Utils.getTypeface(this));
			// Total game time formatted as hours, minutes and seconds.
			tmpCT.setText(TimerView.formatTime(TimerView.Format.HHMMSS, gameTime));
			
			tmpCT = (CustomTextView)findViewById(R.id.awards_title);
			tmpCT.setTypeface(Utils.getTypeface(this));
			
			tmpCT = (CustomTextView)findViewById(R.id.award_count);
			tmpCT.setTypeface(Utils.getTypeface(this));
			// Achieved count over total, for example 3/20.
			tmpCT.setText(achived + "/" + total);
			
			tmpCT = (CustomTextView)findViewById(R.id.avg_grade_label);
			tmpCT.setTypeface(Utils.getTypeface(this));
			
			tmpCT = (CustomTextView)findViewById(R.id.avg_grade);
			tmpCT.setTypeface(Utils.getTypeface(this));
			
			Grade g = app.stateManager().avgGrade();
			
			// With no average grade, a dash in a fixed fill color is shown and the label keeps its
			// layout color; otherwise both take the grade's color.
			if (g != null) {
				tmpCT.setText(g.toString());
				tmpCT.setFillColor(g.color);
				((CustomTextView)findViewById(R.id.avg_grade_label)).setFillColor(g.color);
			} else {
				tmpCT.setText("-");
				tmpCT.setFillColor(0xffffffff);
			}
			
			// The leaderboard opens without a request code, so nothing is handled when it returns.
			findViewById(R.id.leaderboard_button).setOnClickListener(new View.OnClickListener() {						
				public void onClick(View v) {
					Intent intent = new Intent(StatisticsActivity.this, LeaderboardsScreenActivity.class);
					getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			    	startActivity(intent);					
				}
			});
			// Locked installs get an ad banner filling the banner container.
			if(!app.isUnlocked())
			{
				View banner = new MobclixMMABannerXLAdView(this);
	    		ViewGroup bannerContainer = (ViewGroup) findViewById(R.id.banner_adview);
	    		bannerContainer.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			}
		}
	}
}
