/*
 * Turns a grade into its drawable by using the grade's id as an index into a table.
 */
package com.landazo.brainjiggle.view;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Grade;

/**
 * The picture of each grade.
 */
public class GradeSelector {
	/**
	 * Ordered from A to F: id 0 gives grade_a and id 11 grade_f; an id outside 0 to 11 throws.
	 */
	private static final int[] GRADES = {
		R.drawable.grade_a,
		R.drawable.grade_a_minus,
		R.drawable.grade_b_plus,
		R.drawable.grade_b,
		R.drawable.grade_b_minus,
		R.drawable.grade_c_plus,
		R.drawable.grade_c,
		R.drawable.grade_c_minus,
		R.drawable.grade_d_plus,
		R.drawable.grade_d,
		R.drawable.grade_d_minus,
		R.drawable.grade_f
	};

	public static int select(Grade grade) {
		return GRADES[grade.id];
	}
}
