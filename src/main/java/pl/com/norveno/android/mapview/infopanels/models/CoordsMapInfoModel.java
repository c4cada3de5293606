/*
 * Model for a collapsible info panel that shows map coordinates as already formatted strings. It
 * passes its type constant and both titles to InfoModel.
 */
package pl.com.norveno.android.mapview.infopanels.models;

public class CoordsMapInfoModel extends InfoModel {

    public static final int TYPE_COORDS_MAP = 10004;

    /**
     * Both stay null until the setters run.
     */
    private String x;
    private String y;

    public CoordsMapInfoModel(String titleOpened, String titleClosed) {
        super(TYPE_COORDS_MAP, titleOpened, titleClosed);
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }
}
