/*
 * Carries one arrow from the repaint task's background thread to the UI thread: its grid index,
 * wind vector and polyline points.
 */
package org.valvilor.solclient.solmap;

import com.google.android.gms.maps.model.LatLng;

import org.valvilor.dto.WindVector;

public class WeatherUpdateData {
	public LatLng[] latlngs;
	public WindVector windVector;
	public Integer index;
	
	public WeatherUpdateData(Integer index, WindVector windVector, LatLng... latlngs) {
		this.latlngs = latlngs;
		this.windVector = windVector;
		this.index = index;
	} 
}
