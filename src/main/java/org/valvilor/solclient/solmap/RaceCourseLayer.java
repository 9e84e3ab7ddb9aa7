/*
 * Draws the race course on the map, split at the boat's current leg: waypoints already passed form
 * a green line, the rest a red line, and each waypoint gets a marker of the matching colour. It
 * rebuilds only when the leg number changes. It also appends a short bar through the last
 * waypoint, at right angles to the last leg and reaching the goal radius to each side. Drawing
 * goes through RaceCourseRepaintTask, which first clears the old course on the UI thread.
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
import java.util.Iterator;
import java.util.List;

import org.valvilor.dto.MapPolygon;
import org.valvilor.dto.PolyPoint;
import org.valvilor.dto.RaceDetails;
import org.valvilor.dto.Waypoint;
import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateListener;
import org.valvilor.solclient.helpers.RaceMapHelper;

public class RaceCourseLayer implements MyBoatUpdateListener {

	private static final float zIndex = 1;

	private GoogleMap map = null;
	private RaceDetails raceDetails = null;
	private List<Polyline> polylines = new ArrayList<Polyline>();
	private List<Marker> markers = new ArrayList<Marker>();
	private Integer redResourceId = null;
	private Integer greenResourceId = null;
	/**
	 * Starts at −1, so the first update draws unless the boat reports leg −1.
	 */
	private int lastLeg  = -1;
	
	public RaceCourseLayer(GoogleMap map, RaceDetails raceDetails) {
		super();
		this.map = map;
		this.raceDetails = raceDetails;
	}

	public RaceCourseLayer(GoogleMap map, RaceDetails raceDetails, Integer redResourceId, Integer greenResourceId) {
		this(map, raceDetails);
		this.redResourceId = redResourceId;
		this.greenResourceId = greenResourceId;
	}

	/**
	 * Joins the polygon's points into one open 4 px line, green or red, at alpha 0x64, which is
	 * 100 of 255.
	 */
	public void addMapPolygon(MapPolygon mapPolygon, boolean green) {
		PolylineOptions options = new PolylineOptions();
		options.width(4);

		for (PolyPoint pp : mapPolygon.getPolyPoints()) {
			LatLng latLng = new LatLng(pp.getLat(), pp.getLon());
			options.add(latLng);

		}
		if (green) {
			options.color(Color.argb(0x64, 0x00, 0xff, 0x00)); // TODO Farben in
																// einem
																// zentralen
																// Farbpool
																// verwalten
		} else {
			options.color(Color.argb(0x64, 0xff, 0x00, 0x00));
		}
		options.zIndex(zIndex);
		polylines.add(map.addPolyline(options));
	}

	/**
	 * One marker on each point of the polygon, green on the passed part of the course and red
	 * ahead.
	 */
	public void addMarkers(MapPolygon mapPolygon, boolean green) {
		Integer resourceId = green ? greenResourceId : redResourceId;
		for (PolyPoint pp : mapPolygon.getPolyPoints()) {
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(pp.getLat(), pp.getLon()));
			options.draggable(false);
			if (resourceId == null) {
				// Hue 120 is green and hue 0 red when no icon resource is given.
				options.icon(BitmapDescriptorFactory.defaultMarker(green ? 120 : 0));
			} else {
				options.icon(BitmapDescriptorFactory.fromResource(resourceId));
			}
			options.anchor(0.5f, 0.5f);
			options.zIndex(zIndex);
			options.visible(true);
			markers.add(map.addMarker(options));
		}
	}

	/**
	 * Removes every line and marker this layer added and forgets their handles.
	 */
	public void clear() {
		for (Polyline p : polylines) {
			p.remove();
		}
		polylines.clear();
		for (Marker m : markers) {
			m.remove();
		}
		markers.clear();

	}

	@Override
	public void myBoatWasUpdated(MyBoatUpdateEvent e) {
		// A leg change is the only trigger; position updates within a leg leave the drawing
		// unchanged.
		if ( e.getMyBoat().getLeg() != lastLeg) {
			lastLeg = e.getMyBoat().getLeg();
			Iterator<Waypoint> iterator = raceDetails.getCourse().getWaypoints().iterator();
			// Example with four waypoints and leg 2: waypoints 0 and 1 go green; waypoint 2 is in
			// both lines, so they meet, and it gets a red marker like waypoint 3.
			int splitPoint = lastLeg;
			int counter = 0;
			// Ends true only when the last waypoint sits at or before the split, that is, when the
			// whole course is passed; the goal bar then joins the green line.
			boolean lastWasGreen = false;
			MapPolygon greenPolygon = new MapPolygon();
			MapPolygon redPolygon = new MapPolygon();
			// The course points themselves, each once: those before the leg index are passed, the
			// one at the index is the next mark.
			MapPolygon greenMarkers = new MapPolygon();
			MapPolygon redMarkers = new MapPolygon();
			while ( iterator.hasNext()) {
				Waypoint w =  iterator.next();
				if ( counter < splitPoint) {
					greenPolygon.addPolyPoint(new PolyPoint(w.getLongitude(), w.getLatitude()));
					greenMarkers.addPolyPoint(new PolyPoint(w.getLongitude(), w.getLatitude()));
					lastWasGreen =true;
				} else if ( counter == splitPoint) {
					greenPolygon.addPolyPoint(new PolyPoint(w.getLongitude(), w.getLatitude()));
					redPolygon.addPolyPoint(new PolyPoint(w.getLongitude(), w.getLatitude()));
					redMarkers.addPolyPoint(new PolyPoint(w.getLongitude(), w.getLatitude()));
					lastWasGreen =true;
				}else {
					redPolygon.addPolyPoint(new PolyPoint(w.getLongitude(), w.getLatitude()));
					redMarkers.addPolyPoint(new PolyPoint(w.getLongitude(), w.getLatitude()));
					lastWasGreen =false;
				}
				counter++;
			}
			
			// Two waypoints are needed for the last leg's direction; with fewer, no goal bar is
			// added.
			List<Waypoint> waypoints = raceDetails.getCourse().getWaypointsAsList();
			if ( waypoints.size() >= 2) {
				Waypoint wp1 = waypoints.get(waypoints.size() - 2);
				Waypoint wp2 = waypoints.get(waypoints.size() - 1);
				double lastLegAngle = getBearing(new LatLng(wp1.getLatitude(), wp1.getLongitude()), new LatLng(wp2.getLatitude(), wp2.getLongitude() ));
				// The goal points lie goal radius × 1.852 km to either side of the last waypoint,
				// at the leg bearing plus and minus 90. Example: a bearing of 30 gives 120 and
				// −60, and −60 acts like 300.
				LatLng goalPoint1 = RaceMapHelper.getLatLongForPositionDistanceAndBearing(new LatLng(wp2.getLatitude(), wp2.getLongitude() ), raceDetails.getCourse().getGoalRadius()*RaceMapHelper.KNOT_TO_KM_CONVERSION, ( 90 + lastLegAngle ) % 360);
				LatLng goalPoint2 = RaceMapHelper.getLatLongForPositionDistanceAndBearing(new LatLng(wp2.getLatitude(), wp2.getLongitude() ), raceDetails.getCourse().getGoalRadius()*RaceMapHelper.KNOT_TO_KM_CONVERSION, ( lastLegAngle - 90 ) % 360);
				if ( !lastWasGreen) {
					// After the last waypoint the path runs out to one side, straight across to
					// the other, and back to the middle, drawing a bar through that waypoint.
					redPolygon.addPolyPoint(new PolyPoint(goalPoint1.longitude, goalPoint1.latitude));
					redPolygon.addPolyPoint(new PolyPoint(goalPoint2.longitude, goalPoint2.latitude));
					redPolygon.addPolyPoint(new PolyPoint(wp2.longitude, wp2.latitude));
				} else {
					greenPolygon.addPolyPoint(new PolyPoint(goalPoint1.longitude, goalPoint1.latitude));
					greenPolygon.addPolyPoint(new PolyPoint(goalPoint2.longitude, goalPoint2.latitude));
					greenPolygon.addPolyPoint(new PolyPoint(wp2.longitude, wp2.latitude));
				}
			}
			
			// The task reads the polygons by position: green line, red line, green markers, red
			// markers.
			new RaceCourseRepaintTask(this).execute(greenPolygon, redPolygon, greenMarkers, redMarkers);
		}
	}
	
	/**
	 * Averages the initial bearing from wp1 and the final bearing on arrival at wp2, which is the
	 * reversed bearing from wp2. Example: 40 and 50 give 45.
	 */
	private double getBearing(LatLng wp1, LatLng wp2) {
		double angle1 = RaceMapHelper.getInitialBearingFromTwoPositions(wp1, wp2);
		double angle2 = (180+ RaceMapHelper.getInitialBearingFromTwoPositions( wp2, wp1)) % 360;
		return (angle1 + angle2) / 2;
		
	}

}
