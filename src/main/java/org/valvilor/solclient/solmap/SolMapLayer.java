/*
 * Draws the polygons of the boat's detailed map as semi-transparent polylines and keeps the most
 * useful tiles first. A detailed map event stores the map, the date-line flag and the course, then
 * repaintMap sorts the tiles and hands the map to SolMapLayerRepaintTask. That task clears this
 * layer and calls addMapPolygon once per polygon on the UI thread. A boat update repaints only
 * once a map has arrived and the course has turned far enough. mapPolylines holds every drawn line
 * so that clear can remove them.
 */
package org.valvilor.solclient.solmap;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.valvilor.dto.Map;
import org.valvilor.dto.MapPolygon;
import org.valvilor.dto.MapTile;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.PolyPoint;
import org.valvilor.mgr.event.DetailedBoatMapUpdateEvent;
import org.valvilor.mgr.event.DetailedBoatMapUpdateListener;
import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateListener;
import org.valvilor.solclient.helpers.RaceMapHelper;

public class SolMapLayer implements DetailedBoatMapUpdateListener, MyBoatUpdateListener {
	private Logger log = Logger.getLogger(getClass().getName()); 
	
	private static final float zIndex = 0f;
	private GoogleMap map = null;
	private List<Polyline> mapPolylines = new ArrayList<Polyline>();	
	/**
	 * Set from each detailed map event; when true, getTileMagnitude moves a negative boat
	 * longitude up by 360 so it lines up with tile longitudes past 180.
	 */
	private boolean crossingDateLine = false;
	private Map lastBoatMap = null;
	/**
	 * Course of the last repaint. The start value is replaced by the map event before any
	 * comparison, because myBoatWasUpdated waits for lastBoatMap.
	 */
	private double lastBoatCourse = -99999;
	
	public SolMapLayer(GoogleMap map) {
		this.map = map;
	}
	
	public void addMapPolygon(MapPolygon mapPolygon) {
        PolylineOptions options = new PolylineOptions();
        options.width(2);
		for (PolyPoint pp : mapPolygon.getPolyPoints()) {
			options.add(new LatLng(pp.getLat(), pp.getLon()));
		}
        options.color(Color.argb(100, 255, 0, 255));
        options.zIndex(zIndex);
        // The handle returned by the map is kept, as it is the only way clear can take this line
        // off the map again.
        mapPolylines.add(map.addPolyline(options));		
	}
	
	public void clear() {
		for (Polyline p : mapPolylines) {
			p.remove();	
		}
		mapPolylines.clear();		
	}
	
	/*
	 * Event handlers
	 */
	@Override
	public void myBoatWasUpdated(MyBoatUpdateEvent e) {
		// Repaints only when the course differs from the last repaint's by more than 10, for
		// example 90 to 101 but not 90 to 99.
		if (lastBoatMap != null && Math.abs(lastBoatCourse-e.getMyBoat().getCourse()) > 10) {
			lastBoatCourse = e.getMyBoat().getCourse();
			log.info("Triggered map repaint boat changed course.");
			repaintMap(e.getMyBoat());
		}
	}

	@Override
	public void detailedBoatMapWasUpdated(DetailedBoatMapUpdateEvent e) {
		log.info("Triggered map repaint new map tiles.");
		// The map and the flag must be stored before repaintMap, which reads lastBoatMap and,
		// through the comparator, crossingDateLine.
		lastBoatMap = e.getMap();
		crossingDateLine = e.isCrossingDateLine();
		lastBoatCourse = e.getMyBoat().getCourse();
		repaintMap(e.getMyBoat());
	}
	
