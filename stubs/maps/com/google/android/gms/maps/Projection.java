// Stand-in for the Google Maps Android API (not available here): only the members SolClient calls,
// written from their callers. See stubs/maps/com/google/android/gms/maps/GoogleMap.java.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web mercator for one camera and view size: the world is 256 * 2^zoom pixels wide (360 degrees)
 * and the camera target sits at the view centre. At zoom 8 a degree of longitude is about 182 px.
 */
public final class Projection {
	private final LatLng target;
	private final double worldSize;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.target = camera.target;
		this.worldSize = 256 * Math.pow(2, camera.zoom);
		this.width = width;
		this.height = height;
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0))));
	}

	public LatLng fromScreenLocation(Point point) {
		double lon = target.longitude + (point.x - width / 2.0) / worldSize * 360;
		double y = mercatorY(target.latitude) + (point.y - height / 2.0) / worldSize;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), lon);
	}

	/**
	 * Screen x of the copy of the longitude nearest the camera.
	 */
	double screenX(double longitude) {
		return width / 2.0 + pixels(longitude - target.longitude);
	}

	double screenY(double latitude) {
		return height / 2.0 + (mercatorY(latitude) - mercatorY(target.latitude)) * worldSize;
	}

	/**
	 * Pixels for a longitude difference taken the short way round: 350 degrees counts as -10.
	 */
	double pixels(double longitudeDelta) {
		return (((longitudeDelta + 180) % 360 + 360) % 360 - 180) / 360 * worldSize;
	}

	/**
	 * 0 at the top of the world, 0.5 at the equator, 1 at the bottom.
	 */
	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
