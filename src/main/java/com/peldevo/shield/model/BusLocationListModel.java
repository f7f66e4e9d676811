/*
 * Mutable holder for one location's id, bus id, name, info text and ShuttleStopModel pickup list,
 * set and read only through getter and setter pairs.
 */
package com.peldevo.shield.model;

import java.util.ArrayList;

public class BusLocationListModel {

	private String id;
	private String bus_id;
	private String location_name;
	private String location_info;
	/**
	 * Stays null until setPickupTimeList is called, and the getter returns this same list object,
	 * so edits made through it change this model.
	 */
	private ArrayList<ShuttleStopModel> pickupTimeList;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getBus_id() {
		return bus_id;
	}
	public void setBus_id(String bus_id) {
		this.bus_id = bus_id;
	}
	public String getLocation_name() {
		return location_name;
	}
	public void setLocation_name(String location_name) {
		this.location_name = location_name;
	}
	public String getLocation_info() {
		return location_info;
	}
	public void setLocation_info(String location_info) {
		this.location_info = location_info;
	}
	public ArrayList<ShuttleStopModel> getPickupTimeList() {
		return pickupTimeList;
	}
	public void setPickupTimeList(ArrayList<ShuttleStopModel> pickupTimeList) {
		this.pickupTimeList = pickupTimeList;
	}
	
	
}
