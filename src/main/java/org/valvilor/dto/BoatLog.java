package org.valvilor.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BoatLog {
    private static final long HOUR_IN_MILLIS = 3600000l;

    private List<BoatLogData> boatLogs;
    private Date lastUpdateTime;

    public BoatLog() {
        boatLogs = new ArrayList<BoatLogData>();
        lastUpdateTime = new Date();
    }

    public List<BoatLogData> getBoatLogs() {
        return boatLogs;
    }

    public void setBoatLogs(List<BoatLogData> boatLogs) {
        this.boatLogs = boatLogs;
    }

    public void addData(BoatLogData data) {
        boatLogs.add(data);
    }

    /**
     * Up to date while the first entry is less than an hour old.
     */
    public boolean isUpToDate() {
        Date now = new Date();
        boolean result = false;
        if (boatLogs != null && boatLogs.size() > 0) {
            result = new Date(boatLogs.get(0).getTime().getTime() + HOUR_IN_MILLIS)
                    .after(now);
        } else {
            // No logs yet: up to date until the next full hour after the last update
            long updateTime = lastUpdateTime.getTime();
            // Example: last update at 10:20 gives sinceFullHour = 20 minutes and a limit of 11:00. Hours
            // are counted on the epoch, that is in UTC.
            long sinceFullHour = updateTime % HOUR_IN_MILLIS;
            result = new Date((HOUR_IN_MILLIS - sinceFullHour) + updateTime).after(now);
        }
        return result;
    }
}
