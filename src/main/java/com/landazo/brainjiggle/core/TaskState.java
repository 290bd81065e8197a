/*
 * Tracks one user's progress on one task, seeded from stored statistics, and scores it. The show,
 * addError, useHint, skip and solve transitions all go through setStatus, which reports each
 * change to the StateManager and keeps meaningStatus, the status that counts for results. Once
 * SOLVED, no transition changes the state further. Points are a solution, an attempts and a hint
 * part, each multiplied by the level id.
 */
package com.landazo.brainjiggle.core;

import com.landazo.brainjiggle.data.Status;
import com.landazo.brainjiggle.data.TaskInfo;
import com.landazo.brainjiggle.data.TaskStatData;

public class TaskState
{
	static public int SOLUTION_BASE = 40;
	static public int HINT_BASE = 10;
	static public int ATTEMPTS_BASE = 50;
	long taskId;
	long userId;	
	int level;
	long taskLevelNum;
	Status status;
	Status meaningStatus;
	int errorCount;
	boolean hintUsed;
	
	boolean showed;
	long lastShowTime;
	long totalShowTime;
	boolean hasHint;	
	StateManager sman;
	
	/**
	 * Upper bound of points for a level, e.g. level 2 gives (40+50+10)*2 = 200.
	 */
	public static int maxTotal(int taskLevel) {
		return (SOLUTION_BASE+ATTEMPTS_BASE+HINT_BASE)*taskLevel;
	}
	
	public static int calcHint(boolean hintUsed) {
		return hintUsed ? 0 : HINT_BASE;
	}
	
	public static TaskState load(TaskInfo task, long userId, StateManager sman, TaskStatData data)
	{
		TaskState state = new TaskState(task.id, userId, sman);
		state.status = data.status;
		state.meaningStatus = data.status;
		state.errorCount = data.errorCount;
		state.hintUsed = data.hintUsed;		
		state.totalShowTime = data.time;
		LevelDescriptor lev = sman.getContext().tasksStorage().getLevel(task.level);
		state.level = lev.getId();
		// the task's number within its level is the last character of its path
		state.taskLevelNum = Long.parseLong(""+task.path.charAt(task.path.length()-1));
		state.hasHint = task.hasHint;
		return state;		
	}		
	
	private TaskState(long taskId, long userId, StateManager sman)
	{
		this.sman = sman;
		this.taskId = taskId;
		this.userId = userId;		
	}
	
	public Status getStatus()
	{
		return status;
	}
	
	private void setStatus(Status status)
	{
		this.status = status;
		// SHOW and SHOW_HINT never touch meaningStatus, and a skip after an error keeps ERROR as
		// the meaning status.
		if(status == Status.ERROR || status == Status.SOLVED || 
		   (status == Status.SKIP && meaningStatus != Status.ERROR))
			meaningStatus = status; 
		sman.addState(this, status);
	}

	public int errorCount()
	{
		return errorCount;
	}	
	
	public void addError()
	{
		if(status != Status.SOLVED) {
			errorCount++;
			setStatus(Status.ERROR);
		}
	}
	
	public boolean useHint()
	{
		if(!hintUsed) {
			hintUsed = true;
			setStatus(Status.SHOW_HINT);
			return true;
		}
		else
			return false;
	}
	
	public boolean hintUsed()
	{
		return hintUsed;
	}
	
	public void show()
	{
		if(status != Status.SOLVED) {
			lastShowTime = System.currentTimeMillis();
			showed = true;
			setStatus(Status.SHOW);			
		}
	}
	
	public void skip()
	{
		if(status != Status.SOLVED && status != Status.SKIP)
		{
			totalShowTime = showTime();
			showed = false;
			setStatus(Status.SKIP);
		}
	}		
	
	public void solve()
	{
		if(status != Status.SOLVED && status != Status.SKIP)
		{
			totalShowTime = showTime();
			showed = false;
			setStatus(Status.SOLVED);
		}
	}		
	
	public long getTaskId() {
		return taskId;
	}
	
	public StateManager getManager() {
		return sman;
	}	

	public int levelId()
	{
		return level;
	}
	
	public long showTime()
	{
		// Stored time plus, while the task is on screen, the time since the last show() call.
		return totalShowTime + (showed ? System.currentTimeMillis() - lastShowTime : 0);
	}
	
	public long getUserId()
	{
		return userId;
	}
	
	public Grade getGrade()
	{
		// Scales the points above the solution part against the attempts-and-hint range, times 4;
		// e.g. level 2 with a hint, 2 errors and the hint unused gives (180-80)/120*4, about 3.33.
		return Grade.get(((points()-(SOLUTION_BASE+(hasHint?0:HINT_BASE))*level)/(float)((ATTEMPTS_BASE+(hasHint?HINT_BASE:0))*level))*4);
	}
	
	public int solutionPoints()
	{		
		// A task without a hint gets the hint share here instead, so the total maximum stays the
		// same.
		return (SOLUTION_BASE + (hasHint ? 0 : HINT_BASE))*level;
	}
	
	public int attemptsPoints()
	{
		// Each error costs 5 base points, floored at zero from 10 errors on.
		int res = ATTEMPTS_BASE - errorCount*5;
		if(res < 0) res = 0;
		return res*level;
	}
	
	public int hintPoints()
	{
		return  hasHint && !hintUsed ? HINT_BASE*level : 0;
	}
	
	public int points()
	{
		return solutionPoints() + attemptsPoints() + hintPoints();
	}

	public Status getMeaningStatus() {
		return meaningStatus;
	}
	
	public long getTaskLevelNum() {
		return taskLevelNum;
	}
	
	public boolean hasHint() {
		return hasHint;
	}
}
