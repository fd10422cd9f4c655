package com.guogee.ismartandroid2.model;

/**
 * One room action said for a scene; its name is the words, e.g. "living room lights on".
 */
public class Room {
	private final String name;

	public Room(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
