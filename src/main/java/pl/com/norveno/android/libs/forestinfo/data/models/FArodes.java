/*
 * Maps one row of the f_arodes table through ORMLite annotations, keyed by arodes_int_num, and
 * lets the same object travel between Android components as a Parcelable. ORMLite builds instances
 * with the no-argument constructor and fills the annotated fields. The Parcel constructor and
 * writeToParcel must handle the six fields in one identical order, with a presence byte before
 * each Integer. getShortAddressForest turns the fixed-width addressForest string into a
 * dash-joined label.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodes.TABLE_NAME)
public class FArodes
        implements Parcelable {

    public static final String TABLE_NAME = "f_arodes";
    public static final String ARODES_TYP_CD = "arodes_typ_cd";
    public static final String FEATURE_ID = "feature_id";
    public static final String FILTER_FL = "filter_fl";
    public static final String ADRESS_FOREST = "adress_forest";
    public static final String ORDER_KEY = "order_key";
    public static final String ID = "arodes_int_num";
    public static final String GEOM_TABLE = "wydz_pol";
    public static final String GEOM_KEY_COLUMN = "id_adres";


    /**
     * Primary key for ORMLite (id = true), so DAO lookups by id use this column. It is exposed
     * through getId and setId rather than a getter named after the field.
     */
    @DatabaseField(canBeNull = false, columnName = ID, id = true)
    private Integer arodesIntNum;

    @DatabaseField(columnName = ADRESS_FOREST)
    private String addressForest;

    @DatabaseField(columnName = ARODES_TYP_CD)
    private String arodesTypeCd;

    @DatabaseField(columnName = ORDER_KEY)
    private String orderKey;

    @DatabaseField(columnName = FEATURE_ID)
    private Integer featureId;

    @DatabaseField(columnName = FILTER_FL)
    private String filterFl;


    /**
     * ORMLite needs this no-argument constructor to create an instance before it fills the fields.
     */
    public FArodes() {
    }

    public Integer getId(){
        return arodesIntNum;
    }

    public void setId(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }

    public String getArodesTypeCd() {
        return arodesTypeCd;
    }

    public void setArodesTypeCd(String arodesTypeCd) {
        this.arodesTypeCd = arodesTypeCd;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public Integer getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Integer featureId) {
        this.featureId = featureId;
    }

    public String getFilterFl() {
        return filterFl;
    }

    public void setFilterFl(String filterFl) {
        this.filterFl = filterFl;
    }

    // Builds a short form of the forest address from its fixed-position segments;
    // the last segment is appended only when it is not "00".
    public String getShortAddressForest() {
        // addressForest must be non-null and at least 25 characters long, or substring throws. The
        // characters at indexes 10, 17 and 22 fall between the slices and are dropped. For
        // example, slices that trim to "01", "123", "a" and "00" give "01-123-a", while a last
        // slice of "05" gives "01-123-a-05".
        String local = addressForest.substring(8, 10).trim();
        String subregional = addressForest.substring(11, 17).trim();
        String land = addressForest.substring(18, 22).trim();
        String char_index = addressForest.substring(23, 25).trim();
        String result;

        result = local + "-" + subregional + "-" + land;

        if (!char_index.equals("00")) {
            result += "-" + char_index;
        }
        return result;
    }


    /**
     * Reads in exactly the order writeToParcel writes. A leading byte of 0 stands for a null
     * Integer, since writeInt cannot carry null; any other byte means an int follows.
     */
    protected FArodes(Parcel in) {
        if (in.readByte() == 0) {
            arodesIntNum = null;
        } else {
            arodesIntNum = in.readInt();
        }
        addressForest = in.readString();
        arodesTypeCd = in.readString();
        orderKey = in.readString();
        if (in.readByte() == 0) {
            featureId = null;
        } else {
            featureId = in.readInt();
        }
        filterFl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (arodesIntNum == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(arodesIntNum);
        }
        dest.writeString(addressForest);
        dest.writeString(arodesTypeCd);
        dest.writeString(orderKey);
        if (featureId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(featureId);
        }
        dest.writeString(filterFl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this factory to rebuild FArodes objects and arrays from a Parcel; it delegates
     * to the protected Parcel constructor.
     */
    public static final Creator<FArodes> CREATOR = new Creator<FArodes>() {
        @Override
        public FArodes createFromParcel(Parcel in) {
            return new FArodes(in);
        }

        @Override
        public FArodes[] newArray(int size) {
            return new FArodes[size];
        }
    };
}
