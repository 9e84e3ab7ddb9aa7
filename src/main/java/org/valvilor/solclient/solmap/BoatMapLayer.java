/*
 * Draws the own boat's predicted tracks on a Google map and redraws them when the boat or the
 * weather changes. Each redraw steps two tracks forward in time from the boat's position: one
 * holds the current course, the other the current true wind angle, and each step's speed comes
 * from the polar data and the wind sampled at that point and time. The track that matches the last
 * command type is drawn opaque and the other transparent, through BoatMapRepaintTask. A marker for
 * the next delayed command is handed to BoatNextDcRepaintTask, and BoatRepaintTask then gets the
 * boat. Tracks are drawn only once both a boat and weather data are known.
 */
package org.valvilor.solclient.solmap;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.valvilor.calc.NavigationCalculationHelper;
import org.valvilor.dto.BoatPolarData;
import org.valvilor.dto.Command;
import org.valvilor.dto.CourseType;
import org.valvilor.dto.MapPolygon;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.PolyPoint;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WindVector;
import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateListener;
import org.valvilor.mgr.event.WeatherDataUpdateEvent;
import org.valvilor.mgr.event.WeatherDataUpdateListener;
import org.valvilor.solclient.helpers.RaceMapHelper;
import org.valvilor.solclient.properties.SettingsUtils;

public class BoatMapLayer implements MyBoatUpdateListener, WeatherDataUpdateListener  {

	/**
	 * These are static, so all instances share them. repaintPredictionBar reloads them from
	 * settings, and addMapPolygon takes its hours from the polygon it draws.
	 */
	private static int HOURS = SettingsUtils.DEFAULT_PREDICTIONLINE_HOURS;
	/**
	 * Points per hour also sets the time step: the default of 30 gives 3600 / 30 = 120 seconds.
	 */
	private static int POINTS_PER_HOUR = SettingsUtils.DEFAULT_PREDICTIONLINE_POINTS_PER_HOUR;

	/**
	 * One z-index for every line and marker this layer adds.
	 */
	private static final float zIndex = 1;

	Logger log = Logger.getLogger(getClass().getName());
	private GoogleMap map = null;
	private List<Polyline> polylines = new ArrayList<Polyline>();
	private BoatPolarData polarData;
	private MyBoat myBoat;
	private WeatherData weatherData;
	/**
	 * Delayed commands, read only while holding the list's own lock; with null, no delayed command
	 * marker is ever placed.
	 */
	private List<Command> commands;
	/**
	 * Both icon ids may be null, and the markers then fall back to default hues.
	 */
	private Integer dcResourceId = null;
	private Integer myPositionResourceId = null;
	/**
	 * Passed on to getDateLineSafeLon for every wind lookup.
	 */
	private boolean crossingDateLine = false;
	/**
	 * Created on first use; clear sets it back to null, so the next update builds it again.
	 */
	private Marker myPositionMarker = null;
	private List<Marker> dcMarkers = new ArrayList<Marker>();
	
	/**
	 * This constructor leaves commands null and both icons unset.
	 */
	public BoatMapLayer(GoogleMap map, BoatPolarData polarData) {
		super();
		this.map = map;
		this.polarData = polarData;
	}

	public BoatMapLayer(GoogleMap map, BoatPolarData polarData, List<Command> commands, Integer dcResourceId,
			Integer myPositionResourceId, boolean crossingDateLine) {
		this(map, polarData);
		this.commands = commands;
		this.dcResourceId = dcResourceId;
		this.myPositionResourceId = myPositionResourceId;
		this.crossingDateLine = crossingDateLine;
	}

	/**
	 * Draws one polyline per hour, alternating green and yellow. The hours are those the polygon
	 * holds, so one built before the settings changed is drawn whole.
	 */
	public void addMapPolygon(MapPolygon mapPolygon, boolean transparent) {
		List<PolyPoint> polyPoints = mapPolygon.getPolyPoints();

		boolean evenHour = false;
		LatLng start = null;
		// Each line holds POINTS_PER_HOUR points. A 6 hour polygon at 30 per hour has 181 points
		// (the start plus 180 steps), giving (181 − 1) / 30 = 6 lines; integer division drops a
		// trailing partial hour.
		for ( int i= 0; i< (polyPoints.size() - 1) / POINTS_PER_HOUR; i++) {
			PolylineOptions options = new PolylineOptions();
			options.width(4);
			int color;
			if ( evenHour) {
				color = Color.YELLOW;
			} else {
				color = Color.GREEN;
			}
			if ( transparent) {
				// Alpha 0x55 is 85 of 255, about one third opaque, and keeps the hue.
				color =	Color.argb(0x55, Color.red(color), Color.green(color), Color.blue(color));
			}
			options.color(color);
			options.zIndex(zIndex);
			// Each line starts at the previous line's last point, so the hours join without gaps.
			if ( start != null ) {
				options.add(start);
			}
			for ( int j = 0; j< POINTS_PER_HOUR; j++) {
				PolyPoint pp = polyPoints.get(i*POINTS_PER_HOUR + j);
				LatLng latLng = new LatLng(pp.getLat(), pp.getLon());
				options.add(latLng);
				start = latLng;
			}
			// The handle is kept so that clear can remove the line.
			polylines.add(map.addPolyline(options));
			if ( evenHour ) { 
				evenHour = false;
			} else {
				evenHour = true;
			}
		}
	}

