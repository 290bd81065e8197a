/*
 * Runs an ordering question. parse reads the variants of an order element, parseCorrectAnswer
 * stores the expected sequence of variant ids, and getView puts the variant views into a
 * LinearLayout in list order. Each click moves a variant one place earlier in both the list and
 * the container. checkAnswer compares the list with the expected ids position by position. Each
 * move sets the changed flag and each check clears it.
 */
package com.landazo.brainjiggle.formats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Format;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OrderFormat implements Format
{
    public static final String TAG_NAME = "order";
    /**
     * The current order as the player sees it. The container built by getView holds one child per
     * entry at the same index, and onItemClick relies on this.
     */
    public List<Variant> variants;
    /**
     * Variant ids in the expected order, one per position.
     */
    LinkedList<Integer> correctOrder;
    boolean changed;

    public OrderFormat()
    {
        variants = new LinkedList<Variant>();

        changed = true;
    }

    /**
     * Works like the choice parser but reads no count attribute and no layout element. Variants
     * keep document order, which is also the order shown at the start.
     */
    public static OrderFormat parse(XmlPullParser parser, final String parentTag, String path) throws XmlPullParserException, IOException
    {
        OrderFormat format = new OrderFormat();
        while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals(parentTag))
        {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(TAG_NAME))
            {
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

            parser.next();
        }

        return format;
    }

    @Override
    public void parseCorrectAnswer(final String answer)
    {
        correctOrder = new LinkedList<Integer>();
        // Commas and spaces both separate ids, and repeated ids are kept because position matters.
        StringTokenizer st = new StringTokenizer(answer, ", ");
        while (st.hasMoreTokens())
        {
            int id = Integer.parseInt(st.nextToken());
            correctOrder.add(id);
        }
    }

    /**
     * Binds one variant to the container it sits in, so a click can find its view by the variant's
     * current index.
     */
    public static class VariantClickListener implements View.OnClickListener
    {
        OrderFormat format;
        LinearLayout container;
        Variant variant;

        public VariantClickListener(OrderFormat format, LinearLayout container, Variant variant)
        {
            this.format = format;
            this.container = container;
            this.variant = variant;
        }

        @Override
        public void onClick(View v)
        {
            format.onItemClick(container, variant);
        }
    }

    /**
     * Builds a new container on each call. Its listeners hold that container, so a click moves
     * views in the container the clicked view belongs to.
     */
    @Override
    public View getView(Context context)
    {
        LinearLayout result;

        // table for variants
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        result = (LinearLayout) mInflater.inflate(R.layout.choice_table_layout, null);
        for (int index = 0; index < variants.size(); ++index)
        {
            Variant variant = variants.get(index);
            View view = variant.getView(context);

            view.setOnClickListener(new VariantClickListener(this, result, variant));
            // add view to table
            result.addView(view);
        }

        return result;
    }

    @Override
    public boolean checkAnswer()
    {
        changed = false;
        boolean result = true;

        // Stops at the first position whose id differs. Example: with expected ids 2,1,3 and list
        // ids 2,3,1, the check fails at index 1.
        for (int index = 0; index < variants.size(); ++index)
        {
            Variant v = variants.get(index);
            if (v.id != correctOrder.get(index))
            {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Moves the clicked variant one place earlier, and the first variant to the end. The same step
     * is applied to the list and the container so they stay aligned. Example: from [A,B,C],
     * clicking B gives [B,A,C], and clicking A gives [B,C,A].
     */
    protected void onItemClick(LinearLayout container, Variant v)
    {
        int index = variants.indexOf(v);
        variants.remove(index);
        // remove view from parent
        View view = container.getChildAt(index);
        container.removeViewAt(index);
        // insert view to new position
        if (index == 0)
        {
            container.addView(view);
            variants.add(v);
        }
        else
        {
            container.addView(view, index - 1);
            variants.add(index - 1, v);
        }
        changed = true;
    }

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
    }
}
