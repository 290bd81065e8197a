/*
 * Models one answer option with text and optional images read from XML, and draws it in a view
 * whose look follows its status. Formats change the status through switchSelect and switchSolved
 * and then call updateView. A selected view jiggles in a loop, with this listener restarting the
 * animation until the view's animation is cleared. Images load once from the asset folder given at
 * parse time, and free drops the view and bitmaps so the next getView loads them again.
 */
package com.landazo.brainjiggle.formats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.view.Animations;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Variant implements Animation.AnimationListener
{
    // statuses
    public enum Status
    {
        DEFAULT,
        SELECTED,
        SOLVED
    }

    public static final String TAG_NAME = "variant";

    /**
     * Display density divided by 1.5, used to scale the text shadows.
     */
    float density;

    public int id;
    public String text;
    public String image;
    protected Bitmap imageBitmap;
    public String imageSelected; // not used
    public String imageSolved;
    protected Bitmap imageSolvedBitmap;
    /**
     * Asset folder that image file names are resolved against.
     */
    protected String path;

    /**
     * Guards preload so that each image loads at most once until free resets the flag.
     */
    boolean preloaded = false;

    // real view with image
    View convertView = null; // created in getView
    /**
     * DEFAULT means unpicked, SELECTED means picked, and SOLVED means picked and drawn with the
     * solved image.
     */
    public Status status;

    public Variant()
    {
        status = Status.DEFAULT;
    }

    /**
     * Expects the parser on a variant start tag, and the id attribute must parse as an integer.
     * nextText reads the element's text and leaves the parser on its end tag, so the caller's
     * next() moves past the variant.
     */
    public static Variant parse(XmlPullParser parser, String path) throws XmlPullParserException, IOException
    {
        Variant res = new Variant();

        res.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
        res.image = parser.getAttributeValue(null, "img");
        res.imageSelected = parser.getAttributeValue(null, "img-selected");
        res.imageSolved = parser.getAttributeValue(null, "img-solved");
        res.text = parser.nextText();
        res.path = path;

        return res;
    }

    /**
     * Returns the given bitmap if it is already loaded. A null or empty file name gives null, and
     * a failed read is logged and gives null, so the variant then shows no image of that kind.
     */
    protected static Bitmap loadImage(Bitmap bitmap, Context context, String folder, String file)
    {
        Bitmap result;
        if (bitmap != null)
        {
            result = bitmap;
        }
        else
        {
            if (file != null && file.length() > 0)
            {
                try
                {
                    result = Utils.readImageFromAssets(context, folder+"/"+file);
                }
                catch (IOException e)
                {
                    Log.e("BRAINJIGGLE", "Can't load image: " + e.getMessage());
                    result = null;
                }
            }
            else
            {
                result = null;
            }
        }

        return result;
    }

    /**
     * Inflates a new view on each call and replaces convertView, so updateView and the animation
     * listener act on the newest view. Example: a display density of 3.0 gives 2.0, so a selected
     * text shadow has radius 4.
     */
    public View getView(Context context)
    {
        density = Utils.getDisplayMetrics(context).density / 1.5f;

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = mInflater.inflate(R.layout.variant, null);

        TextView textView = (TextView) convertView.findViewById(R.id.variant_text);
        textView.setTypeface(Utils.getTypeface(context));
        textView.setText(text);

        if (!preloaded) preload(context);
        updateView();

        return convertView;
    }

    public void updateView()
    {
        TextView textView = (TextView) convertView.findViewById(R.id.variant_text);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.variant_image);

        switch (status)
        {
            case SELECTED:
                textView.setTextColor(Color.BLACK);
                textView.setShadowLayer(2.0f * density, 1.0f * density, 1.0f * density, 0xCCDDDDDD);

                Animation anim = Animations.getJiggle(convertView.getWidth());
                anim.setAnimationListener(this);
                convertView.setAnimation(anim);

                if (imageBitmap != null) imageView.setImageBitmap(imageBitmap);
                break;
            // SOLVED changes only the image and leaves the text style and animation as they were.
            case SOLVED:
                if (imageSolvedBitmap != null) imageView.setImageBitmap(imageSolvedBitmap);
                break;
            // Setting the animation to null also ends the restart loop in onAnimationEnd.
            case DEFAULT:
                textView.setTextColor(0xFFA0A0A0);
                textView.setShadowLayer(0.5f * density, -1.0f * density, -1.0f * density, 0xAA000000);

                convertView.setAnimation(null);

                if (imageBitmap != null) imageView.setImageBitmap(imageBitmap);
                break;
            default:
                break;
        }
    }

    /**
     * Any picked state, solved included, goes back to DEFAULT and returns false. DEFAULT becomes
     * SELECTED and returns true.
     */
    public boolean switchSelect()
    {
        boolean result;

        if (status == Status.SELECTED || status == Status.SOLVED)
        {
            status = Status.DEFAULT;
            result = false;
        }
        else
        {
            status = Status.SELECTED;
            result = true;
        }

        return result;
    }

    /**
     * Toggles between SELECTED and SOLVED and returns true so the caller redraws. DEFAULT stays as
     * it is and returns false.
     */
    public boolean switchSolved()
    {
        boolean result;

        if (status == Status.SELECTED)
        {
            status = Status.SOLVED;
            result = true;
        }
        else if (status == Status.SOLVED)
        {
            status = Status.SELECTED;
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Detaches this listener from the finished animation and starts a new jiggle only while
        // the view still has an animation set, so clearing the animation ends the loop.
        animation.setAnimationListener(null);
        // restart
        if (convertView.getAnimation() != null)
        {
            Animation anim = Animations.getJiggle(convertView.getWidth());
            anim.setAnimationListener(this);
            convertView.setAnimation(anim);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    void preload(Context context)
    {
        if (!preloaded)
        {
            imageBitmap = loadImage(imageBitmap, context, path, image);
            imageSolvedBitmap = loadImage(imageSolvedBitmap, context, path, imageSolved);
            preloaded = true;
        }
    }

    /**
     * Acts only on a variant that has a view, so one that was preloaded but never shown keeps its
     * bitmaps and its preloaded flag. Resetting status and preloaded makes the next getView start
     * unpicked and load the images again.
     */
    void free()
    {
        if (convertView != null)
        {
            convertView.setAnimation(null);
            convertView = null;

            if (imageBitmap != null)
            {
                imageBitmap = null;
            }
            if (imageSolvedBitmap != null)
            {
                imageSolvedBitmap = null;
            }
            status = Status.DEFAULT;
            preloaded = false;
        }
    }
}
