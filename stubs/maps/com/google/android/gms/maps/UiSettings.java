// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. See stubs/maps/com/google/android/gms/maps/GoogleMap.java.
package com.google.android.gms.maps;

/**
 * Kept settings only: the stand-in map shows no buttons and has no gestures beyond a tap (which a
 * disabled gesture setting does not block, as taps are not gestures).
 */
public final class UiSettings {
	private boolean myLocationButtonEnabled = false;
	private boolean zoomControlsEnabled = true;
	private boolean mapToolbarEnabled = true;
	private boolean allGesturesEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}
}
