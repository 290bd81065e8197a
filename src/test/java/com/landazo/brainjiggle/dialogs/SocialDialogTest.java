/*
 * Drives AskDialog's post flow once for every post result code, using a poster stub that answers
 * with that code. Each round checks that the message is cut to the poster's limit, and the
 * result's text, colour and fade animation. It also checks that tapping the result returns to the
 * message page.
 */
package com.landazo.brainjiggle.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.landazo.brainjiggle.BrainJiggle;
import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.StateManager;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.services.TaskPoster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocialDialogTest {

	/**
	 * A network that answers every post with the same code.
	 */
	static class Answering extends TaskPoster {
		final PostResultCode code;

		Answering(Activity a, PostResultCode code) {
			super(a);
			this.code = code;
		}

		public boolean needAuth() {
			return false;
		}

		protected void authSync(OnAuthEndListener l) {
			onAuthEnd(l, AuthResultCode.SUCCESS);
		}

		public void saveCredential() {
		}

		public void resetCredential() {
		}

		public PostResultCode post(long taskId, String taskName, String message) {
			return code;
		}

		/**
		 * A 10-character limit forces the default message to be cut.
		 */
		public int maxPostLength() {
			return 10;
		}
	}

	@Test
	public void eachPostResultHasItsMessageAndOnlySuccessFadesAway() throws Exception {
		BrainJiggle bj = (BrainJiggle) RuntimeEnvironment.getApplication();
		bj.tasksStorage().preload();
		StateManager sm = new StateManager(bj, new Handler());
		sm.load();
		TaskState state = sm.getTaskState(sm.stateDb().getTask("level_3/task_4").id, 0);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AskDialog d = new AskDialog(a, state, "Prize");
		d.show();
		// level_3/task_4 is task 14: two full levels of five, plus 4.
		assertEquals(14, d.taskNum);
		ViewFlipper flipper = (ViewFlipper) d.findViewById(R.id.flipper);
		TextView result = (TextView) d.findViewById(R.id.send_result);
		TaskPoster.PostResultCode[] codes = TaskPoster.PostResultCode.values();
		// The texts follow the order of `PostResultCode.values()`, one per code.
		int[] texts = {R.string.success_post, R.string.error_no_connection, R.string.error_timeout, R.string.error_send};
		for (int i = 0; i < codes.length; i++) {
			d.poster = new Answering(a, codes[i]);
			d.setupMessage();
			assertEquals("Help me s", ((EditText) d.findViewById(R.id.message_edit)).getText().toString().substring(0, 9));
			assertEquals(10, ((EditText) d.findViewById(R.id.message_edit)).getText().length());
			d.findViewById(R.id.button_ok).performClick();
			// The post finishes off the main thread, so the loop idles the main looper until the
			// flipper shows its result page (child 2), for at most 10 s.
			long end = System.currentTimeMillis() + 10000;
			while (flipper.getDisplayedChild() != 2 && System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				Thread.sleep(5);
			}
			assertEquals(codes[i].name(), a.getString(texts[i]), result.getText().toString());
			// Success is shown in green and the other results in red, and only success fades away.
			assertEquals(i == 0 ? 0xFF4BB516 : 0xFFF00000, result.getCurrentTextColor());
			assertEquals(i == 0, result.getAnimation() != null);
			// the message can be touched to edit again
			assertTrue(d.findViewById(R.id.message_edit).isFocusableInTouchMode());
			result.performClick();
			assertEquals(0, flipper.getDisplayedChild());
		}
	}
}
