/*
 * Immutable planar point with two public final coordinates, parcelable, with a static equality
 * test that tolerates nulls. INVALID_POINT at (-1,-1) is the sentinel isInvalid checks against, so
 * a real point at those coordinates also reads as invalid.
 */
package pl.com.norveno.android.libs.mapdata.geo;

import android.os.Parcel;
import android.os.Parcelable;

public final class MapPoint implements Parcelable {

	public static final MapPoint ZERO_POINT = new MapPoint(0, 0);
	public static final MapPoint INVALID_POINT = new MapPoint(-1, -1);

	public final double x;
	public final double y;

	public MapPoint(double x, double y) {
		super();
		this.x = x;
		this.y = y;
	}

	protected MapPoint(Parcel in) {
		x = in.readDouble();
		y = in.readDouble();
	}

	public MapPoint(MapPoint point) {
		this(point.x, point.y);
	}

	/**
	 * Two nulls are equal and one null is not; otherwise coordinates are compared with ==, so a
	 * NaN coordinate never matches.
	 */
	public static boolean equals(MapPoint p1, MapPoint p2) {
		if ((p1 == null) || (p2 == null)) return p1 == p2;
		return p1.x == p2.x && p1.y == p2.y;
	}

	public boolean isInvalid() {
		return equals(INVALID_POINT, this);
	}

	public String toString() {
		return "MapPoint(" + x + ";" + y + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(x);
		dest.writeDouble(y);
	}

	public static final Creator<MapPoint> CREATOR = new Creator<MapPoint>() {
		@Override
		public MapPoint createFromParcel(Parcel in) {
			return new MapPoint(in);
		}

		@Override
		public MapPoint[] newArray(int size) {
			return new MapPoint[size];
		}
	};
}
