/*
 * Supplies achievement titles and descriptions by identifier, looking each one up in the
 * AchieveManager.
 */
package com.landazo.brainjiggle.services;

import android.content.Context;
import android.content.res.Resources;

import com.scoreloop.client.android.ui.AchievementTranslator;
import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.Achievement;
import com.landazo.brainjiggle.core.Utils;

//used to integrate with Scoreloop sdk
public class AchieveTranslator implements AchievementTranslator {
	AchieveManager manager;
	
	public AchieveTranslator(AchieveManager manager) {
		this.manager = manager;
	}
	@Override
	public String getTitle(String identifier) {
		Achievement a = manager.getAchive(identifier);
		return a.title();
	}

	@Override
	public String getDescription(String identifier) {
		Achievement a = manager.getAchive(identifier);
		Context c = manager.stateManager().getContext();
		Utils.checkLocaleChange(c);
		Resources r = c.getResources();
		// Appends the points in brackets: for description D worth 10 points it returns D, a space,
		// an opening bracket, 10, the award_points string and a closing bracket.
		return a.description() + " (" + a.points() + " " + r.getString(R.string.award_points) + ")";
	}
}
