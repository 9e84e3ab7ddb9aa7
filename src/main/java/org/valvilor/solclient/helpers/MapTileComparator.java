/*
 * Orders map tiles for a boat so that a tile whose bounds strictly contain the boat comes first.
 * The rest follow by a score: the distance from the boat to the tile centre in degrees, divided by
 * a factor that rises as the tile's rhumb-line bearing approaches the boat's course. Tiles ahead
 * of the boat therefore outrank tiles at the same distance behind it.
 */
package org.valvilor.solclient.helpers;

import java.util.Comparator;

import org.valvilor.calc.NavigationCalculationHelper;
import org.valvilor.calc.Position;
import org.valvilor.dto.Boat;
import org.valvilor.dto.MapTile;

public class MapTileComparator implements Comparator<MapTile> {

	private boolean crossingDateLine = false;
	private Boat boat;

	public MapTileComparator(Boat boat, boolean crossingDateLine) {
		this.crossingDateLine = crossingDateLine;
		this.boat = boat;
	}

	@Override
	public int compare(MapTile lhs, MapTile rhs) {
		if (lhs.getMaxLon() > boat.getLongitude() && lhs.getMinLon() < boat.getLongitude() &&
				lhs.getMaxLat()>boat.getLatitude() && lhs.getMinLat() < boat.getLatitude())
			return -1;
		if (rhs.getMaxLon() > boat.getLongitude() && rhs.getMinLon() < boat.getLongitude() &&
				rhs.getMaxLat()>boat.getLatitude() && rhs.getMinLat() < boat.getLatitude())
			return 1;

		// Example with both tiles 10 degrees away: one dead ahead (bearing difference 0) scores 10
		// / 180000, about 0.00006, while one dead astern (difference 180) scores about 10.
		double diff = getTileMagnitude(boat, lhs) / getBearingDivider(boat, lhs) - getTileMagnitude(boat, rhs) / getBearingDivider(boat, rhs);

		if (diff < 0) return -1;
		if (diff > 0) return 1;
		return 0;
	}

	private double getBearingDivider(Boat boat, MapTile t) {
		double diff = getMinBearingDiff(boat.course, getTileBearing(boat,t));
		// The 0.001 keeps the divisor non-zero when the bearing matches the course exactly.
		return 180.0 / (0.001 + diff);
	}

	/**
	 * Compares the raw difference with the second bearing shifted by plus and minus 360 and keeps
	 * the smallest, so 350 against 10 gives 20 rather than 340.
	 */
	private double getMinBearingDiff(double bearing1, double bearing2) {
		double diff= Math.abs(bearing1 - bearing2);
		double diff2 = Math.abs(bearing1 - (bearing2+360.0));
		if (diff2<diff) diff = diff2;
		diff2 = Math.abs(bearing1 - (bearing2-360.0));
		if (diff2<diff) diff = diff2;
		return diff;
	}

    private double getTileBearing(Boat boat, MapTile tile) {

		double boatLongitude = boat.getLongitude();
		if (boatLongitude < 0 && crossingDateLine) boatLongitude += 360.0;
		double tileLongitude = (tile.getMaxLon() + tile.getMinLon())/2.0;
		double tileLatitude = (tile.getMaxLat() + tile.getMinLat())/2.0;
		return NavigationCalculationHelper.getTrueRhumblineCourseFromTwoPos(new Position(boat.getLatitude(), boat.getLongitude()), new Position(tileLatitude,tileLongitude));
	}

    private double getTileMagnitude(Boat boat, MapTile tile) {
		double boatLongitude = boat.getLongitude();
		// Negative boat longitudes are shifted by 360 when crossing the date line, so the centre
		// distance is measured across it rather than around the globe.
		if (boatLongitude < 0 && crossingDateLine)
			boatLongitude += 360.0;
		double tileLongitude = (tile.getMaxLon() + tile.getMinLon())/2.0;
		double tileLatitude = (tile.getMaxLat() + tile.getMinLat())/2.0;

		double deltaLongitude = tileLongitude - boatLongitude;
		double deltaLatitude = tileLatitude - boat.getLatitude();
		return Math.sqrt(deltaLongitude*deltaLongitude + deltaLatitude*deltaLatitude) ;
    }
}
