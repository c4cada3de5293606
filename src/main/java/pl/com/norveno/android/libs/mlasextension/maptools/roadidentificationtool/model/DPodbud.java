/*
 * Holds one d_podbud row and converts it into an IdentifiedGeometryObject with a single podbudK
 * row. The conversion reads the localized labels from the given Resources. idPodbud, idOdcinka,
 * kmOd and kmDo are stored but not shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DPodbud implements RoadIdentifiableModel {

    //region Fields
    public static final String TABLE_NAME = "d_podbud",
                               ID_PODBUD = "id_podbud",
                               PODBUD_K = "podbud_k",
                               ID_ODCINKA = "id_odcinka",
                               KM_OD = "km_od",
                               KM_DO = "km_do";

    public final Integer idPodbud;
    public final String podbudK;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;
    //endregion

    public DPodbud(Integer idPodbud, String podbudK, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idPodbud = idPodbud;
        this.podbudK = podbudK;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    /**
     * Builds the object, sets an expanded description from the title and podbudK, and adds one
     * attribute. Nothing is optional here, so a null podbudK is passed through as the row value.
     */
    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject igo = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_podbud_title), 2180, null, null, false, false);
        // Unlike the other models, the expanded description uses the same title resource as the
        // object title. For example, a podbudK of "X" gives "<title>: X".
        igo.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_podbud_title) + ": " + podbudK);
        igo.addAttribute(PODBUD_K, podbudK, resources.getString(R.string.road_identification_d_podbud_rodzaj_podbudowy), LayerVectorAttributeType.STRING);

        return igo;
    }
}
