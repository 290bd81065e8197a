/*
 * Contract for a choice layout: load builds its view from a ChoiceFormat, and getView returns it.
 */
package com.landazo.brainjiggle.formats.layouts;

import android.content.Context;
import android.view.View;

import com.landazo.brainjiggle.formats.ChoiceFormat;

public interface Layout {
	void load(ChoiceFormat choice, Context ctx);
	View getView();
}
