package org.valvilor.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BoatPolarData {
    
    private Long id;
    private String type;
    private String name;
    private boolean syk;
    private List<Integer> tws = new ArrayList<>();
    private List<Integer> twa = new ArrayList<>();
    private List<Double> boatspeed = new ArrayList<>();
    
    public BoatPolarData() {
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }   
    public boolean isSyk() {
        return syk;
    }
    public void setSyk(boolean syk) {
        this.syk = syk;
    }
    public List<Integer> getTws() {
        return tws;
    }
    public void setTws(List<Integer>  tws) {
        this.tws = tws;
    }
    public List<Integer> getTwa() {
        return twa;
    }
    public void setTwa(List<Integer>  twa) {
        this.twa = twa;
    }
    public List<Double> getBoatspeed() {
        return boatspeed;
    }
    public void setBoatspeed(List<Double>  boatspeed) {
        this.boatspeed = boatspeed;
    }

    // Bilinear interpolation
    public Double getBoatSpeed(Double tws , Double twa ) {
        // binarySearch gives the list position of the truncated value, or -(insertion point)-1
        // when that value is not listed, and the lower corner is then the listed value below it.
        // It stays short of the last position, so the upper corner is always listed.
        int twsMin = Collections.binarySearch(getTws(), tws.intValue());
        int twaMin = Collections.binarySearch(getTwa(), Math.abs(twa.intValue()));
        twsMin = Math.min(twsMin < 0 ? -twsMin - 2 : twsMin, getTws().size() - 2);
        twaMin = Math.min(twaMin < 0 ? -twaMin - 2 : twaMin, getTwa().size() - 2);
        int twsMax = twsMin+1; 
        int twaMax = twaMin+1;
        // The fractions of the way from the lower listed value to the upper one.
        float ny_x = (float)((Math.abs(twa) - getTwa().get(twaMin)) / (getTwa().get(twaMax) - getTwa().get(twaMin)));
        float ny_y = (float)((tws - getTws().get(twsMin)) / (getTws().get(twsMax) - getTws().get(twsMin)));
        // The lookup takes the angle position first, then the speed position.
        double unw = getBoatSpeed(twaMin, twsMin);
        double une = getBoatSpeed(twaMax, twsMin);
        double usw = getBoatSpeed(twaMin, twsMax);
        double use = getBoatSpeed(twaMax, twsMax);
        return unw + ((une-unw)*ny_x) + ((usw + ((use-usw)*ny_x) - unw-((une-unw)*ny_x))*ny_y);
    }   
    
    /**
     * Speeds are a flat table with one row per angle index, each row as long as the tws list. With
     * 10 speeds, angle 2 and speed 3 give entry 23.
     */
    private Double getBoatSpeed(int twa, int tws) {
        int index = getTws().size()*twa+tws;
        // An index past the end falls back to the last entry, but an empty table still throws.
        if (index>=getBoatspeed().size()) {
            index = getBoatspeed().size()-1;
        }
        return getBoatspeed().get(index);
    }
    
    
}
