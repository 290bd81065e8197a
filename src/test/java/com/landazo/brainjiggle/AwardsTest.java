/*
 * Robolectric tests that drive the app through Player helpers. The first solves a task and checks
 * that the brain light marks new awards, that tapping the brain shows them one per dialog page,
 * that each adds its points to the score only when shown, and that the Scoreloop achievements list
 * holds them afterwards. The second checks that an award left unseen lights the brain on the next
 * task opened.
 */
package com.landazo.brainjiggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.scoreloop.client.android.ui.AchievementsScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AwardsTest {

	@Test
	public void solvingEarnsAwardsThatTheBrainShowsOneByOneAndTheListKeeps() throws Exception {
		StartActivity sa = Player.start();
		BrainJiggle bj = (BrainJiggle) sa.getApplication();
		ActivityController<TaskActivity> tc = Player.read(Player.openLevel(sa, 0), 0);
		// the screen goes off a moment and comes back
		tc.pause().resume();
		TaskActivity ta = tc.get();
		View light = ta.findViewById(R.id.brainLight);
		assertEquals(View.INVISIBLE, light.getVisibility());
		((EditText) ta.findViewById(R.id.number_input_edit)).setText("9");
		ta.findViewById(R.id.buttonAnswer).performClick();
		assertEquals(View.VISIBLE, light.getVisibility());
		assertTrue(Player.played(bj, R.raw.sound_award));
		// After the wait the latest dialog, opened by the answer, is closed so the brain can be
		// tapped.
		Player.idle(600);
		ShadowDialog.getLatestDialog().dismiss();
		// 100 comes from the solved task alone; awards add their points only when shown.
		assertEquals(100, bj.getScore());

		ta.findViewById(R.id.boilingBrain).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("First step", Player.text(d, R.id.award_text));
		// Showing "First step" adds its 100 points, from 100 to 200.
		assertEquals(200, bj.getScore());
		d.findViewById(R.id.next_button).performClick();
		assertEquals("Flying start", Player.text(d, R.id.award_text));
		assertEquals("Get A for your first puzzle", Player.text(d, R.id.award_descr));
		assertEquals("150", Player.text(d, R.id.award_points));
		assertEquals(350, bj.getScore());
		// The awards button shows only on the last page, where next is gone.
		assertEquals(View.GONE, d.findViewById(R.id.awards_button).getVisibility());
		d.findViewById(R.id.heyzap_button).performClick();
		assertEquals("I got the award \"Flying start\"!", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.next_button).performClick();
		assertEquals("Clean", Player.text(d, R.id.award_text));
		d.findViewById(R.id.next_button).performClick();
		assertEquals("Quick thinker", Player.text(d, R.id.award_text));
		assertEquals(View.GONE, d.findViewById(R.id.next_button).getVisibility());
		assertEquals(View.INVISIBLE, light.getVisibility());
		// The task's 100 plus four awards worth 100, 150, 50 and 250.
		assertEquals(100 + 100 + 150 + 50 + 250, bj.getScore());

		d.findViewById(R.id.awards_button).performClick();
		AchievementsScreenActivity list = Player.follow(ta, AchievementsScreenActivity.class).get();
		// The list screen's content is a ScrollView holding a LinearLayout of TextViews, whose
		// texts are joined with newlines for searching.
		ScrollView scroll = (ScrollView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		LinearLayout items = (LinearLayout) scroll.getChildAt(0);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < items.getChildCount(); i++)
			shown.append(((TextView) items.getChildAt(i)).getText()).append('\n');
		assertTrue(shown.toString(), shown.toString().contains("Flying start\nGet A for your first puzzle (150 points)\n"));
		assertTrue(shown.toString(), shown.toString().contains("Quick thinker\n"));

	}

	@Test
	public void anAwardNotYetShownLightsTheBrainOnTheNextTask() throws Exception {
		StartActivity sa = Player.start();
		BrainJiggle bj = (BrainJiggle) sa.getApplication();
		Player.solve(bj, "level_2/task_2");
		// Solving alone leaves the earned award unseen.
		assertTrue(bj.achieveManager().hasNew());
		TaskActivity ta = Player.read(Player.openLevel(sa, 1), 0).get();
		assertEquals(View.VISIBLE, ta.findViewById(R.id.brainLight).getVisibility());
		assertEquals(View.VISIBLE, ta.findViewById(R.id.strelka).getVisibility());
		// Unseen awards add nothing, so the score stays no higher than the task points.
		assertFalse(bj.getScore() > bj.stateManager().getPoints());
	}
}
