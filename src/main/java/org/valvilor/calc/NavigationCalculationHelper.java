/*
 * Spherical-earth navigation maths plus one-step position updates for a sailing boat. The
 * distance, initial-bearing and rhumb-line methods stand alone. Every step method ends in the
 * destination-point method, after converting a speed in knots and a time in seconds to kilometres.
 * Weather-based steps read the wind at the start point and time, take a course or true wind angle
 * from the boat, and look up the speed in the polar data. The shorter overloads use the boat's own
 * speed over ground instead, and no method keeps state between calls.
 */
package org.valvilor.calc;

import java.util.Date;
import java.util.logging.Logger;

import org.valvilor.dto.BoatPolarData;
import org.valvilor.dto.MyBoat;
import org.valvilor.dto.WeatherData;
import org.valvilor.dto.WindVector;

public class NavigationCalculationHelper {

	public static Logger log = Logger.getLogger(NavigationCalculationHelper.class.getName());  

    /**
     * Kilometres per nautical mile, so a speed in knots times this value gives km/h; the
     * speed-and-time conversion below relies on it.
     */
    public static double KNOT_TO_KM_CONVERSION = 1.852;
	
   /**
    * Destination point on a sphere of radius 6371 km: the start is in degrees, the distance in km
    * and the bearing in degrees clockwise from north, and the end point comes back in degrees.
    */
   public static Position getLatLongForPositionDistanceAndBearing( Position position, double distanceInKilometers, double bearing ) {
    	
    	double dist = distanceInKilometers/6371D; //Angular distance; earth radius at 6371km
    	bearing = Math.toRadians(bearing);
    	
    		
    	double lat1 = Math.toRadians(position.latitude);
    	double lon1 = Math.toRadians(position.longitude);
    		
    	double lat2 = Math.asin( Math.sin(lat1)*Math.cos(dist) +
    	                         Math.cos(lat1)*Math.sin(dist)*Math.cos(bearing) );
    	double a = Math.atan2(Math.sin(bearing)*Math.sin(dist)*Math.cos(lat1), 
    	                     Math.cos(dist)-Math.sin(lat1)*Math.sin(lat2));
    	double lon2 = lon1 + a;

    	// Normalise to -PI..PI; the extra 2*PI keeps the modulo operand positive
    	lon2 = (3*Math.PI+lon2)%(Math.PI*2) - Math.PI;
    	
    	return new Position(Math.toDegrees(lat2),Math.toDegrees(lon2));
    }
    
    /**
     * Haversine distance; because R is in nautical miles the result is in nautical miles, not the
     * kilometres the destination method takes. Two equator points one degree apart give about
     * 0.01745 rad times 3440, roughly 60 nm.
     */
    public static double calculateDistanceforPositions ( Position pos1, Position pos2 ) {
    	
    	double R = 3440D; // mean Earth Radius in nm
    	double lat1 = Math.toRadians(pos1.latitude);
    	double lat2 = Math.toRadians(pos2.latitude);
    	double dLat = Math.toRadians(pos2.latitude-pos1.latitude);
    	double dLon = Math.toRadians(pos2.longitude-pos1.longitude);

    	double a = Math.sin(dLat/2) * Math.sin(dLat/2) +  
    	        Math.cos(lat1) * Math.cos(lat2) *  
    	        Math.sin(dLon/2) * Math.sin(dLon/2);
    	double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    	return R * c;
    }
    
    /**
     * 10 knots for 1800 s gives 1.852 * 10 / (3600 / 1800) = 9.26 km. Zero seconds makes the
     * divisor infinite and the distance 0.
     */
    public static double calculateDistanceInKmFromSpeedAndTime(double knots, double seconds) {
    	double distanceInKm = KNOT_TO_KM_CONVERSION * knots / (3600/seconds);
    	return distanceInKm;
    }
    
    /*
     * Initial great-circle bearing in degrees (0..360) from pos1 to pos2.
     */
   
