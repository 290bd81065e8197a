/*
 * Signs the player in to Twitter by OAuth and posts task messages as status updates through
 * twitter4j. authSync fetches a request token on its caller's thread, shows the authorization page
 * in a TwitterWebviewDialog on the main thread through handler, and once the page is dismissed
 * trades the verifier for an access token on a new thread, reporting each outcome through
 * onAuthEnd. The access token lives in the field at: saveCredential writes it to the default
 * shared preferences, and post reads it back from them when at is null. needAuth checks only
 * whether a token key is stored.
 */
package com.landazo.brainjiggle.services;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.dialogs.TwitterWebviewDialog;

import java.net.SocketTimeoutException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Posts to Twitter through twitter4j: OAuth sign-in in a TwitterWebviewDialog, then a status
 * update. The token is kept in the default preferences.
 */
public class TwitterTaskPoster extends TaskPoster {

	private final static String TWITTER_TOKEN_PROP = "twitter_token_prop";
	private final static String TWITTER_SECRET_PROP = "twitter_secret_prop";

	private Twitter twitter;

	/**
	 * Set by a successful sign-in, or by post from the stored values; saveCredential reads its
	 * token and secret, so it needs a sign-in that ended in SUCCESS or an earlier post.
	 */
	AccessToken at = null;

	public TwitterTaskPoster(Activity context) {
		super(context);

		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
	}

	@Override
	public boolean needAuth() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the presence of the token key counts; resetCredential removes it, so the next check
		// asks for sign-in again.
		return !settings.contains(TWITTER_TOKEN_PROP);
	}

	/**
	 * Runs on the thread TaskPoster.auth starts; the page is shown on the main thread and the
	 * access token is fetched on a new thread once the page is closed.
	 */
	@Override
	protected void authSync(final OnAuthEndListener listener) {
		final RequestToken requestToken;
		try {
			// This network call runs on the thread that calls authSync; a network failure becomes
			// NO_CONNECTION_ERROR and any other TwitterException SERVER_ERROR.
			requestToken = twitter.getOAuthRequestToken(context.getString(R.string.twitter_callback));
		} catch (TwitterException e) {
			Log.e("BRAINJIGGLE", String.valueOf(e.getMessage()));
			onAuthEnd(listener, e.isCausedByNetworkIssue() ? AuthResultCode.NO_CONNECTION_ERROR : AuthResultCode.SERVER_ERROR);
			return;
		}

		// The dialog has to be built and shown on the main thread, so the work is posted through
		// handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				final TwitterWebviewDialog dialog = new TwitterWebviewDialog(context, requestToken.getAuthorizationURL());
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						final String verifier = dialog.getOauthVerifier();
						// No verifier: the player refused access or closed the page.
						if (verifier == null) {
							onAuthEnd(listener, AuthResultCode.CANCELLED);
							return;
						}
						// Exchanging the verifier is another network call, so it leaves the main
						// thread the dismiss listener runs on; a non-network failure here is
						// reported as NO_AUTH_ERROR rather than SERVER_ERROR.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									at = twitter.getOAuthAccessToken(requestToken, verifier);
									onAuthEnd(listener, AuthResultCode.SUCCESS);
								} catch (TwitterException e) {
									Log.e("BRAINJIGGLE", String.valueOf(e.getMessage()));
									onAuthEnd(listener, e.isCausedByNetworkIssue() ? AuthResultCode.NO_CONNECTION_ERROR : AuthResultCode.NO_AUTH_ERROR);
								}
							}
						}).start();
					}
				});
				dialog.show();
			}
		});
	}

	@Override
	public void saveCredential() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Token and secret go into one edit and commit writes them synchronously, so both keys are
		// stored together.
		settings.edit().putString(TWITTER_TOKEN_PROP, at.getToken())
			.putString(TWITTER_SECRET_PROP, at.getTokenSecret()).commit();
	}

	@Override
	public void resetCredential() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		settings.edit().remove(TWITTER_TOKEN_PROP).remove(TWITTER_SECRET_PROP).commit();
	}

	@Override
	public PostResultCode post(long taskId, String taskName, String message) {
		if (at == null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// After a restart at is null, so the saved token and secret are read back before the
			// status update.
			at = new AccessToken(settings.getString(TWITTER_TOKEN_PROP, ""), settings.getString(TWITTER_SECRET_PROP, ""));
		}
		twitter.setOAuthAccessToken(at);

		// Longer messages are cut to the first 140 characters; a 150 character message loses its
		// last 10.
		if (message.length() > maxPostLength())
			message = message.substring(0, maxPostLength());
		try {
			twitter.updateStatus(message);
			return PostResultCode.SUCCESS;
		} catch (TwitterException e) {
			Log.e("BRAINJIGGLE", String.valueOf(e.getMessage()));
			// A socket timeout is picked out first and reported as TIMEOUT; other network causes
			// give NO_CONNECTION_ERROR and the rest SERVER_ERROR.
			if (e.getCause() instanceof SocketTimeoutException)
				return PostResultCode.TIMEOUT;
			return e.isCausedByNetworkIssue() ? PostResultCode.NO_CONNECTION_ERROR : PostResultCode.SERVER_ERROR;
		}
	}

	@Override
	public int maxPostLength() {
		return 140;
	}
}
