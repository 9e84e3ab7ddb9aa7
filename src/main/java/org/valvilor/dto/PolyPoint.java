package org.valvilor.dto;

/**
 * A point of a polygon or trace in degrees. The constructor takes the longitude first.
 */
public class PolyPoint {

	public double longitude;
	public double latitude;

	public PolyPoint() {
	}

	public PolyPoint(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLon() {
		return longitude;
	}

	public void setLon(double longitude) {
		this.longitude = longitude;
	}

	public double getLat() {
		return latitude;
	}

	public void setLat(double latitude) {
		this.latitude = latitude;
	}
}
