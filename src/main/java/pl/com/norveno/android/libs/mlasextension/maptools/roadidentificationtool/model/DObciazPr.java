/*
 * Holds one d_obciaz_pr row and converts it into an IdentifiedGeometryObject whose description and
 * rows show the obcPrK value, plus obcPrIn when it is set. No Resources are needed until the
 * conversion, which reads the localized labels at that point.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DObciazPr implements RoadIdentifiableModel {

    //region Fields
    public static final String TABLE_NAME = "d_obciaz_pr",
                               ID_OBC_PR = "id_obc_pr",
                               OBC_PR_K = "obc_pr_k",
                               OBC_PR_IN = "obc_pr_in",
                               ID_ODCINKA = "id_odcinka",
                               KM_OD = "km_od",
                               KM_DO = "km_do";

    public final Integer idObcPr;
    public final String obcPrK;
    public final String obcPrIn;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;
    //endregion

    public DObciazPr(Integer idObciazenia, String obcPrK, String obcPrIn, Long idOdcinka, Integer kmOd, Integer kmDo) {
        // The constructor parameter idObciazenia fills idObcPr.
        this.idObcPr = idObciazenia;
        this.obcPrK = obcPrK;
        this.obcPrIn = obcPrIn;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    /**
     * Only OBC_PR_K and, when set, OBC_PR_IN become rows. idOdcinka, kmOd and kmDo are kept on the
     * object but not shown.
     */
    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject igo = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_obciaz_pr_title), 2180, null, null, false, false);
        // For example, an obcPrK of "X" gives "<single title>: X".
        igo.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_obciaz_pr_title_single) + ": " + obcPrK);
        igo.addAttribute(OBC_PR_K, obcPrK, resources.getString(R.string.road_identification_d_obciaz_rodzaj_obciazenia), LayerVectorAttributeType.STRING);
        // A null or empty obcPrIn adds no row, so the record can hold a single attribute.
        if (obcPrIn != null && !obcPrIn.isEmpty()) {
            igo.addAttribute(OBC_PR_IN, obcPrIn, resources.getString(R.string.road_identification_d_obciaz_inne_obciazenia), LayerVectorAttributeType.STRING);
        }

        return igo;
    }
}
