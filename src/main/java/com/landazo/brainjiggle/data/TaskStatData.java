package com.landazo.brainjiggle.data;

/**
 * Данные о задаче для пользователя
 * 
 *
 */
public class TaskStatData {
	/**
	 * Defaults for a task the user has not yet touched.
	 */
	public Status status = Status.INITIAL;
	public int errorCount = 0;
	public boolean hintUsed = false;
	public long time = 0;
}
