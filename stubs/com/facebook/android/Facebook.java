package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the old Facebook SDK: sign-in completes at once with a new token, and a request
 * with a token is kept in this process (see getPosts) instead of being sent.
 */
public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final List<Bundle> posts = new ArrayList<Bundle>();

	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "-" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (accessToken == null)
			throw new FacebookError("no access token");
		Bundle post = new Bundle(parameters);
		post.putString("path", graphPath);
		post.putString("method", httpMethod);
		post.putString("access_token", accessToken);
		synchronized (posts) {
			posts.add(post);
			return "{\"id\":\"" + posts.size() + "\"}";
		}
	}

	/**
	 * What has been posted in this process, oldest first.
	 */
	public static List<Bundle> getPosts() {
		synchronized (posts) {
			return new ArrayList<Bundle>(posts);
		}
	}
}