    public static double getInitialBearingFromTwoPositions(Position pos1, Position pos2) {
       	double y = Math.sin(Math.toRadians((pos2.longitude-pos1.longitude))) * Math.cos(Math.toRadians(pos2.latitude));
       	double x = Math.cos(Math.toRadians(pos1.latitude))
                   *Math.sin(Math.toRadians(pos2.latitude))
                   - Math.sin(Math.toRadians(pos1.latitude))
                   *Math.cos(Math.toRadians(pos2.latitude))
                   *Math.cos(Math.toRadians(pos2.longitude-pos1.longitude));
       	// The branches rebuild atan2(y, x) in degrees from atan, giving -180..180. For example,
       	// (0,0) to (0,1) gives y = 0.0175 and x = 0, hence 90, while identical positions give y =
       	// x = 0 and a bearing of 0.
       	double tc1 = 0D;
           if (y > 0) {
             if (x > 0) {tc1=Math.toDegrees(Math.atan(y/x));}
             if (x < 0) {tc1=180.0D-Math.toDegrees(Math.atan(-y/x));}
             if (x == 0.0D) {tc1=90.0D;}
           }
           if (y < 0.0D) {
             if (x > 0.0D) {tc1=-Math.toDegrees(Math.atan(-y/x));}
             if (x < 0.0D) {tc1=Math.toDegrees(Math.atan(y/x))-180.0D;}
             if (x == 0) {tc1=270.0D;}
           }
           if (y == 0) {
             if (x > 0) {tc1=0.0D;}
             if (x < 0) {tc1=180.0D;}
             if (x == 0) {tc1=0.0D;}
           }
           if (tc1 < 0) {tc1=360+tc1;}
           return tc1;
    }
    
    /**
     * Constant-heading course in degrees 0..360, from the longitude change against the
     * Mercator-stretched latitude difference.
     */
    public static double getTrueRhumblineCourseFromTwoPos(Position pos1, Position pos2) {
    
        double pos1Lat = Math.toRadians(pos1.latitude);
        double pos1Lng = Math.toRadians(pos1.longitude);
        double pos2Lat = Math.toRadians(pos2.latitude);
        double pos2Lng = Math.toRadians(pos2.longitude);
        double deltaLng = pos2Lng - pos1Lng;
        double projectedDeltaLat = Math.log(Math.tan(Math.PI/4+(pos2Lat)/2D)/Math.tan(Math.PI/4+pos1Lat/2D));
        
        // Takes the shorter way across the antimeridian: from 170 to -170 degrees the raw -340
        // degree change becomes 2*PI plus it, that is +20 degrees east.
        if (Math.abs(deltaLng) > Math.PI) {
         
            if (deltaLng > 0.0) {
                
                deltaLng= -(2*Math.PI-deltaLng);
            }
            else {
                deltaLng= 2*Math.PI+deltaLng;
            }
        }
        double degrees = Math.toDegrees(Math.atan2(deltaLng, projectedDeltaLat));
        if (degrees < 0) {
            degrees += 360D;
        }
        return degrees;
    }
    
    /**
     * Holds the boat's set course: the wind direction minus that course gives the angle for the
     * polar lookup, and the course itself is the travel bearing.
     */
    public static Position getNextPositionCc ( Position startPos, 
							   		           Date now, 
							   		           double intervalInSeconds, 
							   		           WeatherData weatherData, 
							   		           MyBoat myBoat, 
							   		           BoatPolarData polarData,
							   		           boolean crossingDateLine ) {
    	WindVector wv = weatherData.getWindVector(now, getDateLineSafeLon(startPos.longitude, crossingDateLine), startPos.latitude);	  
    	double course = myBoat.getCourse();
    	double twa = calculateTwa(wv.getWindDirection(), myBoat.getCourse());     
    	return getNextPosition(wv, startPos, twa, course, intervalInSeconds, polarData);
    }
    
    /**
     * Both angles in 0..360 give a difference within plus or minus 360, so one correction
     * suffices: wind 10 with course 350 gives -340, then 20.
     */
    public static double calculateTwa(double windDirection, double course) {
    	
    	double twa = windDirection - course; 
    	if ( twa > 180D ) twa -= 360D;
    	if ( twa < -180D ) twa += 360D;
    	return twa;
    }
    
