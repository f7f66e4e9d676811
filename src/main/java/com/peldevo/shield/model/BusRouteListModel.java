package com.peldevo.shield.model;

/**
 * One shuttle route: its id and name.
 */
public class BusRouteListModel {

	private String id;
	private String name;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
