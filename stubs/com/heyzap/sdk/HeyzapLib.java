package com.heyzap.sdk;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the Heyzap social check-in: shows the check-in text instead of sending it.
 */
public class HeyzapLib {
	public static void checkin(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
