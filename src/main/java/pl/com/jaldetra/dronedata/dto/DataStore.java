/*
 * Data store record that travels as JSON through Gson and between Android components as a
 * Parcelable. The Parcel constructor reads values in exactly the order writeToParcel writes them,
 * and it hands the Composition lists, DataType and DroneDataStore to their own CREATOR or
 * writeToParcel. The five Object-typed fields are never written, so a copy rebuilt from a Parcel
 * has them null.
 */
package pl.com.jaldetra.dronedata.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataStore implements Parcelable {
    public int dataStoreId;
    public String dataStoreName;
    public String dataStoreDesc;
    public int resolution;
    public String createDate;
    public String insertDate;
    public String geometry;
    public String status;
    public int areaId;
    public DataType dataType;
    /**
     * Two separate Composition lists, composition and compositions, are kept and parceled
     * independently.
     */
    public List<Composition> composition;
    public DroneDataStore droneDataStore;
    public List<Composition> compositions;
    public Object publicFl;
    public Object has3d;
    public Object hasChm;
    public Object wmsDataStore;
    public Object rasterDataStore;
    public String dataTypeCd;
    public String statusCd;
    /**
     * Gson matches these dotted names as literal top-level JSON keys, not as nested objects.
     */
    @SerializedName("ds.create_date")
    public String dsCreateDate;
    @SerializedName("ds.insert_date")
    public String dsInsertDate;
    @SerializedName("ds.datastore_desc")
    public String dsDatastoreDesc;
    public String id;

    public DataStore() {
    }

    /**
     * Any change to this read order must be mirrored in writeToParcel, or every following value is
     * read into the wrong field.
     */
    protected DataStore(Parcel in) {
        dataStoreId = in.readInt();
        dataStoreName = in.readString();
        dataStoreDesc = in.readString();
        resolution = in.readInt();
        createDate = in.readString();
        insertDate = in.readString();
        geometry = in.readString();
        status = in.readString();
        areaId = in.readInt();
        // A list written as null comes back as null rather than empty.
        composition = in.createTypedArrayList(Composition.CREATOR);
        compositions = in.createTypedArrayList(Composition.CREATOR);
        statusCd = in.readString();
        dsCreateDate = in.readString();
        dsInsertDate = in.readString();
        dsDatastoreDesc = in.readString();
        dataTypeCd = in.readString();
        id = in.readString();
        // The class loader of the nested type lets Parcel find its CREATOR; a null written value
        // reads back as null.
        dataType = in.readParcelable(DataType.class.getClassLoader());
        droneDataStore = in.readParcelable(DroneDataStore.class.getClassLoader());
    }

    public static final Creator<DataStore> CREATOR = new Creator<DataStore>() {
        @Override
        public DataStore createFromParcel(Parcel in) {
            return new DataStore(in);
        }

        @Override
        public DataStore[] newArray(int size) {
            return new DataStore[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dataStoreId);
        dest.writeString(dataStoreName);
        dest.writeString(dataStoreDesc);
        dest.writeInt(resolution);
        dest.writeString(createDate);
        dest.writeString(insertDate);
        dest.writeString(geometry);
        dest.writeString(status);
        dest.writeInt(areaId);
        dest.writeTypedList(composition);
        dest.writeTypedList(compositions);
        dest.writeString(statusCd);
        dest.writeString(dsCreateDate);
        dest.writeString(dsInsertDate);
        dest.writeString(dsDatastoreDesc);
        dest.writeString(dataTypeCd);
        dest.writeString(id);
        // The flags are passed down unchanged to the nested Parcelables.
        dest.writeParcelable(dataType, flags);
        dest.writeParcelable(droneDataStore, flags);
    }
}
