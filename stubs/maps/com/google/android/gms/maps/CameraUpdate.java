// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. See stubs/maps/com/google/android/gms/maps/GoogleMap.java.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
