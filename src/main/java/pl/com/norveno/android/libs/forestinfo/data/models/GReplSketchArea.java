/*
 * Maps rows of the g_repl_sketch_area table through ORMLite, with a plain getter and setter for
 * each column. The only logic is in getFancing, which turns the stored fancing flag into display
 * text while the setter stores values unchanged. The class is not Parcelable and has no id field.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The table name is taken from TABLE_NAME, so the constant and the ORMLite mapping cannot drift
 * apart.
 */
@DatabaseTable(tableName = GReplSketchArea.TABLE_NAME)
public class GReplSketchArea {

    public static final String TABLE_NAME = "g_repl_sketch_area";

    public static final String FOREST_SKETCH_ID = "forest_sketch_id";
    public static final String SKETCH_OBJECT_ID = "sketch_object_id";
    public static final String OBJECT_TYPE = "object_type";
    public static final String SKETCH_OBJ_CD = "sketch_obj_cd";
    public static final String SPECIES_CD = "species_cd";
    public static final String REPL_AREA = "repl_area";
    public static final String AREA_TREE_NUM = "area_tree_num";
    public static final String TOTAL_TREE_NUM = "total_tree_num";
    public static final String MAT_SPACING = "mat_spacing";
    public static final String MIXTURE_CD = "mixture_cd";
    public static final String FANCING = "fancing";
    public static final String SEEDLING_COUNT = "seedling_count";
    public static final String TREE_AGE = "tree_age";

    /**
     * Declared Integer here but Long in GForestSketch, so comparing the two ids needs an explicit
     * conversion, since Integer.equals(Long) is always false.
     */
    @DatabaseField(columnName = FOREST_SKETCH_ID )
    private Integer forestSketchId;

    @DatabaseField(columnName = SKETCH_OBJECT_ID )
    private Integer sketchObjectId;

    @DatabaseField(columnName = OBJECT_TYPE )
    private Integer objectType;

    @DatabaseField(columnName = SKETCH_OBJ_CD )
    private String sketchObjCd;

    @DatabaseField(columnName = SPECIES_CD )
    private String speciesCd;

    @DatabaseField(columnName = REPL_AREA )
    private Float replArea;

    @DatabaseField(columnName = AREA_TREE_NUM )
    private Integer areaTreeNum;

    @DatabaseField(columnName = TOTAL_TREE_NUM )
    private Integer totalTreeNum;

    @DatabaseField(columnName = MAT_SPACING )
    private String matSpacing;

    @DatabaseField(columnName = MIXTURE_CD )
    private String mixtureCd;

    /**
     * Holds the raw stored flag; the getter returns a translated form for known letters.
     */
    @DatabaseField(columnName = FANCING )
    private String fancing;

    @DatabaseField(columnName = SEEDLING_COUNT )
    private Float seedlingCount;

    @DatabaseField(columnName = TREE_AGE )
    private Integer treeAge;

    /**
     * Kept so ORMLite can create instances when it reads rows.
     */
    public GReplSketchArea() {
    }

    public Integer getForestSketchId() {
        return forestSketchId;
    }

    public void setForestSketchId(Integer forestSketchId) {
        this.forestSketchId = forestSketchId;
    }

    public Integer getSketchObjectId() {
        return sketchObjectId;
    }

    public void setSketchObjectId(Integer sketchObjectId) {
        this.sketchObjectId = sketchObjectId;
    }

    public Integer getObjectType() {
        return objectType;
    }

    public void setObjectType(Integer objectType) {
        this.objectType = objectType;
    }

    public String getSketchObjCd() {
        return sketchObjCd;
    }

    public void setSketchObjCd(String sketchObjCd) {
        this.sketchObjCd = sketchObjCd;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    public Float getReplArea() {
        return replArea;
    }

    public void setReplArea(Float replArea) {
        this.replArea = replArea;
    }

    public Integer getAreaTreeNum() {
        return areaTreeNum;
    }

    public void setAreaTreeNum(Integer areaTreeNum) {
        this.areaTreeNum = areaTreeNum;
    }

    public Integer getTotalTreeNum() {
        return totalTreeNum;
    }

    public void setTotalTreeNum(Integer totalTreeNum) {
        this.totalTreeNum = totalTreeNum;
    }

    public String getMatSpacing() {
        return matSpacing;
    }

    public void setMatSpacing(String matSpacing) {
        this.matSpacing = matSpacing;
    }

    public String getMixtureCd() {
        return mixtureCd;
    }

    public void setMixtureCd(String mixtureCd) {
        this.mixtureCd = mixtureCd;
    }

    /**
     * Lower-cases the stored value and maps "f" or "n" to "Nie" and "t" to "Tak", so "T" gives
     * "Tak". Any other value, such as "x" or "true", is returned unchanged, and null stays null.
     * Passing the result back into setFancing stores the display text rather than the original
     * letter.
     */
    public String getFancing() {
        String ret = fancing;
        if(fancing != null){
            if ("f".equals(fancing.toLowerCase()) || "n".equals(this.fancing.toLowerCase())){
                ret = "Nie";
            } else if("t".equals(this.fancing.toLowerCase())) {
                ret = "Tak";
            }
        }
        return ret;
    }

    /**
     * Stores the argument as given, with no conversion to or from the display text that getFancing
     * returns.
     */
    public void setFancing(String fancing) {
        this.fancing = fancing;
    }

    public Float getSeedlingCount() {
        return seedlingCount;
    }

    public void setSeedlingCount(Float seedlingCount) {
        this.seedlingCount = seedlingCount;
    }

    public Integer getTreeAge() {
        return treeAge;
    }

    public void setTreeAge(Integer treeAge) {
        this.treeAge = treeAge;
    }
}
