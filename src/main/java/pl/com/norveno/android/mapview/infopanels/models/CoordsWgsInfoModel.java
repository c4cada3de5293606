/*
 * Model for a collapsible info panel that shows latitude and longitude as already formatted
 * strings. The constructor hands its type constant and the opened and closed titles to InfoModel.
 */
package pl.com.norveno.android.mapview.infopanels.models;

public class CoordsWgsInfoModel extends InfoModel {

    public static final int TYPE_COORDS_WGS = 10005;

    /**
     * Stored as display text, not numbers; both are null until set.
     */
    private String latitude;
    private String longitude;

    public CoordsWgsInfoModel(String titleOpened, String titleClosed) {
        super(TYPE_COORDS_WGS, titleOpened, titleClosed);
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
