/*
 * Computes wind edge polygons for the weather layer's current time and bounds on a background
 * thread, then sends each one to the layer as it is found so the UI thread can draw it. The grid
 * steps and bounds are read from the layer when each weather set is processed.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import java.util.List;

import org.valvilor.calc.WindEdgeMap;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WindPolygon;

public class WeatherLayerEdgeLinesRepaintTask extends AsyncTask<WeatherData, WeatherEdgeLineUpdateData, Integer> {

	private WeatherLayer weatherLayer;

	public WeatherLayerEdgeLinesRepaintTask(WeatherLayer weatherLayer, boolean raceCrossesDateLine) {
		this.weatherLayer = weatherLayer;
	}

	@Override
	protected Integer doInBackground(WeatherData... weatherDatas) {
		for(WeatherData wd : weatherDatas){
			WindEdgeMap edgeMap = new WindEdgeMap(wd, weatherLayer.getShowTime(), weatherLayer.getMinLon(), weatherLayer.getMinLat(),
                    weatherLayer.getMaxLon(), weatherLayer.getMaxLat(), weatherLayer.getEdgeMapLngInc(), weatherLayer.getEdgeMapLatInc());

			List<WindPolygon> polygons = edgeMap.getWindPolygons();
			// Each polygon's list position becomes its index; for example, five polygons are sent
			// as indexes 0 to 4.
			for(int i=0; i<polygons.size(); i++)
			{
				WindPolygon windPolygon = polygons.get(i);
				publishProgress(new WeatherEdgeLineUpdateData(i, windPolygon));
			}
			// After the polygons comes one record whose index equals the count and which has no
			// points, here index 5.
			publishProgress(new WeatherEdgeLineUpdateData(polygons.size(), null));
		}
		return 0;
	}

	@Override
	protected void onProgressUpdate(WeatherEdgeLineUpdateData... weatherEdgeLinesUpdateData) {
		// A null array clears the layer instead of updating lines.
		if (weatherEdgeLinesUpdateData==null) {
			weatherLayer.clear();
		} else {
			for (WeatherEdgeLineUpdateData updateData : weatherEdgeLinesUpdateData) {
	            weatherLayer.updateEdgeLine(updateData.index, updateData.magnitude, updateData.latlngs);
            }
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
	}

}
