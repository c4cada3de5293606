/*
 * Holds one row of d_row_przydr and turns it into an IdentifiedGeometryObject for road
 * identification. The constructor only stores the values. toIdentifiedGeometryObject reads the
 * localized title and labels from Resources and adds two attributes, each shown as "Tak" or "Nie".
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DRowPrzydr implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_row_przydr";

    /**
     * Column names of the table. In this class only DWUSTRONNY and ZAKRYTY are read again, as
     * attribute keys.
     */
    public static final String ID_ROW = "id_row";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";
    public static final String DWUSTRONNY = "dwustronny";
    public static final String ZAKRYTY = "zakryty";

    public final Integer idRow;
    public final String dwustronny, zakryty;
    public final Long idOdcinka;
    public final Integer kmOd, kmDo;

    public DRowPrzydr(Integer idRow, String dwustronny, String zakryty, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idRow = idRow;
        this.dwustronny = dwustronny;
        this.zakryty = zakryty;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // Every model in this package that builds an object uses the same fixed arguments, apart
        // from its table name and title string, so only the attributes added afterwards set them
        // apart.
        IdentifiedGeometryObject identifiedGeometryObject = new IdentifiedGeometryObject(null, -1l,
                TABLE_NAME, resources.getString(R.string.road_identification_d_row_przydr_title), 2180, null,
                null, false, false);

        // Only the exact string "T" gives "Tak". Null, "t", "N" or any other value gives "Nie",
        // and the same rule applies to zakryty below.
        identifiedGeometryObject.addAttribute(DWUSTRONNY, "T".equals(dwustronny) ? "Tak" : "Nie",
                resources.getString(R.string.road_identification_d_row_przydr_dwustronny), LayerVectorAttributeType.STRING);
        identifiedGeometryObject.addAttribute(ZAKRYTY, "T".equals(zakryty) ? "Tak" : "Nie",
                resources.getString(R.string.road_identification_d_row_przydr_zakryty), LayerVectorAttributeType.STRING);

        return identifiedGeometryObject;
    }
}
