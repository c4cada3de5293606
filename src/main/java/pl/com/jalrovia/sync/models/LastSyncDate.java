/*
 * Holds the last synchronisation and purge times, both as Dates written and read through a fixed
 * JSON string pattern.
 */
package pl.com.jalrovia.sync.models;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class LastSyncDate {

    /**
     * No timezone is given, so Jackson uses UTC by default. Seconds are the finest unit kept, so
     * milliseconds are lost on a round trip.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private Date lastSyncDate;

    /**
     * Same pattern as lastSyncDate, so both values are written and read the same way.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private Date lastPurgeDate;

    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public Date getLastPurgeDate() {
        return lastPurgeDate;
    }

    public void setLastPurgeDate(Date lastPurgeDate) {
        this.lastPurgeDate = lastPurgeDate;
    }

    @Override
    public String toString() {
        return "LastSyncDate{" +
                "lastSyncDate=" + lastSyncDate +
                ", lastPurgeDate=" + lastPurgeDate +
                '}';
    }
}
