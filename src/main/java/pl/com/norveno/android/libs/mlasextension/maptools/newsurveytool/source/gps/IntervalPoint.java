/*
 * Immutable record of the last point emitted during continuous surveying, holding its coordinate,
 * already transformed to the target reference system, and the packet time used to space the next
 * emission. It crosses a Parcel by serializing the JTS Coordinate and then writing the long.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;

public class IntervalPoint implements Parcelable {

	public final Coordinate lastPoint;
	public final long timeOfLastPoint;

	public IntervalPoint(Coordinate lastPoint, long timeOfLastPoint) {
		super();
		this.lastPoint = lastPoint;
		this.timeOfLastPoint = timeOfLastPoint;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeSerializable(this.lastPoint);
		parcel.writeLong(this.timeOfLastPoint);
	}

	public static final Parcelable.Creator<IntervalPoint> CREATOR = new Parcelable.Creator<IntervalPoint>() {

		@Override
		public IntervalPoint[] newArray(int size) {
			return new IntervalPoint[size];
		}

		@Override
		public IntervalPoint createFromParcel(Parcel source) {
			return new IntervalPoint(source);
		}
	};

	/**
	 * Reads in the same order writeToParcel writes; swapping the two reads would misread the
	 * stream.
	 */
	public IntervalPoint(Parcel parcel) {
		this.lastPoint = (Coordinate) parcel.readSerializable();
		this.timeOfLastPoint = parcel.readLong();
	}

}
