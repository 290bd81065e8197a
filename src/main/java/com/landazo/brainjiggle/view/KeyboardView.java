/*
 * Builds a vertical pad of eleven buttons, four to a row, whose tags hold the digit each one
 * types, with null marking the backspace. onClick appends a key's tag to the EditText or, for
 * backspace, deletes the last character. Keys do nothing until setEditText has been called.
 */
package com.landazo.brainjiggle.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landazo.brainjiggle.R;

/**
 * Digit keys and a backspace that type into the EditText given by setEditText.
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {
	/**
	 * Index i matches CHARS: keys 0 to 9 type CHARS.charAt(i), and index 10 is the backspace.
	 */
	private static final int[] KEYS = {
		R.drawable.number_1, R.drawable.number_2, R.drawable.number_3, R.drawable.number_4,
		R.drawable.number_5, R.drawable.number_6, R.drawable.number_7, R.drawable.number_8,
		R.drawable.number_9, R.drawable.number_0, R.drawable.number_bs
	};
	/**
	 * What each key of KEYS types; the last, the backspace, types nothing.
	 */
	private static final String CHARS = "1234567890";
	private static final String BACKSPACE = "\u2190";

	private EditText editText;

	public KeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < KEYS.length; i++) {
			// Four keys a row.
			if (i % 4 == 0) {
				row = new LinearLayout(context);
				addView(row, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
			Button key = new Button(context);
			key.setBackgroundResource(KEYS[i]);
			key.setTextColor(0xffffffff);
			key.setTextSize(22);
			// A null tag is what onClick takes as backspace.
			String c = i < CHARS.length() ? CHARS.substring(i, i + 1) : null;
			key.setTag(c);
			key.setText(c != null ? c : BACKSPACE);
			key.setOnClickListener(this);
			// Zero width with weight 1 splits each row evenly, so the three keys of the last row
			// fill it as well.
			LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			lp.setMargins(4, 4, 4, 4);
			row.addView(key, lp);
		}
	}

	public void setEditText(EditText editText) {
		this.editText = editText;
	}

	public void onClick(View v) {
		if (editText == null)
			return;
		Editable text = editText.getText();
		String c = (String) v.getTag();
		if (c != null)
			text.append(c);
		else if (text.length() > 0)
			text.delete(text.length() - 1, text.length());
	}
}
