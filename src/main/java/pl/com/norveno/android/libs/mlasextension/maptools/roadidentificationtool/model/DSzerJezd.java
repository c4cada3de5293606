/*
 * Holds one row of d_szer_jezd and maps it to an IdentifiedGeometryObject that shows the szerJ
 * value with an "m" suffix. The constructor only stores the values. toIdentifiedGeometryObject
 * uses the same text for both the expanded description and the single attribute.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DSzerJezd implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_szer_jezd";

    public static final String ID_SZER_J = "id_szer_j";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";
    public static final String SZER_J = "szer_j";

    public final Integer idSzerJ;
    public final Long idOdcinka;
    /**
     * A Float, so the display text comes from Float.toString before the "m" is appended.
     */
    public final Float szerJ;
    public final Integer kmOd, kmDo;

    public DSzerJezd(Integer idSzerJ, Long idOdcinka, Float szerJ, Integer kmOd, Integer kmDo) {
        this.idSzerJ = idSzerJ;
        this.idOdcinka = idOdcinka;
        this.szerJ = szerJ;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject identifiedGeometryObject = new IdentifiedGeometryObject(null, -1l,
                TABLE_NAME, resources.getString(R.string.road_identification_d_szer_jezd_title), 2180, null,
                null, false, false);

        // With szerJ 6.5f the description reads "<title>: 6.5m". With 7f it reads "<title>: 7.0m",
        // because Float.toString always keeps a decimal part.
        identifiedGeometryObject.setLayerDescriptionExpanded(
                resources.getString(R.string.road_identification_d_szer_jezd_title) + ": " + szerJ + "m");

        // Stored as a STRING attribute holding the suffixed text, such as "6.5m", not as a number.
        identifiedGeometryObject
                .addAttribute(SZER_J, szerJ + "m",
                        resources.getString(R.string.road_identification_d_szer_jezd_szerokosc),
                        LayerVectorAttributeType.STRING);

        return identifiedGeometryObject;
    }
}