	/**
	 * The own boat's marker, created on first use and then moved and turned to the course.
	 */
	public void updateMyPostionMarker(LatLng latLng, double course) {
		if (myPositionMarker == null) {
			MarkerOptions options = new MarkerOptions();
			options.position(latLng);
			options.draggable(false);
			// A flat marker turns with the map, so the rotation shows the course as a compass
			// direction.
			options.flat(true);
			if (myPositionResourceId == null) {
				options.icon(BitmapDescriptorFactory.defaultMarker(60));
			} else {
				options.icon(BitmapDescriptorFactory.fromResource(myPositionResourceId));
			}
			options.anchor(0.5f, 0.5f);
			options.rotation((float) course);
			options.zIndex(zIndex);
			options.visible(true);
			myPositionMarker = map.addMarker(options);
		} else {
			myPositionMarker.setPosition(latLng);
			myPositionMarker.setRotation((float) course);
		}
	}

	/**
	 * Marks where the boat will be when the next delayed command is due. The marker on the track
	 * that is not sailed now is transparent, like that track.
	 */
	public void addDcMarker(LatLng latLng, boolean transparent) {
		MarkerOptions options = new MarkerOptions();
		options.position(latLng);
		options.draggable(false);
		if (dcResourceId == null) {
			options.icon(BitmapDescriptorFactory.defaultMarker(30));
		} else {
			options.icon(BitmapDescriptorFactory.fromResource(dcResourceId));
		}
		options.anchor(0.5f, 0.5f);
		options.alpha(transparent ? 0.33f : 1f);
		options.zIndex(zIndex);
		options.visible(true);
		dcMarkers.add(map.addMarker(options));
	}

	/**
	 * Removes every line and marker this layer added and forgets their handles.
	 */
	public void clear() {
		for (Polyline p : polylines) {
			p.remove();
		}
		polylines.clear();
		for (Marker m : dcMarkers) {
			m.remove();
		}
		dcMarkers.clear();
		if (myPositionMarker != null) {
			myPositionMarker.remove();
			myPositionMarker = null;
		}
	}

	@Override
	public void myBoatWasUpdated(MyBoatUpdateEvent e) {
		myBoat = e.getMyBoat();
		repaintPredictionBar();
		// Queued after the prediction repaint, which clears the layer first.
		new BoatRepaintTask(this).execute(myBoat);
	}

	@Override
	public void weatherDataWasUpdated(WeatherDataUpdateEvent e) {
		log.info("Weather update in boat map layer...");
		weatherData = e.getWeatherData();
		repaintPredictionBar();
		if (myBoat != null) {
			new BoatRepaintTask(this).execute(myBoat);
		}
	}

