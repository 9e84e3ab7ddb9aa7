package org.valvilor.solclient.solmap;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WindVector;
import org.valvilor.mgr.event.WeatherDataUpdateEvent;
import org.valvilor.mgr.event.WeatherDataUpdateListener;
import org.valvilor.solclient.properties.SettingsUtils;

/**
 * Shows a grid of wind indicators over the visible region. It repaints on camera moves, new
 * weather data and show-time changes.
 */
public class WeatherLayer implements WeatherDataUpdateListener, GoogleMap.OnCameraChangeListener{
	/**
	 * 10 latitude rows × 5 longitude columns gives up to 50 indicators. With the screen size in dp
	 * the grid follows the arrow density instead, for example 360 dp / 60 dp gives 6 columns.
	 */
	private int latIndicatorsNumber = 10;
	private int lonIndicatorsNumber = 5;
	private static final float zIndex = 1f;
	Logger log = Logger.getLogger(getClass().getName()); 
	
	private GoogleMap map = null;
	/**
	 * Keyed by grid index, so a repaint reuses existing polylines instead of adding more.
	 */
	private Map<Integer, Polyline> windIndicators = new Hashtable<Integer, Polyline>();
	/**
	 * Wind contour lines keyed by polygon index, reused like the indicators.
	 */
	private Map<Integer, Polyline> edgeLines = new Hashtable<Integer, Polyline>();
	private List<LatLng> indicatorPositions; 
	private WeatherData weatherData;
	
	private boolean raceCrossesDateLine = false;
	/**
	 * Screen size in dp; 0 while unknown, then the fixed indicator grid is used.
	 */
	private float dpWidth = 0;
	private float dpHeight = 0;
	/**
	 * Visible region of the last grid calculation, date-line safe like the grid.
	 */
	private double minLat, maxLat, minLon, maxLon;

	private Date showTime = new Date();
	private Date baseTime = new Date();
	private TimeUpdater timeUpdater = null;
	
	public WeatherLayer(GoogleMap map) {
		this.map = map;   
		calculateIndicatorPositions();
		map.setOnCameraChangeListener(this);
	}

	public WeatherLayer(GoogleMap map, float dpWidth, float dpHeight) {
		this.map = map;
		this.dpWidth = dpWidth;
		this.dpHeight = dpHeight;
		calculateIndicatorPositions();
		map.setOnCameraChangeListener(this);
	}

	public void startTimeUpdater() {
		if (timeUpdater == null) {
			// Only one updater thread runs at a time.
			timeUpdater = new TimeUpdater();
			(new Thread(timeUpdater)).start();
		}
	}
	
	public void stopTimeUpdater() {
		if (timeUpdater != null) {
			timeUpdater.stop();
			timeUpdater = null;
		}
	}
	
	public synchronized void resetTimeToBaseTime() {
		this.showTime = baseTime;
		repaintWeather();
	}

	public synchronized void setTimeDelta(long timeDelta) {
		this.showTime = new Date(baseTime.getTime() + timeDelta);
        repaintWeather();
	}
	
	public synchronized Date getShowTime() {
		return showTime;
	}

	public synchronized void setBaseTime(Date baseTime) {
		// Keeps the offset of the show time when the base time moves. If the show time is 3 h
		// ahead, it stays 3 h ahead of the new base.
		long timeDelta = showTime.getTime() - this.baseTime.getTime();
		this.baseTime = baseTime;
		setTimeDelta(timeDelta);
		
		log.info("Base time: " + this.baseTime);
		log.info("Show time: " + this.showTime);
	}
	
	public void setRaceCrossesDateLine(boolean raceCrossesDateLine) {
		this.raceCrossesDateLine = raceCrossesDateLine;
	}
	
	public List<LatLng> getIndicatorPositions() {
		return indicatorPositions;
	}

	public double getMinLon() {
		return minLon;
	}

	public double getMinLat() {
		return minLat;
	}

	public double getMaxLon() {
		return maxLon;
	}

	public double getMaxLat() {
		return maxLat;
	}

	/**
	 * Contour grid spacing in degrees: the contour density in dp as a share of the screen, so
	 * 20 dp on a 360 dp wide screen gives 1/18 of the visible longitudes.
	 */
	public double getEdgeMapLngInc() {
		return (maxLon - minLon) * SettingsUtils.getWxContourDensity() / dpWidth;
	}

	public double getEdgeMapLatInc() {
		return (maxLat - minLat) * SettingsUtils.getWxContourDensity() / dpHeight;
	}
	
	private void calculateIndicatorPositions() {
		
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds; 		
		maxLat = bounds.northeast.latitude;
		minLat = bounds.southwest.latitude;
		// When the race crosses the date line, negative edges are shifted by +360 so min stays
		// below max. An edge pair of 170 and -170 becomes 170 to 190.
		maxLon = raceCrossesDateLine && bounds.northeast.longitude < 0 ? 
				bounds.northeast.longitude  + 360:  bounds.northeast.longitude;
		minLon = raceCrossesDateLine && bounds.southwest.longitude < 0 ? 
				bounds.southwest.longitude + 360: bounds.southwest.longitude;
		if (dpWidth > 0 && dpHeight > 0) {
			// At least 2 rows, as the repaint task takes its step from two adjacent latitudes.
			lonIndicatorsNumber = Math.max(1, Math.round(dpWidth / SettingsUtils.getWxArrowDensity()));
			latIndicatorsNumber = Math.max(2, Math.round(dpHeight / SettingsUtils.getWxArrowDensity()));
		}
			
		double lonStep = (maxLon - minLon)/lonIndicatorsNumber;
		double latStep = (maxLat - minLat)/latIndicatorsNumber;
		List<LatLng> latLngs = new ArrayList<LatLng>();  
		// Points sit at cell centres, half a step in from the edges. For longitudes 0..10 with a
		// step of 2 this gives 1, 3, 5, 7, 9. Latitude is the inner loop, so entries 0 and 1 are
		// adjacent latitudes.
		for (double lon = minLon + lonStep/2; lon < maxLon; lon = lon + lonStep) {
			for (double lat = minLat + latStep/2; lat < maxLat; lat = lat + latStep) {
				latLngs.add(new LatLng(lat,lon));
			}
		}
		indicatorPositions = latLngs;
	}

