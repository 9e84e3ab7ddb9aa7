/*
 * Turns map taps into a steering target while active. activate freezes map gestures, places a
 * first target along the current course and listens for clicks. Each click or boat update goes
 * through paint, which reports the bearing to the race fragment and starts SteerBoatRepaintTask to
 * redraw the line. deactivate undoes each of these steps.
 */
package org.valvilor.solclient.solmap;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.valvilor.calc.Position;
import org.valvilor.dto.MapPolygon;
import org.valvilor.dto.MyBoat;
import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateListener;
import org.valvilor.solclient.fragment.RaceFragment;
import org.valvilor.solclient.helpers.RaceMapHelper;

/**
 * Lets the user pick a heading by tapping the map. It draws a line from the boat to the tapped
 * point and passes that bearing, the boat and the point to the race fragment.
 */
public class SteerBoatLayer implements MyBoatUpdateListener, GoogleMap.OnMapClickListener{
	private static final float zIndex = 10f;
	private GoogleMap map = null;
	private MyBoat myBoat = null;
	/**
	 * Target point of the steer line. It is null until activate sets it, so addPolyline is only
	 * valid after activate.
	 */
	private LatLng mouseLatLng = null;
	private boolean active = false;
	/**
	 * At most one line at a time; clear removes it and sets the field to null.
	 */
	Polyline steerPolyline = null;
	RaceFragment raceFragment;

	public SteerBoatLayer(GoogleMap map, MyBoat myBoat, RaceFragment raceFragment) {
		this.map = map;   
		this.myBoat = myBoat;
		this.raceFragment = raceFragment;
	}
	
	public void addPolyline() {
        PolylineOptions options = new PolylineOptions();
        options.width(2);
        options.color(Color.BLACK);
        options.add(getBoatLatLng());
        options.add(mouseLatLng);
        options.zIndex(zIndex);
        steerPolyline =  map.addPolyline(options);
	}
	
	public void clear() {
		if (steerPolyline != null) {
			steerPolyline.remove();	
		}
		steerPolyline = null;
	}
	
	public void activate() {
		active = true;
		map.getUiSettings().setAllGesturesEnabled(false);
		
		LatLng centerLatLng = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
		// Distance bounds center to NorthEast in km:
		double distNorthEastToCenter = Math.abs( map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude - centerLatLng.longitude)
									*0.67 * 111;
		mouseLatLng = RaceMapHelper.getLatLongForPositionDistanceAndBearing(getBoatLatLng(), distNorthEastToCenter, myBoat.getCourse());
		
		paint();
		// Registered last, so a tap cannot arrive before the first target and line exist.
		map.setOnMapClickListener(this);
	}

	public LatLng getBoatLatLng() {
		return new LatLng(myBoat.getLatitude(), myBoat.getLongitude());
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void deactivate() {
		// The listener is dropped before active is cleared, so no tap restarts painting while the
		// layer shuts down.
		map.setOnMapClickListener(null);
		active = false;
		clear();
		map.getUiSettings().setAllGesturesEnabled(true);
	}
	
	private void paint() {
		// Boat updates keep coming while inactive; this check stops them from redrawing or
		// reporting a bearing.
		if (active) {
			raceFragment.setChangeSteerBearing(RaceMapHelper.getInitialBearingFromTwoPositions(getBoatLatLng(), mouseLatLng), myBoat,
					new Position(mouseLatLng.latitude, mouseLatLng.longitude));
			new SteerBoatRepaintTask(this).execute(new MapPolygon[0]);
		}
	}
	
	/*
	 * Event handlers
	 */
	@Override
	public void myBoatWasUpdated(MyBoatUpdateEvent e) {
		myBoat = e.getMyBoat();
		paint();
	}

	@Override
	public void onMapClick(LatLng pressLatLng) {
		this.mouseLatLng = pressLatLng;
		paint();
		
	}
	
	
}
