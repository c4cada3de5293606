/*
 * Maps one row of szkic_pkt to an ORMLite entity with four nullable columns, each reached through
 * a getter and setter, and with the column names kept in public constants for use in queries. No
 * field is the id column. kod_ob and opis_ob are read as text here, while SzkicPol maps columns of
 * the same names as integers.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SzkicPkt.TABLE_NAME)
public class SzkicPkt {
    public static final String TABLE_NAME = "szkic_pkt";
    public static final String ID_OB = "id_ob";
    public static final String KOD_OB = "kod_ob";
    public static final String ID_SZKIC = "id_szkic";
    public static final String OPIS_OB = "opis_ob";
    @DatabaseField(columnName = ID_OB)
    private Integer idOb;
    @DatabaseField(columnName = KOD_OB)
    private String kodOb;
    @DatabaseField(columnName = ID_SZKIC)
    private Integer idSzkic;
    @DatabaseField(columnName = OPIS_OB)
    private String opisOb;

    public Integer getIdOb() {
        return idOb;
    }

    public void setIdOb(Integer idOb) {
        this.idOb = idOb;
    }

    public String getKodOb() {
        return kodOb;
    }

    public void setKodOb(String kodOb) {
        this.kodOb = kodOb;
    }

    public Integer getIdSzkic() {
        return idSzkic;
    }

    public void setIdSzkic(Integer idSzkic) {
        this.idSzkic = idSzkic;
    }

    public String getOpisOb() {
        return opisOb;
    }

    public void setOpisOb(String opisOb) {
        this.opisOb = opisOb;
    }
}