	/**
	 * An existing polyline at posIndex only gets new points and colour.
	 */
	public void updateMapPolygon(Integer posIndex, WindVector windVector, LatLng[] indicatorLatlngs) {
		Polyline windIndicator = windIndicators.get(posIndex);
		if (windIndicator == null) {
	        PolylineOptions options = new PolylineOptions();
	        for (LatLng latlng : indicatorLatlngs) {
	        	options.add(latlng);
			}
	        options.color(getColorForWindVector(windVector));
	        options.zIndex(zIndex);
	        options.width(5);
	        windIndicators.put(posIndex, map.addPolyline(options));
		} else {		
			windIndicator.setPoints(Arrays.asList(indicatorLatlngs));	
			windIndicator.setColor(getColorForWindVector(windVector));
		}
        
	}

	/**
	 * A missing contour line at posIndex is added, an existing one gets new points and colour. The
	 * closing entry (no points) removes the lines from posIndex on, left from an earlier repaint.
	 */
	public void updateEdgeLine(Integer posIndex, int magnitude, LatLng[] edgeLatlngs) {
		if (edgeLatlngs == null) {
			for (Integer index : new ArrayList<Integer>(edgeLines.keySet())) {
				if (index >= posIndex) {
					edgeLines.remove(index).remove();
				}
			}
			return;
		}
		Polyline edgeLine = edgeLines.get(posIndex);
		if (edgeLine == null) {
			PolylineOptions options = new PolylineOptions();
			for (LatLng latlng : edgeLatlngs) {
				options.add(latlng);
			}
			options.color(getColorForKnots(magnitude));
			options.zIndex(zIndex);
			options.width(3);
			edgeLines.put(posIndex, map.addPolyline(options));
		} else {
			edgeLine.setPoints(Arrays.asList(edgeLatlngs));
			edgeLine.setColor(getColorForKnots(magnitude));
		}
	}

	private int getColorForWindVector(WindVector windVector) {
		
		// Twice the vector length is taken as knots. For u=3 and v=4 this gives 10 knots, which
		// falls in the 10–13 band.
		double knots = 2 * Math.sqrt(windVector.u * windVector.u + windVector.v * windVector.v);
		return getColorForKnots(knots);
	}

	private int getColorForKnots(double knots) {
		// Each band includes its lower bound and excludes its upper one; 41 knots and above use
		// the last colour.
		return knots < 4 ? Color.rgb(0, 61, 255) :
			knots >= 4  && knots < 7 ? Color.rgb(0, 122, 255) :
			knots >= 7  && knots < 10 ? Color.rgb(0, 183, 255) :
			knots >= 10 && knots < 13 ? Color.rgb(40, 255, 163) :
			knots >= 13 && knots < 16 ? Color.rgb(102, 255, 102) :
			knots >= 16 && knots < 21 ? Color.rgb(255, 204, 0) :
			knots >= 21 && knots < 26 ? Color.rgb(255, 102, 0) :
			knots >= 26 && knots < 31 ? Color.rgb(255, 0, 0) :
			knots >= 31 && knots < 41 ? Color.rgb(191, 0, 127):
			Color.rgb(127, 0, 255);
	}
	
	public void clear() {
		for (Polyline p : windIndicators.values()) {
			p.remove();
		}
		windIndicators.clear();		
		clearEdgeLines();
	}

	private void clearEdgeLines() {
		for (Polyline p : edgeLines.values()) {
			p.remove();
		}
		edgeLines.clear();
	}

	
	
	/**
	 * Event handling
	 */
	@Override
	public void weatherDataWasUpdated(WeatherDataUpdateEvent e) {
		log.info("Weather update in weather layer..." + (indicatorPositions != null));
		weatherData = e.getWeatherData();
		repaintWeather();
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		log.info("Camera change in weather layer... Time: " + showTime.toString());
		calculateIndicatorPositions(); // Calculate the indicator positions based on the current camera screen bounds
		repaintWeather();
	}
	
	private void repaintWeather() {
		// Nothing is drawn before weather data and grid positions both exist.
		if (weatherData != null && indicatorPositions != null) {
			(new WeatherLayerRepaintTask(this, raceCrossesDateLine)).execute(weatherData);
			if (SettingsUtils.getUseWXContour()) {
				(new WeatherLayerEdgeLinesRepaintTask(this, raceCrossesDateLine)).execute(weatherData);
			} else if (!edgeLines.isEmpty()) {
				// Contours were switched off. Their lines go on the main thread, as this can run on
				// the weather or time updater thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						clearEdgeLines();
					}
				});
			}
		}
	}
	
 
	/**
	 * Every minute it moves the base time to now, keeping the show-time offset. Any exception is
	 * ignored and the loop goes on.
	 */
	private class TimeUpdater implements Runnable {

		private boolean stop = false; 
			 
		@Override
		public void run() {
			while (!stop) {
				try {
					// stop is checked only after the sleep, so the thread can run up to a minute
					// after stop().
					Thread.sleep(60000); // 1 minute
					setBaseTime(new Date());					
				} catch (Exception e) {
				}
			}
		}
		
		public void stop() {
			stop  = true;
		}
		
	}
	
}
