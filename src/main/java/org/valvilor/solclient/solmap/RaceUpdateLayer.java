/*
 * Shows competitor boats from race updates as map markers, one per boat name, and can draw the
 * trace of one selected boat. Each update is stored and handed to RaceUpdateLayerRepaintTask,
 * which creates or moves the markers on the UI thread. While the layer is deactivated, updates are
 * still stored but not drawn, and activate repaints the latest one. selectBoat hands trace loading
 * to CompetitorBoatTraceRepaintTask.
 */
package org.valvilor.solclient.solmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.valvilor.dto.Boat;
import org.valvilor.mgr.SolManager;
import org.valvilor.mgr.event.RaceUpdateEvent;
import org.valvilor.mgr.event.RaceUpdateListener;

public class RaceUpdateLayer implements RaceUpdateListener {

	Logger log = Logger.getLogger(getClass().getName());
	
	private GoogleMap map = null;
	private Integer resourceId = null;
	/**
	 * Keyed by boat name, so boats sharing a name share one marker; Hashtable rejects a null name.
	 */
	private Map<String,Marker> boatMarkers = new Hashtable<String,Marker>();
	private boolean active = true;
	/**
	 * The latest event, which activate replays.
	 */
	private RaceUpdateEvent lastRaceUpdateEvent = null;
	/**
	 * Null when the two-argument constructor is used.
	 */
	private SolManager solManager = null;
	/**
	 * Trace of the selected boat; selecting another boat replaces it.
	 */
	private Polyline tracePolyline = null;

	public RaceUpdateLayer(GoogleMap map, Integer resourceId) {
		super();
		this.map = map;
		this.resourceId = resourceId;
	}

	public RaceUpdateLayer(GoogleMap map, SolManager solManager, Integer resourceId) {
		this(map, resourceId);
		this.solManager = solManager;
	}

	public SolManager getSolManager() {
		return solManager;
	}

	/**
	 * Draws the trace of the given boat, which the task loads in the background. A null boat
	 * clears the trace.
	 */
	public void selectBoat(Boat boat) {
		if (boat == null) {
			new CompetitorBoatTraceRepaintTask(this).execute((Boat[]) null);
		} else {
			new CompetitorBoatTraceRepaintTask(this).execute(boat);
		}
	}

	/**
	 * Replaces any earlier trace with a 3 px line through the points in order; color must not be
	 * null, because it is unboxed.
	 */
	public void updateTrace(List<LatLng> points, Integer color) {
		clearTrace();
		PolylineOptions options = new PolylineOptions();
		for (LatLng latLng : points) {
			options.add(latLng);
		}
		options.color(color);
		options.width(3);
		options.zIndex(1f);
		tracePolyline = map.addPolyline(options);
	}

	/**
	 * Does nothing visible when no trace is drawn.
	 */
	public void clearTrace() {
		if (tracePolyline != null) {
			tracePolyline.remove();
		}
		tracePolyline = null;
	}

	/**
	 * The first update for a name creates the marker, titled with rank and name; later updates
	 * only set its position and rotation.
	 */
	public void updateMapMarker(Boat boat) {
		Marker boatMarker = boatMarkers.get(boat.getName());
		if (boatMarker == null) {		
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(boat.getLatitude(), boat.getLongitude()));
			options.draggable(false);
			options.flat(true);
			if ( resourceId == null) {
				options.icon(BitmapDescriptorFactory.defaultMarker(210));
			} else {
				options.icon(BitmapDescriptorFactory.fromResource(resourceId));
			}
			options.anchor(0.5f, 0.5f);
			options.rotation((float) boat.getCourse());
			options.title(boat.getRanking() + " " +boat.getName());
			options.alpha(0.8f);
			options.visible(true);
			boatMarkers.put(boat.getName(), map.addMarker(options));
		} else {
			boatMarker.setPosition(new LatLng(boat.getLatitude(), boat.getLongitude()));
			boatMarker.setRotation((float) boat.getCourse());
		}

	}
	
	/**
	 * Repaints from the stored event; before any update it draws nothing, because paint ignores
	 * null.
	 */
	public void activate() {
		active = true;
		paint(lastRaceUpdateEvent);
	}
	
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Removes the markers at once; a task that is already running checks isActive before it draws.
	 */
	public void deactivate() {
		active = false;
		clear();
	}
	
	/**
	 * Removes only the boat markers; the trace stays.
	 */
	public void clear() {
		for ( Marker p : boatMarkers.values()) {
  			p.remove();
		}
		boatMarkers.clear();
	}

	@Override
	public void raceWasUpdated(RaceUpdateEvent e) {
		log.info("Race update in Race layer...");
		lastRaceUpdateEvent = e;
		paint(e);
	}
	
	private void paint(RaceUpdateEvent e) {
		// Each paint starts a new task; AsyncTask's default executor runs them one after another.
		if ( active && e != null) {
			new RaceUpdateLayerRepaintTask(this).execute(e);
		}
	}

}
