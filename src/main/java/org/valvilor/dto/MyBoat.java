/*
 * Extends Boat with one boat's own sailing state: start and finish times kept as text, true wind
 * angle, direction and speed, speed over ground, efficiency, the kind of the last course command
 * and a timestamp, each a public field with plain accessors.
 */
package org.valvilor.dto;

import java.util.Date;

public class MyBoat extends Boat {
    
    public String startTime;
    public String finishingTime;
    
    public double trueWindAngleDeg;
    public double trueWindDirectionDeg;
    public double trueWindSpeed;
    public double speedOverGround;
    public double efficiency;
    /**
     * One of CourseType's constants, or null until set.
     */
    public CourseType lastCommandType;
    /**
     * Has no getter or setter, so it is read and written only through the public field.
     */
    public Date time;
    
    /**
     * Builds on Boat's own text and appends only speed over ground, so the other fields here never
     * show in the output.
     */
    public String toString() {
        return super.toString() + ", SOG: "+this.speedOverGround;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getFinishingTime() {
        return finishingTime;
    }

    public void setFinishingTime(String finishingTime) {
        this.finishingTime = finishingTime;
    }

    public double getTrueWindAngleDeg() {
        return trueWindAngleDeg;
    }

    public void setTrueWindAngleDeg(double trueWindAngleDeg) {
        this.trueWindAngleDeg = trueWindAngleDeg;
    }

    public double getTrueWindDirectionDeg() {
        return trueWindDirectionDeg;
    }

    public void setTrueWindDirectionDeg(double trueWindDirectionDeg) {
        this.trueWindDirectionDeg = trueWindDirectionDeg;
    }

    public double getTrueWindSpeed() {
        return trueWindSpeed;
    }

    public void setTrueWindSpeed(double trueWindSpeed) {
        this.trueWindSpeed = trueWindSpeed;
    }

    public double getSpeedOverGround() {
        return speedOverGround;
    }

    public void setSpeedOverGround(double speedOverGround) {
        this.speedOverGround = speedOverGround;
    }

    public double getEfficiency() {
        return efficiency;
    }

    public void setEfficiency(double efficiency) {
        this.efficiency = efficiency;
    }

    public CourseType getLastCommandType() {
        return lastCommandType;
    }

    public void setLastCommandType(CourseType lastCommandType) {
        this.lastCommandType = lastCommandType;
    }
    
    
}
