/*
 * Tests `TaskState`'s points, grades and statuses, and `StateManager`'s totals, sessions and
 * reload from the database. `state` fetches user 0's state for a task path and makes it current
 * before the test logs anything.
 */
package com.landazo.brainjiggle.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.landazo.brainjiggle.BrainJiggle;
import com.landazo.brainjiggle.data.Session;
import com.landazo.brainjiggle.data.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskStateTest {
	StateManager sm;

	@Before
	public void load() {
		BrainJiggle bj = (BrainJiggle) RuntimeEnvironment.getApplication();
		bj.tasksStorage().preload();
		sm = new StateManager(bj, new Handler());
		sm.load();
	}

	TaskState state(String path) {
		TaskState s = sm.getTaskState(sm.stateDb().getTask(path).id, 0);
		sm.setCurrentState(s);
		return s;
	}

	@Test
	public void pointsFallWithErrorsAndTheHintAndSetTheGrade() {
		TaskState perfect = state("level_2/task_1");
		// An untouched level 2 task with a hint is worth 80 for the solution, 100 for attempts and
		// 20 for the hint, 200 in all.
		assertEquals(80 + 100 + 20, perfect.points());
		assertEquals(Grade.A, perfect.getGrade());

		TaskState s = state("level_1/task_1");
		s.show();
		for (int i = 0; i < 3; i++)
			s.addError();
		// Three errors take 5 each off 50, leaving 35 attempt points.
		assertEquals(35, s.attemptsPoints());
		assertEquals(Grade.B, s.getGrade());
		assertTrue(s.useHint());
		// The hint can be used only once; the second call returns false.
		assertFalse(s.useHint());
		for (int i = 0; i < 9; i++)
			s.addError();
		// Twelve errors would take 60 off 50, but attempt points stop at 0. Only the 40 solution
		// points remain, and the grade falls to F.
		assertEquals(0, s.attemptsPoints());
		assertEquals(40, s.points());
		assertEquals(Grade.F, s.getGrade());
		s.solve();
		s.addError();
		// Errors logged after the solve still add to the count.
		assertEquals(12, s.errorCount());

		// a task without a hint gets the hint's share as solution points
		TaskState noHint = state("level_1/task_2");
		// Without a hint, the solution is worth 40 + 10 = 50.
		assertEquals(50, noHint.solutionPoints());
		assertEquals(0, noHint.hintPoints());
		assertEquals(Grade.A, noHint.getGrade());
	}

	@Test
	public void aSkipDoesNotHideAnErrorAndASolvedTaskStaysSolved() {
		TaskState s = state("level_3/task_2");
		s.show();
		s.addError();
		s.skip();
		assertEquals(Status.SKIP, s.getStatus());
		// The skip is the status shown, but the earlier error stays the task's meaning status.
		assertEquals(Status.ERROR, s.getMeaningStatus());
		s.show();
		s.solve();
		s.show();
		// Once solved, a later skip leaves the status SOLVED.
		s.skip();
		assertEquals(Status.SOLVED, s.getStatus());
	}

	@Test
	public void solvingAddsToScoreAndLevelCounts() {
		// With nothing graded yet there is no average grade.
		assertNull(sm.avgGrade());
		TaskState a = state("level_2/task_1");
		a.show();
		a.solve();
		TaskState b = state("level_4/task_2");
		b.show();
		b.addError();
		b.solve();
		assertEquals(a.points() + b.points(), sm.getPoints());
		assertEquals(2, sm.getSolvedCount());
		assertEquals(1, sm.getLevelSolvedCount(4));
		assertEquals(2, sm.getStartedLevelsCount());
		assertEquals(4, sm.getMaxSolvedLevel());
		assertEquals(Grade.get((Grade.A.points + b.getGrade().points) / 2), sm.avgGrade());
		// another player's solve of the same task adds nothing
		TaskState again = sm.getTaskState(a.getTaskId(), sm.stateDb().getNewUserId(a.getTaskId()));
		again.show();
		again.solve();
		assertEquals(2, sm.getSolvedCount());
		// a new StateManager finds the same from the database
		StateManager reloaded = new StateManager(sm.getContext(), new Handler());
		reloaded.load();
		assertEquals(sm.getPoints(), reloaded.getPoints());
		assertEquals(Status.SOLVED, reloaded.getTaskState(b.getTaskId(), 0).getStatus());
		assertEquals(1, reloaded.getTaskState(b.getTaskId(), 0).errorCount());
	}

	@Test
	public void aBreakOfOverAnHourStartsANewSession() {
		TaskState s = state("level_1/task_3");
		s.show();
		Session first = sm.getSession();
		s.skip();
		first.activeTime = 5000;
		// Five seconds of activity and an end moved two hours back make the next show see a break
		// of over an hour.
		first.timeTo -= 2 * 3600000;
		s.show();
		assertTrue(sm.getSession() != first);
		// The closed session's 5000 ms stay in the game time.
		assertTrue(sm.getGameTime() >= 5000);
		Session second = sm.getSession();
		s.skip();
		s.show();
		assertTrue(sm.getSession() == second);
		// resuming a running session keeps the time it ran
		Session running = new Session(0);
		running.resume(0);
		// A second resume of a running session keeps the 1000 ms it has run since 0.
		running.resume(1000);
		assertEquals(1000, running.activeTime(1000));
	}
}
