/*
 * Holds one d_odcinek row plus three mutable values set after construction: kilometraz,
 * kilometrazSumaryczny and wspolrzedneKilometrazu. toIdentifiedGeometryObject shows idOdcinka,
 * nrNadl and kilometraz under fixed literal labels, using TABLE_NAME as the title and reading
 * nothing from Resources.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class DOdcinek implements RoadIdentifiableModel {

    //region Fields
    public static final String TABLE_NAME = "d_odcinek",
                               NR_DROGI = "nr_drogi",
                               PK_UID = "PK_UID",
                               DL_RZECZ = "dl_rzecz",
                               KM_GLOBAL = "km_global",
                               NR_NADL = "nr_nadl",
                               SIEC_DOCEL = "siec_docel",
                               ID_ODCINKA = "id_odcinka",
                               ZRODLO_K = "zrodlo_k",
                               GEOMETRY = "geometry",
                               DL = "dl";

    public final String nrDrogi;
    public final Integer pkUid;
    public final Long idOdcinka;
    public final String dlRzecz;
    public final Integer kmGlobal;
    public final Integer nrNadl;
    public final String siecDocel;
    public final String zrodloK;
    public final Integer dl;
    public final String geometry;

    /**
     * These three fields are not set by the constructor; they stay null until their setters are
     * called.
     */
    private Integer kilometraz;
    private Integer kilometrazSumaryczny;
    private Coordinate wspolrzedneKilometrazu;
    //endregion

    public DOdcinek(Integer pkUid, Long idOdcinka, Integer dl, String dlRzecz, Integer kmGlobal, String nrDrogi, String zrodloK, String siecDocel, Integer nrNadl, String geometry) {
        this.pkUid = pkUid;
        this.idOdcinka = idOdcinka;
        this.dl = dl;
        this.dlRzecz = dlRzecz;
        this.kmGlobal = kmGlobal;
        this.nrDrogi = nrDrogi;
        this.zrodloK = zrodloK;
        this.siecDocel = siecDocel;
        this.nrNadl = nrNadl;
        this.geometry = geometry;
    }

    public void setKilometraz(Integer kilometraz) {
        this.kilometraz = kilometraz;
    }

    public Integer getKilometraz() {
        return kilometraz;
    }

    public void setKilometrazSumaryczny(Integer kilometrazSumaryczny) {
        this.kilometrazSumaryczny = kilometrazSumaryczny;
    }

    public Integer getKilometrazSumaryczny() {
        return kilometrazSumaryczny;
    }

    public Coordinate getWspolrzedneKilometrazu() {
        return wspolrzedneKilometrazu;
    }

    public void setWspolrzedneKilometrazu(Coordinate wspolrzedneKilometrazu) {
        this.wspolrzedneKilometrazu = wspolrzedneKilometrazu;
    }

    /**
     * Uses only idOdcinka, nrNadl and kilometraz. The resources argument is ignored, and the
     * remaining columns and the two other mutable fields are not shown.
     */
    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject igo = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, TABLE_NAME, 2180, null, null, false, false);
        // String.valueOf turns a null boxed value into the text "null", so an unset idOdcinka or
        // nrNadl still adds a row.
        igo.addAttribute(ID_ODCINKA, String.valueOf(idOdcinka), "id odcinka", LayerVectorAttributeType.STRING);
        igo.addAttribute(NR_NADL, String.valueOf(nrNadl), "nadl", LayerVectorAttributeType.STRING);
        // The attribute name "KILOMETRAZ" is a literal and not a column constant. If setKilometraz
        // was never called, the value shown is "null".
        igo.addAttribute("KILOMETRAZ", String.valueOf(kilometraz), "kilometraz", LayerVectorAttributeType.STRING);

        return igo;
    }
}
