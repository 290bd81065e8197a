/*
 * Colours the dots drawn by PageMarkers from a list of statuses, dot i taking the colour of status
 * i: green for SOLVED, red for ERROR, orange for SKIP, and defaultColor for the rest. The colours
 * are applied in onDraw just before the superclass draws, so only a draw brings them up to date.
 */
package com.landazo.brainjiggle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.landazo.brainjiggle.data.Status;

import java.util.ArrayList;

/**
 * Page dots coloured by the tasks' statuses; the list is kept, so changes to it show on the next
 * draw.
 */
public class LevelProgress extends PageMarkers {
	public static final int COLOR_SOLVED = 0xff28d82b;
	public static final int COLOR_ERROR = 0xffff2020;
	public static final int COLOR_SKIP = 0xffffaa01;

	private ArrayList<Status> statuses;

	public LevelProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStatuses(ArrayList<Status> statuses) {
		this.statuses = statuses;
		invalidate();
	}

	private static int color(Status status, int defaultColor) {
		if (status == Status.SOLVED)
			return COLOR_SOLVED;
		if (status == Status.ERROR)
			return COLOR_ERROR;
		if (status == Status.SKIP)
			return COLOR_SKIP;
		// Any other status, null included, gets the default colour.
		return defaultColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (statuses != null)
			for (int i = 0; i < colors.size() && i < statuses.size(); i++)
				setColorNoUpdate(i, color(statuses.get(i), defaultColor));
		super.onDraw(canvas);
	}
}
