/*
 * Holds one row of d_wodosp and maps it to an IdentifiedGeometryObject with three plain text
 * attributes. The constructor only stores values. The mapping sets no expanded description and
 * adds the material, state and inventory number without any filtering.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DWodosp implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_wodosp";

    public static final String ID_WODOSP = "id_wodosp";
    public static final String NR_INW = "nr_inw";
    public static final String MAT_K = "mat_k";
    public static final String STAN_K = "stan_k";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM = "km";

    public final Integer idWodosp;
    public final String nrInw, matK, stanK;
    public final Long idOdcinka;
    public final Integer km;

    /**
     * The parameters nrInw, matK and stanK are all Strings, so their order must match this
     * signature. A swap would still compile.
     */
    public DWodosp(Integer idWodosp, String nrInw, String matK, String stanK, Long idOdcinka, Integer km) {
        this.idWodosp = idWodosp;
        this.nrInw = nrInw;
        this.matK = matK;
        this.stanK = stanK;
        this.idOdcinka = idOdcinka;
        this.km = km;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject identifiedGeometryObject = new IdentifiedGeometryObject(null, -1l,
                TABLE_NAME, resources.getString(R.string.road_identification_d_wodosp_title), 2180, null,
                null, false, false);

        // Added in the order material, state, inventory number. The d_urzadzenie model puts the
        // inventory number first. Null values are added as they are.
        identifiedGeometryObject.addAttribute(MAT_K, matK,
                resources.getString(R.string.road_identification_d_wodosp_material),
                LayerVectorAttributeType.STRING);
        identifiedGeometryObject.addAttribute(STAN_K, stanK,
                resources.getString(R.string.road_identification_d_wodosp_stan), LayerVectorAttributeType.STRING);
        identifiedGeometryObject.addAttribute(NR_INW, nrInw,
                resources.getString(R.string.road_identification_d_wodosp_numer_inwentarzowy),
                LayerVectorAttributeType.STRING);

        return identifiedGeometryObject;
    }
}
