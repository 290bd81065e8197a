/*
 * Draws an animated brain filled with liquid: a back layer, the content image cut off at the fill
 * level, surface bubble animations, rising circular bubbles, then the outline on top. draw paints
 * a frame and posts this object on the handler; run advances the simulation with runNoInvalidate
 * and invalidates, so each frame schedules the next step about 100 ms after the last one. Bubble
 * positions are fractions of the bounds, with y measured from the bottom, and l2gX/l2gY turn them
 * into pixels. findFillEdge, fillUpBubbleCache and loadOverBubbles each set a flag through the
 * handler; until it is set, bubble spawning, rising-bubble drawing or the over-bubble groups are
 * skipped.
 */
package com.landazo.brainjiggle.view.boiling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.landazo.brainjiggle.BrainJiggle;
import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Utils;

import java.util.ArrayList;
import java.util.Random;

public class BoilingBrain extends Drawable implements Runnable {

	/**
	 * Surface height at full level, as a fraction from the bottom; getFillLevel scales it by
	 * level.
	 */
	static final float LEVEL = 0.615f;
	
	Context context;
	
	Drawable brain;
	Drawable content;
	Drawable back;

	Handler handler;
	
	float stroke;
	float hotspotStroke;
	
	ArrayHeap<Bubble> bubbles;
	
	Paint bp;
	Paint obpMask; 
	Paint obpMask2; 
	Paint rectPaint;
	
	Random random;
	Bitmap contentBitmap;
	Bitmap contentRect;
	
	float level = 1; // 100%	
	
	
	// params
	int count = 40;
	public float maxRadius = 0.5f;
	/**
	 * Scales the per-step rise in runNoInvalidate, where age is in milliseconds and the push falls
	 * with the square of the radius.
	 */
	public float accel = 0.00000000004f;
	/**
	 * Bubbles made per spawn; spawns are 1000 / (count / groupCount) ms apart, so 40 and 2 give
	 * one every 50 ms, and count must stay at least groupCount or the divisor is zero.
	 */
	long groupCount = 2; // used
	
	/**
	 * The A and B counts become sizeFrom and sizeTo of the small, medium and large
	 * OverBubbleGroups built in loadOverBubbles.
	 */
	public int sGroupCountA = 10;
	public int mGroupCountA = 6;
	public int lGroupCountA = 2;
	
	public int sGroupCountB = 20;
	public int mGroupCountB = 8;
	public int lGroupCountB = 4;
	
