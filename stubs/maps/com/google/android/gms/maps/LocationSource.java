// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. See stubs/maps/com/google/android/gms/maps/GoogleMap.java.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Where the map's my-location dot comes from: the map activates the source with a listener while
 * my-location is enabled, and deactivates it when that ends or another source is set.
 */
public interface LocationSource {
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
