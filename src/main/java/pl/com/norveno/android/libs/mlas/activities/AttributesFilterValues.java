/*
 * Carries the values of one attribute filter between Android components as a Parcelable. Each
 * public constructor fills only its own part: a single value with a comparison sign, a list of
 * values, or a flag that asks for multimedia in the results. The other fields stay null or false.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order:
 * value, sign, list, then the flag. CREATOR rebuilds instances through that private constructor.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AttributesFilterValues implements Parcelable {

    /**
     * filter sign(lt,gt,less etc.)
     */
    String sign;

    /**
     * filter value(or())
     */
    String value;

    /**
     * Filter values
     */
    ArrayList<String> values;

    /**
     * if set to true multimedia will be returned as result
     */
    boolean getMultimedia;

    public AttributesFilterValues(String value, String sign) {
        super();
        this.value = value;
        this.sign = sign;
    }

    public AttributesFilterValues(ArrayList<String> attributesFilterValues) {
        super();
        this.values = attributesFilterValues;
    }

    public AttributesFilterValues(boolean getMultimedia) {
        super();
        this.getMultimedia = getMultimedia;
    }

    /**
     * @param attributesFilterValues Filter values
     */
    public void setAttributesFilterValues(ArrayList<String> attributesFilterValues) {
        this.values = attributesFilterValues;
    }

    /**
     * @param attributesFilterValue Single filter value
     */
    public void setAttributesFilterValue(String attributesFilterValue) {
        this.value = attributesFilterValue;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(sign);
        dest.writeStringList(values);
        // Parcel has no boolean write here, so the flag travels as a byte, 1 or 0, and is read
        // back as true for any value other than zero.
        dest.writeByte((byte) (getMultimedia ? 1 : 0));
    }

    private AttributesFilterValues(Parcel in) {
        value = in.readString();
        sign = in.readString();
        // The list is created before it is read. A list that was null when written therefore comes
        // back empty, not null.
        values = new ArrayList<>();
        in.readStringList(values);
        getMultimedia = in.readByte() != 0;
    }

    public static final Creator<AttributesFilterValues> CREATOR = new Creator<AttributesFilterValues>() {
        @Override
        public AttributesFilterValues createFromParcel(Parcel in) {
            return new AttributesFilterValues(in);
        }

        @Override
        public AttributesFilterValues[] newArray(int size) {
            return new AttributesFilterValues[size];
        }
    };
}
