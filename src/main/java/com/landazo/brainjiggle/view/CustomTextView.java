/*
 * Draws one line of text twice at the same spot, first with a stroke paint for the outline and
 * then with a fill paint over it. Both paints always share size, typeface, skew and bold, and each
 * setter changes the two together. Setters that change the text's extent also request a layout,
 * because onMeasure sizes the view from the stroke paint's metrics plus the stroke width and the
 * padding.
 */
package com.landazo.brainjiggle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.landazo.brainjiggle.R;

/**
 * One line of text drawn as a fill over an outline; sizes are in pixels.
 */
public class CustomTextView extends View {
	private CharSequence text = "";
	private Paint fill;
	private Paint stroke;
	private boolean center;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		float density = getResources().getDisplayMetrics().density;
		// The default text size and stroke width are in dp and turned into pixels by density; at
		// density 2 they become 36 px text and a 4 px outline.
		setTextSize(a.getDimension(R.styleable.CustomTextView_android_textSize, 18 * density));
		CharSequence t = a.getText(R.styleable.CustomTextView_android_text);
		if (t != null)
			text = t;
		stroke.setColor(a.getColor(R.styleable.CustomTextView_strokeColor, 0xff000000));
		fill.setColor(a.getColor(R.styleable.CustomTextView_fillColor, 0xffffffff));
		stroke.setStrokeWidth(a.getDimension(R.styleable.CustomTextView_strokeWidth, 2 * density));
		float skew = a.getFloat(R.styleable.CustomTextView_textSkew, 0);
		fill.setTextSkewX(skew);
		stroke.setTextSkewX(skew);
		setTypefaceBold(a.getBoolean(R.styleable.CustomTextView_textBold, false));
		center = a.getBoolean(R.styleable.CustomTextView_textCenter, false);
		a.recycle();
	}

	public CharSequence getText() {
		return text;
	}

	public void setText(CharSequence text) {
		// Null is kept as an empty string, so measuring and drawing never get null.
		this.text = text == null ? "" : text;
		requestLayout();
		invalidate();
	}

	public void setTypeface(Typeface tf) {
		fill.setTypeface(tf);
		stroke.setTypeface(tf);
		requestLayout();
		invalidate();
	}

	public void setTypefaceBold(boolean bold) {
		fill.setFakeBoldText(bold);
		stroke.setFakeBoldText(bold);
		invalidate();
	}

	public void setTextSize(float size) {
		fill.setTextSize(size);
		stroke.setTextSize(size);
		requestLayout();
		invalidate();
	}

	public void setFillColor(int color) {
		fill.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		stroke.setColor(color);
		invalidate();
	}

	public void setStrokeWidth(float width) {
		stroke.setStrokeWidth(width);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The stroked text's width plus one whole stroke width, half for the outline on each side;
		// 100 px of text with a 4 px stroke and no padding measures 104 px.
		int w = Math.round(stroke.measureText(text, 0, text.length()) + stroke.getStrokeWidth())
				+ getPaddingLeft() + getPaddingRight();
		Paint.FontMetrics fm = stroke.getFontMetrics();
		// Height spans ascent to descent plus the stroke width; line leading is not added.
		int h = Math.round(fm.descent - fm.ascent + stroke.getStrokeWidth())
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = fill.measureText(text, 0, text.length());
		// Centred text ignores padding and starts at half the free width; otherwise it starts half
		// a stroke inside the left padding so the outline is not clipped.
		float x = center ? (getWidth() - w) / 2 : getPaddingLeft() + stroke.getStrokeWidth() / 2;
		Paint.FontMetrics fm = fill.getFontMetrics();
		// ascent is negative, so subtracting it puts the baseline one text ascent below the top
		// padding and half stroke.
		float y = getPaddingTop() + stroke.getStrokeWidth() / 2 - fm.ascent;
		// In STROKE style a width of zero still draws a one pixel hairline, so the outline pass is
		// skipped instead.
		if (stroke.getStrokeWidth() > 0)
			canvas.drawText(text, 0, text.length(), x, y, stroke);
		canvas.drawText(text, 0, text.length(), x, y, fill);
	}
}
