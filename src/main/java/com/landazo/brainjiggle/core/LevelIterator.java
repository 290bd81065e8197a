/*
 * Cursor over a level's tasks by index, starting at 0. It moves within bounds and can jump to the
 * next task whose status matches or differs, using a status list that parallels the tasks.
 */
package com.landazo.brainjiggle.core;

import com.landazo.brainjiggle.data.Status;

import java.util.List;

public class LevelIterator {
	public LevelIterator (Level level) {
		this.level = level;
		currentId = 0;
	}
	
	public boolean hasNext() {
		return currentId + 1 < level.tasks.size();
	}
	
	public boolean hasNext(Status status, List<Status> states) {
		// Only tasks after the current one are examined. states needs at least as many entries as
		// the level has tasks.
		for (int i = 1; currentId + i < level.tasks.size(); i++) {
			if (states.get(currentId + i) == status)
				return true;				
		}
		return false;
	}
	
	public boolean next() {
		if (hasNext()) {
			currentId++;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Skips tasks whose status equals the given one, for example SOLVED, and stops at the first
	 * that differs. If none remains, the cursor does not move.
	 */
	public boolean nextNot(Status status, List<Status> states) {
		for (int i = currentId + 1; i < level.tasks.size(); i++) {
			if (states.get(i) != status) {
				currentId = i;
				return true;
			}
		}
		
		return false;
	}
	
	public Task current() {
		return level.getTask(currentId);
	}
	
	public boolean hasPrevious() {
		return currentId > 0;
	}
	
	public boolean previous() {
		if (hasPrevious()) {
			currentId--;
			return true;
		} else {
			return false;
		}
	}
	
	public void begin() {
		currentId = 0;
	}
	
	public void end() {
		currentId = level.tasks.size() - 1;
	}
	
	public boolean set(int id) {
		if (id >= 0 && id < level.tasks.size()) {
			currentId = id;
			return true;
		} else {
			return false;
		}
	}
	
	public int currentId;
	Level level;
}
