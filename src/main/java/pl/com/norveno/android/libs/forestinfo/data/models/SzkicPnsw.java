/*
 * Maps one row of szkic_pnsw to an ORMLite entity and also carries an in-memory list of
 * GSketchSpeciesSparea entries that is not a column. Callers fill that list one item at a time
 * through addGSketchSpeciesSparea. They can then render it as a single comma-separated line with
 * getgSketchSpeciesSpareaString. copyOf duplicates only the six persisted columns, so a copy
 * starts with no list.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation maps this class to TABLE_NAME. DAO operations therefore go to that table, which
 * hand-written queries can also name through TABLE_NAME.
 */
@DatabaseTable(tableName = SzkicPnsw.TABLE_NAME)
public class SzkicPnsw {

    public static final String TABLE_NAME = "szkic_pnsw";
    public static final String ID_SZKIC = "id_szkic";
    public static final String PNSW_NR = "pnsw_nr";
    public static final String ID_OB = "id_ob";
    public static final String KOD_PNSW = "kod_pnsw";
    public static final String POW = "pow";
    public static final String STATUS = "status";

    @DatabaseField(columnName = ID_SZKIC)
    private Integer idSzkic;
    @DatabaseField(columnName = PNSW_NR)
    private Integer pnswNr;
    @DatabaseField(columnName = ID_OB)
    private Integer idOb;
    @DatabaseField(columnName = KOD_PNSW)
    private String kodPnsw;
    @DatabaseField(columnName = POW)
    private Float pow;
    @DatabaseField(columnName = STATUS)
    private String status;
    /**
     * This field has no DatabaseField annotation, so ORMLite neither writes nor reads it. It stays
     * null until the first add, and the getter hands out this same list object rather than a copy.
     */
    private List<GSketchSpeciesSparea> gSketchSpeciesSparea;

    public List<GSketchSpeciesSparea> getgSketchSpeciesSparea() {
        return gSketchSpeciesSparea;
    }
    
    public void addGSketchSpeciesSparea(GSketchSpeciesSparea gSketchSpeciesSparea) {
        // The list is created lazily, so a row that never gets a species entry keeps a null list,
        // which the string method reports as null rather than as an empty string.
        if (this.gSketchSpeciesSparea == null) {
            this.gSketchSpeciesSparea = new ArrayList<GSketchSpeciesSparea>();
        }
        this.gSketchSpeciesSparea.add(gSketchSpeciesSparea);
    }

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

    public Integer getPnswNr() {
        return pnswNr;
    }

    public void setPnswNr(Integer pnswNr) {
        this.pnswNr = pnswNr;
    }

    public String getKodPnsw() {
        return kodPnsw;
    }

    public void setKodPnsw(String kodPnsw) {
        this.kodPnsw = kodPnsw;
    }

    public Float getPow() {
        return pow;
    }

    public void setPow(Float pow) {
        this.pow = pow;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Copies the column values field by field, so the copy shares the same Integer, Float and
     * String objects as the source. The species list is not carried over.
     */
    public static SzkicPnsw copyOf(SzkicPnsw toCopy) {
        SzkicPnsw copy = new SzkicPnsw();
        copy.setIdOb(toCopy.getIdOb());
        copy.setIdSzkic(toCopy.getIdSzkic());
        copy.setPnswNr(toCopy.getPnswNr());
        copy.setKodPnsw(toCopy.getKodPnsw());
        copy.setPow(toCopy.getPow());
        copy.setStatus(toCopy.getStatus());
        return copy;
    }


    /**
     * Builds one string from the species entries. Each entry shows its species code, followed by a
     * dash and the age only when the age is non-null and above zero, and entries are joined by a
     * comma and a space. For example, entries (X, 40) and (Y, null) give "X-40, Y", and an age of
     * 0 is left out just as null is.
     */
    public String getgSketchSpeciesSpareaString() {
        if (getgSketchSpeciesSparea() == null)
            return null;

        StringBuilder stringBuilder = new StringBuilder();
        for (GSketchSpeciesSparea gSketchSpeciesSparea : getgSketchSpeciesSparea()) {
            stringBuilder.append(gSketchSpeciesSparea.getSpeciesCd());
            if (gSketchSpeciesSparea.getSpAge() != null && gSketchSpeciesSparea.getSpAge() > 0) {
                stringBuilder.append('-');
                stringBuilder.append(gSketchSpeciesSparea.getSpAge());
            }
            stringBuilder.append(", ");
        }
        // Drops the comma and space after the last entry. This needs at least one entry, which
        // holds whenever the list was filled only through addGSketchSpeciesSparea.
        stringBuilder.setLength(stringBuilder.length()-2);
        return stringBuilder.toString();
    }
}
