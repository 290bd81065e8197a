/*
 * Base for services that post a solved task to a social site. Subclasses supply the blocking
 * authSync and post. auth and the listener form of post run them on a new thread and hand the
 * result back through handler, so listeners run on the thread that built the poster.
 */
package com.landazo.brainjiggle.services;

import android.app.Activity;
import android.os.Handler;

public abstract class TaskPoster {

	public enum AuthResultCode {
		SUCCESS,
		CANCELLED,
		NO_CONNECTION_ERROR,
		SERVER_ERROR,
		NO_AUTH_ERROR
	}
	
	public enum PostResultCode {
		SUCCESS,
		NO_CONNECTION_ERROR,
		TIMEOUT,
		SERVER_ERROR
	}
	
	public interface OnAuthEndListener {
		void onAuthEnd(AuthResultCode code);
	}
	
	public interface OnPostedListener {
		void onPosted(PostResultCode code);
	}

	protected Activity context;
	/**
	 * A Handler built with no arguments binds to the constructing thread's Looper, so the poster
	 * must be created on a thread that has one, such as the main thread.
	 */
	protected Handler handler;
	
	public TaskPoster(Activity context) {
		this.context = context;
		this.handler = new Handler();
	}
	
	abstract public boolean needAuth();
	
	/**
	 * Posts the callback to handler instead of calling it directly, so subclasses may report from
	 * any thread.
	 */
	protected void onAuthEnd(final OnAuthEndListener listener, final AuthResultCode code) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAuthEnd(code);
			}
		});
		
	}
	
	abstract protected void authSync(final OnAuthEndListener listener);
	
    public void auth(final OnAuthEndListener listener) {
        
    	(new Thread(new Runnable() {
			
			@Override
			public void run() {
				authSync(listener);
				
			}
		})).start();
    }

	abstract public void saveCredential();
	abstract public void resetCredential();
	
	abstract public PostResultCode post(long taskId, String taskName, String message);
	
	/**
	 * Runs the blocking post on a new thread and delivers its code to the listener through
	 * handler.
	 */
	public void post(final long taskId, final String taskName, final String message, final OnPostedListener listener) {
    	(new Thread(new Runnable() {
			
			@Override
			public void run() {
				final PostResultCode code = post(taskId, taskName, message);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPosted(code);
					}
				});		
			}
		})).start();
	}
	
	public abstract int maxPostLength();
}
