/*
 * Holds one row of the g_droga table. The descriptive columns are final public fields set once by
 * the constructor, and two mutable values are filled in later through the RoadKilometrage setters.
 * Code that sees only RoadKilometrage can read the raw geometry string and then record a
 * kilometrage value and its coordinate on the same instance.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import com.vividsolutions.jts.geom.Coordinate;

public class GDroga implements RoadKilometrage {
    public static final String TABLE_NAME = "g_droga";
    public static final String PK_UID = "pk_uid";
    public static final String WLASNOSC = "wlasnosc";
    public static final String SZER_J = "szer_j";
    public static final String KM_GLOBAL = "km_global";
    public static final String GEOMETRY = "geometry";

    /**
     * Several constant names differ from their column strings, for example RODZAJ is "rodz_dr" and
     * MATERIAL is "mat_naw", so match query columns by value, not by constant name.
     */
    public static final String NR_DROGI = "nr_drogi";
    public static final String RODZAJ = "rodz_dr";
    public static final String STAN = "stan";
    public static final String MATERIAL = "mat_naw";
    public static final String OGRANICZENIE = "rodz_ogr";
    public static final String OGRANICZENIE_WART = "wart_ogr";

    public final String wlasnosc;
    public final Double szerJ;
    public final Integer kmGlobal;
    /**
     * Kept as the raw string taken from the row, and this class never parses it.
     */
    public final String geometry;


    public final String nrDrogi;
    public final String rodzaj;
    public final String stan;
    public final String material;
    public final String ograniczenie;
    public final String ograniczenieWart;
    public final String pkUid;

    /**
     * Kilometrz punktu na drodze
     */
    private float kilometraz;
    /**
     * Wspolrzedne punktu na drodze gdzie jest kilometrz
     */
    private Coordinate wspolrzedneKilometrazu;

    public GDroga(String wlasnosc, Double szerJ, Integer kmGlobal, String geometry, String nrDrogi, String rodzaj, String stan, String material, String ograniczenie, String ograniczenieWart, String pkUid) {
        this.wlasnosc = wlasnosc;
        this.szerJ = szerJ;
        this.kmGlobal = kmGlobal;
        this.geometry = geometry;
        this.nrDrogi = nrDrogi;
        this.rodzaj = rodzaj;
        this.stan = stan;
        this.material = material;
        this.ograniczenie = ograniczenie;
        this.ograniczenieWart = ograniczenieWart;
        this.pkUid = pkUid;
    }

    public String getWlasnosc() {
        return wlasnosc;
    }

    public Double getSzerJ() {
        return szerJ;
    }

    @Override
    public String getGeometry() {
        return geometry;
    }

    /**
     * Returns 0.0f until setKilometraz is called, because the primitive field has no initializer,
     * so 0 cannot be told apart from an unset value.
     */
    public float getKilometraz() {
        return kilometraz;
    }

    @Override
    public void setKilometraz(float kilometraz) {
        this.kilometraz = kilometraz;
    }

    /**
     * Returns null until setWspolrzedneKilometrazu is called.
     */
    public Coordinate getWspolrzedneKilometrazu() {
        return wspolrzedneKilometrazu;
    }

    @Override
    public void setWspolrzedneKilometrazu(Coordinate wspolrzedneKilometrazu) {
        this.wspolrzedneKilometrazu = wspolrzedneKilometrazu;
    }

    public Integer getKmGlobal() {
        return kmGlobal;
    }
}
