/*
 * Maps one row of szkic_pol to an ORMLite entity whose five columns, including opis_ob and
 * geometry, are all read and written as Integer values through plain getters and setters. The
 * column constants share the names id_ob, kod_ob, id_szkic and opis_ob with SzkicPkt. Here kod_ob
 * and opis_ob are integers while SzkicPkt maps them as text, so values from one class need
 * converting before they go into the other's setters.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SzkicPol.TABLE_NAME)
public class SzkicPol {
    public static final String TABLE_NAME = "szkic_pol";
    public static final String ID_OB = "id_ob";
    public static final String KOD_OB = "kod_ob";
    public static final String ID_SZKIC = "id_szkic";
    public static final String OPIS_OB = "opis_ob";
    public static final String GEOMETRY = "geometry";

    @DatabaseField(columnName = ID_OB)
    private Integer idOb;
    @DatabaseField(columnName = ID_SZKIC)
    private Integer idSzkic;
    @DatabaseField(columnName = KOD_OB)
    private Integer kodOb;
    @DatabaseField(columnName = OPIS_OB)
    private Integer opisOb;
    @DatabaseField(columnName = GEOMETRY)
    private Integer geometry;

    public Integer getIdOb() {
        return idOb;
    }

    public void setIdOb(Integer idOb) {
        this.idOb = idOb;
    }

    public Integer getIdSzkic() {
        return idSzkic;
    }

    public void setIdSzkic(Integer idSzkic) {
        this.idSzkic = idSzkic;
    }

    public Integer getKodOb() {
        return kodOb;
    }

    public void setKodOb(Integer kodOb) {
        this.kodOb = kodOb;
    }

    public Integer getOpisOb() {
        return opisOb;
    }

    public void setOpisOb(Integer opisOb) {
        this.opisOb = opisOb;
    }

    public Integer getGeometry() {
        return geometry;
    }

    public void setGeometry(Integer geometry) {
        this.geometry = geometry;
    }
}
