/*
 * Adds a time in milliseconds to the inherited location fields. It restates ignoreUnknown, and
 * time stays 0 when the payload has none.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A fire kept on the map, with the time (ms since the epoch) it was received.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FireNotificationCoordinatesWithTime extends FireNotificationCoordinates {

    private long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
