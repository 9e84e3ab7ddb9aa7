// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. See stubs/maps/com/google/android/gms/maps/GoogleMap.java.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * A marker image: a drawable resource (0 for none) or, for a default marker, a hue.
 */
public final class BitmapDescriptor {
	private final int resourceId;
	private final float hue;
	private Bitmap bitmap;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}

	/**
	 * The resource image, decoded once; null for a default marker.
	 */
	Bitmap getBitmap(Resources res) {
		if (bitmap == null && resourceId != 0) {
			bitmap = BitmapFactory.decodeResource(res, resourceId);
		}
		return bitmap;
	}

	int getColor() {
		return Color.HSVToColor(new float[] { hue, 1f, 1f });
	}
}
