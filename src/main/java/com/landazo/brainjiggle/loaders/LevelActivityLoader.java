/*
 * Gathers what a level screen needs, off the main thread: one avatar per task, the stored status
 * of each task id that the state database lists for the level path, and a LevelIterator placed on
 * the task to show first. run calls load and then, if a handler and listener were given, posts
 * onLoaded to the handler, so the listener reads the public fields only after loading ends. The
 * second constructor sets no context, handler or listener, so run posts nothing.
 */
package com.landazo.brainjiggle.loaders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.landazo.brainjiggle.BrainJiggle;
import com.landazo.brainjiggle.core.Level;
import com.landazo.brainjiggle.core.LevelDescriptor;
import com.landazo.brainjiggle.core.LevelIterator;
import com.landazo.brainjiggle.core.Task;
import com.landazo.brainjiggle.core.TaskState;
import com.landazo.brainjiggle.data.StateDb;
import com.landazo.brainjiggle.data.Status;
import com.landazo.brainjiggle.data.TaskInfo;

import java.util.ArrayList;

public class LevelActivityLoader extends Thread {
	OnLoadedListener listener;
	private Context context;
	private Handler handler;
	public LevelDescriptor ld;
	
	public ArrayList<Drawable> avatars;
	public long[] taskIds;
	public ArrayList<Status> statuses;
	public LevelIterator levelIterator;
	
	public interface OnLoadedListener {
		void onLoaded(LevelActivityLoader lal);
	}
	
	public LevelActivityLoader(Context context, Handler handler, OnLoadedListener listener, LevelDescriptor ld) {
		this.context = context;
		this.handler = handler;
		this.listener = listener;
		this.ld = ld;
		this.avatars = new ArrayList<Drawable>();
		this.statuses = new ArrayList<Status>();
	}
	
	public LevelActivityLoader(LevelDescriptor ld) {
		this.ld = ld;
		this.avatars = new ArrayList<Drawable>();
		this.statuses = new ArrayList<Status>();
	}
	
	@Override
	public void run() {
		super.run();
		load();
		if (handler != null && listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onLoaded(LevelActivityLoader.this);
				}
			});
		}
	}
	
	/**
	 * avatars follows the level's task order, while statuses follows taskIds from the database;
	 * statuses is indexed by levelIterator.currentId, so the two orders are taken to match.
	 */
	public void load() {
		Level level = ld.getLevel();
		
		avatars.ensureCapacity(level.tasks.size());
		for (int i = 0; i < level.tasks.size(); i++) {
			Task task = level.getTask(i);
			avatars.add(task.getAvatar(context));
		}
		
		BrainJiggle bj = (BrainJiggle) context.getApplicationContext();
		StateDb stateDb = new StateDb(context);
		//load all statuses for levels tasks
		taskIds = stateDb.getLevelTaskIds(ld.getPath());
		for (int i = 0; i < taskIds.length; i++) {
			TaskState ts = bj.stateManager().getTaskState(taskIds[i], 0L);
			Status status = ts.getMeaningStatus();
			statuses.add(status);
		}
		
		//find the last showed task
		levelIterator = new LevelIterator(ld.getLevel());
		//default following to the first task 
		levelIterator.begin();
		
		// search default task
		long lastShowedId = stateDb.lastShowed();
		// Only a positive id counts as a last shown task. If that task belongs to this level, the
		// iterator moves to its position, and it stays on the first task when the id is not
		// listed.
		if (lastShowedId > 0) {
			TaskInfo ti = stateDb.getTask(lastShowedId);
			if (ti.level.equals(ld.getPath())) {
				// it is the current level
				for (int i = 0; i < taskIds.length; i++) {
					if (taskIds[i] == ti.id) {
						levelIterator.set(i);												
						break;
					}
				}
			}
			else {
				//another level: move to the first unsolved task
				if (statuses.get(levelIterator.currentId) == Status.SOLVED) {
					// This is the case of a task from another level, starting from a solved first
					// task. If nextNot reports no unsolved task, begin is called, and nextNot runs
					// once more when the current task is still solved.
					if (!levelIterator.nextNot(Status.SOLVED, statuses)) {
						levelIterator.begin();
						if (statuses.get(levelIterator.currentId) == Status.SOLVED)
							levelIterator.nextNot(Status.SOLVED, statuses);
					}
				}
			}
		} 
	}
}
