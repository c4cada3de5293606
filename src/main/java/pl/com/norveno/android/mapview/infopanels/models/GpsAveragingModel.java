/*
 * Carries one averaging string for the GPS averaging panel, tagged with TYPE_GPS_AVERAGING; the
 * value stays null until setAveraging is called.
 */
package pl.com.norveno.android.mapview.infopanels.models;

public class GpsAveragingModel extends InfoModel {

    public static final int TYPE_GPS_AVERAGING = 10007;

    private String averaging;

    public GpsAveragingModel() {
        super(TYPE_GPS_AVERAGING);
    }

    public GpsAveragingModel(String title, String titleClosed) {
        super(TYPE_GPS_AVERAGING, title, titleClosed);
    }

    public String getAveraging() {
        return averaging;
    }

    public void setAveraging(String averaging) {
        this.averaging = averaging;
    }

}
