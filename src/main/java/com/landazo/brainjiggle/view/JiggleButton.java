/*
 * A click first reaches the listener installed on the superclass, which starts the jiggle; the
 * public setOnClickListener only stores the caller's listener for later. startJiggle starts the
 * shake, which restarts each time it ends while jiggling, and posts the button itself as a
 * Runnable after delayPerform ms. run and actionPerformed each check the other's flag, so perform
 * fires once both conditions hold, on whichever comes last.
 */
package com.landazo.brainjiggle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

import com.landazo.brainjiggle.R;

/**
 * A tap starts a jiggle and tells the OnJiggleStartListener; the OnClickListener runs once the
 * jiggle has lasted delayPerform ms and, with waitPerformed set, actionPerformed() has come.
 */
public class JiggleButton extends Button implements Runnable, Animation.AnimationListener {
	public interface OnJiggleStartListener {
		void onJiggleStart(JiggleButton button);
	}

	private OnJiggleStartListener onJiggleStartListener;
	private View.OnClickListener onClickListener;
	private int delayPerform;
	private boolean waitPerformed;
	private boolean jiggling;
	private boolean delayed;
	private boolean performed;

	public JiggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JiggleButton);
		delayPerform = a.getInt(R.styleable.JiggleButton_delayPerform, 500);
		waitPerformed = a.getBoolean(R.styleable.JiggleButton_waitPerformed, false);
		a.recycle();

		// Goes through super because the override below stores listeners instead of installing
		// them.
		super.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startJiggle();
			}
		});
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		onClickListener = l;
	}

	public void setOnJiggleStartListener(OnJiggleStartListener l) {
		onJiggleStartListener = l;
	}

	private void startJiggle() {
		// Taps during a jiggle are ignored, so one jiggle gives at most one click.
		if (jiggling)
			return;
		jiggling = true;
		delayed = false;
		// Flags are reset for each jiggle, so an actionPerformed from an earlier one does not
		// count.
		performed = false;
		jiggle();
		if (onJiggleStartListener != null)
			onJiggleStartListener.onJiggleStart(this);
		postDelayed(this, delayPerform);
	}

	private void jiggle() {
		Animation anim = Animations.getJiggle(getWidth());
		anim.setAnimationListener(this);
		startAnimation(anim);
	}

	/**
	 * Tells the button that the work it waits for is done.
	 */
	public void actionPerformed() {
		// Kept even when it comes early: with a 500 ms delay, work done at 200 ms fires the click
		// at 500 ms, work done at 800 ms fires it at 800 ms.
		performed = true;
		if (jiggling && delayed)
			perform();
	}

	public void run() {
		delayed = true;
		// Without waitPerformed the click runs as soon as the delay ends.
		if (!waitPerformed || performed)
			perform();
	}

	private void perform() {
		jiggling = false;
		// jiggling is cleared before the animation stops, so no later animation end restarts the
		// shake.
		clearAnimation();
		if (onClickListener != null)
			onClickListener.onClick(this);
	}

	public void onAnimationEnd(Animation animation) {
		// Restarting while jiggling keeps the button shaking for as long as it waits.
		if (jiggling)
			jiggle();
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
