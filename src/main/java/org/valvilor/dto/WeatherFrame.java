/*
 * Stores one time step of wind as two grids of u and v components indexed [longitude][latitude],
 * fixed in size at construction.
 */
package org.valvilor.dto;

import java.util.Date;

public class WeatherFrame {

    public Date targetTime;
    private int longitudeSize;
    private int latitudeSize;
    
    private double[][] vPartLonLat;
    private double[][] uPartLonLat;
    
    public WeatherFrame(int longitudeSize, int latitudeSize) {
        this.longitudeSize = longitudeSize;
        this.latitudeSize = latitudeSize;
        
        vPartLonLat = new double[longitudeSize][latitudeSize];
        uPartLonLat = new double[longitudeSize][latitudeSize];
    }
    
    /**
     * Copies both grids value by value into a new frame, so the copy's arrays are independent, but
     * the target time Date object itself is shared, not copied.
     */
    public WeatherFrame clone() {
        WeatherFrame frame = new WeatherFrame(longitudeSize, latitudeSize);
        for (int loni=0 ; loni<longitudeSize; loni++) {
            for (int lati=0 ; lati<latitudeSize; lati++) {
                frame.vPartLonLat[loni][lati]=this.vPartLonLat[loni][lati];
                frame.uPartLonLat[loni][lati]=this.uPartLonLat[loni][lati];
            }   
        }
        frame.setTargetTime(this.getTargetTime());
        return frame;
    }
    
    public Date getTargetTime() {
        return targetTime;
    }
    public void setTargetTime(Date targetTime) {
        this.targetTime = targetTime;
    }
    
    /**
     * Indices must lie below the sizes given to the constructor, or Java throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setUPart(int lon, int lat, double u) {
        uPartLonLat[lon][lat] = u;
    }
    
    public void setVPart(int lon, int lat, double v) {
        vPartLonLat[lon][lat] = v;
    }

    public int getLongitudeSize() {
        return longitudeSize;
    }

    public int getLatitudeSize() {
        return latitudeSize;
    }

    /**
     * Returns the frame's own array, which WeatherData reads directly; writes through it change
     * this frame.
     */
    public double[][] getvPartLonLat() {
        return vPartLonLat;
    }

    public double[][] getuPartLonLat() {
        return uPartLonLat;
    }
    
}
