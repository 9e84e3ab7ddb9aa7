/*
 * Spherical navigation math on LatLng values, used by the map layers: a destination from a start,
 * distance and bearing, a distance from knots and seconds, and the initial bearing between two
 * points. All methods are static and keep no state.
 */
package org.valvilor.solclient.helpers;

import com.google.android.gms.maps.model.LatLng;

public class RaceMapHelper {

	/**
	 * Kilometres per nautical mile; RaceCourseLayer also scales the goal radius with it.
	 */
	public static double KNOT_TO_KM_CONVERSION = 1.852;
	
	/**
	 * Works on a sphere of radius 6371 km, with the bearing in degrees clockwise from north.
	 * Example: from 0,0, 111.2 km at bearing 90 is 111.2 / 6371 = 0.01745 rad, one degree, giving
	 * about 0,1.
	 */
	public static LatLng getLatLongForPositionDistanceAndBearing(LatLng position, double distanceInKilometers, double bearing) {
		double radiusEarthKilometres = 6371;
		double distRatio = distanceInKilometers / radiusEarthKilometres;
		double distRatioSine = Math.sin(distRatio);
		double distRatioCosine = Math.cos(distRatio);

		double startLatRad = Math.toRadians(position.latitude);
		double startLonRad = Math.toRadians(position.longitude);

		double startLatCos = Math.cos(startLatRad);
		double startLatSin = Math.sin(startLatRad);

		double endLatRads = Math.asin((startLatSin * distRatioCosine)
				+ (startLatCos * distRatioSine * Math.cos(Math.toRadians(bearing))));

		double endLonRads = startLonRad
				+ Math.atan2(
						Math.sin(Math.toRadians(bearing)) * distRatioSine * startLatCos,
						distRatioCosine - startLatSin * Math.sin(endLatRads));

		// bring the longitude into the -PI .. PI range
		endLonRads = (endLonRads + (3 * Math.PI)) % (2 * Math.PI) - Math.PI;
	
		// Because of the wrap, a longitude of 190 becomes (190 + 540) mod 360 − 180 = −170
		// degrees.
		return new LatLng(Math.toDegrees(endLatRads), Math.toDegrees(endLonRads));
	}
	
	/**
	 * The distance sailed at the given speed over the given seconds. For example, 10 knots over
	 * 120 s gives 18.52 * 120 / 3600 = 0.617 km.
	 */
	public static double calculateDistanceInKmFromSpeedAndTime(double knots, int seconds) {
		return KNOT_TO_KM_CONVERSION * knots * seconds / 3600;
	}
	
	/**
	 * Returns degrees in 0 up to 360; the sign cases of y and x pick the atan quadrant, and
	 * negative results get 360 added. Example: from 0,0 to 0,1, x is 0 and y positive, so 90;
	 * equal points give 0.
	 */
	public static double getInitialBearingFromTwoPositions(LatLng pos1, LatLng pos2) {
		  double y = Math.sin(Math.toRadians(pos2.longitude - pos1.longitude)) * Math.cos(Math.toRadians(pos2.latitude));
		  double x = Math.cos(Math.toRadians(pos1.latitude))*Math.sin(Math.toRadians(pos2.latitude)) -
		          Math.sin(Math.toRadians(pos1.latitude))*Math.cos(Math.toRadians(pos2.latitude))*Math.cos(Math.toRadians(pos2.longitude-pos1.longitude));
		  double tc1=0;
		  if (y>0.0) {
		    if (x>0.0) tc1=Math.toDegrees(Math.atan(y/x));
		    if (x<0.0) tc1=180.0-Math.toDegrees(Math.atan(-y/x));
		    if (x==0.0) tc1=90.0;
		  }
		  if (y<0.0)
		  {
		    if (x>0.0) tc1=-Math.toDegrees(Math.atan(-y/x));
		    if (x<0.0) tc1=Math.toDegrees(Math.atan(y/x))-180.0;
		    if (x==0.0) tc1=270.0;
		  }
		  if (y==0) {
		    if (x>0.0) tc1=0.0;
		    if (x<0.0) tc1=180.0;
		    if (x==0.0) tc1=0.0;
		  }
		  // make bearing in interval 0-360
		  if (tc1<0) tc1=360+tc1;
		  return tc1;
		}
}
