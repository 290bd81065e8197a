/*
 * Runs a multiple-choice question. parse reads a choice element's selection count, its variants
 * and an optional table layout from XML, and parseCorrectAnswer turns a list of variant ids into a
 * set of positions. The layout builds the view from this object. onItemClick toggles variants and
 * keeps a queue of picks in selection order, dropping the oldest when a positive count is
 * exceeded. tryAnswer and why judge the number of picks, checkAnswer compares picked positions
 * with the answer set, and the changed flag records clicks since the last check.
 */
package com.landazo.brainjiggle.formats;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Format;
import com.landazo.brainjiggle.formats.layouts.Layout;
import com.landazo.brainjiggle.formats.layouts.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChoiceFormat implements Format
{
    public static final String TAG_NAME = "choice";
    /**
     * Bits are positions in variants, not ids, so parseCorrectAnswer must run after the variants
     * are filled or no bit is set.
     */
    protected BitSet answer; // indices of correct variants
    Layout layout;
    /**
     * Zero means any number of picks, at least one. A positive value is both the cap that
     * onItemClick enforces and the exact count that tryAnswer requires.
     */
    public int selectCount;
    public ArrayList<Variant> variants;
    /**
     * Picked variants, oldest first. onItemClick polls from the head to drop the earliest pick
     * when there are more than selectCount.
     */
    Queue<Variant> selectQueue;
    /**
     * True until the first checkAnswer and again after every click, so the caller can tell whether
     * a new check is needed.
     */
    boolean changed;

    public ChoiceFormat()
    {
        selectCount = 0;
        variants = new ArrayList<Variant>();
        selectQueue = new LinkedList<Variant>();

        changed = true;
    }

    /**
     * Consumes events up to the end tag named parentTag. Inside a choice element the count
     * attribute must parse as an integer. Every variant start tag before the choice end tag is
     * parsed in document order, and that order fixes the indices that the answer bits refer to.
     */
    public static ChoiceFormat parse(XmlPullParser parser, final String parentTag, String path) throws XmlPullParserException, IOException
    {
        ChoiceFormat format = new ChoiceFormat();
        while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals(parentTag))
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                if (parser.getName().equals(TAG_NAME))
                {
                    format.selectCount = Integer.parseInt(parser.getAttributeValue(null, "count"));
                    while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals(TAG_NAME))
                    {
                        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(Variant.TAG_NAME))
                        {
                            Variant v = Variant.parse(parser, path);
                            format.variants.add(v);
                        }
                        parser.next();
                    }
                }
                else if (parser.getName().equals("table"))
                {
                    format.layout = Table.parse(parser, TAG_NAME);
                }
            }

            parser.next();
        }

        // default layout
        if (format.layout == null) format.layout = new Table();

        return format;
    }

    /**
     * Tokens are split on commas and spaces, so "1, 3" and "1,3" read the same. Each id is matched
     * against every variant: an id shared by two variants sets both bits, and an id with no
     * variant sets none. Example: variants with ids 4, 7 and 9 and the answer "9,4" give bits 0
     * and 2.
     */
    public void parseCorrectAnswer(final String answer)
    {
        this.answer = new BitSet();
        StringTokenizer st = new StringTokenizer(answer, ", ");
        while (st.hasMoreTokens())
        {
            int id = Integer.parseInt(st.nextToken());
            for (int index = 0; index < variants.size(); ++index)
            {
                if (id == variants.get(index).id)
                {
                    this.answer.set(index);
                }
            }
        }
    }

    @Override
    public View getView(Context context)
    {
        layout.load(this, context);
        return layout.getView();
    }

    @Override
    public boolean checkAnswer()
    {
        // Cleared first, so answerChanged stays false until the next click.
        changed = false;

        boolean result = true;
        int index;
        // A variant is right when being picked (status not DEFAULT) agrees with its answer bit,
        // and the XOR is true on a mismatch. Example: with answer bits 0 and 2 and picks 0 and 1,
        // index 1 is picked but its bit is unset, so the result turns false. switchSolved toggles
        // between SELECTED and SOLVED, so a second check with no click in between turns solved
        // variants back to selected.
        for (index = 0; index < variants.size(); ++index)
        {
            Variant v = variants.get(index);
            // Every variant is visited even after result turns false, because each selected
            // variant must still flip into its solved look. A picked variant is SELECTED or, after
            // an earlier check, SOLVED.
            result = result &&
                    !(v.status != Variant.Status.DEFAULT ^ answer.get(index));
            // ^^^ array of selected variants must be equal to correct answer

            if (v.switchSolved())
            {
                // turn item to check mode
                v.updateView();
            }
        }

        return result;
    }

    /**
     * Toggles the variant at this index. A newly picked variant joins the tail of the queue, and
     * above a positive selectCount the oldest picks are unselected and redrawn. Example: with
     * selectCount 2, picking A, B, then C leaves B and C picked. Unpicking a variant takes it out
     * of the queue; switchSelect returns a solved variant to DEFAULT too.
     */
    public void onItemClick(int index)
    {
        Variant v = variants.get(index);

        if (v.switchSelect())
        {
            // add item to select queue
            selectQueue.add(v);

            if (selectCount > 0)
            {
                // clear selected queue
                while (selectQueue.size() > selectCount)
                {
                    Variant var = selectQueue.poll();
                    var.switchSelect();
                    var.updateView();
                }
            }
        }
        else
        {
            selectQueue.remove(v);
        }

        changed = true;

        v.updateView();
    }

    @Override
    public boolean tryAnswer()
    {
        // With no fixed count one pick is enough; with a fixed count it must be exactly that many.
        // Because onItemClick caps the queue, having fewer than selectCount is the only failing
        // case there.
        return (selectCount == 0 && selectQueue.size() > 0) ||
                (selectCount > 0 && selectCount == selectQueue.size());
    }

    @Override
    public boolean answerChanged()
    {
        return changed;
    }

    /**
     * Returns an empty string when the number of picks is acceptable. The last decimal digit of
     * selectCount picks the message form: 21 or 11 use the 1 form, 3 or 12 the 2-4 form, and 5 or
     * 10 the default form. %required% is replaced with the count.
     */
    @Override
    public String why(Context context)
    {
        Resources resources = context.getResources();

        String message = "";
        if (selectCount == 0)
        {
            if (selectQueue.size() == 0)
            {
                message = resources.getString(R.string.wrong_answer_at_least_required);
            }
        }
        else
        {
            if (selectQueue.size() < selectCount)
            {
                if (selectCount == 1)
                {
                    // x must be selected
                    message = resources.getString(R.string.wrong_answer_one_required);
                }
                else
                {
                    switch (selectCount % 10)
                    {
                        case 1:
                            // x1 must be selected, y chosen
                            message = resources.getString(R.string.wrong_answer_1_required).replace("%required%", String.valueOf(selectCount));
                            break;
                        case 2:
                        case 3:
                        case 4:
                            // x2-4 must be selected, y chosen
                            message = resources.getString(R.string.wrong_answer_2_4_required).replace("%required%", String.valueOf(selectCount));
                            break;
                        default:
                            // x5-9 or x0 must be selected, y chosen
                            message = resources.getString(R.string.wrong_answer_5_0_required).replace("%required%", String.valueOf(selectCount));
                    }

                    // The chosen count is appended only when something is picked, and the
                    // single-pick message never gets it.
                    if (selectQueue.size() > 0)
                    {
                        message = message + resources.getString(R.string.wrong_answer_chosen).replace("%chosen%", String.valueOf(selectQueue.size()));
                    }
                }
            }
        }

        return message;
    }

    @Override
    public void preload(Context context)
    {
        for (Variant variant : variants)
        {
            variant.preload(context);
        }
    }

    @Override
    public void free()
    {
        for (Variant variant : variants)
        {
            variant.free();
        }

        // Emptied to match the statuses that Variant.free resets to DEFAULT for variants that had
        // views.
        selectQueue.clear();
    }
}
