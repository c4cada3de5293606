/*
 * Holds a stock record and its SubStock entries, and is Parcelable so it can travel in an Intent
 * or Bundle. writeToParcel and the Parcel constructor must keep the same field order: id, plan,
 * planType, groupOfActivities, then the typed SubStock list.
 */
package pl.com.jalrovia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Stock implements Parcelable {
    final long id;
    String plan;
    String planType;
    String groupOfActivities;
    ArrayList<SubStock> subStock;

    public static final Parcelable.Creator<Stock> CREATOR = new Parcelable.Creator<Stock>() {
        public Stock createFromParcel(Parcel in) {
            return new Stock(in);
        }

        public Stock[] newArray(int size) {
            return new Stock[size];
        }
    };

    public Stock(long _id, String _plan, String _planType, String _groupOfActivities,
          ArrayList<SubStock> _subStock) {
        id = _id;
        plan = _plan;
        planType = _planType;
        groupOfActivities = _groupOfActivities;
        subStock = _subStock;
    }

    private Stock(Parcel in) {
        id = in.readLong();
        plan = in.readString();
        planType = in.readString();
        groupOfActivities = in.readString();
        // readTypedList fills an existing list, so one is created first.
        subStock = new ArrayList<>();
        in.readTypedList(subStock, SubStock.CREATOR);
    }

    /**
     * Returns the held list itself, so changes made through it show up in this Stock.
     */
    ArrayList<SubStock> getSubStock() {
        return subStock;
    }

    public String toString() {
        // The ID is what appears when a Stock is placed in an ArrayAdapter or printed.
        return String.valueOf(id);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(plan);
        dest.writeString(planType);
        dest.writeString(groupOfActivities);
        dest.writeTypedList(subStock);

    }

    public int describeContents() {
        return 0;
    }
}
