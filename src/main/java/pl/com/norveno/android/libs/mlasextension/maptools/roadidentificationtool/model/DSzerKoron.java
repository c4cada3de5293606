/*
 * Holds one row of d_szer_koron and maps it to an IdentifiedGeometryObject that shows szerK with
 * an "m" suffix. Apart from the table, keys and strings, it works the same way as the d_szer_jezd
 * model: the constructor only stores values, and the mapping writes one description and one
 * attribute.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DSzerKoron implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_szer_koron";

    public static final String ID_SZER_K = "id_szer_k";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";
    public static final String SZER_K = "szer_k";

    public final Integer idSzerK;
    public final Long idOdcinka;
    /**
     * Kept as a Float, so the shown number follows Float.toString formatting.
     */
    public final Float szerK;
    public final Integer kmOd, kmDo;

    public DSzerKoron(Integer idSzerK, Long idOdcinka, Float szerK, Integer kmOd, Integer kmDo) {
        this.idSzerK = idSzerK;
        this.idOdcinka = idOdcinka;
        this.szerK = szerK;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject identifiedGeometryObject = new IdentifiedGeometryObject(null, -1l,
                TABLE_NAME, resources.getString(R.string.road_identification_d_szer_koron_title), 2180, null,
                null, false, false);

        // For szerK 10f the description becomes "<title>: 10.0m". For 8.25f it becomes "<title>:
        // 8.25m".
        identifiedGeometryObject.setLayerDescriptionExpanded(
                resources.getString(R.string.road_identification_d_szer_koron_title) + ": " + szerK + "m");

        // The value is the same suffixed text used in the description, stored as a STRING.
        identifiedGeometryObject
                .addAttribute(SZER_K, szerK + "m",
                        resources.getString(R.string.road_identification_d_szer_koron_szerokosc),
                        LayerVectorAttributeType.STRING);

        return identifiedGeometryObject;
    }
}