	/**
	 * Reads the display density so the stroke can be scaled to pixels, and loads the three layers
	 * from resources.
	 */
	public static BoilingBrain create(Context context, float stroke, Handler handler, int width, int height) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return new BoilingBrain(context.getResources().getDrawable(R.drawable.brain_empty), 
				context.getResources().getDrawable(R.drawable.brain_content), 
				context.getResources().getDrawable(R.drawable.brain_back), 
				dm.density, context, stroke, handler, width, height);
	}
	
	public BoilingBrain(Drawable brain, Drawable brainContent, Drawable back, float density, Context context, float stroke, Handler handler, int width, int height) {
				
		long time = System.nanoTime();
		
		this.context = context;
		
		this.brain = brain;
		this.content = brainContent;
		this.back = back;
		
		this.handler = handler;
		
		// stroke is given in density-independent units; the highlight stroke is density / 1.5,
		// e.g. 1.33 px at density 2.
		this.stroke = stroke * density;
		this.hotspotStroke = density / 1.5f; 
		
		// Fixed room for 50 bubble slots; runNoInvalidate frees slots as bubbles leave.
		bubbles = new ArrayHeap<Bubble>(50);
		
		bp = new Paint();          
        bp.setAntiAlias( true );          
        bp.setColor( 0xFFFFFFFF ); 
        bp.setStyle( Paint.Style.STROKE );
        
        obpMask = new Paint(); 
        // DST_IN keeps what the layer already holds only where the drawn bitmap is opaque, which
        // cuts a layer to a shape.
        obpMask.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ));
        
        obpMask2 = new Paint(); 
        // DST_ATOP keeps the layer's pixels only inside the drawn bitmap's opaque area and shows
        // the bitmap where the layer was empty.
        obpMask2.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_ATOP ));
            
        rectPaint = new Paint();
        rectPaint.setColor(0xFFFF0000);
        rectPaint.setStyle( Paint.Style.FILL_AND_STROKE );
        
        random = new Random();

        // Starting a second back lets the first spawn happen on the first step once the fill edge
        // is known.
        lastCreate = System.currentTimeMillis() - 1000;
        
        if (BrainJiggle.DEBUG)
        	Log.v("BRAINJIGGLE", "before setbounds " + (System.nanoTime() - time));
                
        // setBounds also builds contentBitmap and contentRect, so it must run here before any
        // draw; a width or height of 0 or less falls back to the outline's intrinsic size.
        if ((width > 0) && (height > 0))
        	setBounds(0, 0, width, height);
        else
        	setBounds(0, 0, this.brain.getIntrinsicWidth(), this.brain.getIntrinsicHeight());
	}
		
    public static int lineProb(float[] probs, float v) {
    	
    	
    	for (int i = 0; i < probs.length; i++) {
    		if (v <= probs[i])
    			return i;
    	}
    	// Returns the first index whose bound is at least v, or probs.length if v exceeds all;
    	// e.g. {0.2, 0.5, 1} with 0.3 gives 1.
    	return probs.length;
    }
	
	float[] fillEdge;
	boolean fillEdgeFinded = false;
	/**
	 * For each column, finds the lowest pixel of the content whose value shifted right, unsigned,
	 * by 16 bits is above zero, as a fraction of height from the bottom; a column with none stays
	 * 1.0. The flag is set through the handler so it changes on the handler's thread.
	 */
	public void findFillEdge() {
		long time = System.nanoTime();
		
		Bitmap b = ((BitmapDrawable) content).getBitmap();
		
		// Sized by the bitmap's own columns; runNoInvalidate picks a column as length × x, so the
		// table works at any drawn size.
		fillEdge = new float[b.getWidth()];
		int height = b.getHeight();
		
		for (int i = 0; i < fillEdge.length; i++) {			
			fillEdge[i] = 1.0f;
			
			for (int j = height - 1; j >= 0; j--) {				
				if ((b.getPixel(i, j) >>> 16) > 0) {
					// E.g. height 100 and a match at row 90 gives (100 − 90) / 100 = 0.1.
					fillEdge[i] = (float)(height - j) / height;
					break;
				}				
			}
		}
		
		if (BrainJiggle.DEBUG)
			Log.v("BRAINJIGGLE", "find fill edge " + (System.nanoTime() - time));
		
		handler.post(new Runnable() {
			public void run() {
				fillEdgeFinded = true;
			}
		});		
		
	}
	
	private long drawTime;
	@Override
	public void draw(Canvas canvas) {
		
		
		drawNoSchedule(canvas);
		
		// Before the first step, runTime is taken as this frame's end, which gives the full 100 ms
		// delay.
		if (runTime < 0) {
			runTime = drawTime;
		} 
		// A step at 1000 ms and a frame finished at 1030 ms waits 70 ms; a frame finished 100 ms
		// or more after the step posts at once.
		long sleepTime = 100 - (drawTime - runTime);
		if (sleepTime < 0) sleepTime = 0;
		// One step stays pending however often the drawable is drawn.
		handler.removeCallbacks(this);
		handler.postDelayed(this, sleepTime);
		
	}
	
	boolean levelChanged = true;
	public void drawNoSchedule(Canvas canvas) {		
		
		// Rebuilds contentRect only after setFillLevel: a red rectangle from the surface line
		// down, cut by DST_IN to the content's shape. With height 400 and fill 0.615 the rectangle
		// starts at row 154.
		if (levelChanged) {
        	levelChanged = false;
        	contentRect.eraseColor(0);
        	Canvas c = new Canvas(contentRect);
        	c.drawRect(0, (1.0f - getFillLevel()) * getBounds().height(), getBounds().right, getBounds().bottom, rectPaint);
        	c.drawBitmap(contentBitmap, 0, 0, obpMask);
        }
        
    	back.draw(canvas);
    	
		// First layer: the content, cut by contentRect so only the part below the surface stays.
		int sc = canvas.saveLayer(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom, null, Canvas.ALL_SAVE_FLAG);
        content.draw(canvas);
        canvas.drawBitmap(contentRect, 0, 0, obpMask);
        canvas.restoreToCount(sc);
        // Second layer: surface bubble animations, cut to the content's shape by contentBitmap.
        sc = canvas.saveLayer(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom, null, Canvas.ALL_SAVE_FLAG);
        
        if (overBubblesLoaded) {
	        long time = System.currentTimeMillis();
	        
	        overbS.draw(canvas, time);
	        overbM.draw(canvas, time);
	        overbL.draw(canvas, time);
        }
        
        canvas.drawBitmap(contentBitmap, getBounds().left, getBounds().top, obpMask);
        canvas.restoreToCount(sc);
        
		// Third layer: rising bubbles, then contentRect with DST_ATOP keeps them inside the liquid
		// area and fills the rest of that area.
		sc = canvas.saveLayer(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom, null, Canvas.ALL_SAVE_FLAG);
		
		
		if (bubbleCacheFilled) {
			// Removed slots are null but still counted by size, so nulls are skipped.
			for (int i = 0; i < bubbles.size; i++) {
				Bubble b = bubbles.get(i);
				if (b != null) {
					drawBubbleCached(canvas, b);
				}
			}
		}
		
		canvas.drawBitmap(contentRect, 0, 0, obpMask2);		
		canvas.restoreToCount(sc);
		
        brain.draw(canvas);
        
        // Read by draw to time the next step.
        drawTime = System.currentTimeMillis();
	
	}
	

	/**
	 * Renders one bubble centred at (r, r) in a bitmap about 2r wide; nr pulls the circle in by
	 * half the stroke so the ring's outer edge meets the bitmap edge. Draws a white ring, a red
	 * fill of the same radius over its inner half, then a white spot up and right of centre. bp
	 * ends white, which the next call's ring relies on.
	 */
	void drawBubble(Canvas canvas, float r) {
		float nr = r - stroke / 2;
		bp.setStrokeWidth( stroke ); 
		bp.setStyle( Paint.Style.STROKE );
		canvas.drawCircle(r, r, nr, bp);
		bp.setColor(0xFFFF0000);
		bp.setStyle( Paint.Style.FILL);
		canvas.drawCircle(r, r, nr, bp);
		
		oval.left = r - r * 0.15f;
		oval.top = r - r * 0.15f;
		oval.right = r + r * 0.15f;
		oval.bottom = r + r * 0.15f;
		
		bp.setColor(0xFFFFFFFF);
	bp.setStrokeWidth(hotspotStroke);
       canvas.drawCircle(r + nr * 0.4f, r - nr * 0.4f, r * 0.3f, bp);
	}
	
	RectF oval = new RectF();
	
	public void fillUpBubbleCache() {
		long time = System.nanoTime();		
		bubblesBitmaps.add(null);
		bubblesBitmaps.add(null);
		// Diameters run from 2 to just under 40% of the content width, e.g. width 500 gives
		// 2..199; the two nulls make list index equal diameter. The bounds must be set first.
		for (int d = 2; d <  content.getBounds().width() * 0.4; d++) {
			Bitmap nb = Bitmap.createBitmap(Math.round(d + stroke), Math.round(d + stroke), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(nb);
			c.drawColor(0);
			// d / 2 rounds down, so d 7 with stroke 3 is centred at 4.5 in a 10-pixel bitmap.
			drawBubble(c, d / 2 + stroke / 2);
			bubblesBitmaps.add(nb);
		}
		if (BrainJiggle.DEBUG)
			Log.v("BRAINJIGGLE", "fillUpBubbleCache " + (System.nanoTime() - time));
		
		// Until this flag is set through the handler, drawNoSchedule draws no rising bubbles.
		handler.post(new Runnable() {
			public void run() {
				bubbleCacheFilled = true;
			}
		});
	}
	
	ArrayList<Bitmap> bubblesBitmaps = new ArrayList<Bitmap>();
	boolean bubbleCacheFilled = false;
	
	boolean overBubblesLoaded = false;
	void drawBubbleCached(Canvas canvas, Bubble bubble) {
		
		// l2gX truncates to whole pixels and scales the radius by width: r 0.01 on width 500 gives
		// 5 px, diameter 10, list index 10, drawn at (x − 5, y − 5).
		float x = l2gX(bubble.x);
		float y = l2gY(bubble.y);
		float r = l2gX(bubble.r);
		int d = Math.round(r * 2);
		
		// Diameters of 0 or 1, and ones as wide as the content, are not drawn.
		if ((d > 1) && (d < content.getBounds().width())) {

			// Pads with nulls so index d exists; sizes the prefill missed are rendered here on
			// first use and kept.
			if (d >= bubblesBitmaps.size()) {
				while (bubblesBitmaps.size() < d + 1) {
					bubblesBitmaps.add(null);
				}
			}
			
			if (bubblesBitmaps.get(d) == null) {
				Bitmap nb = Bitmap.createBitmap(Math.round(d + stroke), Math.round(d + stroke), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(nb);
		    	c.drawColor(0);
				drawBubble(c, r + stroke / 2);		
				bubblesBitmaps.set(d, nb);				
			}
			canvas.drawBitmap(bubblesBitmaps.get(d), x - r, y - r, null);
		}
	}
	
	@Override
	public int getOpacity() {
		// Reports opaque regardless of content; the alpha and colour filter setters below do
		// nothing.
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	
	Matrix m;
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
				
		
		// Called first so that getBounds below returns the new bounds.
		super.setBounds(left, top, right, bottom);
		
		long time= System.nanoTime();
		
		brain.setBounds(left, top, right, bottom);
		content.setBounds(left, top, right, bottom);

		back.setBounds(left, top, right, bottom);				
		
		if (BrainJiggle.DEBUG)
			Log.v("BRAINJIGGLE", "setBounds " + (System.nanoTime() - time));		
		
		// The two full-size bitmaps are made only on the first call; later bounds keep the first
		// size.
		if (contentBitmap == null) {		
			time = System.nanoTime();
			contentBitmap = Utils.resize(content, getBounds().width(), getBounds().height());	
			
			if (BrainJiggle.DEBUG)
				Log.v("BRAINJIGGLE", "resize content bitmap " + (System.nanoTime() - time));
			time = System.nanoTime();
			contentRect = Bitmap.createBitmap(getBounds().width(), getBounds().height(), Bitmap.Config.ARGB_8888);
			if (BrainJiggle.DEBUG)
				Log.v("BRAINJIGGLE", "create content rect " + (System.nanoTime() - time));
		}		
	}
		
	public void loadOverBubbles() {
		// Arguments are sizeFrom, sizeTo, radius as a fraction of width, and milliseconds per
		// frame; building the groups reads content bounds, so setBounds must have run.
		long time = System.nanoTime();		
		// overbubble cache
		
		overbS = new OverBubbleGroup(this, sGroupCountA, sGroupCountB, 0.055f, 40);
		overbM = new OverBubbleGroup(this, mGroupCountA, mGroupCountB, 0.075f, 60);
		overbL = new OverBubbleGroup(this, lGroupCountA, lGroupCountB, 0.125f, 120);
		
		if (BrainJiggle.DEBUG)
			Log.v("BRAINJIGGLE", "overbubbles " + (System.nanoTime() - time));
		
		handler.post(new Runnable() {			
			@Override
			public void run() {
				overBubblesLoaded = true;
			}
		});
		
	}
	
	public OverBubbleGroup overbL;
	public OverBubbleGroup overbM;
	public OverBubbleGroup overbS;
	
	private long runTime = -1;
	@Override
	public void run() {
		// invalidateSelf leads to draw, which posts the next run.
		runNoInvalidate();
		
		invalidateSelf();
	}	
	long lastCreate;
	public void runNoInvalidate() {
		long tm = System.currentTimeMillis();
		runTime = tm;
		Bubble bubble;
		for (int i = 0; i < bubbles.size; i++) {
			bubble = bubbles.get(i);
			if (bubble != null) {
				// Each step adds accel × age² / 2 / r² to dy, with age in ms and the radius from
				// the previous step, so smaller bubbles rise faster.
				long tp = tm - bubble.bt;
				bubble.dy += accel * tp * tp / 2 / (bubble.r * bubble.r);
				bubble.x = bubble.bx;
				bubble.y = bubble.by + bubble.dy;				
				// The radius grows with height: br 0.005 at y 0.3 becomes 0.005 + 0.005 × 100 ×
				// 0.3 / 15 = 0.015.
				bubble.r = bubble.br + bubble.br * 100 * bubble.y / (15);
				
				// A bubble leaves once its lower edge reaches the surface or it grows past 0.2;
				// remove only nulls the slot, so the loop bound stays valid.
				if ((bubble.y - bubble.r) >= getFillLevel() || (bubble.r > 0.2f)) {
					bubbles.remove(i);
					bubble.recycle();
				}
			}
		}
		
		if ((fillEdgeFinded) && (tm - lastCreate > 1000 / (count / groupCount))) {
			for (int i = 0; i < groupCount; i++) {
				float r = random.nextFloat();
				// u^30 only matters near 1: with maxRadius 0.5, u 0.5 gives about 0.25 and u 1
				// gives 1.0, stored as radii 0.0035 and 0.011.
				r = (float) ((Math.pow(r, 30) + r) * maxRadius);
				float x = random.nextFloat();			
				// x is below 1, so the column index stays below length; the bubble starts at the
				// content's lowest point in that column.
				float y = fillEdge[(int) (fillEdge.length * x)];
				// Bubbles start only below the surface; lastCreate moves on even when none is
				// made.
				if (y < getFillLevel()) {
		        	bubble = Bubble.create(x, y, 0.01f * r + 0.001f, tm);
		        	bubbles.add(bubble);
				}
	        	lastCreate = tm;
			}
		}
		
		if (overBubblesLoaded) {
			overbS.live(tm);
			overbM.live(tm);
			overbL.live(tm);
		}
	}
	
	/**
	 * A pooled bubble; b-prefixed fields hold the birth position, radius and time, and the others
	 * are recomputed each step.
	 */
	static private class Bubble {
		
		
		public float x;
		public float y;
		
		public float bx;
		public float by;
				
		public long bt;
		
		public float r;
		
		public float br;
		
		
		public float dy;
		
		/**
		 * Shared by all instances: recycle pushes, and create pops and overwrites every field.
		 */
		protected static Bubble[] cache = new Bubble[50];
		protected static int cacheSize = 0;
		
		private Bubble(float x, float y, float r, long time) {
			super();
			this.bx = x;
			this.by = y;
			this.bt = time;
			this.br = r;
			this.x = bx;
			this.y = by;
			this.r = r;
			this.dy = 0;			
		}
	
		public static Bubble create(float x, float y, float r, long time) {
			Bubble res;
			if (cacheSize > 0) {
				cacheSize -= 1;
				res = cache[cacheSize];
				res.bx = x;
				res.by = y;
				res.bt = time;
				res.br = r;
				
				res.x = res.bx;
				res.y = res.by;
				res.r = r;
				res.dy = 0;			
			} else {
				res = new Bubble(x, y, r, time);
			}
			
			return res;		
		}
		
		public void recycle() {
			cache[cacheSize] = this;
			cacheSize += 1;			
		}
	}
	
	
	
	
	/**
	 * Fraction of content width to pixels, truncated.
	 */
	protected int l2gX(float x) {
	return (int) (content.getBounds().width() * x);
	}
	
	/**
	 * Turns a bottom-up fraction into a pixel row from the top: y 0.615 on height 400 gives row
	 * 154.
	 */
	protected int l2gY(float y) {
	return (int) ((1 - y) * content.getBounds().height());
	}
	
	public void setBubblesCount(int value) {
	count = value;
	}
	
	public float getFillLevel() {
	return LEVEL * level;
	}
	
	/**
	 * Multiplies LEVEL and marks contentRect to be rebuilt on the next draw.
	 */
	public void setFillLevel(float value) {
	level = value;
	levelChanged = true;
	}
	


}
