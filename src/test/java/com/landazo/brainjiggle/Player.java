package com.landazo.brainjiggle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.ViewFlipper;
import android.widget.TableRow;
import android.widget.TextView;

import com.landazo.brainjiggle.core.StateManager;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.view.CustomTextView;

import org.robolectric.util.ReflectionHelpers;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Drives the app as a player does: background work runs on real threads while the main looper's
 * clock moves on in small steps.
 */
class Player {
	/**
	 * Polls for up to 30 s of wall-clock time. Each round moves the main looper on 50 ms, then
	 * sleeps 5 ms so background threads can run.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(50);
			Thread.sleep(5);
		}
	}

	/**
	 * Moves the clock on a frame at a time, so that what a frame posts runs within the time.
	 */
	static void idle(long ms) {
		// Steps the clock by frames of at most 16 ms. For example, 50 ms goes as 16, 16, 16 and 2.
		for (long t = 0; t < ms; t += 16)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
	}

	/**
	 * Launches the app from the launcher and waits until its menu is shown.
	 */
	static StartActivity start() throws Exception {
		return launch().get();
	}

	static ActivityController<StartActivity> launch() throws Exception {
		// frames come only as the clock moves on, so that the jiggles and the arrow, which restart
		// themselves when they end, can't keep an idle looper busy for ever
		ShadowChoreographer.setPaused(true);
		// An ACTION_MAIN/LAUNCHER intent, as the launcher sends.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.landazo.brainjiggle", StartActivity.class.getName());
		// setup() takes the activity through create, start and resume.
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, launch).setup();
		final StartActivity sa = c.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sa.findViewById(R.id.menu_buttons).getVisibility() == View.VISIBLE;
			}
		});
		return c;
	}

	/**
	 * Starts the activity the given one asked for, as the system would.
	 */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> klass) {
		// getNextStartedActivity removes the intent, so each start request can be followed only
		// once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity was started", next != null);
		// The failure message names the class that was actually started.
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(klass.getName()));
		return Robolectric.buildActivity(klass, next).setup();
	}

	/**
	 * From the menu: Play, then the level at the given place in the list.
	 */
	static LevelActivity openLevel(StartActivity sa, int index) throws Exception {
		sa.findViewById(R.id.button_begin_game).performClick();
		final LevelSelectActivity ls = follow(sa, LevelSelectActivity.class).get();
		// Two levels per row: index 3 is row 1, column 1.
		TableLayout table = (TableLayout) ls.findViewById(R.id.level_table);
		((TableRow) table.getChildAt(index / 2)).getChildAt(index % 2).performClick();
		waitFor(() -> shadowOf(ls).peekNextStartedActivity() != null);
		return follow(ls, LevelActivity.class).get();
	}

	/**
	 * A quick horizontal swipe across the screen.
	 */
	static void fling(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float[] xs = {fromX, (fromX + toX) / 2, toX};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			// Three events 20 ms apart at y = 60. A fromX larger than toX swipes left.
			MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 60, 0);
			a.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/**
	 * Shows and solves a task of the main player, as TaskActivity does.
	 */
	static TaskState solve(BrainJiggle bj, String path) {
		StateManager sm = bj.stateManager();
		// Player 0 is the main player.
		TaskState s = sm.getTaskState(sm.stateDb().getTask(path).id, 0);
		// Made current before show and solve, in the same order TaskActivity uses.
		sm.setCurrentState(s);
		s.show();
		s.solve();
		return s;
	}

	/**
	 * Swipes the level to the page and taps its Read button.
	 */
	static ActivityController<TaskActivity> read(final LevelActivity la, int page) throws Exception {
		ViewFlipper flipper = (ViewFlipper) la.findViewById(R.id.task_flipper);
		// The page must be one that leftward swipes reach, or the loop never ends.
		while (flipper.getDisplayedChild() != page)
			fling(la, 300, 50);
		flipper.getChildAt(page).findViewById(R.id.button_read).performClick();
		waitFor(() -> shadowOf(la).peekNextStartedActivity() != null);
		return follow(la, TaskActivity.class);
	}

	static String text(View root, int id) {
		View v = root.findViewById(id);
		// A CustomTextView is read through its own getText.
		return String.valueOf(v instanceof CustomTextView ? ((CustomTextView) v).getText() : ((TextView) v).getText());
	}

	static String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static boolean played(BrainJiggle bj, int sound) {
		// Reads the manager's private SoundPool, whose shadow records what was played.
		SoundPool pool = ReflectionHelpers.getField(bj.soundManager(), "soundPool");
		return shadowOf(pool).wasResourcePlayed(sound);
	}
}
