/*
 * Checks the award rules by building the state and award managers on the main-looper handler, as
 * the game does, then playing tasks directly through `TaskState`. `reload` rebuilds both managers
 * over the same database, so awards earned earlier come back as achieved or pending. `earned`
 * collects the id of each fired award, with the package prefix cut off, in firing order.
 */
package com.landazo.brainjiggle.achieves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.landazo.brainjiggle.BrainJiggle;
import com.landazo.brainjiggle.core.AchieveManager;
import com.landazo.brainjiggle.core.Achievement;
import com.landazo.brainjiggle.core.OnScoreChangeListener;
import com.landazo.brainjiggle.core.StateManager;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.AwardStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Each award's rule, checked through the managers as the game loads them.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievesTest {
	BrainJiggle bj = (BrainJiggle) RuntimeEnvironment.getApplication();
	Handler handler = new Handler(Looper.getMainLooper());
	StateManager sm;
	AchieveManager am;
	List<String> earned = new ArrayList<String>();

	@Before
	public void load() {
		// The task storage is preloaded before any state manager is built.
		bj.tasksStorage().preload();
		reload();
	}

	void reload() {
		// The state manager is loaded before the award manager is initialised with it, and both
		// listeners are attached before the awards are loaded.
		sm = new StateManager(bj, handler);
		sm.load();
		am = new AchieveManager(handler);
		am.init(sm);
		am.setOnScoreChangeListener(new OnScoreChangeListener() {
			public void onScoreChanged(int newScore) {
			}
		});
		am.addOnAchiveListener(new AchieveManager.OnAchiveListener() {
			public boolean onAchive(Achievement a) {
				earned.add(a.id().substring("com.landazo.brainjiggle.".length()));
				return false;
			}
		});
		AchivesLoader.load(am, bj);
	}

	TaskState play(String path, int errors, boolean hint, boolean solve) {
		// Takes user 0's state for the task and makes it current before anything is logged.
		TaskState s = sm.getTaskState(sm.stateDb().getTask(path).id, 0);
		sm.setCurrentState(s);
		s.show();
		// Logs in the order the task screen does: show, then errors, then an optional hint, then a
		// solve or a skip.
		for (int i = 0; i < errors; i++)
			s.addError();
		if (hint)
			s.useHint();
		if (solve)
			s.solve();
		else
			s.skip();
		return s;
	}

	AwardStatus status(int awardId) {
		return sm.stateDb().getAwardStatus(0, awardId);
	}

	@Test
	public void theFirstSolveIsJudgedByItsGradeAndPendingAwardsSurviveAReload() {
		play("level_1/task_1", 3, false, true);
		// Three errors give grade B, so of the two first-grade awards only `grade_first_b` fires.
		assertEquals(List.of("solved_1", "grade_first_b", "time_solved_30s"), earned);
		// the first solve counts whatever its grade; the grade that did not match is dropped for good
		assertEquals(AwardStatus.PERFORMED, status(0));
		assertEquals(AwardStatus.IMPOSSIBLE, status(1));
		assertEquals(AwardStatus.PERFORMED, status(2));

		earned.clear();
		reload();
		// After a reload, awards that were earned but never shown are still pending and come out
		// in the order they fired.
		assertTrue(am.hasNew());
		assertEquals("com.landazo.brainjiggle.solved_1", am.pop().id());
		assertEquals("com.landazo.brainjiggle.grade_first_b", am.pop().id());
		// The award points survive a second reload unchanged.
		assertEquals(225, am.points());
		reload();
		assertEquals(225, am.points());
		assertEquals(2, am.getAchievedCount());
		// Two pops leave `getAchievedCount` at 2 while `time_solved_30s` still waits to be shown.
		assertEquals("com.landazo.brainjiggle.time_solved_30s", am.pop().id());
		assertFalse(am.hasNew());
		earned.clear();
		play("level_1/task_2", 0, false, true);
		// Awards tied to the first solve do not fire on a later solve.
		assertFalse(earned.toString(), earned.contains("grade_first_b") || earned.contains("solved_1") || earned.contains("grade_first_a"));
	}

	@Test
	public void countsOfSolvedTasksLevelsAndCleanRunsFireAtTheirThresholds() {
		for (int i = 1; i <= 5; i++)
			play("level_1/task_" + i, 0, false, true);
		// Five clean solves in level 1 cross the 1, 3 and 5 thresholds and complete the level.
		assertEquals(List.of("solved_1", "grade_first_a", "error_no_1", "time_solved_30s", "solved_set_3", "error_no_3",
				"solved_level", "solved_set_5", "error_no_5", "hint_no_3"), earned);
		earned.clear();
		play("level_3/task_1", 0, false, true);
		// Solving in level 3 with level 2 untouched fires `ambitions`.
		assertEquals(List.of("ambitions"), earned);
		earned.clear();
		play("level_2/task_1", 1, false, true);
		for (int l = 4; l <= 10; l++)
			play("level_" + l + "/task_1", 0, true, true);
		// clean solves and unused hints are counted in all, not in a row
		assertEquals(List.of("hint_no_5", "solved_10", "solved_set_10", "error_no_10", "solved_every_level"), earned);
	}

	@Test
	public void errorsOnOneTaskAndHintsUsedCountExactly() {
		play("level_1/task_1", 4, false, false);
		// Four errors on one task are not enough; `error_5` needs five on a single task, and ten
		// errors fire `error_10`.
		assertFalse(earned.contains("error_5"));
		play("level_1/task_2", 5, false, false);
		assertEquals(List.of("error_5"), earned);
		play("level_1/task_3", 10, false, false);
		assertEquals(List.of("error_5", "error_10"), earned);
		earned.clear();
		for (int l = 1; l <= 10; l++)
			play("level_" + l + "/task_" + (l == 1 ? 5 : 1), 0, true, false);
		assertEquals(List.of("hint_10"), earned);
	}

	@Test
	public void timeAwardsFireWhileTheTaskStaysOpen() {
		TaskState slow = play("level_2/task_1", 0, false, false);
		sm.setCurrentState(slow);
		slow.show();
		// the player has been thinking for 20 minutes already
		long shown = ReflectionHelpers.getField(slow, "lastShowTime");
		// Moves the showing's start 20 minutes back and adds 61 minutes to the session. It then
		// advances the looper by 62 minutes so that the timed checks run.
		ReflectionHelpers.setField(slow, "lastShowTime", shown - 20 * 60000);
		sm.getSession().activeTime += 61 * 60000;
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(62));
		assertTrue(earned.toString(), earned.containsAll(List.of("time_one_20m", "time_session_30m", "time_session_60m", "time_game_1h")));
		// 20 minutes on one task and 61 in the session reach the 20 m, 30 m and 60 m marks, but
		// not 40 m on one task or 90 m in the session.
		assertFalse(earned.toString(), earned.contains("time_one_40m") || earned.contains("time_session_90m"));
		earned.clear();
		slow.solve();
		// After that long on screen, the solve is too slow for `time_solved_30s`.
		assertFalse(earned.contains("time_solved_30s"));
	}
}
