// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. See stubs/maps/com/google/android/gms/maps/GoogleMap.java.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line the map holds until remove(). Every change asks the map to redraw.
 */
public final class Polyline {
	private final List<Polyline> owner;
	private final Runnable changed;
	private List<LatLng> points;
	private float width;
	private int color;
	private float zIndex;

	/**
	 * Stand-in only: GoogleMap.addPolyline makes these; owner is the map's list of polylines.
	 */
	public Polyline(List<Polyline> owner, Runnable changed, PolylineOptions options) {
		this.owner = owner;
		this.changed = changed;
		this.points = new ArrayList<LatLng>(options.points);
		this.width = options.width;
		this.color = options.color;
		this.zIndex = options.zIndex;
	}

	public void remove() {
		owner.remove(this);
		changed.run();
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
		changed.run();
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public void setColor(int color) {
		this.color = color;
		changed.run();
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public float getZIndex() {
		return zIndex;
	}

	/**
	 * Kept only: nothing reads a tag back.
	 */
	public void setTag(Object tag) {
	}
}
