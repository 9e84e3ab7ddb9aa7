package org.valvilor.solclient;

import android.location.Location;

import com.google.android.gms.maps.LocationSource;

import java.util.logging.Logger;

import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateListener;

/**
 * Feeds the boat's reported position, course and speed to the map's my-location layer, so the map
 * tracks the boat rather than the device.
 */
public class BoatLocationSource implements LocationSource, MyBoatUpdateListener {
	Logger log = Logger.getLogger(getClass().getName());
	private OnLocationChangedListener listener;
	
	@Override
	public void myBoatWasUpdated(MyBoatUpdateEvent e) {
		log.info("Boat data updated (Lon: " + e.getMyBoat().getLongitude() + ", Lat: " + e.getMyBoat().getLatitude() + ")");
		
		// Updates that arrive while no listener is active are dropped.
		if (listener != null) {
			Location current = new Location("reverseGeocoded");
			current.setLatitude(e.getMyBoat().getLatitude());
			current.setLongitude(e.getMyBoat().getLongitude());
			// Accuracy is fixed at one metre.
			current.setAccuracy(1.0f);
			current.setBearing((float)e.getMyBoat().getCourse());
			current.setSpeed((float)e.getMyBoat().getSpeedOverGround());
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
