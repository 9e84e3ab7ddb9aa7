/*
 * Orders map polygons by how close each polygon's average point lies to a given boat, measured as
 * straight-line distance in degrees of latitude and longitude. The boat and a date-line flag are
 * fixed at construction, and each comparison recomputes both distances.
 */
package org.valvilor.solclient.helpers;

import java.util.Comparator;

import org.valvilor.calc.NavigationCalculationHelper;
import org.valvilor.calc.Position;
import org.valvilor.dto.Boat;
import org.valvilor.dto.MapPolygon;
import org.valvilor.dto.PolyPoint;

public class MapPolylineComparator implements Comparator<MapPolygon> {

	private boolean crossingDateLine = false;
	private Boat myBoat;

	public MapPolylineComparator(Boat boat, boolean crossingDateLine) {
		this.myBoat = boat;
		this.crossingDateLine = crossingDateLine;
	}

	@Override
	public int compare(MapPolygon lhs, MapPolygon rhs) {

		PolyPoint lpp = lhs.getAvgPolypoint();
		PolyPoint rpp = rhs.getAvgPolypoint();

		// Returning only the sign keeps sub-degree differences: a difference of 0.4 degrees yields
		// 1, where an int cast would yield 0.
		double diff = getDiffMagnitude(myBoat, lpp, crossingDateLine) - getDiffMagnitude(myBoat, rpp, crossingDateLine);

		if (diff < 0) return -1;
		if (diff > 0) return 1;
		return 0;
	}

    public static double getDiffMagnitude( Boat boat, PolyPoint point, boolean crossingDateLine) {
			double boatLongitude = boat.getLongitude();
			// When the race crosses the date line, a negative boat longitude is moved into the 0
			// to 360 range, so a boat at -179 becomes 181 and a point at 179 gives a delta of -2
			// instead of 358.
			if (boatLongitude < 0 && crossingDateLine)
				boatLongitude += 360.0;

			double deltaLongitude = point.longitude - boatLongitude;
			double deltaLatitude = point.latitude - boat.getLatitude();
			return Math.sqrt(deltaLongitude*deltaLongitude + deltaLatitude*deltaLatitude) ;
    }

    private double getBearingDivider(Boat boat, PolyPoint p) {
		double diff = getMinBearingDiff(boat.course, getBearing(boat,p));
		// The divider grows as the point lines up with the course: about 180000 dead ahead, about
		// 1 dead astern.
		return 180.0 / (0.001 + diff);
	}

	private double getMinBearingDiff(double bearing1, double bearing2) {
		double diff= Math.abs(bearing1 - bearing2);
		double diff2 = Math.abs(bearing1 - (bearing2+360.0));
		if (diff2<diff) diff = diff2;
		diff2 = Math.abs(bearing1 - (bearing2-360.0));
		if (diff2<diff) diff = diff2;
		return diff;
	}

	private double getBearing(Boat boat, PolyPoint p) {
		double boatLongitude = boat.getLongitude();
		if (boatLongitude < 0 && crossingDateLine) boatLongitude += 360.0;
		return NavigationCalculationHelper.getTrueRhumblineCourseFromTwoPos(new Position(boat.getLatitude(), boat.getLongitude()), new Position(p.latitude,p.longitude));
	}
}
