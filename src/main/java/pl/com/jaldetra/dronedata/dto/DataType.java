/*
 * Parcelable description of a data type with its code, name, description, id and three kind flags
 * for WMS, raster and planet stores.
 */
package pl.com.jaldetra.dronedata.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class DataType implements Parcelable {
    public boolean planetDataStore;
    public boolean rasterDataStore;
    public boolean wmsDataStore;
    public String dataTypeCd;
    public String dataTypeName;
    public String dataTypeDesc;
    public String id;

    public DataType() {
    }

    /**
     * Read order follows writeToParcel, not field declaration order: the three strings, then the
     * wms, raster and planet flags, then id.
     */
    protected DataType(Parcel in) {
        dataTypeCd = in.readString();
        dataTypeName = in.readString();
        dataTypeDesc = in.readString();
        // Each flag travels as one byte, and any nonzero byte reads as true.
        wmsDataStore = in.readByte() != 0;
        rasterDataStore = in.readByte() != 0;
        planetDataStore = in.readByte() != 0;
        id = in.readString();
    }

    public static final Creator<DataType> CREATOR = new Creator<DataType>() {
        @Override
        public DataType createFromParcel(Parcel in) {
            return new DataType(in);
        }

        @Override
        public DataType[] newArray(int size) {
            return new DataType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dataTypeCd);
        dest.writeString(dataTypeName);
        dest.writeString(dataTypeDesc);
        // Writes 1 for true and 0 for false, matching the nonzero test in the Parcel constructor.
        dest.writeByte((byte) (wmsDataStore ? 1 : 0));
        dest.writeByte((byte) (rasterDataStore ? 1 : 0));
        dest.writeByte((byte) (planetDataStore ? 1 : 0));
        dest.writeString(id);
    }
}
