/*
 * Computes wind arrows off the UI thread for each indicator position of a weather layer and hands
 * each arrow's geometry to that layer as progress updates. doInBackground reads the layer's
 * positions and show time, samples the wind from each WeatherData passed to execute, and builds a
 * tip point plus two head points per position. onProgressUpdate runs on the UI thread and passes
 * each result to the layer by position index.
 */
package org.valvilor.solclient.solmap;

import android.os.AsyncTask;

import java.util.List;
import java.util.logging.Logger;

import org.valvilor.calc.NavigationCalculationHelper;
import org.valvilor.calc.Position;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WindVector;

public class WeatherLayerWindArrowRepaintTask extends AsyncTask<WeatherData, WeatherUpdateData, Integer> {

    private Logger log = Logger.getLogger(getClass().getName());
    private double step;
    private WeatherLayer weatherLayer;
    private boolean raceCrossesDateLine = false;

    public WeatherLayerWindArrowRepaintTask(WeatherLayer weatherLayer, boolean raceCrossesDateLine) {
        this.weatherLayer = weatherLayer;
        this.raceCrossesDateLine = raceCrossesDateLine;
    }

    @Override
    protected Integer doInBackground(WeatherData... params) {
        List<Position> positions = weatherLayer.getIndicatorPositions();
        if (positions == null || positions.size() == 0) {
            log.info("No weather positions where calculated exiting...");
            return 0;
        }

        // Grid spacing in degrees, read as the latitude gap between the first two positions; it
        // scales both arrow length and head size.
        step = positions.get(1).latitude - positions.get(0).latitude;
        log.info("Step: " + step);

        for (WeatherData weatherData : params) {
            for (int i = 0; i < positions.size(); i++) {
                Position pos = positions.get(i);

                double lat = pos.latitude;
                double lon = pos.longitude;
                // On a date-line race, western longitudes are looked up as 180..360 values, e.g.
                // -170 becomes 190; the drawn position pos keeps its original longitude.
                if (raceCrossesDateLine && lon < 0) {
                    lon = lon + 360;
                }

                WindVector windVector = weatherData.getWindVector(weatherLayer.getShowTime(), lon, lat);

                // Length grows with wind speed on top of a fixed base, e.g. step 1 and 10 kn give
                // 20 + 14.8, about 34.8 km.
                double completeArrowLengthKm = (windVector.getWindMagnitudeInKnots() * step * 2) + (step / 10 * 111.32 * 1.33);

                // Adding 180 and wrapping at 360 reverses the wind bearing, e.g. 270 gives 90.
                double arrowAngle = (windVector.getWindDirection() + 180D) % 360D;
                Position arrowLonLatEnd = NavigationCalculationHelper.getLatLongForPositionDistanceAndBearing(pos, completeArrowLengthKm, arrowAngle);

                // The two head strokes start at the tip and run back at 135 and 225 degrees from
                // the arrow bearing, each a tenth of the grid step long.
                double arrowPart1Angle = (arrowAngle + 135D) % 360D;
                Position arrowLonLatEnd1 = NavigationCalculationHelper.getLatLongForPositionDistanceAndBearing(arrowLonLatEnd, step / 10 * 111.32, arrowPart1Angle);

                double arrowPart2Angle = (arrowAngle + 225D) % 360D;
                Position arrowLonLatEnd2 = NavigationCalculationHelper.getLatLongForPositionDistanceAndBearing(arrowLonLatEnd, step / 10 * 111.32, arrowPart2Angle);

                // The tip is passed twice, once before each head point, and i is the position
                // index the layer uses to pick the arrow to update.
                publishProgress(new WeatherUpdateData(i, windVector, pos, arrowLonLatEnd, arrowLonLatEnd1, arrowLonLatEnd, arrowLonLatEnd2));
            }
        }
        return 0;
    }

    @Override
    protected void onProgressUpdate(WeatherUpdateData... results) {
        if (results == null) {
            weatherLayer.clear();
        } else {
            for (WeatherUpdateData result : results) {
                weatherLayer.updateMapArrow(result.index, result.windVector, result.latlngs);
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
    }
}
