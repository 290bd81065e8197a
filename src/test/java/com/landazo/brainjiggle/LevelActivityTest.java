/*
 * Robolectric tests of the level screen: swipes wrap around its five task pages, reading a task
 * blocks swipes and opens TaskActivity, Next after a task moves to the next unsolved one and
 * refreshes scores, dot colours and backgrounds, a saved instance state rebuilds the level, and
 * LevelIterator keeps to its bounds and skips by status. Player.fling(la, 300, 50) swipes right to
 * left and moves to the next page; fling(la, 50, 300) moves to the previous one.
 */
package com.landazo.brainjiggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.landazo.brainjiggle.core.LevelIterator;
import com.landazo.brainjiggle.data.Status;
import com.landazo.brainjiggle.loaders.LevelActivityLoader;
import com.landazo.brainjiggle.view.CustomTextView;
import com.landazo.brainjiggle.view.LevelProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {

	@Test
	public void swipesWrapAroundAndReadOpensTheShownTask() throws Exception {
		final LevelActivity la = Player.openLevel(Player.start(), 1);
		ViewFlipper flipper = (ViewFlipper) la.findViewById(R.id.task_flipper);
		assertEquals(0, flipper.getDisplayedChild());
		Player.fling(la, 300, 50);
		assertEquals(1, flipper.getDisplayedChild());
		Player.fling(la, 50, 300);
		// Two previous swipes from page 1 go through page 0 and wrap to the last page, 4.
		Player.fling(la, 50, 300);
		assertEquals(4, flipper.getDisplayedChild());
		assertEquals(4, la.levelIterator.currentId);
		Player.fling(la, 300, 50);
		// Next from the last page wraps to page 0.
		assertEquals(0, flipper.getDisplayedChild());
		// Without the unlock package one banner view is added.
		assertEquals(1, ((ViewGroup) la.findViewById(R.id.banner_adview)).getChildCount());
		assertTrue(((ViewGroup) la.findViewById(R.id.banner_adview)).getChildAt(0) instanceof MobclixMMABannerXLAdView);

		Player.fling(la, 300, 50);
		flipper.getChildAt(1).findViewById(R.id.button_read).performClick();
		// no swiping while the task loads
		Player.fling(la, 300, 50);
		assertEquals(1, flipper.getDisplayedChild());
		// The task activity starts only after loading, so the test waits for it.
		Player.waitFor(() -> shadowOf(la).peekNextStartedActivity() != null);
		TaskActivity ta = Player.follow(la, TaskActivity.class).get();
		assertEquals("Birds", ((android.widget.TextView) ta.findViewById(R.id.task_name)).getText());
	}

	@Test
	public void comingBackAfterNextShowsTheNewScoreAndMovesToTheNextUnsolvedTask() throws Exception {
		StartActivity sa = Player.start();
		BrainJiggle bj = (BrainJiggle) sa.getApplication();
		Player.solve(bj, "level_1/task_2");
		final LevelActivity la = Player.openLevel(sa, 0);
		ViewFlipper flipper = (ViewFlipper) la.findViewById(R.id.task_flipper);
		// the last task shown is in this level
		assertEquals(1, flipper.getDisplayedChild());
		Player.fling(la, 50, 300);
		assertEquals(0, flipper.getDisplayedChild());
		// Every page shares one background; it changes from bg_1 to bg_2 once task 1 is also
		// solved.
		assertBackground(flipper, R.drawable.bg_1);

		flipper.getChildAt(0).findViewById(R.id.button_read).performClick();
		Player.waitFor(() -> shadowOf(la).peekNextStartedActivity() != null);
		Intent read = shadowOf(la).getNextStartedActivityForResult().intent;
		Player.solve(bj, "level_1/task_1");
		// Acts as if TaskActivity ended with Next for the intent it was started with.
		shadowOf(la).receiveResult(read, TaskActivity.RESULT_CODE_NEXT, null);
		// task 2 is solved already, so Next goes on to task 3
		assertEquals(2, flipper.getDisplayedChild());
		// The statuses are read again after the result, so task 1 is now SOLVED.
		assertEquals(Status.SOLVED, la.statuses.get(0));
		assertBackground(flipper, R.drawable.bg_2);
		String score = String.valueOf(bj.getScore());
		assertTrue(bj.getScore() > 0);
		// All five pages show the same total score.
		for (int i = 0; i < 5; i++)
			assertEquals(score, ((CustomTextView) flipper.getChildAt(i).findViewById(R.id.score)).getText());
		LevelProgress dots = (LevelProgress) flipper.getChildAt(3).findViewById(R.id.levelProgress);
		// The dot colours are set only while drawing, so the view is drawn before they are read.
		dots.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 40, android.graphics.Bitmap.Config.ARGB_8888)));
		java.util.List<Integer> colors = org.robolectric.util.ReflectionHelpers.getField(dots, "colors");
		assertEquals(LevelProgress.COLOR_SOLVED, (int) colors.get(0));
		assertEquals(LevelProgress.COLOR_SOLVED, (int) colors.get(1));
		// Task 3 is unsolved, so its dot keeps the default grey.
		assertEquals(0xffa0a0a0, (int) colors.get(2));
	}

	@Test
	public void nextFromTheLastTaskGoesBackToAnUnsolvedFirstTask() throws Exception {
		StartActivity sa = Player.start();
		final LevelActivity la = Player.openLevel(sa, 0);
		ViewFlipper flipper = (ViewFlipper) la.findViewById(R.id.task_flipper);
		Player.fling(la, 50, 300);
		assertEquals(4, flipper.getDisplayedChild());
		flipper.getChildAt(4).findViewById(R.id.button_read).performClick();
		Player.waitFor(() -> shadowOf(la).peekNextStartedActivity() != null);
		Intent read = shadowOf(la).getNextStartedActivityForResult().intent;
		Player.solve((BrainJiggle) sa.getApplication(), "level_1/task_5");
		shadowOf(la).receiveResult(read, TaskActivity.RESULT_CODE_NEXT, null);
		// Task 5 was the last page, so Next wraps to the unsolved task 1 on page 0.
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void theLevelIsRebuiltFromItsSavedPathAndShowsNoBannerOnceUnlocked() throws Exception {
		PackageInfo unlock = new PackageInfo();
		unlock.packageName = BrainJiggle.UNLOCK_PACKAGE;
		// A package under the unlock name is what checkUnlocked looks for.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(unlock);
		StartActivity sa = Player.start();
		LevelActivity la = Player.openLevel(sa, 9);
		// Once unlocked no banner view is added.
		assertEquals(0, ((ViewGroup) la.findViewById(R.id.banner_adview)).getChildCount());

		ActivityController<LevelActivity> again = Robolectric.buildActivity(LevelActivity.class);
		android.os.Bundle saved = new android.os.Bundle();
		// The new activity gets only the saved bundle, yet shows level "Masters" with its five
		// pages.
		la.onSaveInstanceState(saved);
		LevelActivity restored = again.setup(saved).get();
		ViewFlipper flipper = (ViewFlipper) restored.findViewById(R.id.task_flipper);
		assertEquals(5, flipper.getChildCount());
		assertEquals("Masters", ((android.widget.TextView) flipper.getChildAt(0).findViewById(R.id.level_name)).getText());
	}

	@Test
	public void aLevelOpensOnTheFirstUnsolvedTaskWhenTheLastShownIsElsewhere() throws Exception {
		StartActivity sa = Player.start();
		BrainJiggle bj = (BrainJiggle) sa.getApplication();
		Player.solve(bj, "level_3/task_1");
		Player.solve(bj, "level_3/task_2");
		Player.solve(bj, "level_5/task_4");
		// The loader is built directly so its results can be read without an activity.
		LevelActivityLoader loader = new LevelActivityLoader(sa, null, null, bj.tasksStorage().getLevel("level_3"));
		loader.load();
		// The last task solved is in level_5, so the level opens at its first unsolved task, index
		// 2, after tasks 1 and 2.
		assertEquals(2, loader.levelIterator.currentId);
		assertEquals(5, loader.avatars.size());
		assertEquals(Status.SOLVED, loader.statuses.get(1));
		// all solved but the first: the search starts again from the beginning
		for (int i = 3; i <= 5; i++)
			Player.solve(bj, "level_3/task_" + i);
		Player.solve(bj, "level_5/task_5");
		loader = new LevelActivityLoader(sa, null, null, bj.tasksStorage().getLevel("level_3"));
		loader.load();
		// With no unsolved task left the loader ends at page 0.
		assertEquals(0, loader.levelIterator.currentId);
	}

	@Test
	public void theIteratorStopsAtTheEndsAndSkipsByStatus() {
		BrainJiggle bj = (BrainJiggle) RuntimeEnvironment.getApplication();
		LevelIterator it = new LevelIterator(bj.tasksStorage().getLevel("level_2").getLevel());
		// At the first task neither hasPrevious nor previous moves.
		assertTrue(!it.hasPrevious() && !it.previous());
		it.end();
		// end moves to the last index, 4 of five tasks.
		assertEquals(4, it.currentId);
		assertTrue(!it.next());
		// An index past the end is refused and set returns false.
		assertTrue(!it.set(5));
		java.util.List<Status> st = java.util.Arrays.asList(Status.SOLVED, Status.SOLVED, Status.ERROR, Status.SOLVED, Status.INITIAL);
		it.begin();
		// Searches after the current index: index 1 is SOLVED, so it stops at index 2, which is
		// ERROR.
		assertTrue(it.nextNot(Status.SOLVED, st));
		assertEquals(2, it.currentId);
		// Index 4 after the current one is INITIAL.
		assertTrue(it.hasNext(Status.INITIAL, st));
		it.set(4);
		// Nothing follows the last index, so it returns false and stays at 4.
		assertTrue(!it.nextNot(Status.SOLVED, st));
		assertEquals(4, it.currentId);
		assertEquals("Fractions", it.current().name);
	}

	static void assertBackground(ViewFlipper flipper, int drawable) {
		for (int i = 0; i < flipper.getChildCount(); i++)
			assertEquals(drawable, shadowOf(flipper.getChildAt(i).getBackground()).getCreatedFromResId());
	}
}
