/*
 * Holds one row of d_stan_naw and maps it to an IdentifiedGeometryObject with a single attribute
 * taken from stanK. The constructor only stores the values. The mapping also fills in the expanded
 * description and marks the object to be opened at start.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DStanNaw implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_stan_naw";

    public static final String ID_STAN_NAW = "id_stan_naw";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";
    public static final String STAN_K = "stan_k";

    public final Integer idStanNaw;
    public final String stanK;
    public final Long idOdcinka;
    public final Integer kmOd, kmDo;

    public DStanNaw(Integer idStanNaw, String stanK, Long idOdcinka,
            Integer kmOd, Integer kmDo) {
        this.idStanNaw = idStanNaw;
        this.stanK = stanK;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject identifiedGeometryObject = new IdentifiedGeometryObject(null, -1l,
                TABLE_NAME, resources.getString(R.string.road_identification_d_stan_naw_title), 2180, null,
                null, false, false);

        // No other model in this package calls setOpenedOnStart. This one's object is flagged to
        // open at start while the others keep the default.
        identifiedGeometryObject.setOpenedOnStart(true);
        // Joins the title and stanK with ": ". For stanK "B" this gives "<title>: B". A null stanK
        // is joined by Java as the text "null".
        identifiedGeometryObject.setLayerDescriptionExpanded(
                resources.getString(R.string.road_identification_d_stan_naw_title) + ": " + stanK);

        // stanK is passed through unchanged, unlike the "T"-to-"Tak" mapping used in other models.
        identifiedGeometryObject.addAttribute(STAN_K, stanK,
                resources.getString(R.string.road_identification_d_stan_naw_stan_nawierzchni),
                LayerVectorAttributeType.STRING);

        return identifiedGeometryObject;
    }
}
