/*
 * Runs a free-text question: the typed text is matched against a case-insensitive pattern built
 * from the answer. getView creates the edit field, whose listener sets changed on every edit.
 * checkAnswer reads the field and clears the flag, so getView must run before checkAnswer.
 */
package com.landazo.brainjiggle.formats;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.landazo.brainjiggle.core.Format;
import com.landazo.brainjiggle.core.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionFormat implements Format
{
    public static final String TAG_NAME = "expression";
    Pattern correctAnswer;
    String hint;
    EditText editText;
    boolean changed;

    public ExpressionFormat(String hint)
    {
        // Until parseCorrectAnswer runs, any text counts as correct.
        correctAnswer = Pattern.compile(".*");
        this.hint = hint;

        editText = null;
        changed = true;
    }

    @Override
    public void parseCorrectAnswer(final String answer)
    {
        // The answer text is used as a regular expression, with case ignored and whitespace
        // allowed before and after it: the answer "paris" matches " Paris ".
        correctAnswer = Pattern.compile("(?i)\\s*" + answer + "\\s*");
    }

    @Override
    public View getView(Context context)
    {
        // The EditText is created once and reused until free, so the text survives repeated
        // getView calls.
        if (editText == null)
        {
            editText = new EditText(context);
            editText.setTypeface(Utils.getTypeface(context));
            editText.setBackgroundColor(0x20000000);
            editText.setHint(hint);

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
                    ExpressionFormat.this.changed = true;
                }
            });
        }

        return editText;
    }

    @Override
    public boolean checkAnswer()
    {
        changed = false;

        Matcher m = correctAnswer.matcher(editText.getText().toString());
        return m.matches();
    }

    /**
     * Any text, even an empty one, may be checked, so why never has a message to give.
     */
    @Override
    public boolean tryAnswer()
    {
        return true;
    }

    @Override
    public boolean answerChanged()
    {
        return changed;
    }

    @Override
    public String why(Context context)
    {
        return "";
    }

    @Override
    public void preload(Context context)
    {
    }

    @Override
    public void free()
    {
        // Dropping the field makes the next getView create an empty one that shows the hint again.
        editText = null;
    }
}
