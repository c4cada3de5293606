/*
 * Holds the ready-to-display text of a "go to" info panel: azimuth, distance and distance to the
 * end. It is tagged with TYPE_GOTO so the panel list can tell it apart from other InfoModel kinds.
 */
package pl.com.norveno.android.mapview.infopanels.models;

public class GoToInfoModel extends InfoModel {

    /**
     * Type code passed to InfoModel, whose equals compares only class and type, so any two
     * instances of this exact class compare equal.
     */
    public static final int TYPE_GOTO = 10002;

    private String azimuth;
    private String distance;
    private String distanceToEnd;

    public GoToInfoModel() {
        super(TYPE_GOTO);
    }

    public GoToInfoModel(String titleOpened, String titleClosed, String azimuth, String distance, String distanceToEnd) {
        super(TYPE_GOTO, titleOpened, titleClosed);
        this.azimuth = azimuth;
        this.distance = distance;
        this.distanceToEnd = distanceToEnd;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(String azimuth) {
        this.azimuth = azimuth;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistanceToEnd() {
        return distanceToEnd;
    }

    public void setDistanceToEnd(String distanceToEnd) {
        this.distanceToEnd = distanceToEnd;
    }
}
