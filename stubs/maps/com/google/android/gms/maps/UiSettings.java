// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. See stubs/maps/com/google/android/gms/maps/GoogleMap.java.
package com.google.android.gms.maps;

/**
 * Kept settings only: the stand-in map shows no buttons and has no gestures beyond a tap (which a
 * disabled gesture setting does not block, as taps are not gestures).
 */
public final class UiSettings {
	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMapToolbarEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}
}
