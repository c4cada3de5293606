/*
 * Jackson bean for a fire location, filled through the no-argument constructor and setters.
 * ignoreUnknown lets payloads with extra fields parse instead of failing. Missing latitude or
 * longitude stay 0 and a missing address stays null, so absent and zero coordinates look the same.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Place of a fire reported by a push notification: WGS84 coordinates and an optional address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FireNotificationCoordinates {

    private String address;
    private float latitude;
    private float longitude;

    /**
     * Jackson's default deserialization creates the object through this constructor before calling
     * the setters.
     */
    public FireNotificationCoordinates() {
    }

    public FireNotificationCoordinates(String address, float latitude, float longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
