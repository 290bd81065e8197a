/*
 * Shows an animated BoilingBrain over a background drawable that can fade in, drawn into a
 * SurfaceView from a dedicated looper thread. Each frame, run steps the brain and renders it into
 * the offscreen frame bitmap. draw then puts the background and that frame onto the surface and
 * posts run again on the drawing handler, aiming at framerate frames per second. surfaceCreated,
 * or the handler hand-off when the surface came first, starts this loop, and showBackground starts
 * the fade.
 */
package com.landazo.brainjiggle.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Utils;
import com.landazo.brainjiggle.view.boiling.BoilingBrain;

public class MainScreen extends SurfaceView implements
		SurfaceHolder.Callback,Runnable {

	SurfaceHolder holder;

	Handler drawHandler, handler;
	boolean waitDraw = false;
	int framerate = 20;
	BoilingBrain bb;
	long runTime, drawTime;
	long sbstart;
	Bitmap frame;
	Canvas frameCanvas;
	DisplayMetrics metrics;
	Drawable background;
	int offset;

	/**
	 * 0 keeps the background invisible, 1 to 254 means a fade is under way, and 255 means it is
	 * fully shown.
	 */
	int alpha = 0;

	public MainScreen(Context context, AttributeSet attrs) {
		super(context, attrs);

		holder = getHolder();
		holder.addCallback(this);

		handler = new Handler();
		bb = BoilingBrain.create(getContext(), 4.0f, handler,0,0);

		frame = Bitmap.createBitmap(bb.getBounds().width(), bb.getBounds()
				.height(), Bitmap.Config.ARGB_8888);
		frameCanvas = new Canvas(frame);

		metrics = Utils.getDisplayMetrics(context);

		background = context.getResources().getDrawable(R.drawable.menu);
		
		offset = context.getResources().getDimensionPixelOffset(R.dimen.brain_offset);
		
		// Drawing runs on a dedicated looper thread; its handler is handed back to the UI thread
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				final Handler newHandler = new Handler();
				// The handler is stored on the UI thread, where surfaceCreated also runs; if the
				// surface already exists, waitDraw makes this hand-off start the frame loop.
				handler.post(new Runnable() {
					public void run() {
						drawHandler=newHandler;
						if(waitDraw){
							waitDraw=false;
							drawHandler.post(MainScreen.this);
						}
					}
				});
				Looper.loop();
			}
		}).start();

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		background.setBounds(0, 0, width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {

		if (drawHandler != null)
			drawHandler.post(new Runnable() {
				public void run() {
					draw();
				}
			});
		else
			waitDraw = true;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The drawing thread ends with the view.
		if (drawHandler != null)
			drawHandler.getLooper().quit();
	}

	void draw() {
		Canvas c = null;
		try {

			c = holder.lockCanvas(null);
			if (c != null && frame != null) {
				synchronized (holder) {
					c.drawColor(0xffffffff);
					background.setAlpha(alpha);
					background.draw(c);

					int x = background.getBounds().width();
					int y = background.getBounds().width();
					
					// The brain frame is centered against x and y and then pushed down by offset
					// pixels.
					c.drawBitmap(frame, x / 2 - frame.getWidth() / 2, y / 2
							- frame.getHeight() / 2+offset, null);
				}
			}

		} finally {
			// A null canvas means the surface is gone, so nothing is rescheduled and the loop
			// stops until surfaceCreated posts again.
			if (c != null) {
				holder.unlockCanvasAndPost(c);
				
				drawTime = SystemClock.uptimeMillis();
				// With framerate 20 a frame slot is 50 ms; if run and draw took 12 ms, the next
				// run is posted after 38 ms, and an overrun posts it at once. framerate must not
				// be 0, since it divides 1000.
				long delay = 1000 / framerate - (drawTime - runTime);

				if (delay > 0)
						drawHandler.postDelayed(this, delay);
				else
					drawHandler.post(this);

			}
		}

	}

	
	public BoilingBrain getBoilingBrain() {
		return bb;
	}
	
	public void showBackground(boolean now){
		sbstart=SystemClock.uptimeMillis();
		if(now)
			alpha=255;
		else
			alpha=1;
	}

	
	public void run() {
		runTime = SystemClock.uptimeMillis();
		

		// Fade the background in over 300 ms
		if(alpha>0&&alpha<255){
			// Example: 150 ms after showBackground(false), tm is 0.5 and alpha becomes 128; from
			// 300 ms on it is 255, which ends the fade.
			float tm=((runTime-sbstart)/300.0f);
			if(tm>1.0f)tm=1.0f;
			alpha=Math.round(tm*254)+1;
		}
		

		frame.eraseColor(0);
		bb.runNoInvalidate();
		bb.drawNoSchedule(frameCanvas);
		draw();
	}


	public void setFramerate(int framerate) {
		this.framerate = framerate;
	}
}
