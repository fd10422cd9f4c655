package com.guogee.ismartandroid2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved scene: its name and its room actions.
 */
public class Scene {
	private final String name;
	private final List<Room> rooms = new ArrayList<Room>();

	public Scene(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Room> getRooms() {
		return rooms;
	}
}
