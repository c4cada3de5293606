/*
 * Maps one row of the g_forest_sketch table through ORMLite annotations and also implements
 * Parcelable, so the same object can be loaded from the database and passed through an Android
 * Parcel. The column-name constants feed both the @DatabaseField annotations and any query that
 * names columns, which keeps the two in step. The Parcel constructor and writeToParcel share a
 * fixed field order and a presence-byte convention for nullable numbers, so the two must always be
 * changed together. Two nested enums turn stored codes into constants: ControlType for a status
 * letter and Type for a sketch type code or a view type number.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The table name comes from TABLE_NAME, so changing that constant also changes the table ORMLite
 * maps.
 */
@DatabaseTable(tableName = GForestSketch.TABLE_NAME)
public class GForestSketch implements Parcelable {

    public static final String TABLE_NAME = "g_forest_sketch";

    /**
     * These values are the real column names used by the annotations below, so editing a value
     * renames the mapped column rather than just a Java identifier.
     */
    public static final String FOREST_SKETCH_ID = "forest_sketch_id";
    public static final String SKETCH_TYPE_CD = "sketch_type_cd";
    public static final String SKETCH_NAME = "sketch_name";
    public static final String SKETCH_COMMENT = "sketch_comment";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String PLAN_YEAR = "plan_year";
    public static final String USER_ID = "user_id";
    public static final String INSERT_DATE = "insert_date";
    public static final String UPDATE_DATE = "update_date";

    public static final String VALIDATE_STATUS = "validate_status";
    public static final String VALIDATE_USER_ID = "validate_user_id";
    public static final String VALIDATE_COMMENT = "validate_comment";
    public static final String APPROVE_STATUS = "approve_status";
    public static final String APPROVE_USER_ID = "approve_user_id";
    public static final String APPROVE_COMMENT = "approve_comment";

    public static final String DOCUMENT_PDF = "document_pdf";
    public static final String DOCUMENT_URL = "document_url";
    public static final String PAGE_SIZE_ID = "page_size_id";

    /**
     * None of the fields here is marked id or generatedId, so ORMLite sees this column as an
     * ordinary nullable Long like the others.
     */
    @DatabaseField(columnName = FOREST_SKETCH_ID )
    private Long forestSketchId;
    @DatabaseField(columnName = SKETCH_TYPE_CD )
    private String sketchTypeCd;
    @DatabaseField(columnName = SKETCH_NAME )
    private String sketchName;
    @DatabaseField(columnName = SKETCH_COMMENT )
    private String sketchComment;
    /**
     * The capitalised field name does not reach the database, because columnName fixes the column
     * as arodes_int_num.
     */
    @DatabaseField(columnName = ARODES_INT_NUM )
    private Integer ArodesIntNum;
    @DatabaseField(columnName = PLAN_YEAR )
    private Integer planYear;
    @DatabaseField(columnName = USER_ID )
    private String userId;
    /**
     * Dates are kept as raw Strings with no format applied by ORMLite, unlike RnZestOdb, whose
     * Date fields use DATE_STRING with a fixed pattern.
     */
    @DatabaseField(columnName = INSERT_DATE )
    private String insertDate;
    @DatabaseField(columnName = UPDATE_DATE )
    private String updateDate;

    @DatabaseField(columnName = VALIDATE_STATUS )
    private String validateStatus;
    @DatabaseField(columnName = VALIDATE_USER_ID )
    private String validateUserId;
    @DatabaseField(columnName = VALIDATE_COMMENT )
    private String validateComment;
    @DatabaseField(columnName = APPROVE_STATUS )
    private String approveStatus;
    @DatabaseField(columnName = APPROVE_USER_ID )
    private String approveUserId;
    @DatabaseField(columnName = APPROVE_COMMENT )
    private String approveComment;

    /**
     * Stored as a BYTE_ARRAY column, and writeToParcel also copies the whole array into the
     * Parcel, so a large document makes the parcelled object just as large.
     */
    @DatabaseField(columnName = DOCUMENT_PDF, dataType = DataType.BYTE_ARRAY)
    private byte[] documentPdf;

