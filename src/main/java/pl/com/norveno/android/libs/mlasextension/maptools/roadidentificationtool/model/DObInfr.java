/*
 * Builds a map-identification record for one d_ob_infr row, holding its columns as immutable
 * values and turning them into an IdentifiedGeometryObject on request. toIdentifiedGeometryObject
 * first calls prepareDefinitions, which fills two maps: one holds a ready label, value and type
 * for each column, and one maps a type code to the columns that type shows. It then adds rows in a
 * fixed order: the fixed leading rows, then the rows picked by the upper-cased typObK, then
 * czasowy and projekt. Both maps are instance state, and they are rebuilt on every conversion.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DObInfr implements RoadIdentifiableModel {

    //region Fields
    public static final String 	TABLE_NAME = "d_ob_infr",
                                ID_OB_INFR = "id_ob_infr",
                                TYP_OB_OP = "typ_ob_op",
                                TYP_OB_K = "typ_ob_k",
                                TYP_OB_IN = "typ_ob_in",
                                NR_INW = "nr_inw",
                                MAT_NAW_K = "mat_naw_k",
                                MAT_K = "mat_k",
                                STAN_K = "stan_k",
                                DROZN_K = "drozn_k",
                                WYM_DL = "wym_dl",
                                WYM_SZER = "wym_szer",
                                WYM_SRED = "wym_sred",
                                PROJEKT = "projekt",
                                CZASOWY = "czasowy",
                                ID_ODCINKA = "id_odcinka",
                                KM = "km";

    /**
     * Boxed types let each column value be null.
     */
    public final Integer idObInfr;
    public final String typObOp;
    public final String typObK;
    public final String typObIn;
    public final String nrInw;
    public final String matNawK;
    public final String matK;
    public final String stanK;
    public final String droznK;
    /**
     * wymDl is an Integer while wymSzer and wymSred are Float, so a length prints without a
     * fraction (12 gives "12m") and a width keeps one (3.5f gives "3.5m").
     */
    public final Integer wymDl;
    public final Float wymSzer;
    public final Float wymSred;
    public final String projekt;
    public final String czasowy;
    public final Long idOdcinka;
    public final Integer km;

    /**
     * Stays null until prepareDefinitions runs, and is keyed by the column-name constants;
     * toIdentifiedGeometryObject relies on that call coming first.
     */
    private Map<String,FieldDefinition> fieldDefinitionMap;
    /**
     * Maps an upper-case type code to the ordered column names shown for that type; it starts
     * empty and prepareDefinitions replaces it.
     */
    private Map<String,String[]> typeFieldMap = new HashMap<>();
    //endregion

    public DObInfr(Integer idObInfr, String typObOp, String typObK, String typObIn, String nrInw, String matNawK, String matK, String stanK, String droznK, Integer wymDl, Float wymSzer, Float wymSred, String projekt, String czasowy, Long idOdcinka, Integer km) {
        this.idObInfr = idObInfr;
        this.typObOp = typObOp;
        this.typObK = typObK;
        this.typObIn = typObIn;
        this.nrInw = nrInw;
        this.matNawK = matNawK;
        this.matK = matK;
        this.stanK = stanK;
        this.droznK = droznK;
        this.wymDl = wymDl;
        this.wymSzer = wymSzer;
        this.wymSred = wymSred;
        this.projekt = projekt;
        this.czasowy = czasowy;
        this.idOdcinka = idOdcinka;
        this.km = km;
    }

    /**
     * Creates one FieldDefinition per displayable column, with labels read from the given
     * Resources, so the labels follow whatever Resources the latest conversion passed in.
     */
    private void prepareDefinitions(Resources res) {
        fieldDefinitionMap = new HashMap<>();
        // The entry keyed TYP_OB_K takes typObOp as its value, the same text that goes into the
        // expanded description.
        fieldDefinitionMap.put(TYP_OB_K, new FieldDefinition(TYP_OB_K, typObOp, res.getString(R.string.road_identification_d_ob_infr_typ_obiektu), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(TYP_OB_IN, new FieldDefinition(TYP_OB_IN, typObIn, res.getString(R.string.road_identification_d_ob_infr_inne_obiekty), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(NR_INW, new FieldDefinition(NR_INW, nrInw, res.getString(R.string.road_identification_d_ob_infr_numer_inwentarzowy), LayerVectorAttributeType.STRING));
        // Only the exact string "T" maps to "Tak"; any other value, including null, gives "Nie".
        // czasowy and projekt are handled the same way below.
        fieldDefinitionMap.put(DROZN_K, new FieldDefinition(DROZN_K, "T".equals(droznK) ? "Tak" : "Nie", res.getString(R.string.road_identification_d_ob_infr_droznosc), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(MAT_K, new FieldDefinition(MAT_K, matK, res.getString(R.string.road_identification_d_ob_infr_material), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(MAT_NAW_K, new FieldDefinition(MAT_NAW_K, matNawK, res.getString(R.string.road_identification_d_ob_infr_material_nawierzchni), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(STAN_K, new FieldDefinition(STAN_K, stanK, res.getString(R.string.road_identification_d_ob_infr_stan_obiektu), LayerVectorAttributeType.STRING));
        // The unit is appended by string concatenation, so a width of 2.5f is shown as "2.5m".
        fieldDefinitionMap.put(WYM_SZER, new FieldDefinition(WYM_SZER, wymSzer + "m", res.getString(R.string.road_identification_d_ob_infr_szerokosc), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(WYM_DL, new FieldDefinition(WYM_DL, wymDl + "m", res.getString(R.string.road_identification_d_ob_infr_dlugosc), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(WYM_SRED, new FieldDefinition(WYM_SRED, wymSred + "m", res.getString(R.string.road_identification_d_ob_infr_srednica), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(CZASOWY, new FieldDefinition(CZASOWY, "T".equals(czasowy) ? "Tak" : "Nie", res.getString(R.string.road_identification_d_ob_infr_czasowy), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(PROJEKT, new FieldDefinition(PROJEKT, "T".equals(projekt) ? "Tak" : "Nie", res.getString(R.string.road_identification_d_ob_infr_projektowany), LayerVectorAttributeType.STRING));

        // Keys must be upper case, because lookups upper-case typObK; the array order is the order
        // of the rows on screen.
        typeFieldMap = new HashMap<>();
        typeFieldMap.put("MOST", new String[]{DROZN_K, MAT_K, MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("MOST OBC", new String[]{DROZN_K, MAT_K, MAT_NAW_K, WYM_SZER, WYM_DL});
        // All culvert-like codes share one list, so each shows a diameter row and no length or
        // width rows.
        typeFieldMap.put("PRZEPUST", new String[]{DROZN_K, MAT_K, WYM_SRED});
        typeFieldMap.put("PRZEP OKU2", new String[]{DROZN_K, MAT_K, WYM_SRED});
        typeFieldMap.put("PRZEP OKU3", new String[]{DROZN_K, MAT_K, WYM_SRED});
        typeFieldMap.put("PRZEP SKRZ", new String[]{DROZN_K, MAT_K, WYM_SRED});
        typeFieldMap.put("PRZEP OBC", new String[]{DROZN_K, MAT_K, WYM_SRED});
        typeFieldMap.put("BROD", new String[]{DROZN_K, MAT_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("BROD OBC", new String[]{DROZN_K, MAT_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("ROW ODP", new String[]{DROZN_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("ZBIOR ODP", new String[]{DROZN_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("WIADUKT", new String[]{MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("MIJANKA", new String[]{MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("SKLAD DREW", new String[]{MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("PLAC MAN", new String[]{MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("PRZEJ KOL", new String[]{MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("PRZEJ ZWIE", new String[]{MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("WJAZD SZLK", new String[]{MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("PARKING", new String[]{MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("MPP", new String[]{MAT_NAW_K, WYM_SZER, WYM_DL});
        // INNE is the only entry that lists both MAT_K and MAT_NAW_K without DROZN_K.
        typeFieldMap.put("INNE", new String[]{MAT_K, MAT_NAW_K, WYM_SZER, WYM_DL});
    }

    /**
     * Always adds the TYP_OB_K, NR_INW and STAN_K rows. TYP_OB_IN is added only when non-empty,
     * then the type-specific rows, and CZASOWY and PROJEKT come last.
     */
    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        prepareDefinitions(resources);
        IdentifiedGeometryObject igo = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_ob_infr_title), 2180, null, null, false, false);
        // For example, a typObOp of "MOST" gives "<single title>: MOST".
        igo.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_ob_infr_title_single) + ": " + typObOp);

        FieldDefinition fd = fieldDefinitionMap.get(TYP_OB_K);
        igo.addAttribute(fd.attributeName, fd.attributeValue, fd.attributeDescription, fd.attributeType);
        // A null or empty typObIn adds no "other objects" row at all, rather than an empty one.
        if (typObIn != null && !typObIn.isEmpty()) {
            fd = fieldDefinitionMap.get(TYP_OB_IN);
            igo.addAttribute(fd.attributeName, fd.attributeValue, fd.attributeDescription, fd.attributeType);
        }
        fd = fieldDefinitionMap.get(NR_INW);
        igo.addAttribute(fd.attributeName, fd.attributeValue, fd.attributeDescription, fd.attributeType);
        fd = fieldDefinitionMap.get(STAN_K);
        igo.addAttribute(fd.attributeName, fd.attributeValue, fd.attributeDescription, fd.attributeType);
        // typObK is upper-cased before the lookup, so it must not be null. A value of "Przepust"
        // matches "PRZEPUST" and adds DROZN_K, MAT_K and WYM_SRED. A code not in the map adds no
        // extra rows.
        if (typeFieldMap.containsKey(typObK.toUpperCase())) {
            for (String name : typeFieldMap.get(typObK.toUpperCase())) {
                // Every name in typeFieldMap has an entry in fieldDefinitionMap, so fd is non-null
                // here. A column newly added to a type list needs a matching definition.
                fd = fieldDefinitionMap.get(name);
                igo.addAttribute(fd.attributeName, fd.attributeValue, fd.attributeDescription, fd.attributeType);
            }
        }
        fd = fieldDefinitionMap.get(CZASOWY);
        igo.addAttribute(fd.attributeName, fd.attributeValue, fd.attributeDescription, fd.attributeType);
        fd = fieldDefinitionMap.get(PROJEKT);
        igo.addAttribute(fd.attributeName, fd.attributeValue, fd.attributeDescription, fd.attributeType);

        return igo;
    }

    /**
     * Immutable holder for the four arguments of addAttribute. It is an inner class because the
     * enclosing instance builds it from its own values.
     */
    private class FieldDefinition{

    //region Fields
        public final String attributeName;
        public final String attributeValue;
        public final String attributeDescription;
        public final LayerVectorAttributeType attributeType;
    //endregion

    public FieldDefinition(final String attributeName, final String attributeValue, final String attributeDescription, final LayerVectorAttributeType attributeType) {
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
        this.attributeDescription = attributeDescription;
        this.attributeType = attributeType;
    }


    }
}
