package com.landazo.brainjiggle.core;

import android.content.Context;
import android.view.View;

/**
 * A task's answer type: its view, input checking and the shown solution.
 */
public interface Format {
	View getView(Context context);

	// return true if answer is valid
	boolean tryAnswer();

	// return true if answer was changed successfully
	boolean answerChanged();

	// return true, after this correct answer is displayed
	boolean checkAnswer();

	// return string with an explanation of right solution
	String why(Context context);

	// free resources (views, etc)
	void free();
	
	/**
	 * Parses the stored correct answer for later checks.
	 */
	void parseCorrectAnswer(String answer);
	
	/**
	 * Loads resources ahead of getView.
	 */
	void preload(Context context);
}
