package com.landazo.brainjiggle.core;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Listener list where remove only queues the listener; it leaves the list at the next
 * proceedRemove, so removing during iteration is possible.
 */
public class EventHelper <T> implements Iterable <T> {
	public EventHelper() {
		listeners = new LinkedList<T>();
		toRemove = new LinkedList<T>();
	}
	
	public void add(T l) {
		// A listener added again while its removal is still queued just stays.
		if (!toRemove.remove(l))
			listeners.add(l);
	}

	public void remove(T l) {	
		toRemove.add(l);
	}
	
	public void proceedRemove() {
		// toRemove is emptied once applied, so a removed listener added again stays.
		listeners.removeAll(toRemove);
		toRemove.clear();
	}
	
	public void clear() {
		listeners.clear();
		toRemove.clear();
	}
	
	@Override	
	public Iterator<T> iterator() {
		return listeners.iterator();
	}
	
	protected LinkedList<T> listeners;
	protected LinkedList<T> toRemove;
}
