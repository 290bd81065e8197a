/*
 * Task result states; each id equals its position in valuesById, so fromId turns a stored int 0 to
 * 5 back into a constant.
 */
package com.landazo.brainjiggle.data;

/**
 * Все возможные результаты по задачке
 *
 */
public enum Status {
	INITIAL(0), 
	SHOW(1), 
	SHOW_HINT(2), 
	SKIP(3), 
	ERROR(4), 
	SOLVED(5);
	
	public int id;
	
	static Status valuesById[] = {
		INITIAL,
		SHOW,
		SHOW_HINT,
		SKIP,
		ERROR,
		SOLVED
	};
	
	private Status(int id) {
		this.id = id;
	}
	
	static Status fromId(int id) {
		return valuesById[id];
	}
}
