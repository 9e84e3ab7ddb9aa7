/*
 * Builds one wind arrow per indicator position on a background thread and sends each to the UI
 * thread. WeatherLayer.updateMapPolygon then creates or reuses the polyline stored at that arrow's
 * index. Each arrow runs from the position along the wind vector at the layer's show time, with
 * two barbs at its end.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.logging.Logger;

import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WindVector;
import org.valvilor.solclient.helpers.RaceMapHelper;

public class WeatherLayerRepaintTask extends AsyncTask<WeatherData, WeatherUpdateData, Integer> {

	private Logger log = Logger.getLogger(getClass().getName()); 
	private WeatherLayer weatherLayer;
	private double step;
	private boolean raceCrossesDateLine = false;

    public WeatherLayerRepaintTask(WeatherLayer weatherLayer, boolean raceCrossesDateLine) {
		this.weatherLayer = weatherLayer;
		this.raceCrossesDateLine = raceCrossesDateLine;
	}

	@Override
    protected Integer doInBackground(WeatherData... parameters) {
		
		List<LatLng> posList = weatherLayer.getIndicatorPositions();
		if (posList != null && posList.size() != 0) {
			// The first two positions are neighbours in the same column, since the grid fills
			// latitudes inside each longitude, so this gives the row spacing in degrees.
			step = posList.get(1).latitude - posList.get(0).latitude;
			log.info("Step: " + step);
			for (WeatherData wd : parameters) {
				for (int i = 0; i < posList.size(); i++) {
					LatLng latLng = posList.get(i);
					double lat = latLng.latitude; 
					double lon = latLng.longitude;
					// The shifted longitude is used only to look up the weather; the arrow is
					// still drawn at the original map position.
					if (raceCrossesDateLine && lon < 0) {
						lon = lon + 360;
					}
					WindVector wv = wd.getWindVector(weatherLayer.getShowTime(), lon, lat);
					// Length scales with the grid. With a step of 2 degrees, v = 10 gives 1 degree
					// north.
					double dlat =  wv.getV() * step/20;	
					double dlon =  wv.getU() * step/20;
					
					// Barbs are a tenth of the row spacing in km, so a 2 degree step gives barbs
					// of about 22.3 km.
					double mapWindBarbLength = step/10 * 111.32; // 1 degree is about 111.32 km

					LatLng windVectorEnd = new LatLng(latLng.latitude + dlat, latLng.longitude + dlon); 
					double bearingCenter = RaceMapHelper.getInitialBearingFromTwoPositions(latLng, windVectorEnd);
					// Adding 135 and 225 to the arrow's bearing points both barbs back from the
					// tip, 45 degrees either side of the shaft.
					double bearing1 = (bearingCenter + 135.0) % 360;
					double bearing2 = (bearingCenter + 225.0) % 360;
					LatLng barbEnd1 = RaceMapHelper.getLatLongForPositionDistanceAndBearing(windVectorEnd, mapWindBarbLength, bearing1);
					LatLng barbEnd2 = RaceMapHelper.getLatLongForPositionDistanceAndBearing(windVectorEnd, mapWindBarbLength, bearing2);
					
								
					// The five points trace start, tip, first barb, tip and second barb, so a
					// single polyline draws the shaft and both barbs.
					publishProgress(new WeatherUpdateData(i, wv, latLng, windVectorEnd, barbEnd1, windVectorEnd, barbEnd2));
				}			
			}
		} else {
			log.info("No weather positions where calculated exiting...");
		}
		return 0;
    }

    @Override
    protected void onProgressUpdate(WeatherUpdateData... info) {
        if (info == null) { // Clear the map first
        	weatherLayer.clear();
        } else {
	        for (WeatherUpdateData wvd : info) {
	        	weatherLayer.updateMapPolygon(wvd.index, wvd.windVector, wvd.latlngs);
	        }
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
    }	
	
}
