/*
 * Worker thread that prepares a task screen. It builds the MiddleTiledBackground theme for bgTheme
 * and calls preload on the task's format. Then, if a handler and listener are set, it posts
 * onLoaded to the handler, so the listener sees the finished theme and the preloaded format.
 */
package com.landazo.brainjiggle.loaders;

import android.content.Context;
import android.os.Handler;

import com.landazo.brainjiggle.core.Task;
import com.landazo.brainjiggle.view.MiddleTiledBackground;

public class TaskActivityLoader extends Thread {
	OnLoadedListener listener;
	private Context context;
	private Handler handler;
	
	public int bgTheme;
	public Task task;
	//cached new one
	public MiddleTiledBackground.Theme theme;
	
	public interface OnLoadedListener {
		void onLoaded(TaskActivityLoader tal);
	}
	
	public TaskActivityLoader(Context context, Handler handler, OnLoadedListener listener, int bgTheme, Task task) {
		this.context = context;
		this.handler = handler;
		this.listener = listener;
		this.bgTheme = bgTheme;
		this.task = task;
	}
	
	@Override
	public void run() {
		super.run();
		
		theme = new MiddleTiledBackground.Theme(context, bgTheme);
		
		task.format.preload(context);
		
		if (handler != null && listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onLoaded(TaskActivityLoader.this);
				}
			});
		}
	}
}
