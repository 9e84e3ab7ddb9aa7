/*
 * A polygon tagged with an integer magnitude; the no-argument constructor leaves it at zero.
 */
package org.valvilor.dto;

public class WindPolygon extends Polygon {
    int magnitude;

    public WindPolygon() {
    }

    public WindPolygon(int level) {
        this.magnitude = level;
    }

    public int getMagnitude() {
        return magnitude;
    }

    public void setMagnitude(int magnitude) {
        this.magnitude = magnitude;
    }

}