	/**
	 * Needs both a boat and weather; otherwise it only logs and leaves the current drawing as it
	 * is. SettingsUtils.init must already have run, since the line settings are reread here on
	 * every call, so changed preferences apply from the next update.
	 */
	private void repaintPredictionBar() {
		// Non nice fix to have up to date prediction parameters
		if ( myBoat == null) {
			log.info("No boat information exiting repaint.");
		}else if ( weatherData == null) {
			log.info("No weather data exiting repaint.");
		} else { 
			HOURS =SettingsUtils.getPredictionLineHours();
			POINTS_PER_HOUR = SettingsUtils.getPredictionLinePointsPerHours();
			log.info("Hours: " + HOURS + ", Points per hour: " + POINTS_PER_HOUR);

			// 3600 / 30 gives 120 s steps, and 30 × 6 gives 180 steps. A points value above 3600
			// makes the step 0 by integer division, and a value of 0 divides by zero.
			int intervalInSeconds = 3600 / POINTS_PER_HOUR;
			int iterations = POINTS_PER_HOUR * HOURS;
			Date startDate = new Date();
			LatLng startPosCc = new LatLng(myBoat.getLatitude(), myBoat.getLongitude());
			LatLng startPosTwa = new LatLng(myBoat.getLatitude(), myBoat.getLongitude());
			MapPolygon ccPolygon = new MapPolygon();
			MapPolygon twaPolygon = new MapPolygon();
			// Both tracks' positions when the next delayed command is due, if within the lines.
			Command nextDc = getNextDelayedCommand(startDate);
			LatLng dcPosCc = null;
			LatLng dcPosTwa = null;
			// PolyPoint takes the longitude first throughout this code.
			ccPolygon.addPolyPoint(new PolyPoint(startPosCc.longitude, startPosCc.latitude));
			twaPolygon.addPolyPoint(new PolyPoint(startPosTwa.longitude, startPosTwa
					.latitude));
			
			for (int i = 0; i < iterations; i++) {
				// The wind for step i is sampled at the start time of that step.
				Date now = new Date(startDate.getTime() + i * intervalInSeconds * 1000);

				startPosCc = getNextPositionCc(startPosCc, now, intervalInSeconds);
				startPosTwa = getNextPositionTwa(startPosTwa, now, intervalInSeconds);
		
				ccPolygon.addPolyPoint(new PolyPoint(startPosCc.longitude, startPosCc.latitude));
				twaPolygon.addPolyPoint(new PolyPoint(startPosTwa.longitude, startPosTwa
						.latitude));
				// The first step whose end reaches the command time records both tracks'
				// positions. Example: a command due in 300 s with 120 s steps is caught at step 2,
				// whose end is at 360 s. If the command falls beyond the lines, both positions
				// stay null.
				if (nextDc != null && dcPosCc == null
						&& now.getTime() + intervalInSeconds * 1000L >= nextDc.time.getTime()) {
					dcPosCc = startPosCc;
					dcPosTwa = startPosTwa;
				}
			}
			// The track that matches the last command type goes first, because BoatMapRepaintTask
			// draws the first opaque and the second transparent.
			if (myBoat.getLastCommandType().equals(CourseType.cc)) {
				new BoatMapRepaintTask(this).execute(ccPolygon, twaPolygon);
			} else {
				new BoatMapRepaintTask(this).execute(twaPolygon, ccPolygon);
			}
			if (dcPosCc != null) {
				if (myBoat.getLastCommandType().equals(CourseType.cc)) {
					// The delayed command markers follow the same order rule.
					new BoatNextDcRepaintTask(this).execute(dcPosCc, dcPosTwa);
				} else {
					new BoatNextDcRepaintTask(this).execute(dcPosTwa, dcPosCc);
				}
			}
		}
	}

	/**
	 * The earliest delayed command still to come, or null.
	 */
	private Command getNextDelayedCommand(Date now) {
		Command next = null;
		if (commands != null) {
			// The manager refills this list on reloads while holding its lock.
			synchronized (commands) {
				for (Command cmd : commands) {
					// Commands with no time, or a time not after now, are skipped; when times are
					// equal, the earlier one in list order is kept.
					if (cmd.time != null && cmd.time.after(now) && (next == null || cmd.time.before(next.time))) {
						next = cmd;
					}
				}
			}
		}
		return next;
	}

	/**
	 * Holds the course and derives the true wind angle, folded into −180..180. Example: wind 350
	 * and course 10 give 340, which becomes −20.
	 */
	private LatLng getNextPositionCc(LatLng startPos, Date now, int intervalInSeconds) {
		WindVector wv = weatherData.getWindVector(now,
				NavigationCalculationHelper.getDateLineSafeLon(startPos.longitude, crossingDateLine), startPos.latitude);
		double course = myBoat.getCourse();
		double twa = wv.getWindDirection() - myBoat.getCourse();

		if (twa > 180) twa -= 360;
		if (twa < -180) twa += 360;

		return getNextPosition(wv, startPos, twa, course, intervalInSeconds);
	}

	/**
	 * Holds the true wind angle and derives the course. Java's % keeps the sign, so wind 10 and
	 * angle 40 give −30, which the bearing math treats like 330.
	 */
	private LatLng getNextPositionTwa(LatLng startPos, Date now, int intervalInSeconds) {
		WindVector wv = weatherData.getWindVector(now,
				NavigationCalculationHelper.getDateLineSafeLon(startPos.longitude, crossingDateLine), startPos.latitude);
		double twa = myBoat.getTrueWindAngleDeg();
		double course = (wv.getWindDirection() - twa) % 360;
		return getNextPosition(wv, startPos, twa, course, intervalInSeconds);
	}

	/**
	 * The polar speed is treated as knots and held for the whole step, using the wind sampled at
	 * the start of the step. The polar is looked up in knots, as in SailPolarDiagram.
	 */
	private LatLng getNextPosition(WindVector wv, LatLng startPos, double twa,
			double course, int intervalInSeconds) {

		double speedOverGround = polarData.getBoatSpeed(wv.getWindMagnitudeInKnots(),	twa);
		// Example: 12 knots over a 120 s step gives 1.852 × 12 × 120 / 3600 = 0.741 km along the
		// course.
		double distanceInKilometers = RaceMapHelper.calculateDistanceInKmFromSpeedAndTime(speedOverGround, intervalInSeconds);
		
		return RaceMapHelper.getLatLongForPositionDistanceAndBearing(startPos,	distanceInKilometers, course);
	}
}
