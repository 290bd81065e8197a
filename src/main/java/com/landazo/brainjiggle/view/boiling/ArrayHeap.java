/*
 * Stores objects in fixed array slots; remove nulls a slot and stacks its index, and add refills
 * stacked slots before taking new ones.
 */
package com.landazo.brainjiggle.view.boiling;

public class ArrayHeap<T> {
	
	private Object[] objects;
	private int[] free;
	/**
	 * Counts slots ever taken and never shrinks, so readers scan up to it and skip nulls.
	 */
	public int size;
	private int freeSize;
	
	public ArrayHeap(int capacity) {
		objects = new Object[capacity];
		free = new int[capacity];
		size = 0;
		freeSize = 0;
	}
	
	public void  add(T object) {
		if (freeSize > 0) {
			freeSize--;
			objects[free[freeSize]] = object;
		} else {
			objects[size] = object;
			size++;
		}
	}
	
	public void remove(int id) {
		free[freeSize] = id;
		freeSize++;
		objects[id] = null;
	}
	
	public T get(int id){
		return (T) objects[id];
	}
}
