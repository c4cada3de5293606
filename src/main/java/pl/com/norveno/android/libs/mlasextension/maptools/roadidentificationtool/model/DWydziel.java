/*
 * Holds one row of d_wydziel and maps it to an IdentifiedGeometryObject whose only attribute is
 * idAdres. The constructor only stores values. No expanded description is set.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DWydziel implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_wydziel";

    public static final String ID_WYDZIEL = "id_wydziel";
    public static final String ID_ADRES = "id_adres";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    public final Integer idWydziel;
    /**
     * A String, not a number like the other id fields, and it is passed straight through as the
     * displayed text.
     */
    public final String idAdres;
    public final Long idOdcinka;
    public final Integer kmOd, kmDo;

    public DWydziel(Integer idWydziel, String idAdres, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idWydziel = idWydziel;
        this.idAdres = idAdres;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject identifiedGeometryObject = new IdentifiedGeometryObject(null, -1l,
                TABLE_NAME, resources.getString(R.string.road_identification_d_wydziel_title), 2180, null,
                null, false, false);

        // The only attribute, added even when idAdres is null or empty.
        identifiedGeometryObject.addAttribute(ID_ADRES, idAdres,
                resources.getString(R.string.road_identification_d_wydziel_adres_lesny),
                LayerVectorAttributeType.STRING);

        return identifiedGeometryObject;
    }
}
