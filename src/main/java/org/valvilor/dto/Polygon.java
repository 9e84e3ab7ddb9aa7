/*
 * Holds an ordered list of points. setPolyPoints replaces the list itself, and addPolyPoint then
 * appends to that replacing list.
 */
package org.valvilor.dto;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    List<PolyPoint> polyPoints;

    public Polygon() {
        polyPoints = new ArrayList<PolyPoint>();
    }

    public List<PolyPoint> getPolyPoints() {
        return polyPoints;
    }

    public void setPolyPoints(List<PolyPoint> polyPoints) {
        this.polyPoints = polyPoints;
    }

    public void addPolyPoint(PolyPoint polypoint) {
        polyPoints.add(polypoint);
    }

}
