package org.valvilor.dto;

import java.util.ArrayList;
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
        // indexOf gives the list position of the truncated value, or -1 when that value is not
        // listed.
        int twsMin = getTws().indexOf(tws.intValue());
        int twaMin = getTwa().indexOf(Math.abs(twa.intValue()));
        int twsMax = twsMin+1; 
        int twaMax = twaMin+1;
        float ny_x = (float)(Math.abs(twa) - twaMin);
        float ny_y = (float)(tws-twsMin);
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
