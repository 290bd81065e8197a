package com.mobclix.android.sdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Mobclix ad banner: a plain grey box that marks where an ad goes.
 */
public class MobclixMMABannerXLAdView extends TextView {
	public MobclixMMABannerXLAdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(0xff202020);
		setBackgroundColor(0xffc0c0c0);
	}
}
