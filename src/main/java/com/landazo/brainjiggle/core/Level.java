/*
 * Holds a level's task descriptors in order. getTask(id) builds the task from the descriptor at
 * that list index.
 */
package com.landazo.brainjiggle.core;

import android.content.res.AssetManager;

import java.util.ArrayList;

public class Level {
	
	public Level(AssetManager assetMan) {
		am = assetMan;		
		tasks = new ArrayList<TaskDescriptor>();
	}
	
	public Task getTask(int id) {
		return tasks.get(id).getTask();
	}
	
	protected AssetManager am;
	public ArrayList<TaskDescriptor> tasks;
}
