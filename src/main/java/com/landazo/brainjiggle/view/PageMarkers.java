/*
 * Draws a row of circles, one per page, each filled with its own color and outlined, with the
 * selected page drawn larger. setCount sizes the color list, while setColor and setSelected change
 * it and redraw. When the parent does not fix the size, onMeasure reports a size that fits the
 * row. Spacing and radii are scaled by the display density.
 */
package com.landazo.brainjiggle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.landazo.brainjiggle.R;

import java.util.ArrayList;

public class PageMarkers extends View {

	public static final float HPADDING=16.f;
	public static final float VPADDING=7.f;
	public static final float SELECTED_SIZE=14.f;
	public static final float UNSELECTED_SIZE=7.f;
	
	
	protected int selected=0;
	protected final float hpad,vpad;
	protected final float pRadius;
	protected final float sRadius;
	
	protected ArrayList<Integer> colors;
	
	protected Paint fillPaint;
	protected Paint strokePaint;
	protected int defaultColor;
	
	
	public PageMarkers(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The default marker color comes from the first attribute of the JiggleButton styleable,
		// with an opaque gray as fallback.
		TypedArray a= context.obtainStyledAttributes(attrs, R.styleable.JiggleButton);
		defaultColor=a.getColor(0, 0xffa0a0a0);
		a.recycle();
		
		colors=new ArrayList<Integer>();
		
		DisplayMetrics dp=new DisplayMetrics();
		WindowManager wm=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dp);
		
		fillPaint=new Paint();
		fillPaint.setStrokeWidth(dp.density/1.5f);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		
		strokePaint=new Paint(fillPaint);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xa0f0f0f0);
		
		hpad=HPADDING*dp.density;
		vpad=VPADDING*dp.density;
		pRadius=UNSELECTED_SIZE/2.f*dp.density;
		sRadius=SELECTED_SIZE/2.f*dp.density;
				
		
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float x=hpad,y=vpad;
		
		for(int i=0;i<colors.size();i++){
			int color=colors.get(i);
			float radius=(selected==i)?sRadius:pRadius;
			
			fillPaint.setColor(color);
			// Every center sits one unselected radius in from its slot's corner, so the selected
			// circle grows around the same center as a small one.
			canvas.drawCircle(x+pRadius,y+pRadius,radius,fillPaint);
			canvas.drawCircle(x+pRadius,y+pRadius,radius,strokePaint);
			
			x+=pRadius*2.f+hpad;
		}
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	
	private int measureWidth(int measureSpec) {
		int result = 0;
	    
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);
	    
	    if (specMode == MeasureSpec.EXACTLY) {
	        result = specSize;
	    } else {
	    	// Example at density 2: pRadius is 7 and hpad is 32, so five markers need (14 + 32) *
	    	// 5 + 32 = 262 px.
	    	result=Math.round((pRadius*2+hpad)*colors.size()+hpad);
	        if (specMode == MeasureSpec.AT_MOST) {
	            result = Math.min(result, specSize);
	        }
	    }
	    return result;
	}
	
	private int measureHeight(int measureSpec) {
		int result = 0;
	 
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);
	    
	    if (specMode == MeasureSpec.EXACTLY) {
	        result = specSize;
	    } else {
	    	// At density 2 this is (7 + 14) * 2 = 42 px, which still fits the selected radius of
	    	// 14 around the center at 21.
	    	result=Math.round((pRadius+vpad))*2;
	        if (specMode == MeasureSpec.AT_MOST) {
	            result = Math.min(result, specSize);
	        }
	    }
	    return result;
	}
	

	/**
	 * An index outside the list just leaves every marker at the small size.
	 */
	public void setSelected(int newSelected){
		selected=newSelected;
		
		invalidate();
	}
	
	/**
	 * id must be below the count set by setCount, since ArrayList.set rejects other indexes.
	 */
	public void setColor(int id,int color){
		setColorNoUpdate(id, color);
		invalidate();
	}
	
	protected void setColorNoUpdate(int id,int color){
		colors.set(id,color);
	}
	
	public void setStatusNoUpdate(int id,int color){
		colors.set(id, color);
	}
	
	public void setCount(int count){
		// Shrinking resets all markers to defaultColor, growing keeps existing colors and appends
		// defaults, and an equal count changes nothing.
		if(count<colors.size()){
			colors.clear();
			colors.ensureCapacity(count);
			
			for (int i=0;i<count;i++)
				colors.add(defaultColor);
			
		}else if (count>colors.size()){
			for(int i=colors.size();i<count;i++)
				colors.add(defaultColor);
		}
	}
}
