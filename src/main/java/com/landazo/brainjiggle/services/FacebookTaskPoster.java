/*
 * Posts a solved task to the user's Facebook wall through the Facebook Android SDK. auth runs the
 * SDK's authorize dialog and keeps the returned access token in at. saveCredential stores that
 * token in the default shared preferences, where needAuth looks for it and resetCredential removes
 * it. post reuses at or loads the stored token, then sends a feed request carrying a generated
 * puzzle link and picture link.
 */
package com.landazo.brainjiggle.services;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.landazo.brainjiggle.BrainJiggle;
import com.landazo.brainjiggle.core.Utils;

import java.io.IOException;
import java.util.Random;

public class FacebookTaskPoster extends TaskPoster {

	private final static String FACEBOOK_TOKEN_PROP = "facebook_token_prop";
	
	private Facebook fb;
	
	/**
	 * Access token held in memory; a successful auth sets it, or the first post reads it from
	 * preferences while it is still null.
	 */
	String at = null;
	
	public FacebookTaskPoster(Activity context) {
		super(context);
		
		fb = new Facebook("YOUR_FACEBOOK_APP_ID");
	}

	@Override
	public boolean needAuth() {
		// check settings whether user configured the fb access token
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the key's presence is checked, not the stored token's value.
		return !settings.contains(FACEBOOK_TOKEN_PROP);
	}

	/**
	 * Left empty because auth is overridden here and does not call it.
	 */
	@Override
	protected void authSync(OnAuthEndListener listener) {
	}
	
    /**
     * Replaces the base class's worker thread with the SDK's own authorize dialog. Each callback
     * maps to a result code and goes through onAuthEnd, so the listener runs on the handler's
     * thread. A Facebook error and an empty result bundle both give NO_AUTH_ERROR, and a dialog
     * error gives NO_CONNECTION_ERROR.
     */
    @Override
    public void auth(final OnAuthEndListener listener) {
        
    	// needs facebook authorization - call asynchronious authorize 
        fb.authorize(context, new String[] { "publish_stream", "offline_access" },
                new Facebook.DialogListener() {
        		
					@Override
					public void onFacebookError(FacebookError e) {
		        		android.util.Log.e("BRAINJIGGLE", e.getMessage());
						onAuthEnd(listener, AuthResultCode.NO_AUTH_ERROR);
					}
					
					@Override
					public void onError(DialogError e) {
		        		android.util.Log.e("BRAINJIGGLE", e.getMessage());
						onAuthEnd(listener, AuthResultCode.NO_CONNECTION_ERROR);
					}
					
					@Override
					public void onComplete(Bundle values) {
						if (values.isEmpty()) {
					    	onAuthEnd(listener, AuthResultCode.NO_AUTH_ERROR);
						} else {
					    	// OK, we got access_token
					    	// it is stored later by saveCredential
					    	at = fb.getAccessToken();
							onAuthEnd(listener, AuthResultCode.SUCCESS);
						}
					}
					
					@Override
					public void onCancel() {
						onAuthEnd(listener, AuthResultCode.CANCELLED);
					}
				}
        );
    }

	@Override
	public void saveCredential() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Stores at as left by the last auth or post.
		settings.edit().putString(FACEBOOK_TOKEN_PROP, at).commit();
	}
	
	@Override
	public void resetCredential() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		settings.edit().remove(FACEBOOK_TOKEN_PROP).commit();
	}


	@Override
	public PostResultCode post(long taskId, String taskName, String message) {
		PostResultCode result;
		
		// The token is read from preferences once and passed to the SDK; later calls reuse at.
		if (at == null) {
			// get saved credential
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			at = settings.getString(FACEBOOK_TOKEN_PROP, null);
	        fb.setAccessToken(at);
		}			
		
        try {
        	android.util.Log.e("BRAINJIGGLE", "fb auth success - send message to the wall...");
        	Bundle parameters = new Bundle();
        	
        	parameters.putString("message", message);
        	parameters.putString("name", "BrainJiggle puzzle");
        	parameters.putString("caption", taskName);
        	
        	String link = generateLink(taskId);
        	parameters.putString("link", link);
        	parameters.putString("picture", generatePictureLink(taskId));
        	
            // This network call blocks, so the method belongs on a worker thread, which the
            // listener form of post in the base class provides. Any response counts as success; an
            // IOException maps to TIMEOUT and any other exception to NO_CONNECTION_ERROR.
            String response = fb.request("me/feed", parameters, "POST");
            if (BrainJiggle.DEBUG)
            	android.util.Log.v("BRAINJIGGLE", "fb response: " + response);
        	//TODO  check response
        	result = PostResultCode.SUCCESS;
        } catch (IOException e) {
    		Log.e("BRAINJIGGLE", e.getMessage());
        	result = PostResultCode.TIMEOUT;
        } catch (Exception e) {
    		Log.e("BRAINJIGGLE", e.getMessage());
        	result = PostResultCode.NO_CONNECTION_ERROR;
        }
        	
    	return result;
	}


	@Override
	public int maxPostLength() {
		return 360;
	}
	
	private String generateLink(long taskId) {
		String lang = Utils.getLangSuffix(context);
		
		long nid = taskId - 1;
		
		Random random = new Random();
		long rid = random.nextLong();
		if (rid < 0) rid = -rid;
		// Gives rid minus rid mod 50 plus nid, so for nid below 50 the result leaves remainder
		// nid. Example: taskId 8 gives nid 7, and rid 1234 has remainder 34, so rid becomes 1234 +
		// (7 - 34) = 1207, and 1207 mod 50 is 7. The pid is a 0 followed by 1207 in base 36, which
		// is 0xj.
		rid = rid + (nid - (rid % 50));
		
		return String.format("http://puzzle-host.example/puzzle.php?pid=%s&l=%s", 
				"0" + Long.toString(rid, 36), lang);
	}

	private static String generatePictureLink(long taskId) {
		// Splits a 1-based task id into groups of five. Example: taskId 7 gives level 2 and task
		// 2, so the file is 2_2_s.jpg; taskId 5 gives 1_5_s.jpg.
		long levelId = ((taskId - 1) / 5) + 1;
		long itaskId = ((taskId - 1) % 5) + 1;
		return String.format(
				"http://puzzle-host.example/puzzles/small/%s_%s_s.jpg",
				levelId, itaskId);
		
	}

}
