/*
 * Holds one row of d_urzadzenie and maps it to an IdentifiedGeometryObject. The mapping sets a
 * description from urzadzOp and adds the device kind. An optional other-device field follows. The
 * three sign fields appear only for two specific urzadzK codes. The inventory number, material and
 * state are always added. urzadzK is never shown. It only decides whether the sign attributes
 * appear.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DUrzadzenie implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_urzadzenie";

    public static final String ID_URZADZ = "id_urzadz";
    public static final String URZADZ_K = "urzadz_k";
    public static final String URZADZ_IN = "urzadz_in";
    public static final String NR_INW = "nr_inw";
    public static final String MAT_K = "mat_k";
    public static final String STAN_K = "stan_k";
    public static final String ZNAK_K = "znak_k";
    public static final String ZNAK_IN = "znak_in";
    public static final String ZNAK_UWAGI = "znak_uwagi";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM = "km";

    public final Integer idUrzadz;
    /**
     * urzadzOp has no column constant of its own. It is the text shown for the device kind, both
     * in the description and under the URZADZ_K key.
     */
    public final String urzadzOp, urzadzK, urzadzIn, nrInw, matK, stanK;
    public final String znakK, znakIn, znakUwagi;
    public final Long idOdcinka;
    public final Integer km;

    public DUrzadzenie(Integer idUrzadz, String urzadzOp, String urzadzK, String urzadzIn, String nrInw, String matK,
            String stanK, String znakK, String znakIn, String znakUwagi, Long idOdcinka, Integer km) {
        this.idUrzadz = idUrzadz;
        this.urzadzOp = urzadzOp;
        this.urzadzK = urzadzK;
        this.urzadzIn = urzadzIn;
        this.nrInw = nrInw;
        this.matK = matK;
        this.stanK = stanK;
        this.znakK = znakK;
        this.znakIn = znakIn;
        this.znakUwagi = znakUwagi;
        this.idOdcinka = idOdcinka;
        this.km = km;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject identifiedGeometryObject = new IdentifiedGeometryObject(null, -1l,
                TABLE_NAME, resources.getString(R.string.road_identification_d_urzadzenie_title), 2180, null,
                null, false, false);

        // Uses the _single title string here, not the title passed to the constructor above, so
        // the header and the description can differ.
        identifiedGeometryObject
                .setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_urzadzenie_title_single)
                        + ": " + urzadzOp);

        // The key is URZADZ_K but the value is urzadzOp, so what is shown is the urzadzOp text,
        // not the urzadzK code.
        identifiedGeometryObject.addAttribute(URZADZ_K, urzadzOp,
                resources.getString(R.string.road_identification_d_urzadzenie_rodzaj_urzadzenia),
                LayerVectorAttributeType.STRING);

        // Adds the row only when urzadzIn is neither null nor empty. A value of only spaces is not
        // empty and is still added.
        if (urzadzIn != null && !urzadzIn.isEmpty()) {
            identifiedGeometryObject.addAttribute(URZADZ_IN, urzadzIn,
                    resources.getString(R.string.road_identification_d_urzadzenie_inne_urzadzenia),
                    LayerVectorAttributeType.STRING);
        }

        // Sign attributes appear only when urzadzK is exactly "OZN PION" or "OZN POZ". The match
        // is case-sensitive and exact, so "ozn pion" or a trailing space skips all three sign
        // fields.
        if ("OZN PION".equals(urzadzK) || "OZN POZ".equals(urzadzK)) {
            if (znakK != null && !znakK.isEmpty()) {
                identifiedGeometryObject.addAttribute(ZNAK_K, znakK,
                        resources.getString(R.string.road_identification_d_urzadzenie_kod_znaku),
                        LayerVectorAttributeType.STRING);
            }
        }

        // Each sign field is checked on its own. For example, a sign device with an empty znakK
        // but a set znakIn gets only the ZNAK_IN attribute.
        if ("OZN PION".equals(urzadzK) || "OZN POZ".equals(urzadzK)) {
            if (znakIn != null && !znakIn.isEmpty()) {
                identifiedGeometryObject.addAttribute(ZNAK_IN, znakIn,
                        resources.getString(R.string.road_identification_d_urzadzenie_inny_znak),
                        LayerVectorAttributeType.STRING);
            }
        }

        // The remarks follow the same rule: shown only for the two sign codes, and only when not
        // null or empty.
        if ("OZN PION".equals(urzadzK) || "OZN POZ".equals(urzadzK)) {
            if (znakUwagi != null && !znakUwagi.isEmpty()) {
                identifiedGeometryObject.addAttribute(ZNAK_UWAGI, znakUwagi,
                        resources.getString(R.string.road_identification_d_urzadzenie_uwagi_do_znaku),
                        LayerVectorAttributeType.STRING);
            }
        }

        // These last three are added without any check, so null or empty values still produce
        // attributes. They always come after any sign attributes.
        identifiedGeometryObject.addAttribute(NR_INW, nrInw,
                resources.getString(R.string.road_identification_d_urzadzenie_numer_inwentarzowy),
                LayerVectorAttributeType.STRING);

        identifiedGeometryObject.addAttribute(MAT_K, matK,
                resources.getString(R.string.road_identification_d_urzadzenie_material),
                LayerVectorAttributeType.STRING);

        identifiedGeometryObject.addAttribute(STAN_K, stanK,
                resources.getString(R.string.road_identification_d_urzadzenie_stan),
                LayerVectorAttributeType.STRING);

        return identifiedGeometryObject;
    }
}
