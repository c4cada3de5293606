/*
 * Model for the measuring info panel, carrying azimuth, length and area as ready-to-show strings.
 * Unlike the coordinate models, it passes only its type constant to InfoModel, with no titles.
 */
package pl.com.norveno.android.mapview.infopanels.models;

public class MeasureInfoModel extends InfoModel {

    public static final int TYPE_MEASURE = 10003;

    /**
     * All three are null until the measuring code sets them.
     */
    private String azimuth;
    private String length;
    private String area;

    public MeasureInfoModel() {
        super(TYPE_MEASURE);
    }

    public String getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(String azimuth) {
        this.azimuth = azimuth;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
