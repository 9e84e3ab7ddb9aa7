package org.valvilor.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One map tile: its bounds in degrees and the coast polygons inside it.
 */
public class MapTile {

	private double minLon;
	private double maxLon;
	private double minLat;
	private double maxLat;
	private List<MapPolygon> polygons = new ArrayList<MapPolygon>();

	public double getMinLon() {
		return minLon;
	}

	public void setMinLon(double minLon) {
		this.minLon = minLon;
	}

	public double getMaxLon() {
		return maxLon;
	}

	public void setMaxLon(double maxLon) {
		this.maxLon = maxLon;
	}

	public double getMinLat() {
		return minLat;
	}

	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public List<MapPolygon> getPolygons() {
		return polygons;
	}

	public void addPolygon(MapPolygon polygon) {
		polygons.add(polygon);
	}
}
