// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. See stubs/maps/com/google/android/gms/maps/GoogleMap.java.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * Bounds whose west edge lies east of their east edge span the date line: 170 to -170 has its
	 * centre at 180 (-180).
	 */
	public LatLng getCenter() {
		double lon = (southwest.longitude + northeast.longitude) / 2;
		if (southwest.longitude > northeast.longitude) {
			lon += 180;
		}
		return new LatLng((southwest.latitude + northeast.latitude) / 2, lon);
	}
}
