/*
 * Holds one row of d_utw_pob and maps it to an IdentifiedGeometryObject with one attribute. The
 * row carries only identifiers and the km_od/km_do pair. The mapping turns it into a fixed "Tak"
 * entry, so the object only marks that such a row exists.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DUtwPob implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_utw_pob";

    public static final String ID_UTW_POB = "id_utw_pob";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    public final Integer idUtwPob;
    public final Long idOdcinka;
    public final Integer kmOd, kmDo;

    public DUtwPob(Integer idUtwPob, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idUtwPob = idUtwPob;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject identifiedGeometryObject = new IdentifiedGeometryObject(null, -1l,
                TABLE_NAME, resources.getString(R.string.road_identification_d_utw_pob_title), 2180, null,
                null, false, false);

        // The value is always "Tak", whatever the fields hold. The label reuses the title string,
        // and the key is ID_UTW_POB even though idUtwPob itself is not shown.
        identifiedGeometryObject.addAttribute(ID_UTW_POB, "Tak",
                resources.getString(R.string.road_identification_d_utw_pob_title), LayerVectorAttributeType.STRING);

        return identifiedGeometryObject;
    }
}
