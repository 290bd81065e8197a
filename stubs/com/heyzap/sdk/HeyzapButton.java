package com.heyzap.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the Heyzap check-in button: a plain button with a word on it.
 */
public class HeyzapButton extends Button {
	public HeyzapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0)
			setText("Check in");
	}
}
