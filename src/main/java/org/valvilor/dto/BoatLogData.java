/*
 * Holds one boat log entry: its time, its rank and the change in rank, dbl, dtf and their changes,
 * and distance and course figures. toString prints every field, comma-separated, in declaration
 * order.
 */
package org.valvilor.dto;

import java.util.Date;

public class BoatLogData {
    /**
     * BoatLog.isUpToDate treats its list as current for one hour past the time of its first entry.
     */
    private Date time;
    private int rank;
    /**
     * Stored exactly as given; this class neither computes nor checks the change against rank.
     */
    private int rankDiff;
    private double dbl;
    private double dblDiff;
    private double dtf;
    private double dtfDiff;
    private double distanceSinceLastLog;
    private double avgCourseSinceLastLog;
    private double distanceIn24h;

    /**
     * A null time prints as "null", and a set time uses Date's default text form, so the first
     * column depends on the default time zone.
     */
    public String toString() {
        return time + ", " + rank + ", " + rankDiff + ", " + dbl + ", " + dblDiff
                + ", " + dtf + ", " + dtfDiff + ", " + distanceSinceLastLog + ", "
                + avgCourseSinceLastLog + ", " + distanceIn24h;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRankDiff() {
        return rankDiff;
    }

    public void setRankDiff(int rankDiff) {
        this.rankDiff = rankDiff;
    }

    public double getDbl() {
        return dbl;
    }

    public void setDbl(double dbl) {
        this.dbl = dbl;
    }

    public double getDblDiff() {
        return dblDiff;
    }

    public void setDblDiff(double dblDiff) {
        this.dblDiff = dblDiff;
    }

    public double getDtf() {
        return dtf;
    }

    public void setDtf(double dtf) {
        this.dtf = dtf;
    }

    public double getDtfDiff() {
        return dtfDiff;
    }

    public void setDtfDiff(double dtfDiff) {
        this.dtfDiff = dtfDiff;
    }

    public double getDistanceSinceLastLog() {
        return distanceSinceLastLog;
    }

    public void setDistanceSinceLastLog(double distanceSinceLastLog) {
        this.distanceSinceLastLog = distanceSinceLastLog;
    }

    public double getAvgCourseSinceLastLog() {
        return avgCourseSinceLastLog;
    }

    public void setAvgCourseSinceLastLog(double avgCourseSinceLastLog) {
        this.avgCourseSinceLastLog = avgCourseSinceLastLog;
    }

    public double getDistanceIn24h() {
        return distanceIn24h;
    }

    public void setDistanceIn24h(double distanceIn24h) {
        this.distanceIn24h = distanceIn24h;
    }
}
