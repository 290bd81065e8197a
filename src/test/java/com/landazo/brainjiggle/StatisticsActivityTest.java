/*
 * Robolectric tests of the statistics screen. One test opens it from the start screen before and
 * after a level is played, then checks the figures it shows and the score it hands to the
 * leaderboard. Another checks that it closes at once when the app has not loaded. A third checks
 * the state database's game-time and session sums and the timer's two text formats. Each test
 * builds its own activities or database, and `Player` helpers do the navigation.
 */
package com.landazo.brainjiggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.landazo.brainjiggle.core.Grade;
import com.landazo.brainjiggle.data.Session;
import com.landazo.brainjiggle.data.StateDb;
import com.landazo.brainjiggle.data.Status;
import com.landazo.brainjiggle.view.CustomTextView;
import com.landazo.brainjiggle.view.TimerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

	/**
	 * Reads the private `fill` Paint of the view with this id by reflection and returns its
	 * colour. The view must have a field of that name, or `getField` fails.
	 */
	static int fill(Activity a, int id) {
		android.graphics.Paint p = ReflectionHelpers.getField(a.findViewById(id), "fill");
		return p.getColor();
	}

	@Test
	public void statisticsShowThePlayAndTheLeaderboardTheLastScore() throws Exception {
		StartActivity sa = Player.start();
		BrainJiggle bj = (BrainJiggle) sa.getApplication();
		sa.findViewById(R.id.button_statistics).performClick();
		StatisticsActivity before = Player.follow(sa, StatisticsActivity.class).get();
		assertEquals("-", Player.text(before, R.id.avg_grade));
		assertEquals("0/50", Player.text(before, R.id.tasks_solved));
		// Delivers `RESULT_OK` for the statistics screen back to the start screen, which also
		// takes that start off the shadow's queue, so the next lookup finds the level screen.
		shadowOf(sa).receiveResult(shadowOf(sa).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		// a level is played: one task solved, then back on the level the score goes out
		LevelActivity la = Player.openLevel(sa, 0);
		la.findViewById(R.id.button_read).performClick();
		Player.waitFor(() -> shadowOf(la).peekNextStartedActivity() != null);
		Intent read = shadowOf(la).getNextStartedActivityForResult().intent;
		// Both tasks are solved straight through the state manager, and the result of the read is
		// then delivered as a solve.
		Player.solve(bj, "level_1/task_1");
		Player.solve(bj, "level_1/task_2");
		shadowOf(la).receiveResult(read, TaskActivity.RESULT_CODE_SOLVED, null);
		// Takes the award earned by these solves off the manager's pending list, so it no longer
		// waits to be shown.
		bj.achieveManager().pop();
		shadowOf(sa).receiveResult(shadowOf(sa).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		sa.findViewById(R.id.button_statistics).performClick();
		StatisticsActivity stat = Player.follow(sa, StatisticsActivity.class).get();
		assertEquals("2/50", Player.text(stat, R.id.tasks_solved));
		assertEquals(String.valueOf(bj.getScore()), Player.text(stat, R.id.score));
		// The level handed over 200 before the award was shown, and the award adds to the score,
		// so the total ends above 200.
		assertTrue(bj.getScore() > 200);
		assertEquals("1/37", Player.text(stat, R.id.award_count));
		assertEquals("00:00:00", Player.text(stat, R.id.time));
		assertEquals("A", Player.text(stat, R.id.avg_grade));
		assertEquals(Grade.A.color, fill(stat, R.id.avg_grade));
		assertEquals(Grade.A.color, fill(stat, R.id.avg_grade_label));

		stat.findViewById(R.id.leaderboard_button).performClick();
		LeaderboardsScreenActivity board = Player.follow(stat, LeaderboardsScreenActivity.class).get();
		TextView shown = (TextView) ((android.view.ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
		// the score handed over when the level got its result, before the award was shown
		assertEquals(String.valueOf(200), shown.getText().toString());
	}

	@Test
	public void theScreenClosesBeforeTheAppHasLoaded() {
		StatisticsActivity stat = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
		assertTrue(stat.isFinishing());
	}

	@Test
	public void gameTimeAddsClosedShowingsAndTheSessionEndsAfterAnHourAway() {
		StateDb db = new StateDb(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		// `t0` lies 2 h 30 s before `now`, so an idle gap of well over an hour splits the two
		// showings.
		long t0 = now - 2 * 3600000 - 30000;
		db.insert(1, 0, Status.SHOW, t0);
		db.insert(1, 0, Status.SKIP, t0 + 10000);
		db.insert(2, 0, Status.SHOW, now - 30000);
		db.insert(2, 0, Status.SOLVED, now - 10000);
		// Game time adds both closed showings: 10000 ms for task 1 and 20000 ms for task 2 give
		// 30000. The current session starts at the second SHOW and holds only its 20000 ms.
		assertEquals(30000, db.getGameTime());
		Session s = db.getCurrentSession();
		assertEquals(now - 30000, s.timeFrom);
		assertEquals(20000, s.activeTime);
		// 100000000 ms is 100000 s, which is 27 h 46 min 40 s. In the minutes form that is 1666
		// minutes, too many for three digits, so the text stops at 999:59.
		assertEquals("27:46:40", TimerView.formatTime(TimerView.Format.HHMMSS, 100000000L));
		assertEquals("999:59", TimerView.formatTime(TimerView.Format.MMMSS, 100000000L));
	}
}
