/*
 * Immutable pair of distance and bearing that can be passed in Android Parcels. writeToParcel
 * writes both as doubles, and CREATOR rebuilds the object through the Parcel constructor.
 */
package pl.com.norveno.android.geo;

import android.os.Parcel;
import android.os.Parcelable;

public class DistanceBearing implements Parcelable {
	public final double distance;
	public final double bearing;
	
	public DistanceBearing(double distance, double bearing) {
		this.distance = distance;
		this.bearing = bearing;
	}
	
	/**
	 * Reads must follow the write order in writeToParcel; swapping them would silently exchange
	 * distance and bearing.
	 */
	public DistanceBearing(Parcel parcel) {
		this.distance = parcel.readDouble();
		this.bearing = parcel.readDouble();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(distance);
		dest.writeDouble(bearing);
	}

	
	public static final Parcelable.Creator<DistanceBearing> CREATOR =
			new Parcelable.Creator<DistanceBearing>() {
		@Override
		public DistanceBearing createFromParcel(Parcel source) {
			return new DistanceBearing(source);
		}

		@Override
		public DistanceBearing[] newArray(int size) {
			return new DistanceBearing[size];
		}
		
	};
}
