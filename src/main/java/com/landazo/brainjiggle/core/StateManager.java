/*
 * Owns the task states of the local user (id 0), the score and play-time sessions, and sends every
 * status change to registered listeners. load() must run first. It closes any show left open in
 * the database, builds all task states, counts score and solved tasks per level, and restores the
 * session. addState() then records each change. A SHOW starts or resumes a session and a repeating
 * timer that keeps the SHOW row's time current. SOLVED or SKIP pauses the session and stops that
 * timer.
 */
package com.landazo.brainjiggle.core;

import android.os.Handler;
import android.util.Log;

import com.landazo.brainjiggle.BrainJiggle;
import com.landazo.brainjiggle.data.Session;
import com.landazo.brainjiggle.data.StateDb;
import com.landazo.brainjiggle.data.Status;
import com.landazo.brainjiggle.data.StatusChange;
import com.landazo.brainjiggle.data.TaskInfo;
import com.landazo.brainjiggle.data.TaskStatData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StateManager {
	/**
	 * Interval in milliseconds between refreshes of the current SHOW row's time.
	 */
	public static final long SHOW_PERIOD = 10000;

	public interface OnStateChangeListener {
		boolean onStateChange(TaskState state, Status status);
	}

	public StateManager(BrainJiggle context, Handler handler) {
		this.context = context;
		this.handler = handler;
        db = new StateDb(context);
        onStateChange = new EventHelper<StateManager.OnStateChangeListener>();
        score = 0;
        states = new HashMap<Long, TaskState>();
        
        levelSolving = new HashMap<Integer, Integer>();
        solvedCount = 0;
	}

	private void ensureLastClosed() {	
		StatusChange ch = db.getLastStatusChange();
		
		// A last change that is neither SOLVED nor SKIP means a show was left open. A SKIP dated 5
		// seconds after it closes that show.
		if (ch != null && ch.status != Status.SOLVED && ch.status != Status.SKIP) {
			db.insert(ch.taskId, ch.userId, Status.SKIP, ch.time + 5000);
		}
	}
	
	public void load() {
		ensureLastClosed();

		long time = System.nanoTime();
		Map<Long, TaskStatData> tdata = db.getStatData(0);
		List<TaskInfo> tasks = db.getTasks();
		if (BrainJiggle.DEBUG) Log.v("BRAINJIGGLE", "load task shows: " + (System.nanoTime() - time));
		
		time = System.nanoTime();
		for (TaskInfo task : tasks) {
			// Tasks with no recorded statistics start from an empty TaskStatData.
			TaskStatData dat = tdata.containsKey(task.id) ? tdata.get(task.id) : new TaskStatData();
			TaskState state = TaskState.load(task, 0, this, dat);
			states.put(task.id, state);
			if (state.getStatus() == Status.SOLVED) {
				score += state.points();
				solvedCount++;
				addLevelTaskSolved(state.levelId());
			}
		}
		
		showRunnable = new Runnable() {
			
			@Override
			public void run() {
	            TaskState state = StateManager.this.currentState;
	            
	            // The first tick inserts a SHOW row and keeps its id. Later ticks only move that
	            // row's time forward, and each tick reposts itself.
	            if (!showInserted) {
	            	showId = db.insert(state.getTaskId(), state.getUserId(), Status.SHOW, System.currentTimeMillis());
	            	showInserted = true;
	            } else {
	            	db.updateStatusTime(showId, System.currentTimeMillis());
	            }
	            handler.postDelayed(this, SHOW_PERIOD);
			}			
		};
		
		session = db.getCurrentSession(); 
		// The open session's active time is removed here and added back live by getGameTime().
		gameTime = db.getGameTime() - (session != null ? session.activeTime : 0);
		if (BrainJiggle.DEBUG) Log.v("BRAINJIGGLE", "load task states: " + (System.nanoTime() - time));
	}

	public void addState(TaskState state, Status status) {
		long time = System.currentTimeMillis();
		
		// Only user 0's solves change the score and the solved counts.
		if (state.getUserId() == 0 && status == Status.SOLVED) {
			score += state.points();
			solvedCount++;
			addLevelTaskSolved(state.levelId());
			if (onScoreChangeListener != null)
				onScoreChangeListener.onScoreChanged(score);
		}
		
		if (status == Status.SOLVED || status == Status.SKIP) {
			session.pause(time);
        	handler.removeCallbacks(showRunnable);
		} else {
			if (status == Status.SHOW) {
				if (session == null) {
					session = new Session(time);
				} else {
					// A show that starts more than SESSION_TIME after the last pause folds the old
					// session into gameTime and opens a new one.
					if (time - session.timeTo > Session.SESSION_TIME) { //have more than one hour diff between time of resume and time of pause
						gameTime += session.activeTime;
						session = new Session(time);
					}
				}
				session.resume(time);
				// The next timer tick then inserts a new SHOW row instead of updating the previous
				// one.
				showInserted = false;
	        	handler.postDelayed(showRunnable, SHOW_PERIOD);
			}
		}
		
		// The row is written before listeners run. Removals requested during notification take
		// effect only after all listeners have been called.
		db.insert(state.getTaskId(), state.getUserId(), status, time);
		onStateChange.proceedRemove();
		onStateChange(state, status);
		onStateChange.proceedRemove();
	}

    public int getPoints() {
        return score;
    }
    
    public int solvedTaskCount() {
    	return getSolvedCount();
    }

	public void addOnStateChangeListener(OnStateChangeListener l) {
		onStateChange.add(l);
	}

	public void removeOnStateChangeListener(OnStateChangeListener l) {
		onStateChange.remove(l);
	}
	
    public void setOnScoreChangeListener(OnScoreChangeListener l) {
    	onScoreChangeListener = l;
    }

	private void onStateChange(TaskState state, Status status) {		
		for (Iterator<OnStateChangeListener> i = onStateChange.iterator(); i
				.hasNext();) {
			OnStateChangeListener listener = i.next();

			// A listener that returns false is dropped at once through the iterator.
			if (!listener.onStateChange(state, status))
				i.remove();
		}
	}

	public StateDb stateDb() {
		return db;
	}

	public TaskState getTaskState(long taskId, long userId) {
		// Only user 0's states are kept in memory. For other users, a state is built fresh from
		// the database with empty statistics.
		return userId == 0 ? states.get(taskId) : TaskState.load(db.getTask(taskId), userId, this, new TaskStatData());
	}

	public BrainJiggle getContext() {
		return context;
	}

	public Session getSession() {
		return session;
	}
	
	public TaskState getCurrentState() {
		return currentState;
	}
	
	public void setCurrentState(TaskState state) {
		currentState = state;
	}

	public long getGameTime() {
		// Adds the open session's active time up to now to the stored total.
		return gameTime + (session != null ? session.activeTime(System.currentTimeMillis()) : 0);
	}
	
	public Grade avgGrade() {
		float a = 0;
		int count = 0;
		for (TaskState state : states.values()) {
			if (state.getStatus() == Status.SOLVED) {
				count++;
				a += state.getGrade().points;
			}
		}
		// Averages the grade points of solved tasks and maps the result back to a grade. For
		// example, A (4) and B (3) average 3.5, which gives B+ (3.33). Returns null when no task
		// is solved.
		return count > 0 ? Grade.get(a / count) : null;
	}
	
	
	public int getSolvedCount() {
		return solvedCount;
	}
	
	public int getTasksCount() {
		return states.size();
	}
	
	public int getLevelSolvedCount(int level) {
		return levelSolving.containsKey(level) ? levelSolving.get(level) : 0;
	}
	
	public int getStartedLevelsCount() {
		return levelSolving.size();
	}
	
	public int getMaxSolvedLevel() {
		// Highest level id with at least one solved task, or 0 if there is none.
		return levelSolving.size() > 0 ? Collections.max(levelSolving.keySet()) : 0;		
	}
	
	private void addLevelTaskSolved(int id) {
		int c;
		// Counts solved tasks per level id; a level enters the map with its first solve.
		if (levelSolving.containsKey(id)) {
			c = levelSolving.get(id) + 1;			
		} else {
			c = 1;
		}
		
		levelSolving.put(id, c);
	}
	
	private BrainJiggle context;
	private Handler handler;
	private StateDb db;
	private Session session;
	private TaskState currentState;

	private int score;

	private long gameTime;
	private EventHelper<OnStateChangeListener> onStateChange;
    private OnScoreChangeListener onScoreChangeListener;
	
	private Map<Long, TaskState> states;
	private Map<Integer, Integer> levelSolving;
	private int solvedCount;
    

    long showId;
    boolean showInserted;
    Runnable showRunnable;
}
