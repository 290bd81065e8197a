/*
 * Walks through the level list the way a player would. Player starts the app and taps Play, then
 * follows the recorded intent into LevelSelectActivity, whose table is checked for its rows, level
 * names and brain icons. A tapped level is launched only after a delay and a background load, so
 * the test waits for the launch request before building LevelActivity and checking its flipper of
 * tasks. Finally one task is solved through the application's state and the result is fed back, so
 * the list redraws its icons.
 */
package com.landazo.brainjiggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ViewFlipper;

import com.landazo.brainjiggle.view.CustomTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LevelSelectActivityTest {

	@Test
	public void playListsTheLevelsAndATapOpensTheLevelWithItsFiveTasks() throws Exception {
		StartActivity sa = Player.start();
		sa.findViewById(R.id.button_begin_game).performClick();
		final LevelSelectActivity ls = Player.follow(sa, LevelSelectActivity.class).get();

		TableLayout table = (TableLayout) ls.findViewById(R.id.level_table);
		// Levels sit two to a row, the same layout Player.openLevel relies on with index / 2 and
		// index % 2, so row 4, cell 1 holds the level at index 9.
		assertEquals(5, table.getChildCount());
		TableRow first = (TableRow) table.getChildAt(0);
		assertEquals(2, first.getChildCount());
		assertEquals("Warm-up", ((CustomTextView) first.getChildAt(0).findViewById(R.id.level_name)).getText());
		assertEquals("Numbers", ((CustomTextView) first.getChildAt(1).findViewById(R.id.level_name)).getText());
		assertEquals("Masters", ((CustomTextView) ((TableRow) table.getChildAt(4)).getChildAt(1).findViewById(R.id.level_name)).getText());
		assertIcon(first.getChildAt(0), R.drawable.brain_0p);

		View level = first.getChildAt(0);
		level.performClick();
		// the level opens only once the jiggle has run 500 ms and the level has loaded
		assertNull(shadowOf(ls).peekNextStartedActivity());
		Player.waitFor(() -> shadowOf(ls).peekNextStartedActivity() != null);
		// a second tap meanwhile loads nothing more
		level.performClick();
		// follow() asserts that the recorded intent names LevelActivity and builds it with
		// setup(). If the second tap had queued another launch, the null check further down would
		// find it.
		ActivityController<LevelActivity> lc = Player.follow(ls, LevelActivity.class);
		ViewFlipper flipper = (ViewFlipper) lc.get().findViewById(R.id.task_flipper);
		assertEquals(5, flipper.getChildCount());
		assertEquals("Sheep", ((android.widget.TextView) flipper.getChildAt(0).findViewById(R.id.task_name)).getText());
		assertEquals(0, flipper.getDisplayedChild());
		assertNull(shadowOf(ls).peekNextStartedActivity());

		// coming back, the icons show what was solved
		Player.solve((BrainJiggle) ls.getApplication(), "level_1/task_4");
		// The level was opened for a result, so RESULT_OK is replayed to make the list refresh.
		// With one of the first level's five tasks solved, its icon moves to brain_20p, while the
		// second level stays at brain_0p.
		shadowOf(ls).receiveResult(shadowOf(ls).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertIcon(((TableRow) table.getChildAt(0)).getChildAt(0), R.drawable.brain_20p);
		assertIcon(((TableRow) table.getChildAt(0)).getChildAt(1), R.drawable.brain_0p);
	}

	/**
	 * Robolectric's shadow records which resource a drawable was created from, so icons are
	 * compared by that id and not by pixels.
	 */
	static void assertIcon(View levelView, int drawable) {
		ImageView icon = (ImageView) levelView.findViewById(R.id.level_brain_icon);
		assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
