package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Last known position of a user of the fire positions service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserListItem implements Parcelable {

    private String user_name;
    private double latitude;
    private double longitude;
    private Date time;

    public UserListItem() {
    }

    protected UserListItem(Parcel in) {
        user_name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        long millis = in.readLong();
        time = millis < 0 ? null : new Date(millis);
    }

    public static final Creator<UserListItem> CREATOR = new Creator<UserListItem>() {
        @Override
        public UserListItem createFromParcel(Parcel in) {
            return new UserListItem(in);
        }

        @Override
        public UserListItem[] newArray(int size) {
            return new UserListItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(time == null ? -1 : time.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
