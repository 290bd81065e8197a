/*
 * Plain data holder for one task's path, id, level and hint flag.
 */
package com.landazo.brainjiggle.data;

/**
 * Данные о задаче
 *
 */
public class TaskInfo {
	public String path;
	public long id;
	public String level;
	public boolean hasHint;
}
