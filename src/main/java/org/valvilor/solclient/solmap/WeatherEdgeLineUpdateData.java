/*
 * Carries one wind edge line to the map: its position index, its magnitude and its points
 * converted to LatLng. With a null polygon only the index is set, leaving the points null and the
 * magnitude 0.
 */
package org.valvilor.solclient.solmap;

import com.google.android.gms.maps.model.LatLng;

import org.valvilor.dto.PolyPoint;
import org.valvilor.dto.WindPolygon;

public class WeatherEdgeLineUpdateData {
	public Integer index;
	public LatLng[] latlngs;
	public int magnitude;

	public WeatherEdgeLineUpdateData(Integer index, WindPolygon windPolygon) {
		this.index = index;
		if (windPolygon != null) {
            this.magnitude = windPolygon.getMagnitude();
			createLatLngArray(windPolygon);
		}
	}

	private void createLatLngArray(WindPolygon windPolygon) {
		this.latlngs = new LatLng[windPolygon.getPolyPoints().size()];
		for (int i = 0; i < windPolygon.getPolyPoints().size(); i++) {
			PolyPoint point = windPolygon.getPolyPoints().get(i);
			latlngs[i] = new LatLng(point.getLat(), point.getLon());
		}
	}
}
