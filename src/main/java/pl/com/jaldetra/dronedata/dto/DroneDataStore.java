/*
 * Parcelable set of drone flight details for a data store: image count, image size, drone code and
 * flight height, passed inside DataStore's Parcel.
 */
package pl.com.jaldetra.dronedata.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class DroneDataStore implements Parcelable {
    public int droneDataStoreId;
    public int imageCount;
    public int imageWidth;
    public int imageHeight;
    public String droneCd;
    /**
     * Whole number here, while ExportConfig keeps flight height as a float.
     */
    public int flightHeight;

    public DroneDataStore() {
    }

    /**
     * Five ints and one string are read in the same order writeToParcel writes them; reordering
     * one side shifts every later value.
     */
    protected DroneDataStore(Parcel in) {
        droneDataStoreId = in.readInt();
        imageCount = in.readInt();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        // writeString and readString carry a null droneCd through as null.
        droneCd = in.readString();
        flightHeight = in.readInt();
    }

    public static final Creator<DroneDataStore> CREATOR = new Creator<DroneDataStore>() {
        @Override
        public DroneDataStore createFromParcel(Parcel in) {
            return new DroneDataStore(in);
        }

        @Override
        public DroneDataStore[] newArray(int size) {
            return new DroneDataStore[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(droneDataStoreId);
        dest.writeInt(imageCount);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeString(droneCd);
        dest.writeInt(flightHeight);
    }
}
