/*
 * Axis-aligned rectangle in map coordinates stored as four doubles, with helpers to combine, test,
 * scale, move and pad rectangles, and to carry them through an Android Parcel or a "#"-separated
 * string. multiplyBy, moveTo, union and expand return new extents, expandToIfSmaller may return
 * this one, and incrementBy and the setters change this instance in place. Nothing enforces min <=
 * max; width and height take absolute differences.
 */
package pl.com.norveno.android.libs.mapdata.geo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class MapExtent implements Parcelable {

	public static final int FIT_SCALE = -1;

	private static final double DEFAULT_EXPAND_RATIO = 0.1;
	private static final String EXTENT_SEPARATOR = "#";

	private double minX;
	private double minY;
	private double maxX;
	private double maxY;

	/**
	 * Leaves all four bounds at 0, the state isEqualZero detects.
	 */
	public MapExtent() {
	}

	public MapExtent(MapExtent extent) {
		this(extent.minX, extent.minY, extent.maxX, extent.maxY);
	}

	public MapExtent(double minX, double minY, double maxX, double maxY) {
		super();
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/**
	 * Logs the serialized bounds on every call, then returns true when any bound is NaN or when
	 * maxX or maxY is infinite.
	 */
	public boolean isInvalid() {
		Log.d("MapExtent", serialize());
		return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(maxX) || Double.isInfinite(maxX) || Double.isNaN(maxY) || Double.isInfinite(maxY);
	}


	/**
	 * Grows this extent in place to the smallest rectangle covering both, e.g. (0,0,5,5) grown by
	 * (3,-2,8,4) becomes (0,-2,8,5).
	 */
	public void incrementBy(MapExtent mapExtent) {
		minX = Math.min(minX, mapExtent.minX);
		minY = Math.min(minY, mapExtent.minY);
		maxX = Math.max(maxX, mapExtent.maxX);
		maxY = Math.max(maxY, mapExtent.maxY);
	}

	public double getDiameter() {
		return Math.sqrt((maxX - minX) * (maxX - minX) + (maxY - minY) * (maxY - minY));
	}

	/**
	 * Merges extent into mapExtent and returns that same object; when mapExtent is null a copy of
	 * extent is returned, so at least one argument must be non-null or the copy constructor throws
	 * NullPointerException.
	 */
	public static MapExtent incrementOrReturn(MapExtent mapExtent, MapExtent extent) {
		if (mapExtent != null) {
			if (extent != null) {
				mapExtent.incrementBy(extent);
			}
			return mapExtent;
		} else {
			return new MapExtent(extent);
		}
	}

	/**
	 * Edges are inclusive, so extents that only share a border still intersect; a null on either
	 * side gives false.
	 */
	public static boolean intersects(MapExtent a, MapExtent b) {
		return   (a != null && b != null) &&
				((a.minX <= b.maxX) &&
				(a.minY <= b.maxY) &&
				(b.minX <= a.maxX) &&
				(b.minY <= a.maxY));
	}

	public MapPoint getCenter() {
		return new MapPoint((minX + maxX) / 2.0, (minY + maxY) / 2.0);
	}

	public double getMinX() {
		return minX;
	}

	public void setMinX(double minX) {
		this.minX = minX;
	}

	public double getMinY() {
		return minY;
	}

	public void setMinY(double minY) {
		this.minY = minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public void setMaxX(double maxX) {
		this.maxX = maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	public void setMaxY(double maxY) {
		this.maxY = maxY;
	}

	public double getWidth() {
		return Math.abs(maxX - minX);
	}

	public double getHeight() {
		return Math.abs(maxY - minY);
	}

	@Override
	public String toString() {
		return "Extent:" + minX + ";" + minY + ";" + maxX + ";" + maxY;
	}

	public String toUrlString() {
		return String.valueOf(minX) + "," + String.valueOf(minY) + "," + String.valueOf(maxX) + "," + String.valueOf(maxY);
	}

	/**
	 * True when the extents intersect and any edge coordinate of one equals an edge coordinate of
	 * the other, e.g. (0,0,10,10) and (10,0,20,10) share x=10. A nested extent sharing one side
	 * also counts.
	 */
	public static boolean touches(MapExtent a, MapExtent b) {
		if (!intersects(a, b)) return false;
		if (a.minX == b.minX) return true;
		if (a.minX == b.maxX) return true;
		if (a.maxX == b.minX) return true;
		if (a.maxX == b.maxX) return true;
		if (a.minY == b.minY) return true;
		if (a.minY == b.maxY) return true;
		if (a.maxY == b.minY) return true;
		if (a.maxY == b.maxY) return true;
		return false;
	}

	public static boolean contains(MapExtent outer, MapExtent inner) {
		return outer.minX <= inner.minX
				&& outer.minY <= inner.minY
				&& outer.maxX >= inner.maxX
				&& outer.maxY >= inner.maxY;
	}

	public static boolean contains(MapExtent outer, MapPoint point) {
		return outer.minX <= point.x
				&& outer.maxX >= point.x
				&& outer.maxY >= point.y
				&& outer.minY <= point.y;
	}

	/**
	 * Scales about the center: (0,0,10,4) by 2 has center (5,2) and half-sizes 10 and 4, giving
	 * (-5,-2,15,6).
	 */
	public MapExtent multiplyBy(double multiplier) {

		MapPoint center = getCenter();

		double newxdiff = (center.x - minX) * multiplier;
		double newydiff = (center.y - minY) * multiplier;
		return new MapExtent(center.x - newxdiff, center.y - newydiff,
				center.x + newxdiff, center.y + newydiff);

	}

	/**
	 * Keeps the half-width and half-height and recenters on mapPoint, e.g. (0,0,10,4) moved to
	 * (100,100) becomes (95,98,105,102).
	 */
	public MapExtent moveTo(MapPoint mapPoint) {
		MapPoint oldCenter = getCenter();
		double dx = maxX - oldCenter.x;
		double dy = maxY - oldCenter.y;

		return new MapExtent(mapPoint.x - dx, mapPoint.y - dy, mapPoint.x + dx, mapPoint.y + dy);
	}

	/**
	 * Ignores this instance; the result depends only on a and b.
	 */
	public MapExtent union(MapExtent a, MapExtent b) {
		return new MapExtent(
				Math.min(a.minX, b.minX),
				Math.min(a.minY, b.minY),
				Math.max(a.maxX, b.maxX),
				Math.max(a.maxY, b.maxY)
		);
	}

	/**
	 * Pads each side by ratio times the width or height: (0,0,10,20) with 0.1 gives (-1,-2,11,22).
	 * A negative ratio still pads because the absolute value is taken.
	 */
	public MapExtent expand(double ratio) {
		double dx = Math.abs((maxX - minX) * ratio);
		double dy = Math.abs((maxY - minY) * ratio);
		return new MapExtent(minX - dx, minY - dy, maxX + dx, maxY + dy);
	}

	/**
	 * Pads by half of each side's shortfall, with a surplus counting as zero: (0,0,2,10) with
	 * limit 6 gives dx 2 and dy 0, so (-2,0,4,10). When neither side is below limit this same
	 * instance is returned, not a copy.
	 */
	public MapExtent expandToIfSmaller(double limit) {
		if (Math.abs(maxX - minX) < limit || Math.abs(maxY - minY) < limit) {
			double dx = Math.max((limit - Math.abs(maxX - minX)) * 0.5, 0);
			double dy = Math.max((limit - Math.abs(maxY - minY)) * 0.5, 0);
			return new MapExtent(minX - dx, minY - dy, maxX + dx, maxY + dy);
		}
		return this;
	}

	public MapExtent expand() {
		return expand(DEFAULT_EXPAND_RATIO);
	}


	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the bounds in the order writeToParcel writes them; the two must stay in step.
	 */
	public MapExtent(Parcel in) {
		minX = in.readDouble();
		minY = in.readDouble();
		maxX = in.readDouble();
		maxY = in.readDouble();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(minX);
		out.writeDouble(minY);
		out.writeDouble(maxX);
		out.writeDouble(maxY);
	}

	public static final Parcelable.Creator<MapExtent> CREATOR
			= new Parcelable.Creator<MapExtent>() {
		public MapExtent createFromParcel(Parcel in) {
			return new MapExtent(in);
		}

		public MapExtent[] newArray(int size) {
			return new MapExtent[size];
		}
	};

	/**
	 * Hashes the bit patterns of the doubles, matching equals, so NaN bounds compare equal to NaN
	 * while 0.0 and -0.0 differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(maxX);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(maxY);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minX);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minY);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapExtent other = (MapExtent) obj;
		if (Double.doubleToLongBits(maxX) != Double.doubleToLongBits(other.maxX))
			return false;
		if (Double.doubleToLongBits(maxY) != Double.doubleToLongBits(other.maxY))
			return false;
		if (Double.doubleToLongBits(minX) != Double.doubleToLongBits(other.minX))
			return false;
		if (Double.doubleToLongBits(minY) != Double.doubleToLongBits(other.minY))
			return false;
		return true;
	}

	/**
	 * Text form that fromString reads back, with the bounds in the order minX, minY, maxX, maxY.
	 */
	public String serialize() {
		return minX + EXTENT_SEPARATOR + minY + EXTENT_SEPARATOR + maxX + EXTENT_SEPARATOR + maxY;
	}

	/**
	 * Exactly four parts are accepted; other counts throw IllegalArgumentException, and
	 * non-numeric parts throw NumberFormatException from Double.valueOf.
	 */
	public static MapExtent fromString(String string) {
		String[] parts = string.split(EXTENT_SEPARATOR);
		if (parts.length == 4)
			return new MapExtent(Double.valueOf(parts[0]), Double.valueOf(parts[1]), Double.valueOf(parts[2]), Double.valueOf(parts[3]));
		else
			throw new IllegalArgumentException("Invalid serialized MapExtent");
	}

	public boolean isEqualZero() {
		return minX == 0 && minY == 0 && maxX == 0 && maxY == 0;
	}
}
