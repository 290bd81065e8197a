/*
 * Covers the launch screen: the percentage counted while the app loads, the four menu buttons and
 * the screens they open, and a second menu built after loading. It also tests the BoilingBrain
 * drawable on its own and saves a picture of the whole menu to target/start.png. Native graphics
 * mode makes bitmaps, canvases and pixels behave as on a device, which the fill edge and the
 * picture depend on. Loading runs on real threads, while Player.idle and waitFor move the main
 * looper's clock forward.
 */
package com.landazo.brainjiggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.scoreloop.client.android.ui.AchievementsScreenActivity;
import com.landazo.brainjiggle.view.CustomTextView;
import com.landazo.brainjiggle.view.MainScreen;
import com.landazo.brainjiggle.view.boiling.BoilingBrain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {

	@Test
	public void launchCountsUpThenEachMenuButtonOpensItsScreen() throws Exception {
		// Built directly instead of through Player.start, so the test can watch loading from its
		// first frame.
		final StartActivity sa = Robolectric.buildActivity(StartActivity.class).setup().get();
		final List<Integer> seen = new ArrayList<Integer>();
		final CustomTextView percents = (CustomTextView) sa.findViewById(R.id.percents);
		assertEquals(View.INVISIBLE, sa.findViewById(R.id.menu_buttons).getVisibility());
		// Each poll records the number shown while the text ends with " %"; for example, "42 %"
		// gives 42. The wait ends when the menu buttons appear.
		Player.waitFor(() -> {
			String p = percents.getText().toString();
			if (p.endsWith(" %"))
				seen.add(Integer.parseInt(p.substring(0, p.length() - 2)));
			return sa.findViewById(R.id.menu_buttons).getVisibility() == View.VISIBLE;
		});
		assertTrue(((BrainJiggle) sa.getApplication()).isLoaded());
		// At least three readings are needed, and the last must exceed the first, so the count
		// must really have moved; the loop below checks that it never went down.
		assertTrue("percents " + seen, seen.size() > 2 && seen.get(seen.size() - 1) > seen.get(0));
		for (int i = 1; i < seen.size(); i++)
			assertTrue("percents " + seen, seen.get(i) >= seen.get(i - 1));
		assertEquals(View.GONE, percents.getVisibility());
		assertEquals(View.VISIBLE, sa.findViewById(R.id.brainJiggleImage).getVisibility());

		int[] buttons = {R.id.button_begin_game, R.id.button_options, R.id.button_statistics, R.id.button_awards};
		Class<?>[] screens = {LevelSelectActivity.class, OptionsActivity.class, StatisticsActivity.class, AchievementsScreenActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			sa.findViewById(buttons[i]).performClick();
			// a second quick tap starts nothing more
			sa.findViewById(buttons[(i + 1) % buttons.length]).performClick();
			Intent started = shadowOf(sa).getNextStartedActivityForResult().intent;
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(null, shadowOf(sa).getNextStartedActivityForResult());
			// Cancelling the opened screen brings the menu back before the next button is tried.
			shadowOf(sa).receiveResult(started, Activity.RESULT_CANCELED, null);
		}
	}

	@Test
	public void onceLoadedANewMenuShowsWithoutLoadingAgain() throws Exception {
		Player.start();
		ActivityController<StartActivity> ac = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity again = ac.get();
		// Loading has already finished, so no percentage shows; the buttons appear only after a
		// short delay.
		assertEquals(View.GONE, again.findViewById(R.id.percents).getVisibility());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.menu_buttons).getVisibility());
		Player.idle(300);
		assertEquals(View.VISIBLE, again.findViewById(R.id.menu_buttons).getVisibility());
		// its own loader prepares its brain on a thread of its own
		Player.waitFor(() -> (Boolean) ReflectionHelpers.getField(again.boilingBrain, "fillEdgeFinded"));
		// the menu's drawing thread ends with its screen
		Handler draw = ReflectionHelpers.getField(again.findViewById(R.id.main_screen), "drawHandler");
		// Pausing, stopping and destroying the screen must end the thread behind drawHandler;
		// waitFor fails after 30 s if the thread is still alive.
		ac.pause().stop().destroy();
		Player.waitFor(() -> !draw.getLooper().getThread().isAlive());
	}

	/**
	 * A brain whose content is opaque in its lower half, drawn twice before its step comes.
	 */
	@Test
	public void theBrainFillsOpaqueContentAndStepsOnceForAnyNumberOfDraws() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// A 10 by 10 bitmap whose rows 5 to 9 are painted opaque with a default Paint, leaving the
		// top half clear.
		Bitmap half = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		new Canvas(half).drawRect(0, 5, 10, 10, new Paint());
		BoilingBrain bb = new BoilingBrain(res.getDrawable(R.drawable.brain_empty), new BitmapDrawable(res, half),
				res.getDrawable(R.drawable.brain_back), 1, RuntimeEnvironment.getApplication(), 1, new Handler(Looper.getMainLooper()), 10, 10);
		bb.findFillEdge();
		// The test expects 0.1 as the first fill-edge value for this half-opaque content.
		assertEquals(0.1f, ((float[]) ReflectionHelpers.getField(bb, "fillEdge"))[0], 0.001f);

		final int[] steps = {0};
		Drawable.Callback counter = new Drawable.Callback() {
			public void invalidateDrawable(Drawable who) {
				steps[0]++;
			}
			public void scheduleDrawable(Drawable who, Runnable what, long when) {
			}
			public void unscheduleDrawable(Drawable who, Runnable what) {
			}
		};
		// Every invalidation the brain requests counts as one step.
		bb.setCallback(counter);
		Canvas c = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		bb.draw(c);
		// Two draws and then 150 ms of clock give exactly one invalidation, so a draw only
		// schedules a step when none is pending.
		bb.draw(c);
		Player.idle(150);
		assertEquals(1, steps[0]);
	}

	/**
	 * The start command: launches as the launcher does and draws the screen into target/start.png.
	 */
	@Test
	public void startDrawsTheMenuOverTheBrain() throws Exception {
		StartActivity sa = Player.start();
		Player.idle(1000);
		View decor = sa.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(shot);
		// what MainScreen draws on its surface: the menu picture and a frame of the brain
		MainScreen ms = (MainScreen) sa.findViewById(R.id.main_screen);
		// getLocationInWindow puts x in at[0] and y in at[1], and every layer below is offset by
		// them.
		int[] at = new int[2];
		ms.getLocationInWindow(at);
		c.drawColor(0xffffffff);
		Drawable menu = sa.getResources().getDrawable(R.drawable.menu);
		menu.setBounds(at[0], at[1], at[0] + ms.getWidth(), at[1] + ms.getHeight());
		menu.draw(c);
		BoilingBrain bb = ms.getBoilingBrain();
		// Twenty steps, 100 ms of clock apart, advance the brain by hand without invalidating it.
		for (int i = 0; i < 20; i++) {
			Player.idle(100);
			bb.runNoInvalidate();
		}
		Bitmap frame = Bitmap.createBitmap(bb.getBounds().width(), bb.getBounds().height(), Bitmap.Config.ARGB_8888);
		bb.drawNoSchedule(new Canvas(frame));
		int offset = sa.getResources().getDimensionPixelOffset(R.dimen.brain_offset);
		// The frame is centred horizontally on the screen view and vertically on a square of its
		// width, then moved down by brain_offset; the pixel check uses the same centre.
		c.drawBitmap(frame, at[0] + ms.getWidth() / 2 - frame.getWidth() / 2,
				at[1] + ms.getWidth() / 2 - frame.getHeight() / 2 + offset, null);
		// then the views over the surface
		ViewGroup root = (ViewGroup) ms.getParent();
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			// The surface view itself and hidden views are skipped; each remaining child is drawn
			// at its place in the window.
			if (v == ms || v.getVisibility() != View.VISIBLE)
				continue;
			c.save();
			c.translate(at[0] + v.getLeft(), at[1] + v.getTop());
			v.draw(c);
			c.restore();
		}
		// the brain's filling shows in the middle of the picture
		assertFalse(shot.getPixel(shot.getWidth() / 2, at[1] + ms.getWidth() / 2 + offset) == 0xffffffff);
		// The target folder is created if it is missing before the PNG is written.
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
