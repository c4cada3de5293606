/*
 * Holds one d_ogranicz row and converts it into an IdentifiedGeometryObject that describes a
 * restriction. The type row is always added; the "other" text and the numeric value appear only
 * when set. A permanence flag then decides whether the start and end dates are shown. idOgrani,
 * idOdcinka, kmOd and kmDo are stored but not displayed.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DOgranicz implements RoadIdentifiableModel {

    //region Fields
    public static final String  TABLE_NAME = "d_ogranicz",
                                ID_OGRANI = "id_ograni",
                                RODZ_OGR_K = "rodz_ogr_k",
                                RODZ_OGR_IN = "rodz_ogr_in",
                                WART_OGR = "wart_ogr",
                                TRWALE = "trwale",
                                ID_ODCINKA = "id_odcinka",
                                DATA_OD = "data_od",
                                DATA_DO = "data_do",
                                KM_OD = "km_od",
                                KM_DO = "km_do";

    public final Integer idOgrani;
    public final String rodzOgrK;
    public final String rodzOgrIn;
    public final Float wartOgr;
    public final String trwale;
    public final Long idOdcinka;
    public final String dataOd;
    public final String dataDo;
    public final Integer kmOd;
    public final Integer kmDo;
    //endregion

    public DOgranicz(Integer idOgrani, String rodzOgrK, String rodzOgrIn, Float wartOgr, String trwale, Long idOdcinka,
                     String dataOd, String dataDo, Integer kmOd, Integer kmDo) {
        this.idOgrani = idOgrani;
        this.rodzOgrK = rodzOgrK;
        this.rodzOgrIn = rodzOgrIn;
        this.wartOgr = wartOgr;
        this.trwale = trwale;
        this.idOdcinka = idOdcinka;
        this.dataOd = dataOd;
        this.dataDo = dataDo;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    /**
     * Rows come in this order: type, optional other type, optional value, permanence, then both
     * dates when the restriction is not permanent.
     */
    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject igo = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_ogranicz_title), 2180, null, null, false, false);
        igo.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_ogranicz_title_single) + ": " + rodzOgrK);
        igo.addAttribute(RODZ_OGR_K, rodzOgrK, resources.getString(R.string.road_identification_d_ogranicz_rodzaj_ograniczenia), LayerVectorAttributeType.STRING);
        if (rodzOgrIn != null && !rodzOgrIn.isEmpty()) {
            // A null or empty rodzOgrIn adds no row.
            igo.addAttribute(RODZ_OGR_IN, rodzOgrIn, resources.getString(R.string.road_identification_d_ogranicz_inne_ograniczenia), LayerVectorAttributeType.STRING);
        }
        // A null wartOgr adds no row. Otherwise String.valueOf prints the float, so 50f appears as
        // "50.0".
        if (wartOgr != null) {
            igo.addAttribute(WART_OGR, String.valueOf(wartOgr), resources.getString(R.string.road_identification_d_ogranicz_wartosc_ograniczenia), LayerVectorAttributeType.STRING);
        }
        // Only the exact string "T" gives "Tak"; any other value, including null, gives "Nie".
        igo.addAttribute(TRWALE, "T".equals(trwale) ? "Tak" : "Nie", resources.getString(R.string.road_identification_d_ogranicz_ograniczenie_trwale), LayerVectorAttributeType.STRING);
        // The date rows follow the same test as the permanence row, so every "Nie" comes with both
        // DATA_OD and DATA_DO. For example, trwale "N" adds both dates, even when one of them is
        // null.
        if (!"T".equals(trwale)) {
            igo.addAttribute(DATA_OD, dataOd, resources.getString(R.string.road_identification_d_ogranicz_data_od), LayerVectorAttributeType.STRING);
            igo.addAttribute(DATA_DO, dataDo, resources.getString(R.string.road_identification_d_ogranicz_data_do), LayerVectorAttributeType.STRING);
        }

        return igo;
    }
}
