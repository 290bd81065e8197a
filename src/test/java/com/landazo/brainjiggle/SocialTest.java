/*
 * Drives the ask and share dialogs from a task screen through Facebook and Twitter sign-in and
 * posting. Each dialog holds a ViewFlipper that goes from its buttons (page 0) to the message
 * (page 1) to the result (page 2). Sign-in and posting finish later, so the tests wait on the
 * displayed page. Sent posts are read back from Facebook.getPosts() and
 * TwitterStandIn.getStatuses().
 */
package com.landazo.brainjiggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;
import com.landazo.brainjiggle.dialogs.AskDialog;
import com.landazo.brainjiggle.dialogs.ShareDialog;
import com.landazo.brainjiggle.dialogs.TwitterWebviewDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	@BeforeClass
	public static void twitter() throws Exception {
		// Runs once before any test, so the sign-in page the WebView points at can be fetched.
		TwitterStandIn.start();
	}

	static ViewFlipper flipper(Dialog d) {
		return (ViewFlipper) d.findViewById(R.id.flipper);
	}

	/**
	 * Taps OK and waits until the result shows.
	 */
	static TextView send(Dialog d) throws Exception {
		d.findViewById(R.id.button_ok).performClick();
		// Page 2 holds the result text and is shown only once sending has finished.
		Player.waitFor(() -> flipper(d).getDisplayedChild() == 2);
		return (TextView) d.findViewById(R.id.send_result);
	}

	/**
	 * The player on Twitter's page: the link chosen there leads the WebView to the callback.
	 */
	static void signIn(String link) throws Exception {
		Player.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TwitterWebviewDialog);
		Dialog page = ShadowDialog.getLatestDialog();
		WebView web = (WebView) page.findViewById(R.id.webview);
		// Robolectric's WebView loads nothing, so the page at its last URL is fetched directly and
		// its HTML is searched for the link.
		InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream();
		String html = new String(in.readAllBytes(), "UTF-8");
		in.close();
		// Picks the anchor with the given id and captures its href; if nothing matches, the
		// failure message is the whole page.
		Matcher m = Pattern.compile("id=\"" + link + "\" href=\"([^\"]+)\"").matcher(html);
		assertTrue(html, m.find());
		// Handing that address to the WebViewClient plays the tap on the link. The client must
		// claim the URL and close the sign-in dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
		assertFalse(page.isShowing());
	}

	@Test
	public void askingForHelpOnFacebookSignsInOnceAndPostsTheTask() throws Exception {
		// Level index 1 is row 0, cell 1, and page 2 is that level's third task.
		TaskActivity ta = Player.read(Player.openLevel(Player.start(), 1), 2).get();
		ta.findViewById(R.id.buttonAsk).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof AskDialog);
		assertEquals("Ask for help", Player.text(ask, R.id.ask_title));
		ask.findViewById(R.id.fb_button).performClick();
		// The first tap signs in before page 1 shows, and the message box is filled with the
		// default text.
		Player.waitFor(() -> flipper(ask).getDisplayedChild() == 1);
		EditText message = (EditText) ask.findViewById(R.id.message_edit);
		assertEquals("Help me solve this puzzle!", message.getText().toString());
		message.setText("Who can choose the two even numbers?");
		TextView result = send(ask);
		assertEquals("Posted!", result.getText().toString());
		assertEquals(0xFF4BB516, result.getCurrentTextColor());
		List<Bundle> posts = Facebook.getPosts();
		Bundle post = posts.get(posts.size() - 1);
		assertEquals("Who can choose the two even numbers?", post.getString("message"));
		assertEquals("Evens", post.getString("caption"));
		assertEquals("me/feed", post.getString("path"));
		// level 2, task 3 is the eighth task
		assertTrue(post.getString("picture"), post.getString("picture").endsWith("/2_3_s.jpg"));
		// the fade ends (Robolectric's frames don't play it out)
		android.view.animation.Animation fade = result.getAnimation();
		// The first call starts the fade at now. The second call lands just past its start offset
		// plus duration, which ends it and returns the flipper to page 0.
		long now = android.os.SystemClock.uptimeMillis();
		fade.getTransformation(now, new android.view.animation.Transformation());
		fade.getTransformation(now + fade.getStartOffset() + fade.getDuration() + 1, new android.view.animation.Transformation());
		assertEquals(0, flipper(ask).getDisplayedChild());

		// signed in already: straight to the message
		ask.findViewById(R.id.fb_button).performClick();
		// Already signed in, a single short idle is enough to reach the message page.
		Player.idle(10);
		assertEquals(1, flipper(ask).getDisplayedChild());
	}

	@Test
	public void sharingOnTwitterSignsInOnItsPageAndPostsAStatus() throws Exception {
		TaskActivity ta = Player.read(Player.openLevel(Player.start(), 0), 0).get();
		((EditText) ta.findViewById(R.id.number_input_edit)).setText("9");
		ta.findViewById(R.id.buttonAnswer).performClick();
		Player.idle(600);
		ShadowDialog.getLatestDialog().findViewById(R.id.share_button).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof ShareDialog);
		share.findViewById(R.id.tw_button).performClick();
		signIn("allow");
		Player.waitFor(() -> flipper(share).getDisplayedChild() == 1);
		EditText message = (EditText) share.findViewById(R.id.message_edit);
		assertEquals("I have solved this puzzle. Can you?", message.getText().toString());
		// 200 characters are typed but only 140 are kept, because the field limits a status to
		// that length.
		message.setText(new String(new char[200]).replace('\0', 'x'));
		assertEquals(140, message.getText().length());
		message.setText("Solved the sheep puzzle");
		assertEquals("Posted!", send(share).getText().toString());
		List<String> statuses = TwitterStandIn.getStatuses();
		assertEquals("Solved the sheep puzzle", statuses.get(statuses.size() - 1));

		// After three more seconds, a second tap goes straight to the message page, with no
		// sign-in page shown.
		Player.idle(3000);
		share.findViewById(R.id.tw_button).performClick();
		Player.idle(10);
		assertEquals(1, flipper(share).getDisplayedChild());
	}

	@Test
	public void aRefusedTwitterSignInShowsTheAuthError() throws Exception {
		TaskActivity ta = Player.read(Player.openLevel(Player.start(), 0), 1).get();
		ta.findViewById(R.id.buttonAsk).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.tw_button).performClick();
		// Following the deny link ends sign-in without access, so the dialog jumps to its result
		// page with an error in its error colour.
		signIn("deny");
		Player.waitFor(() -> flipper(ask).getDisplayedChild() == 2);
		TextView result = (TextView) ask.findViewById(R.id.send_result);
		assertEquals("Sign-in failed", result.getText().toString());
		assertEquals(0xFFF00000, result.getCurrentTextColor());
	}
}
