/*
 * Collects map tiles for a race and works out, on first request, the latitude and longitude box
 * spanning all of them.
 */
package org.valvilor.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A container to hold map data for the race.
 *
 */
public class Map {

    private List<MapTile> mapTiles = new ArrayList<MapTile>();

    /**
     * Null until a getter first asks; updateMinMax then sets all four together, so later getters
     * return the stored values without scanning.
     */
    private Double minLongitude = null;
    private Double maxLongitude = null;
    private Double minLatitude = null;
    private Double maxLatitude = null;

    public List<MapTile> getMapTiles() {
        return mapTiles;
    }

    public void setMapTiles(List<MapTile> mapTiles) {
        this.mapTiles = mapTiles;
    }

    public void addMapTile(MapTile in) {
        this.mapTiles.add(in);
    }

    public List<MapPolygon> getPolygonsForArea(double minLon, double maxLon, double minlat, double maxlat) {
        List<MapPolygon> polygons = new ArrayList<MapPolygon>();


        return polygons;
    }

    /**
     * Starts each bound at the opposite end of its valid range so the first tile always replaces
     * it; e.g. tiles spanning latitudes 10 to 20 and 15 to 30 give min 10 and max 30. With no
     * tiles the bounds stay inverted: min latitude 90 above max latitude -90, and min longitude
     * 180 above max -180.
     */
    private void updateMinMax() {
        minLatitude = 90.0;
        minLongitude = 180.0;
        maxLatitude = -90.0;
        maxLongitude = -180.0;
        
        for (MapTile tile : mapTiles) {
            if (tile.getMinLat() < minLatitude) {
                minLatitude = tile.getMinLat();
            }
            if (tile.getMinLon() < minLongitude) {
                minLongitude = tile.getMinLon();
            }
            if (tile.getMaxLat() > maxLatitude) {
                maxLatitude = tile.getMaxLat();
            }
            if (tile.getMaxLon() > maxLongitude) {
                maxLongitude = tile.getMaxLon();
            }
        }
        // Prints the computed box to standard output on every recompute.
        System.out.println("Min Longitude: "+minLongitude);
        System.out.println("Max Longitude: "+maxLongitude);
        System.out.println("Min Latitude: "+minLatitude);
        System.out.println("Max Latitude: "+maxLatitude);
    }

    public double getMinLatitude() {
        if (minLatitude==null) updateMinMax();
        return minLatitude;
    }

    public double getMinLongitude() {
        if (minLongitude==null) updateMinMax();
        return minLongitude;
    }

    public double getMaxLatitude() {
        if (maxLatitude==null) updateMinMax();
        return maxLatitude;
    }

    public double getMaxLongitude() {
        if (maxLongitude==null) updateMinMax();
        return maxLongitude;
    }
}
