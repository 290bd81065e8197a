/*
 * Declares the accessors for a task's path, parsed Task and hint availability.
 */
package com.landazo.brainjiggle.core;

public interface TaskDescriptor 
{
	String getPath();
	Task getTask();
	boolean hasHint();
}
