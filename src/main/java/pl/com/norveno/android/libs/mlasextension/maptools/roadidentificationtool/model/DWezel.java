/*
 * Holds one row of d_wezel and maps it to an IdentifiedGeometryObject with three attributes. The
 * constructor only stores values. toIdentifiedGeometryObject adds nrWezla and rWezlaK as they are,
 * and maps uzgodniony to "Tak" or "Nie".
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DWezel implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_wezel";

    public static final String ID_WEZLA = "id_wezla";
    public static final String NR_WEZLA = "nr_wezla";
    public static final String R_WEZLA_K = "r_wezla_k";
    public static final String UZGODNIONY = "uzgodniony";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM = "km";

    public final Integer idWezla;
    public final String rWezlaK, uzgodniony, nrWezla;
    public final Long idOdcinka;
    public final Integer km;

    /**
     * Parameter order is rWezlaK, uzgodniony, nrWezla, which is not the declared field order.
     * Callers must pass nrWezla fourth. Since all three are Strings, a swap would compile without
     * error.
     */
    public DWezel(Integer idWezla, String rWezlaK, String uzgodniony, String nrWezla, Long idOdcinka, Integer km) {
        this.idWezla = idWezla;
        this.rWezlaK = rWezlaK;
        this.uzgodniony = uzgodniony;
        this.nrWezla = nrWezla;
        this.idOdcinka = idOdcinka;
        this.km = km;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject identifiedGeometryObject = new IdentifiedGeometryObject(null, -1l,
                TABLE_NAME, resources.getString(R.string.road_identification_d_wezel_title), 2180, null,
                null, false, false);

        // nrWezla and rWezlaK are added even when null or empty, with no filtering.
        identifiedGeometryObject.addAttribute(NR_WEZLA, nrWezla,
                resources.getString(R.string.road_identification_d_wezel_nr_wezla),
                LayerVectorAttributeType.STRING);
        identifiedGeometryObject.addAttribute(R_WEZLA_K, rWezlaK,
                resources.getString(R.string.road_identification_d_wezel_rodzaj_wezla),
                LayerVectorAttributeType.STRING);
        // Only the exact "T" yields "Tak". A null uzgodniony, or any other text, yields "Nie".
        identifiedGeometryObject.addAttribute(UZGODNIONY, "T".equals(uzgodniony) ? "Tak" : "Nie",
                resources.getString(R.string.road_identification_d_wezel_uzgodniony), LayerVectorAttributeType.STRING);

        return identifiedGeometryObject;
    }
}
