package com.landazo.brainjiggle.data;

/**
 * Класс для хранения данных об одном изменении статуса задачи
 * 
 *
 */
public class StatusChange {
	/**
	 * One status change of a task for a user, kept as plain fields.
	 */
	public long id;
	public Status status;
	public long taskId;
	public long userId;	
	public long time;
}
