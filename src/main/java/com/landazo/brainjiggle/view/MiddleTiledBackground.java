/*
 * Builds a vertical background from a theme's three images: a top image, as many middle tiles as
 * fit, and a bottom image clipped to the height that is left. The images sit as ImageViews in an
 * inflated LinearLayout kept as the first child. A change of measured size in onLayout, or a theme
 * change after the first build, posts the view itself, so run calls updateSize outside the layout
 * pass; changeThemeNow rebuilds at once. The clipped bottom bitmap is recycled on detach and
 * rebuilt on reattach.
 */
package com.landazo.brainjiggle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landazo.brainjiggle.BrainJiggle;
import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Utils;

public class MiddleTiledBackground extends FrameLayout implements Runnable {

	/**
	 * Holds three drawable resource ids and loads their drawables lazily, all together, on first
	 * access.
	 */
	public static class Theme {
		private int topId;
		private int middleId;
		private int bottomId;

		private Drawable top;
		private Drawable middle;
		private Drawable bottom;

		Context context;

		/**
		 * id indexes THEMES, so it must lie between 0 and THEMES.length - 1.
		 */
		public Theme(Context context, int id) {
			this.context = context;
			this.topId = THEMES[id][0];
			this.middleId = THEMES[id][1];
			this.bottomId = THEMES[id][2];
		}

		public Theme(Context context, int topId, int middleId, int bottomId) {
			this.context = context;
			this.topId = topId;
			this.middleId = middleId;
			this.bottomId = bottomId;
		}

		public void load() {
			top = context.getResources().getDrawable(topId);
			middle = context.getResources().getDrawable(middleId);
			bottom = context.getResources().getDrawable(bottomId);
		}

		public Drawable top() {
			// load fills all three drawables together, so top alone serves as the loaded flag for
			// every getter.
			if (top == null)
				load();
			return top;
		}

		public Drawable middle() {
			if (top == null)
				load();
			return middle;
		}

		public Drawable bottom() {
			if (top == null)
				load();
			return bottom;
		}
	}

	private LinearLayout background;
	private int width = 0;
	private int height = 0;

	private boolean sizeUpdated = false;

	private Theme theme;
	Bitmap clippedBottom;

	public MiddleTiledBackground(Context context) {
		super(context);

		theme = new Theme(context, 0);

		init(context);
	}

	public MiddleTiledBackground(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.MiddleTiledBackground);
		// The styleable's first attribute picks the theme index, and it falls back to 0 when
		// absent.
		theme = new Theme(context, ta.getInt(0, 0));
		ta.recycle();

		init(context);
	}

	protected void init(Context context) {
		background = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.background, null);

		addView(background, 0);
	}

	static final public int[][] THEMES = {
			{ R.drawable.bg_0_top, R.drawable.bg_0_tile, R.drawable.bg_0_bottom },
			{ R.drawable.bg_1_top, R.drawable.bg_1_tile, R.drawable.bg_1_bottom },
			{ R.drawable.bg_2_top, R.drawable.bg_2_tile, R.drawable.bg_2_bottom },
			{ R.drawable.bg_3_top, R.drawable.bg_3_tile, R.drawable.bg_3_bottom },
			{ R.drawable.bg_4_top, R.drawable.bg_4_tile, R.drawable.bg_4_bottom },
			{ R.drawable.bg_5_top, R.drawable.bg_5_tile, R.drawable.bg_5_bottom }

	};

	public void updateSize() {
		background.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		
		Drawable bottom=theme.bottom();
		
		int y = 0;

		ImageView top = (ImageView) inflater.inflate(R.layout.background_image,
				null);
		top.setImageDrawable(theme.top());
		background.addView(top);

		y += top.getDrawable().getIntrinsicHeight();

		// Example: height 880, top 200, tiles 150, bottom 100. The tiles take y to 350, 500, 650
		// and 800, and the loop stops because 800 is not below 780; the remaining 80 px get a
		// bottom clipped to 80 px. With height 900 the remainder is exactly 100, so the bottom
		// drawable is used unclipped.
		while (y < height-bottom.getIntrinsicHeight()) {
			ImageView middle = (ImageView) inflater.inflate(
					R.layout.background_image, null);
			middle.setImageDrawable(theme.middle());
			// Inserting at index 1 keeps the tiles between the top image and the bottom image,
			// which is appended later.
			background.addView(middle, 1);
			y += middle.getDrawable().getIntrinsicHeight();
		}

		if (y < height) {
			ImageView bottomImage = (ImageView) inflater.inflate(
					R.layout.background_image, null);

			if (height - y == bottom.getIntrinsicHeight())
				bottomImage.setImageDrawable(bottom);
			else {
				clippedBottom = Utils.clip(bottom,
						bottom.getIntrinsicWidth(), height - y);
				bottomImage.setImageBitmap(clippedBottom);
			}

			background.addView(bottomImage);

		}

		if(BrainJiggle.DEBUG)
		Log.v("BRAINJIGGLE", "updateSize: " + y);

		sizeUpdated = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		boolean ch = false;

		if (width != getMeasuredWidth()) {
			width = getMeasuredWidth();
			ch = true;
		}

		if (height != getMeasuredHeight()) {
			height = getMeasuredHeight();
			ch = true;
		}

		// Posting defers the rebuild until after this layout pass, so children are not changed
		// while it runs.
		if (ch)
			post(this);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again after a detach recycled the clipped bottom: the images are built anew.
		if (clippedBottom != null && clippedBottom.isRecycled())
			updateSize();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (clippedBottom != null)
			clippedBottom.recycle();
	}

	public void run() {
		updateSize();
	}
	
	
	public void changeTheme(Theme theme){
		this.theme=theme;
		// Before the first build, the size check in onLayout triggers the build, and that build
		// picks up the new theme.
		if(sizeUpdated)
			post(this);
	}
	
	/**
	 * Rebuilds with the height last seen by onLayout, which is still 0 before the first layout and
	 * then yields only the top image.
	 */
	public void changeThemeNow(Theme theme){
		this.theme=theme;
		updateSize();
	}
}