    /**
     * Holds a true wind angle: the heading is the wind direction minus the angle. Java's % keeps
     * the sign, so wind 30 with angle 90 yields -60, which the destination formula treats like
     * 300.
     */
    public static Position getNextPositionTwa ( Position startPos, 
							   		              Date now, 
							   		              double intervalInSeconds, 
							   		              WeatherData weatherData, 
							   		              MyBoat myBoat, 
							   		              BoatPolarData polarData,
							   		              boolean crossingDateLine ) {
    	
    	    WindVector wv = weatherData.getWindVector(now, getDateLineSafeLon(startPos.longitude, crossingDateLine), startPos.latitude);	  
	    	double twa = myBoat.getTrueWindAngleDeg();
	    	double course = (wv.getWindDirection() - twa ) % 360D;
	    	
	    	return getNextPosition(wv, startPos, twa, course, intervalInSeconds, polarData);
    }  
 
    /**
     * Adds 180 to the heading, so the step runs along the reciprocal course; the speed still comes
     * from the polar at the unchanged angle.
     */
    public static Position getPrevPositionTwa ( Position startPos, 
            Date now, 
            double intervalInSeconds, 
            WeatherData weatherData, 
            MyBoat myBoat, 
            BoatPolarData polarData,
            boolean crossingDateLine ) {

		WindVector wv = weatherData.getWindVector(now, getDateLineSafeLon(startPos.longitude, crossingDateLine), startPos.latitude);	  
		double twa = myBoat.getTrueWindAngleDeg();
		double course = (wv.getWindDirection() - twa + 180D) % 360D;
		
		return getNextPosition(wv, startPos, twa, course, intervalInSeconds, polarData);
    }      
    
    /**
     * With the flag set, -170 becomes 190, so longitudes on both sides of 180 form one continuous
     * range for the wind lookup; the stepped position keeps its original longitude.
     */
    public static double getDateLineSafeLon ( double lon, boolean crossingDateLine ) {
    	
    	return (crossingDateLine && lon < 0) ? lon + 360D : lon;
    }
 
    /**
     * Boat speed comes from the polar for the wind speed in knots and the angle; that speed over
     * the interval, in km, is then projected along the course.
     */
    private static Position getNextPosition( WindVector wv, 
								   		     Position startPos, 
								   		     double twa, 
								   		     double course, 
								   		     double intervalInSeconds,
								   		     BoatPolarData polarData ) {
    	
    	
    	double speedOverGround = polarData.getBoatSpeed(wv.getWindMagnitudeInKnots(), twa);
    	double distanceInKilometers = calculateDistanceInKmFromSpeedAndTime(speedOverGround, intervalInSeconds);
    	return getLatLongForPositionDistanceAndBearing(startPos, distanceInKilometers, course);
    }
 
    public static Position getNextPositionCc ( Position startPos, double intervalInSeconds, MyBoat myBoat, boolean crossingDateLine ) {
    	
    	double course = myBoat.getCourse();
    	
    	return getNextPosition(startPos, course, intervalInSeconds, myBoat.getSpeedOverGround());
   }  
 
    public static Position getNextPositionTwa ( Position startPos, double intervalInSeconds, MyBoat myBoat, boolean crossingDateLine ) {
    	
	    double twa = myBoat.getTrueWindAngleDeg();
	    double course = (myBoat.getTrueWindDirectionDeg() - twa) %360D;
	    	
	    return getNextPosition(startPos, course, intervalInSeconds, myBoat.getSpeedOverGround());
    }  
    
    public static Position getNextPosition( Position startPos, 
    		                                double course, 
    		                                double intervalInSeconds, 
    		                                double speedOverGround ) {
    	
    	double distanceInKilometers = calculateDistanceInKmFromSpeedAndTime(speedOverGround, intervalInSeconds);
    	return getLatLongForPositionDistanceAndBearing(startPos, distanceInKilometers, course);
    }
}