	private void repaintMap(final MyBoat boat) {
		List<MapTile> tiles = new ArrayList<MapTile>(lastBoatMap.getMapTiles()); 
		// Sorts a copy of the tile list and puts it in lastBoatMap, so a repaint task still walking
		// the old list is not disturbed. The repaint task walks it in this order and stops at the
		// polyline cap, so the best-ranked tiles are drawn first.
		Collections.sort(tiles, new Comparator<MapTile>() {

			@Override
			public int compare(MapTile t1, MapTile t2) {
				// A tile that contains the boat is put first.
				boolean boatIn1 = holdsBoat(t1);
				boolean boatIn2 = holdsBoat(t2);
				if (boatIn1 != boatIn2) {
					// A tile holding the boat sorts ahead of any tile without it.
					return boatIn1 ? -1 : 1;
				} else {

					int bearing1 = getTileBearing(boat, t1); 
					int bearing2 = getTileBearing(boat, t2); 
				
					// Tiles whose centre lies closer to the course ahead come first; an equal
					// difference falls through to the nearer tile.
					if (getMinBearingDiff(bearing1, boat.getCourse()) < getMinBearingDiff(bearing2, boat.getCourse())) { 
						return -1; 
					} else if (getMinBearingDiff(bearing1, boat.getCourse()) > getMinBearingDiff(bearing2, boat.getCourse())) { 
						return 1; 
					} else {
						if (getTileMagnitude(boat, t1) < getTileMagnitude(boat, t2)) {
							return -1;
						} else if (getTileMagnitude(boat, t1) > getTileMagnitude(boat, t2)) {
							return 1;
						} else {
							return 0;
						}
					}
				}
			}

			private boolean holdsBoat(MapTile tile) {
				// The strict comparisons mean a boat lying exactly on a tile edge counts as inside
				// neither tile.
				return tile.getMaxLon() > boat.getLongitude() && 
						tile.getMinLon() < boat.getLongitude() && 
						tile.getMaxLat() > boat.getLatitude() && 
						tile.getMinLat() < boat.getLatitude();
			}

			// Also compares against the course shifted by ±360, so 350 against 10 gives min(340,
			// 20, 700) = 20 rather than 340.
			private int getMinBearingDiff(double bearing1, double bearing2) {
				double bearingDiff = Math.abs(bearing1-bearing2);
				double bearingDiff2 = Math.abs(bearing1-(bearing2+360));
				if (bearingDiff2 < bearingDiff) {
					bearingDiff = bearingDiff2;
				}
				bearingDiff2 = Math.abs(bearing1-(bearing2-360));
				if (bearingDiff2 < bearingDiff) {
					bearingDiff = bearingDiff2;
				}
				return (int) Math.round(bearingDiff);
			}
			
		});
		// The sorted copy replaces the map's tile list, so the repaint task walks it in this
		// order.
		lastBoatMap.setMapTiles(tiles);
		(new SolMapLayerRepaintTask(this)).execute(lastBoatMap);
	}

	
	private int getTileBearing(MyBoat boat, MapTile tile) {
			double boatLon = boat.getLongitude(); 
			if (boatLon < 0 && crossingDateLine) {
				boatLon = boatLon + 360;
			}
			double tileLon = (tile.getMaxLon() + tile.getMinLon())/2;
			double tileLat = (tile.getMaxLat() + tile.getMinLat())/2;
			// Rounding to whole degrees makes tiles within half a degree of each other tie, and
			// those ties are then settled by distance.
			return (int) Math.round(RaceMapHelper.getInitialBearingFromTwoPositions(new LatLng(boat.getLatitude(), boat.getLongitude()), new LatLng(tileLat, tileLon)));
	}

	/**
	 * Plane distance in degrees from the boat to the tile centre, rounded. With the date-line flag
	 * set, a boat at longitude -179 becomes 181; a tile centred at 179 on the same latitude then
	 * gives 2.
	 */
	private int getTileMagnitude(MyBoat boat, MapTile tile) {
			double boatLon = boat.getLongitude(); 
			if (boatLon < 0 && crossingDateLine) {
				boatLon = boatLon + 360;
			}
			double tileLon = (tile.getMaxLon() + tile.getMinLon())/2;
			double tileLat = (tile.getMaxLat() + tile.getMinLat())/2;
			double dLon = tileLon - boatLon;
			double dLat = tileLat - boat.getLatitude();
			return (int) Math.round(Math.sqrt(dLon*dLon + dLat*dLat));
	}
	
}
