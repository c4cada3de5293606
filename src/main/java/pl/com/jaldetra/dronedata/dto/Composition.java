/*
 * Parcelable holder of a composition's code, name, description and id, which DataStore writes and
 * reads in its typed lists.
 */
package pl.com.jaldetra.dronedata.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class Composition implements Parcelable {
    public String compositionCd;
    public String compositionName;
    public String compositionDesc;
    public String id;

    public Composition() {
    }

    /**
     * Reads the four strings in the same order writeToParcel writes them; changing one order
     * without the other shifts the values between fields.
     */
    protected Composition(Parcel in) {
        compositionCd = in.readString();
        compositionName = in.readString();
        compositionDesc = in.readString();
        id = in.readString();
    }

    public static final Creator<Composition> CREATOR = new Creator<Composition>() {
        @Override
        public Composition createFromParcel(Parcel in) {
            return new Composition(in);
        }

        @Override
        public Composition[] newArray(int size) {
            return new Composition[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because nothing special such as a file descriptor is carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(compositionCd);
        dest.writeString(compositionName);
        dest.writeString(compositionDesc);
        dest.writeString(id);
    }
}
