/*
 * Feeds the map's location layer with the boat's own position. Each boat update event is stored,
 * and if a listener is registered through activate, a Location built from it is pushed at once.
 * courseChanged reuses the stored boat to push a new bearing before the next update arrives.
 * deactivate drops the listener, after which nothing is pushed.
 */
package org.valvilor.solclient;

import android.location.Location;

import com.google.android.gms.maps.LocationSource;

import java.util.Date;
import java.util.logging.Logger;

import org.valvilor.dto.CourseType;
import org.valvilor.dto.MyBoat;
import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateListener;

public class BoatLocationSource implements LocationSource, MyBoatUpdateListener {
	Logger log = Logger.getLogger(getClass().getName());
	private OnLocationChangedListener listener;
	private MyBoat myBoat;
	
	@Override
	public void myBoatWasUpdated(MyBoatUpdateEvent e) {
		myBoat = e.getMyBoat();
		log.info("Boat data updated (Lon: " + e.getMyBoat().getLongitude() + ", Lat: " + e.getMyBoat().getLatitude() + ")");
		
		if (listener != null) {
			listener.onLocationChanged(boatLocation(e.getMyBoat(), e.getMyBoat().getCourse()));
		}
	}

	/**
	 * The bearing is passed in separately so that courseChanged can substitute a new heading for
	 * the boat's reported course; accuracy is always fixed at 1.
	 */
	private Location boatLocation(MyBoat boat, double bearing) {
		Location current = new Location("reverseGeocoded");
		current.setLatitude(boat.getLatitude());
		current.setLongitude(boat.getLongitude());
		current.setAccuracy(1.0f);
		current.setBearing((float) bearing);
		current.setSpeed((float) boat.getSpeedOverGround());
		return current;
	}
	
	/**
	 * Turns the location arrow to the new heading at once, before the next boat update: the
	 * course itself for cc, the boat's TWD less the angle for twa.
	 */
	public void courseChanged(double course, CourseType type, Date time) {
		if (listener != null && myBoat != null) {
			double heading = type == CourseType.twa ? myBoat.getTrueWindDirectionDeg() - course : course;
			// Java's % keeps the sign of the dividend, hence the double modulo: TWD 10 with twa 40
			// gives -30, then -30 + 360 = 330, and 330 % 360 = 330.
			Location current = boatLocation(myBoat, (heading % 360 + 360) % 360);
			if (time != null) {
				current.setTime(time.getTime());
			}
			listener.onLocationChanged(current);
		}
	}
	
	@Override
	public void activate(OnLocationChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void deactivate() {
		listener = null;
	}
}
