/*
 * Holds a regular wind grid over a longitude-latitude box with a time series of frames, and
 * estimates wind at any point and moment. The public getWindVector picks the two frames bracketing
 * the time, has the protected overload interpolate each frame bilinearly from its u and v arrays,
 * and blends the two results with smoothstep weights. The point counts and step fields must agree
 * with the bounds and the frames' array sizes, since grid indices come from them.
 */
package org.valvilor.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherData {

    public long id;

    public Date issueDate;
    public Date lastUpdated;

    public double longitudeMin;
    public double longitudeMax;
    public double latitudeMin;
    public double latitudeMax;

    private int numberOfLongitudePoints;
    private int numberOfLatitudePoints;

    private double latitudeIncerements;
    private double longitudeIncerements;

    /**
     * Must be added in ascending target time order, because getWindVector stops at the first frame
     * later than the requested time.
     */
    private List<WeatherFrame> weatherFrames = new ArrayList<>();

    public WindVector getWindVector(Date time, double longitude, double latitude) {
        
        WindVector wv = new WindVector();
        if ((longitude > longitudeMax) ||
                (longitude < longitudeMin) ||
                (latitude > latitudeMax) ||
                (latitude < latitudeMin)) {
            return wv;
        }
        WeatherFrame frameBefore = null;
        WeatherFrame frameAfter = null;
        // Walks frames in list order: every frame at or before the time becomes frameBefore, and
        // the first one strictly after it ends the scan as frameAfter.
        for (WeatherFrame frame : weatherFrames) {
            if (frame.getTargetTime().after(time)) {
                frameAfter = frame;
                break;
            }
            else {
                frameBefore = frame;
            }
        }
        // A time before the first frame, or at or after the last, leaves one side null and returns
        // the same default vector as a point outside the box.
        if (frameBefore==null || frameAfter==null) {
            return wv;  
        }
        WindVector beforeVector = getWindVector(frameBefore, longitude, latitude);
        WindVector afterVector = getWindVector(frameAfter, longitude, latitude);

        // Fraction of the gap between the two frame times already elapsed, from 0 up to below 1;
        // e.g. frames at 0 h and 6 h with a time of 1.5 h give 0.25.
        float eta = 1.0f*(time.getTime()-frameBefore.getTargetTime().getTime() ) / 
                (frameAfter.getTargetTime().getTime() - frameBefore.getTargetTime().getTime());

        // Smoothstep weighting between the two frames
        float y1 = (float)(3 * Math.pow(eta, 2) - 2 * Math.pow(eta, 3));
        // Weight of the earlier frame; at eta 0.25, y1 is 3*0.0625 - 2*0.015625 = 0.15625, so the
        // earlier frame weighs 0.84375, and at eta 0.5 both weigh 0.5.
        float y2 = 1-y1;

        double u = beforeVector.getU()*y2 + afterVector.getU()*y1;
        double v = beforeVector.getV()*y2 + afterVector.getV()*y1;
        wv = new WindVector(u,v);
        return wv;
    }

    protected WindVector getWindVector (WeatherFrame frame, double longitude, double latitude) {

        // Turns a coordinate into a fractional grid position; e.g. longitudeMin 10, step 0.5 and
        // longitude 11.2 give 2.4, so columns 2 and 3 with weight 0.4 toward column 3.
        double lonPosDouble = (longitude - longitudeMin) / longitudeIncerements;
        double latPosDouble = (latitude - latitudeMin) / latitudeIncerements;

        int lonMinPos = (int)lonPosDouble;
        int lonMaxPos = lonMinPos+1;
        // On the last grid column the upper neighbour is pinned to the same column, so both
        // corners match and the weight no longer matters.
        if (lonMaxPos>=numberOfLongitudePoints) {
            lonMaxPos = numberOfLongitudePoints-1;
        }

        int latMinPos = (int)latPosDouble;
        int latMaxPos = latMinPos+1;
        if (latMaxPos>=numberOfLatitudePoints) {
            latMaxPos = numberOfLatitudePoints-1;
        }

        double unw = frame.getuPartLonLat()[lonMinPos][latMinPos];
        double vnw = frame.getvPartLonLat()[lonMinPos][latMinPos];
        double une = frame.getuPartLonLat()[lonMaxPos][latMinPos];
        double vne = frame.getvPartLonLat()[lonMaxPos][latMinPos];
        double usw = frame.getuPartLonLat()[lonMinPos][latMaxPos];
        double vsw = frame.getvPartLonLat()[lonMinPos][latMaxPos];
        double use = frame.getuPartLonLat()[lonMaxPos][latMaxPos];
        double vse = frame.getvPartLonLat()[lonMaxPos][latMaxPos];

        // Bilinear interpolation
        float ny_x = (float)(lonPosDouble - lonMinPos);
        float ny_y = (float)(latPosDouble - latMinPos);
        
        // Blends along longitude in the latMinPos row and in the latMaxPos row, then blends those
        // two results along latitude by ny_y.
        double u = unw + ((une-unw)*ny_x) + ((usw + ((use-usw)*ny_x) - unw-((une-unw)*ny_x))*ny_y);
        double v = vnw + ((vne-vnw)*ny_x) + ((vsw + ((vse-vsw)*ny_x) - vnw-((vne-vnw)*ny_x))*ny_y);    
        return new WindVector(u,v);
    }

    /*
     * Getters & Setters
     */

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public double getLongitudeMin() {
        return longitudeMin;
    }

    public void setLongitudeMin(double longitudeMin) {
        this.longitudeMin = longitudeMin;
    }

    public double getLongitudeMax() {
        return longitudeMax;
    }

    public void setLongitudeMax(double longitudeMax) {
        this.longitudeMax = longitudeMax;
    }

    public double getLatitudeMin() {
        return latitudeMin;
    }

    public void setLatitudeMin(double latitudeMin) {
        this.latitudeMin = latitudeMin;
    }

    public double getLatitudeMax() {
        return latitudeMax;
    }

    public void setLatitudeMax(double latitudeMax) {
        this.latitudeMax = latitudeMax;
    }

    public int getNumberOfLongitudePoints() {
        return numberOfLongitudePoints;
    }

    public void setNumberOfLongitudePoints(int numberOfLongitudePoints) {
        this.numberOfLongitudePoints = numberOfLongitudePoints;
    }

    public int getNumberOfLatitudePoints() {
        return numberOfLatitudePoints;
    }

    public void setNumberOfLatitudePoints(int numberOfLatitudePoints) {
        this.numberOfLatitudePoints = numberOfLatitudePoints;
    }

    public double getLatitudeIncerements() {
        return latitudeIncerements;
    }

    public void setLatitudeIncerements(double latitudeIncerements) {
        this.latitudeIncerements = latitudeIncerements;
    }

    public double getLongitudeIncerements() {
        return longitudeIncerements;
    }

    public void setLongitudeIncerements(double longitudeIncerements) {
        this.longitudeIncerements = longitudeIncerements;
    }

    public void addWeatherFrame(WeatherFrame weatherFrame) {
        weatherFrames.add(weatherFrame);
    }

    public List<WeatherFrame>  getWeatherFrames() {
        return weatherFrames;
    }
}
