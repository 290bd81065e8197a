/*
 * Robolectric tests of the task screen. Each test opens a level from the start screen, reads one
 * page of it and answers through the views. It then checks the dialogs, points, sounds, images and
 * result code that the activity leaves. `read` sets `bj`, or the test sets it itself; `state()`
 * depends on that field, so it works only after one of them has run.
 */
package com.landazo.brainjiggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {
	BrainJiggle bj;

	/**
	 * Starts the app, remembers its application in `bj` and reads the given page of the given
	 * level. It returns the controller so that tests can drive pause and resume.
	 */
	ActivityController<TaskActivity> read(int level, int page) throws Exception {
		StartActivity sa = Player.start();
		bj = (BrainJiggle) sa.getApplication();
		return Player.read(Player.openLevel(sa, level), page);
	}

	TaskState state() {
		return bj.stateManager().getCurrentState();
	}

	/**
	 * Compares the resource id that Robolectric recorded when the image's drawable was created.
	 */
	static void assertImage(ImageView iv, int drawable) {
		assertEquals(drawable, shadowOf(iv.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Answers and waits for the dialog that comes 500 ms later.
	 */
	static Dialog answerRight(TaskActivity ta) {
		ta.findViewById(R.id.buttonAnswer).performClick();
		// Idling 600 ms covers the 500 ms delay before the result dialog, with room to spare.
		Player.idle(600);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void numberTypedOnTheKeyboardSolvesAndNextReturnsNext() throws Exception {
		TaskActivity ta = read(0, 0).get();
		EditText edit = (EditText) ta.findViewById(R.id.number_input_edit);
		// a lone minus is no number yet
		edit.setText("-");
		ta.findViewById(R.id.buttonAnswer).performClick();
		// An answer that is not yet a number gets a complaint dialog instead, and the next
		// assertion shows that it costs no error.
		Dialog wrong = ShadowDialog.getLatestDialog();
		assertEquals("Type a number first.", Player.text(wrong, R.id.wrong_text));
		wrong.findViewById(R.id.close_button).performClick();
		assertEquals(0, state().errorCount());
		edit.setText("");
		ViewGroup keyboard = (ViewGroup) ta.findViewById(R.id.number_keyboard);
		ViewGroup firstRow = (ViewGroup) keyboard.getChildAt(0);
		ViewGroup lastRow = (ViewGroup) keyboard.getChildAt(2);
		// Together the three key presses must leave exactly "9" in the field, which the layout's
		// rows decide.
		firstRow.getChildAt(0).performClick();
		lastRow.getChildAt(2).performClick();
		lastRow.getChildAt(0).performClick();
		assertEquals("9", edit.getText().toString());
		Dialog d = answerRight(ta);
		assertEquals(Status.SOLVED, state().getStatus());
		assertTrue(Player.played(bj, R.raw.sound_congr));
		// Full marks add up as 40 for the solution, 50 for attempts and 10 for the hint, giving
		// 100 and grade A.
		assertEquals("+40", Player.text(d, R.id.solution_points));
		assertEquals("+50", Player.text(d, R.id.attempts_points));
		assertEquals("+10", Player.text(d, R.id.hint_points));
		assertEquals("=100", Player.text(d, R.id.total_points));
		assertImage((ImageView) d.findViewById(R.id.task_grade), R.drawable.grade_a);
		// The share button shows a toast naming the task and its level.
		d.findViewById(R.id.heyzap_button).performClick();
		assertEquals("I solved \"Sheep\" on level 1!", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.next_button).performClick();
		assertEquals(TaskActivity.RESULT_CODE_NEXT, shadowOf(ta).getResultCode());
		assertTrue(ta.isFinishing());
	}

	@Test
	public void aWrongExpressionCountsOneErrorPerChangedAnswer() throws Exception {
		TaskActivity ta = read(0, 2).get();
		EditText edit = (EditText) ((ViewGroup) ta.findViewById(R.id.content)).getChildAt(0);
		edit.setText("a lot");
		// The first wrong answer shows the error overlay and plays the error sound. Pressing
		// Answer again with the same text counts no second error.
		ta.findViewById(R.id.buttonAnswer).performClick();
		assertEquals(View.VISIBLE, ta.findViewById(R.id.on_top_error).getVisibility());
		assertTrue(Player.played(bj, R.raw.sound_error));
		ta.findViewById(R.id.buttonAnswer).performClick();
		assertEquals("1", Player.text(ta, R.id.error_count));
		// One error costs 5 points: the screen shows 95, and the solved dialog below shows +45 for
		// attempts.
		assertEquals("95", Player.text(ta, R.id.score));
		edit.setText(" Nothing ");
		Dialog d = answerRight(ta);
		assertEquals("+45", Player.text(d, R.id.attempts_points));
		// Cancelling the solved dialog instead of pressing Next ends the activity with
		// `RESULT_CODE_SOLVED`.
		d.cancel();
		Player.idle(100);
		assertEquals(TaskActivity.RESULT_CODE_SOLVED, shadowOf(ta).getResultCode());
	}

	@Test
	public void anExpressionPuzzleLeftAndReadAgainIsSolved() throws Exception {
		StartActivity sa = Player.start();
		bj = (BrainJiggle) sa.getApplication();
		LevelActivity la = Player.openLevel(sa, 0);
		ActivityController<TaskActivity> tc = Player.read(la, 2);
		tc.get().finish();
		// The first showing is finished and destroyed, so the second read builds a new activity
		// for the same page.
		tc.pause().stop().destroy();
		TaskActivity ta = Player.read(la, 2).get();
		EditText edit = (EditText) ((ViewGroup) ta.findViewById(R.id.content)).getChildAt(0);
		edit.setText("zero");
		answerRight(ta);
		assertEquals(Status.SOLVED, state().getStatus());
	}

	@Test
	public void choiceNeedsItsCountOfVariantsThenChecksThem() throws Exception {
		TaskActivity ta = read(0, 4).get();
		ta.findViewById(R.id.buttonAnswer).performClick();
		Dialog wrong = ShadowDialog.getLatestDialog();
		assertEquals("Choose one variant.", Player.text(wrong, R.id.wrong_text));
		// With no variant chosen, the task stays in SHOW and nothing is logged against it.
		assertEquals(Status.SHOW, state().getStatus());
		wrong.findViewById(R.id.close_button).performClick();
		ViewGroup table = (ViewGroup) ((ViewGroup) ta.findViewById(R.id.content)).getChildAt(0);
		// rows of two: the hexagon is the second of the second row
		View hexagon = ((ViewGroup) table.getChildAt(1)).getChildAt(1);
		assertEquals("Hexagon", Player.text(hexagon, R.id.variant_text));
		hexagon.performClick();
		answerRight(ta);
		assertEquals(Status.SOLVED, state().getStatus());
	}

	@Test
	public void aCorrectedMultiPickChoiceIsAccepted() throws Exception {
		TaskActivity ta = read(1, 2).get();
		ViewGroup table = (ViewGroup) ((ViewGroup) ta.findViewById(R.id.content)).getChildAt(0);
		// 3 and 8, then 11 and 14
		View three = ((ViewGroup) table.getChildAt(0)).getChildAt(0);
		View fourteen = ((ViewGroup) table.getChildAt(1)).getChildAt(1);
		// Tapping a picked variant again drops it. The wrong pair goes first, then the final pick
		// is the second variant of each row.
		three.performClick();
		((ViewGroup) table.getChildAt(0)).getChildAt(1).performClick();
		ta.findViewById(R.id.buttonAnswer).performClick();
		assertEquals(View.VISIBLE, ta.findViewById(R.id.on_top_error).getVisibility());
		three.performClick();
		fourteen.performClick();
		answerRight(ta);
		assertEquals(Status.SOLVED, state().getStatus());
	}

	@Test
	public void orderIsSetByMovingVariantsUp() throws Exception {
		TaskActivity ta = read(0, 3).get();
		ViewGroup list = (ViewGroup) ((ViewGroup) ta.findViewById(R.id.content)).getChildAt(0);
		// Each tap moves the tapped variant one place up. These four taps must leave the list
		// reading 1, 3, 7, 9.
		int[] taps = {3, 2, 1, 2};
		for (int i : taps)
			list.getChildAt(i).performClick();
		for (int i = 0; i < 4; i++)
			assertEquals(new String[] {"1", "3", "7", "9"}[i], Player.text(list.getChildAt(i), R.id.variant_text));
		answerRight(ta);
		assertEquals(Status.SOLVED, state().getStatus());
	}

	@Test
	public void closingTheHintUsesItOnceAndATaskWithoutOneKeepsItsLampOff() throws Exception {
		TaskActivity ta = read(0, 0).get();
		ImageView lamp = (ImageView) ta.findViewById(R.id.hint_use);
		assertImage(lamp, R.drawable.lampa_on);
		lamp.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("  'All but 9' means that 9 stay.", Player.text(d, R.id.hint_text));
		// Only closing the hint dialog marks the hint as used. The lamp then turns off, and the
		// hint's 10 points are gone from the 100.
		d.findViewById(R.id.close_button).performClick();
		Player.idle(100);
		assertTrue(state().hintUsed());
		assertImage(lamp, R.drawable.lampa_off);
		assertEquals("90", Player.text(ta, R.id.score));

		ta.finish();
		// A new start screen is opened to reach page 1 of the same level.
		LevelActivity la = Player.openLevel(Player.start(), 0);
		ta = Player.read(la, 1).get();
		lamp = (ImageView) ta.findViewById(R.id.hint_use);
		// A task without a hint shows its lamp off from the start. Opening it shows the no-hint
		// text and costs nothing, so the score stays 100.
		assertImage(lamp, R.drawable.lampa_off);
		lamp.performClick();
		d = ShadowDialog.getLatestDialog();
		assertEquals("  " + ta.getString(R.string.no_hint), Player.text(d, R.id.hint_text));
		d.cancel();
		Player.idle(100);
		assertImage(lamp, R.drawable.lampa_off);
		assertEquals("100", Player.text(ta, R.id.score));
	}

	@Test
	public void aSolvedTaskCanBeSolvedAgainWithoutChangingTheFirstResult() throws Exception {
		StartActivity sa = Player.start();
		bj = (BrainJiggle) sa.getApplication();
		TaskState first = Player.solve(bj, "level_1/task_1");
		LevelActivity la = Player.openLevel(sa, 0);
		TaskActivity ta = Player.read(la, 0).get();
		// Reading a solved task first shows its earlier result.
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("=100", Player.text(again, R.id.total_points));
		// Solving again starts a run under a new user id above 0, back in SHOW.
		again.findViewById(R.id.solve_again_button).performClick();
		assertTrue(state().getUserId() > 0);
		assertEquals(Status.SHOW, state().getStatus());
		((EditText) ta.findViewById(R.id.number_input_edit)).setText("8");
		// The wrong "8" costs the new run one error, so it scores 95. The first run keeps 100, and
		// the total stays 100 because the new run adds nothing.
		ta.findViewById(R.id.buttonAnswer).performClick();
		((EditText) ta.findViewById(R.id.number_input_edit)).setText("9");
		answerRight(ta).findViewById(R.id.next_button).performClick();
		assertEquals(TaskActivity.RESULT_CODE_AGAIN_NEXT, shadowOf(ta).getResultCode());
		assertEquals(95, state().points());
		assertEquals(100, first.points());
		assertEquals(100, bj.stateManager().getPoints());

		ta = Player.read(la, 0).get();
		// Leaving the result dialog without solving again gives `RESULT_CODE_AGAIN_CANCEL`.
		ShadowDialog.getLatestDialog().cancel();
		Player.idle(100);
		assertEquals(TaskActivity.RESULT_CODE_AGAIN_CANCEL, shadowOf(ta).getResultCode());

		// solved again, and the dialog closed without Next
		ta = Player.read(la, 0).get();
		ShadowDialog.getLatestDialog().findViewById(R.id.solve_again_button).performClick();
		((EditText) ta.findViewById(R.id.number_input_edit)).setText("9");
		answerRight(ta).cancel();
		Player.idle(100);
		// A second run solved and closed without Next gives `RESULT_CODE_AGAIN_SOLVED`.
		assertEquals(TaskActivity.RESULT_CODE_AGAIN_SOLVED, shadowOf(ta).getResultCode());

		// solving again, then Back
		ta = Player.read(la, 0).get();
		ShadowDialog.getLatestDialog().findViewById(R.id.solve_again_button).performClick();
		// Back during a second run also ends with `RESULT_CODE_AGAIN_CANCEL`.
		ta.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(TaskActivity.RESULT_CODE_AGAIN_CANCEL, shadowOf(ta).getResultCode());
	}

	@Test
	public void theBackgroundTakenOffAndPutBackDrawsAgain() throws Exception {
		TaskActivity ta = read(0, 1).get();
		Player.idle(100);
		ViewGroup mtb = (ViewGroup) ta.findViewById(R.id.task_view);
		ViewGroup parent = (ViewGroup) mtb.getParent();
		int at = parent.indexOfChild(mtb);
		// Removing the view and adding it back at the same index detaches and reattaches it. Its
		// bottom image must then hold a bitmap that has not been recycled.
		parent.removeView(mtb);
		parent.addView(mtb, at);
		Player.idle(100);
		ViewGroup images = (ViewGroup) mtb.getChildAt(0);
		ImageView bottom = (ImageView) images.getChildAt(images.getChildCount() - 1);
		assertFalse(((BitmapDrawable) bottom.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void backCancels() throws Exception {
		TaskActivity ta = read(0, 1).get();
		// A full Back press, down then up, cancels the task.
		ta.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ta.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Player.idle(100);
		assertEquals(TaskActivity.RESULT_CODE_CANCEL, shadowOf(ta).getResultCode());
	}

	@Test
	public void onlyTheTimeOnScreenCounts() throws Exception {
		ActivityController<TaskActivity> tc = read(0, 0);
		long id = state().getTaskId();
		// The task is on screen for 300 ms, paused for 800 ms and on screen for 300 ms more. Only
		// the two visible spans should count, with slack for timing, so the time must fall between
		// 600 and 1000 ms.
		Thread.sleep(300);
		tc.pause();
		Thread.sleep(800);
		tc.resume();
		Thread.sleep(300);
		((EditText) tc.get().findViewById(R.id.number_input_edit)).setText("9");
		answerRight(tc.get());
		assertFalse("" + state().showTime(), state().showTime() < 600 || state().showTime() > 1000);
		// The pause logs a SKIP and the resume a new SHOW, so the log holds two SHOW rows, one
		// SKIP and one SOLVED.
		assertEquals(2, bj.stateManager().stateDb().statusCount(id, 0, Status.SHOW));
		assertEquals(1, bj.stateManager().stateDb().statusCount(id, 0, Status.SKIP));
		assertEquals(1, bj.stateManager().stateDb().statusCount(id, 0, Status.SOLVED));
	}
}
