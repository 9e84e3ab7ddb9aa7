package org.valvilor.dto;

/**
 * A mark of the course, in course order. anySide tells that it may be passed on either side.
 */
public class Waypoint {

	public int order;
	public String name;
	public double longitude;
	public double latitude;
	public boolean anySide;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setAnySide(boolean anySide) {
		this.anySide = anySide;
	}
}
