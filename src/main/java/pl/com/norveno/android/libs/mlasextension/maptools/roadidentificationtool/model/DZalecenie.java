/*
 * Holds one row of the d_zalecenie table as final public fields and turns it into an
 * IdentifiedGeometryObject for the road identification display. The column-name constants are the
 * same strings used as attribute keys in that object. ZALEC_K is always added as an attribute, and
 * ZALEC_IN only when it has visible text.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DZalecenie implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_zalecenie";
    public static final String ID_ZALEC = "id_zalec";
    public static final String ZALEC_K = "zalec_k";
    public static final String ZALEC_IN = "zalec_in";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";


    public final Integer idZalec;
    public final String zalecK;
    public final String zalecIn;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DZalecenie(Integer idZalec, String zalecK, String zalecIn, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idZalec = idZalec;
        this.zalecK = zalecK;
        this.zalecIn = zalecIn;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_zalecenie_title), 2180, null, null, false, false);
        // The expanded description joins the localized label, ": " and zalecK, so a null zalecK
        // shows up as the text "null".
        result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_zalecenie_zelecenie) + ": " + zalecK);
        result.addAttribute(DZalecenie.ZALEC_K, zalecK, resources.getString(R.string.road_identification_d_zalecenie_zelecenie), LayerVectorAttributeType.STRING);
        // Null, empty and whitespace-only values are skipped. A value such as "  x " passes the
        // trimmed check but is added untrimmed.
        if (zalecIn != null && zalecIn.trim().length() > 0) {
            result.addAttribute(DZalecenie.ZALEC_IN, zalecIn, resources.getString(R.string.road_identification_d_zalecenie_inne_zalecenia), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
