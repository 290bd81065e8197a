/*
 * Describes a level by name, id and path, and yields its Level.
 */
package com.landazo.brainjiggle.core;

public interface LevelDescriptor {
	String getName();
	int getId();
	String getPath();
	Level getLevel();
}
