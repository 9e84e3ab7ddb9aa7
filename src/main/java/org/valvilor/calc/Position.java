/*
 * Mutable latitude and longitude pair, in degrees, passed between navigation calculations.
 */
package org.valvilor.calc;

public class Position {

    public double latitude;
    public double longitude;

    public Position ( double lat, double lng ) {
    	latitude = lat;
    	longitude = lng;
    }	
}
