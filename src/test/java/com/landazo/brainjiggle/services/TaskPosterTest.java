package com.landazo.brainjiggle.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.twitter.TwitterStandIn;
import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
public class TaskPosterTest {
	Activity a = Robolectric.buildActivity(Activity.class).setup().get();

	@BeforeClass
	public static void twitter() throws Exception {
		TwitterStandIn.start();
	}

	@Test
	public void resultsComeBackOnTheThreadThatMadeThePoster() throws Exception {
		FacebookTaskPoster fb = new FacebookTaskPoster(a);
		final AtomicReference<Object> seen = new AtomicReference<Object>();
		fb.auth(new TaskPoster.OnAuthEndListener() {
			public void onAuthEnd(TaskPoster.AuthResultCode code) {
				seen.set(Looper.myLooper() == Looper.getMainLooper() ? code : "wrong thread");
			}
		});
		ShadowLooper.idleMainLooper();
		assertEquals(TaskPoster.AuthResultCode.SUCCESS, seen.get());
		seen.set(null);
		fb.post(3, "Doubling", "hi", new TaskPoster.OnPostedListener() {
			public void onPosted(TaskPoster.PostResultCode code) {
				seen.set(Looper.myLooper() == Looper.getMainLooper() ? code : "wrong thread");
			}
		});
		long end = System.currentTimeMillis() + 10000;
		while (seen.get() == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		assertEquals(TaskPoster.PostResultCode.SUCCESS, seen.get());
	}

	@Test
	public void credentialsAreSavedReadBackAndReset() {
		FacebookTaskPoster fb = new FacebookTaskPoster(a);
		assertTrue(fb.needAuth());
		fb.at = "token";
		fb.saveCredential();
		assertFalse(new FacebookTaskPoster(a).needAuth());
		fb.resetCredential();
		assertTrue(fb.needAuth());

		TwitterTaskPoster tw = new TwitterTaskPoster(a);
		assertTrue(tw.needAuth());
		tw.at = new AccessToken("at-unknown", "secret");
		tw.saveCredential();
		TwitterTaskPoster later = new TwitterTaskPoster(a);
		assertFalse(later.needAuth());
		// the saved token is the one sent, and the server refuses a token it never gave
		assertEquals(TaskPoster.PostResultCode.SERVER_ERROR, later.post(1, "Sheep", "hi"));
		assertEquals("at-unknown", later.at.getToken());
		later.resetCredential();
		assertTrue(tw.needAuth());
	}
}
