package org.valvilor.dto;

/**
 * A coast polygon of a map tile with its level.
 */
public class MapPolygon extends Polygon {

	private int level;

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * The mean of all points.
	 */
	public PolyPoint getAvgPolypoint() {
		double lon = 0;
		double lat = 0;
		for (PolyPoint p : polyPoints) {
			lon += p.longitude;
			lat += p.latitude;
		}
		return new PolyPoint(lon / polyPoints.size(), lat / polyPoints.size());
	}
}
