package com.landazo.brainjiggle.data;

/**
 * Класс для отслеживания сесий активности пользователя.
 *
 */
public class Session {
	
	/**
	 * Максимально допустимая время неактивности пользователя для продляения сессии
	 */
	public static final long SESSION_TIME = 1 * 60 * 60 * 1000;
	
	//время начала сесии
	public long timeFrom;
	//время завершения сесии
	public long timeTo;

	//время непосредственно активного использования
	public long activeTime;
	
	private boolean active;

	/**
	 * A new session starts inactive and has zero length; resume must be called to start counting
	 * time.
	 */
	public Session(long initTime) {
		timeFrom = initTime;
		timeTo = initTime;
		active = false;
	}

	/**
	 * Возвращает общее время активности пользователя на момент passedTime
	 * 
	 * @param passedTime момент времени
	 * 
	 * @return накопленное время активности плюс текущий отрезок, если сессия активна
	 */
	public long activeTime(long passedTime) {
		// While active, the time since the last resume or pause is added to the stored total;
		// passedTime must not be earlier than timeTo.
		return activeTime + (active ? (passedTime - timeTo) : 0);
	}
	
	public boolean isActive() {
		return this.active;
	}

	/**
	 * Возобновляет сесию, если она активна или перерыв был меньше {@link #SESSION_TIME}
	 * @param resumeTime время возобновления
	 * 
	 * @return true если сесию удалось возобновить
	 */
	public boolean resume(long resumeTime) {
		// timeTo holds the last pause moment, so a break shorter than one hour (3 600 000 ms)
		// continues this session; a longer one needs a new Session.
		if ( active || resumeTime - timeTo < Session.SESSION_TIME) {
			// A running session keeps the time it ran until now.
			activeTime = activeTime(resumeTime);
			active = true;
			timeTo = resumeTime;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Приостанавливает активную сессию, аккумулируя время активности пользователя
	 * 
	 * @param pauseTime момент времени приостановки
	 */
	public void pause(long pauseTime) {
		if (active) {
			active = false;
			// Only the time between resume and pause is added, so the break itself is never
			// counted as activity.
			activeTime += pauseTime - timeTo;
			timeTo = pauseTime;
		}
	}
}
