/*
 * Plain immutable holder for one row of d_wywoz: its column names and values. It does not
 * implement RoadIdentifiableModel, so it has no conversion to an IdentifiedGeometryObject.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

public class DWywoz {
    // TODO brak warstwy
    public static final String TABLE_NAME = "d_wywoz";

    public static final String ID_WYWOZU = "id_wywozu";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM = "km";
    public static final String NAZWA = "nazwa";
    public static final String MASA_PROC = "masa_proc";
    public static final String MASA_MAKS = "masa_maks";

    public final Integer idWywozu;
    public final Long idOdcinka;
    public final Integer km;
    public final String nazwa;
    public final Integer masaProc, masaMaks;

    /**
     * The parameters come in the order nazwa, masaProc, masaMaks, km, not the field order.
     * masaProc, masaMaks and km are all Integers, so a swapped argument would compile.
     */
    public DWywoz(Integer idWywozu, Long idOdcinka, String nazwa, Integer masaProc, Integer masaMaks, Integer km) {
        this.idWywozu = idWywozu;
        this.idOdcinka = idOdcinka;
        this.nazwa = nazwa;
        this.masaProc = masaProc;
        this.masaMaks = masaMaks;
        this.km = km;
    }
}