    @DatabaseField(columnName = DOCUMENT_URL )
    private String documentUrl;

    @DatabaseField(columnName = PAGE_SIZE_ID )
    private Integer pageSizeId;




    /**
     * Each constant pairs a one-letter status code with display text, and the constructor takes
     * them in the order code then name.
     */
    public enum ControlType {
        TO_CONTROL("C", "do kontroli"),
        TO_APPROVE("P", "do zatwierdzenia"),
        APPROVED("A", "zatwierdzony"),
        REJECTED("R", "odrzucony"),
        IN_PREPARATION("I", "roboczy"),
        CANCELED("D", "anulowany");


        /**
         * This public field holds the display text and is separate from Enum.name(), so
         * TO_APPROVE.name gives the label while TO_APPROVE.name() gives "TO_APPROVE".
         */
        public final String name;
        public final String code;

        ControlType(String code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * Scans all constants and compares codes ignoring case, so "a" and "A" both give APPROVED.
         * An unknown code or null returns null instead of throwing, because equalsIgnoreCase(null)
         * is false for every constant.
         */
        public static ControlType valueByCode(String code) {
            for (ControlType type : ControlType.values()) {
                if (type.code.equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Each constant carries an Integer view type and a one-letter type code, and the three finders
     * below look a constant up by either of these or by its name.
     */
    public enum Type {
        ZREBOWY(1, "z"),
        ODNOWIENIOWY(2, "o");

        public final Integer viewType;
        public final String typeCd;
        Type(Integer viewType, String typeCd){
            this.viewType = viewType;
            this.typeCd = typeCd;
        }

        /**
         * Matches typeCd ignoring case, so "O" gives ODNOWIENIOWY. Unlike ControlType.valueByCode,
         * a miss, including null, throws IllegalArgumentException rather than returning null.
         */
        public static Type findByTypeCode(String typeCode){
            for (Type type : Type.values()){
                if (type.typeCd.equalsIgnoreCase(typeCode)){
                    return type;
                }
            }
            throw new IllegalArgumentException("No such type: " + typeCode);
        }

        /**
         * Compares against toString(), which this enum does not override and so returns the
         * constant name; "zrebowy" therefore gives ZREBOWY.
         */
        public static Type findByName(String typeName){
            for (Type type : Type.values()){
                if (type.toString().equalsIgnoreCase(typeName)){
                    return type;
                }
            }
            throw new IllegalArgumentException("No such type: " + typeName);
        }

        /**
         * The int argument is autoboxed for Integer.equals, so 2 gives ODNOWIENIOWY, while 3 or 0
         * throws IllegalArgumentException.
         */
        public static Type findByViewCode(int typeViewCode){
            for (Type type : Type.values()){
                if (type.viewType.equals(typeViewCode)){
                    return type;
                }
            }
            throw new IllegalArgumentException("No such view type: " + typeViewCode);
        }
    }

    /**
     * ORMLite creates rows through a no-argument constructor, so this one must stay once other
     * constructors exist.
     */
    public GForestSketch() {
    }

    public Long getForestSketchId() {
        return forestSketchId;
    }

    public void setForestSketchId(Long forestSketchId) {
        this.forestSketchId = forestSketchId;
    }

    public String getSketchTypeCd() {
        return sketchTypeCd;
    }

    public void setSketchTypeCd(String sketchTypeCd) {
        this.sketchTypeCd = sketchTypeCd;
    }

    public String getSketchName() {
        return sketchName;
    }

    public void setSketchName(String sketchName) {
        this.sketchName = sketchName;
    }

    public String getSketchComment() {
        return sketchComment;
    }

    public void setSketchComment(String sketchComment) {
        this.sketchComment = sketchComment;
    }

    public Integer getArodesIntNum() {
        return ArodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        ArodesIntNum = arodesIntNum;
    }

    public Integer getPlanYear() {
        return planYear;
    }

    public void setPlanYear(Integer planYear) {
        this.planYear = planYear;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getValidateStatus() {
        return validateStatus;
    }

    public void setValidateStatus(String validateStatus) {
        this.validateStatus = validateStatus;
    }

    public String getValidateUserId() {
        return validateUserId;
    }

    public void setValidateUserId(String validateUserId) {
        this.validateUserId = validateUserId;
    }

    public String getValidateComment() {
        return validateComment;
    }

    public void setValidateComment(String validateComment) {
        this.validateComment = validateComment;
    }

    public String getApproveStatus() {
        return approveStatus;
    }

    public void setApproveStatus(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public String getApproveUserId() {
        return approveUserId;
    }

    public void setApproveUserId(String approveUserId) {
        this.approveUserId = approveUserId;
    }

    public String getApproveComment() {
        return approveComment;
    }

    public void setApproveComment(String approveComment) {
        this.approveComment = approveComment;
    }

    public byte[] getDocumentPdf() {
        return documentPdf;
    }

    public void setDocumentPdf(byte[] documentPdf) {
        this.documentPdf = documentPdf;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public Integer getPageSizeId() {
        return pageSizeId;
    }

    public void setPageSizeId(Integer pageSizeId) {
        this.pageSizeId = pageSizeId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every later
     * read onto the wrong bytes.
     */
    protected GForestSketch(Parcel in) {
        // A leading 0 byte means the Long was null and nothing else was written for it; any other
        // value means the long follows.
        if (in.readByte() == 0) {
            forestSketchId = null;
        } else {
            forestSketchId = in.readLong();
        }
        sketchTypeCd = in.readString();
        sketchName = in.readString();
        sketchComment = in.readString();
        if (in.readByte() == 0) {
            ArodesIntNum = null;
        } else {
            ArodesIntNum = in.readInt();
        }
        if (in.readByte() == 0) {
            planYear = null;
        } else {
            planYear = in.readInt();
        }
        userId = in.readString();
        insertDate = in.readString();
        updateDate = in.readString();
        validateStatus = in.readString();
        validateUserId = in.readString();
        validateComment = in.readString();
        approveStatus = in.readString();
        approveUserId = in.readString();
        approveComment = in.readString();
        // createByteArray reads the length-prefixed form that writeByteArray writes, so a null
        // array comes back as null.
        documentPdf = in.createByteArray();
        documentUrl = in.readString();
        if (in.readByte() == 0) {
            pageSizeId = null;
        } else {
            pageSizeId = in.readInt();
        }
    }

    /**
     * The flags argument is not used; the layout is the same for every call.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Example: forestSketchId 42 writes byte 1 and then long 42, while null writes only byte
        // 0, which the Parcel constructor reads back as null.
        if (forestSketchId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(forestSketchId);
        }
        // writeString and readString handle null Strings themselves, so unlike the boxed numbers
        // these fields need no presence byte.
        dest.writeString(sketchTypeCd);
        dest.writeString(sketchName);
        dest.writeString(sketchComment);
        if (ArodesIntNum == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(ArodesIntNum);
        }
        if (planYear == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(planYear);
        }
        dest.writeString(userId);
        dest.writeString(insertDate);
        dest.writeString(updateDate);
        dest.writeString(validateStatus);
        dest.writeString(validateUserId);
        dest.writeString(validateComment);
        dest.writeString(approveStatus);
        dest.writeString(approveUserId);
        dest.writeString(approveComment);
        dest.writeByteArray(documentPdf);
        dest.writeString(documentUrl);
        if (pageSizeId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(pageSizeId);
        }
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild objects from a Parcel; newArray only
     * allocates a null-filled array of the requested size.
     */
    public static final Creator<GForestSketch> CREATOR = new Creator<GForestSketch>() {
        @Override
        public GForestSketch createFromParcel(Parcel in) {
            return new GForestSketch(in);
        }

        @Override
        public GForestSketch[] newArray(int size) {
            return new GForestSketch[size];
        }
    };
}
