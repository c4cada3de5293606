/*
 * Describes one sort choice: a display label plus a column and direction. It is validated on
 * construction and turned into an ORDER BY fragment. It is Parcelable, so it can travel in a
 * Bundle or Intent.
 */
package pl.com.norveno.android.libs.commons.data;

import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class GeneralSort implements Parcelable {
    public final String visibleName;
    public final String column;
    public final String order; // ASC or DESC

    public GeneralSort(String visibleName, String column, String order) {
        if (StringUtils.isNullOrEmpty(column) || StringUtils.isNullOrEmpty(order)) {
            throw new IllegalArgumentException("Provide params");
        }
        // Checked case-insensitively but stored as given, so "desc" stays lower case in the ORDER
        // BY text.
        if (!"ASC".equalsIgnoreCase(order) && !"DESC".equalsIgnoreCase(order)) {
            throw new IllegalArgumentException("order should be ASC or DESC");
        }

        this.visibleName = visibleName;
        this.column = column;
        this.order = order;
    }

    /**
     * Reads the three strings in the order writeToParcel writes them and skips the constructor's
     * checks.
     */
    protected GeneralSort(Parcel in) {
        visibleName = in.readString();
        column = in.readString();
        order = in.readString();
    }

    public String getSortString() {
        // E.g. column "name" with order "ASC" gives " ORDER BY name ASC"; the empty branch is
        // reachable only for an object read from a parcel.
        if (!StringUtils.isNullOrEmpty(column)) {
            return " ORDER BY " + column + " " + order;
        } else {
            return "";
        }
    }

    public static final Creator<GeneralSort> CREATOR = new Creator<GeneralSort>() {
        @Override
        public GeneralSort createFromParcel(Parcel in) {
            return new GeneralSort(in);
        }

        @Override
        public GeneralSort[] newArray(int size) {
            return new GeneralSort[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.visibleName);
        dest.writeString(this.column);
        dest.writeString(this.order);
    }
}
