/*
 * Runs a numeric question entered through the app's own keyboard view instead of the system
 * keyboard. parseCorrectAnswer stores the expected value, and getView inflates the input layout
 * and binds the keyboard and a change listener to its edit field. tryAnswer rejects text that is
 * not a number, and checkAnswer compares the parsed value exactly. Edits set the changed flag and
 * each check clears it.
 */
package com.landazo.brainjiggle.formats;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Format;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.view.KeyboardView;

public class NumberFormat implements Format
{
    public static final String TAG_NAME = "number";
    String hint;
    EditText editText;
    /**
     * Stays 0 until parseCorrectAnswer runs. The answer string must be a number, or
     * Float.parseFloat throws NumberFormatException.
     */
    float correctAnswer;
    boolean changed;

    public NumberFormat(String hint)
    {
        editText = null;
        this.hint = hint;
        changed = true;
    }

    @Override
    public void parseCorrectAnswer(final String answer)
    {
        correctAnswer = Float.parseFloat(answer);
    }

    /**
     * Inflates a new layout on each call and points editText at its field. Checks therefore read
     * the most recently built view, and text typed in an earlier one is not seen.
     */
    @Override
    public View getView(Context context)
    {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View numberInputLayout = mInflater.inflate(R.layout.number_input, null);

        TextView hintText = (TextView) numberInputLayout.findViewById(R.id.number_input_hint);
        hintText.setText(hint);
        hintText.setTypeface(Utils.getTypeface(context));

        editText = (EditText) numberInputLayout.findViewById(R.id.number_input_edit);
        editText.setTypeface(Utils.getTypeface(context));
        editText.setInputType(InputType.TYPE_NULL); // disable soft keyboard
        // Number keyboard implementation
        ((KeyboardView) numberInputLayout.findViewById(R.id.number_keyboard)).setEditText(editText);

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                NumberFormat.this.changed = true;
            }
        });

        return numberInputLayout;
    }

    @Override
    public boolean checkAnswer()
    {
        // Cleared before comparing, so later edits set it again.
        changed = false;
        // Compares floats exactly, so "0.50" matches 0.5. tryAnswer has made sure the text parses.
        return Float.parseFloat(editText.getText().toString()) == correctAnswer;
    }

    @Override
    public boolean tryAnswer()
    {
        // Empty text, or text such as "-" or ".", is no number yet.
        try
        {
            Float.parseFloat(editText.getText().toString());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    @Override
    public boolean answerChanged()
    {
        return changed;
    }

    @Override
    public String why(Context context)
    {
        // Returns the same message whatever the cause, since tryAnswer fails only when the text is
        // no number.
        return context.getResources().getString(R.string.wrong_answer_no_number);
    }

    @Override
    public void preload(Context context)
    {
    }

    /**
     * There is nothing to release here; editText keeps its view until the next getView replaces
     * it.
     */
    @Override
    public void free()
    {
    }
}
