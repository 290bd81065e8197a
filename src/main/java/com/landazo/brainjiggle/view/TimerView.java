/*
 * Shows a running clock as text, refreshed about once a second while ticking. The shown value is
 * baseTime plus time, where time counts from gStartTime. stop folds time into baseTime, start
 * restarts the count, and setTime replaces the base. formatTime turns milliseconds into text and
 * is also called statically by TaskSuccess.
 */
package com.landazo.brainjiggle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TimerView extends TextView implements Runnable {

	private String timeString;
	private static DecimalFormat df;
	private long baseTime;
	private long gStartTime;
	private long time;
	private boolean ticking;
	private Format format = Format.HHMMSS;
	
	static {
		// English symbols give the same digits on any device locale, and the pattern pads numbers
		// to two digits.
		df = new DecimalFormat("00", new DecimalFormatSymbols(Locale.ENGLISH));
	}
	
	public enum Format {
		HHMMSS, MMMSS;
	}

	public TimerView(Context context) {
		super(context);

		init();
	}

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}
	
	public void setFormat(Format format) {
		this.format = format;
	}

	private void init() {
		ticking = false;
		time = 0;
		baseTime = 0;

		update();
	}

	public void setTime(long time) {
		baseTime = time;
		this.time = 0;

		gStartTime = System.currentTimeMillis();

		update();
	}

	public void start() {
		if (!ticking) {
			ticking = true;
			gStartTime = System.currentTimeMillis();

			run();
		}
	}

	public void stop() {
		if (ticking) {
			ticking = false;

			baseTime += time;
		}
	}

	public void run() {
		// After stop, a callback that is already posted finds ticking false and does nothing,
		// which ends the loop.
		if (ticking) {

			long current = System.currentTimeMillis();
			time = current - gStartTime;

			update();

			// Subtracting the time spent in update keeps ticks close to one second apart.
			postDelayed(this, 1000 - (System.currentTimeMillis() - current));
		}
	}

	private void update() {
		String newTime = formatTime(format, baseTime + time);

		if (!newTime.equals(timeString)) {
			timeString = newTime;
			this.setText(timeString);
			invalidate();
		}
	}

	public static String formatTime(Format format, long time) {
		long seconds = time / 1000;
		String ts = "";

		switch (format) {
		case HHMMSS:
			// Example: 3725000 ms is 3725 s, which gives 01:02:05; hours above 99 simply print
			// more digits.
			int ss = (int) (seconds % 60);
			int mm = (int) ((seconds / 60) % 60);
			int hh = (int) (seconds / 3600);

			ts = df.format(hh) + ":" + df.format(mm) + ":" + df.format(ss);
			break;

		case MMMSS:
			ss = (int) (seconds % 60);
			// In this form 3725 s reads 62:05, since minutes are not folded into hours.
			mm = (int) (seconds / 60);

			// Minutes are capped at 999
			if (mm > 999) {
				mm = 999;
				ss = 59;
			}

			ts = df.format(mm) + ":" + df.format(ss);
			break;
		}

		return ts;
	}
}
