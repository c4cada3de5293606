/*
 * Describes a pattern mark for polygon fills (mark type, stroke color and width, fill color and
 * bitmap size) that can be parcelled and copied. The two colors are nullable Integers written with
 * writeValue, so a missing color stays null after a Parcel round trip. getMarkSize adjusts the
 * stored size so that whole marks tile a 256-pixel tile.
 */
package pl.com.norveno.android.sld;

import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

public class PolygonFillDataSet implements Parcelable, Cloneable {

	private String markType;
	private Integer markStrokeColor;
	private float markStrokeWidth;
	private Integer bitmapFillColor;
	private float bitmapSize;
	
	public static final Creator<PolygonFillDataSet> CREATOR = new Creator<PolygonFillDataSet>() {
		
		@Override
		public PolygonFillDataSet createFromParcel(Parcel parcel) {
			return new PolygonFillDataSet(parcel);
		}
		
		@Override
		public PolygonFillDataSet[] newArray(int size) {
			return new PolygonFillDataSet[size];
		}
	};
	
	public PolygonFillDataSet() {
	}

	public PolygonFillDataSet(Parcel parcel) {
		markType = parcel.readString();
		markStrokeColor = (Integer) parcel.readValue(Integer.class.getClassLoader());
		markStrokeWidth = parcel.readFloat();
		bitmapFillColor = (Integer) parcel.readValue(Integer.class.getClassLoader());
		bitmapSize = parcel.readFloat();
	}

	/**
	 * Copies each field; the values are strings, Integers and primitives, so the copy shares no
	 * mutable state with the source.
	 */
	public PolygonFillDataSet(PolygonFillDataSet source) {
		this.markType = source.markType;
		this.markStrokeColor = source.markStrokeColor;
		this.markStrokeWidth = source.markStrokeWidth;
		this.bitmapFillColor = source.bitmapFillColor;
		this.bitmapSize = source.bitmapSize;
	}
	
	@Override
	public PolygonFillDataSet clone() {
		return new PolygonFillDataSet(this);
	}
	
	public String getMarkType() {
		return markType;
	}
	
	public void setMarkType(String markType) {
		this.markType = markType;
	}

	public Integer getMarkStrokeColor() {
		return markStrokeColor;
	}

	public Integer getBitmapFillColor() {
		return bitmapFillColor;
	}
	
	public void setBitmapFillColor(Integer colorInt) {
		this.bitmapFillColor = colorInt;
	}

	public void setMarkStrokeColor(Integer colorInt) {
		markStrokeColor = colorInt;
	}

	public float getMarkStrokeWidth() {
		return markStrokeWidth;
	}
	
	public void setMarkStrokeWidth(float markStroleWidthDip) {
		markStrokeWidth = markStroleWidthDip;
	}
	
	public void setMarkSize(float bitmapSizePx) {
		bitmapSize = bitmapSizePx;
	}
	
	public float getBitmapSize() {
		return bitmapSize;
	}
	
	//force bitmapSize compatible with 256x256 tile
	public float getMarkSize() {
		// The size is capped at 256, rounded up, then raised one at a time until it divides 256,
		// and the result is stored back: 50 becomes 64, 100 becomes 128, 256 stays 256.
		bitmapSize = (float) Math.ceil(Math.min(bitmapSize, 256));
		while (true) {
			if ((256 % bitmapSize) != 0) {
				bitmapSize++;
			} else {
				return bitmapSize;
			}
		}
	}
	
	public Paint getMarkStrokePaint() {
		// A new Paint is built on each call and not cached; antialiasing is off.
		Paint p = new Paint();
		p.setAntiAlias(false);
		// With no stroke color set the mark keeps the paint's default, black.
		if (markStrokeColor != null) {
			p.setColor(markStrokeColor);
		}
		p.setStrokeWidth(markStrokeWidth);
		return p;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Written in the same order the Parcel constructor reads.
		parcel.writeString(markType);
		parcel.writeValue(markStrokeColor);
		parcel.writeFloat(markStrokeWidth);
		parcel.writeValue(bitmapFillColor);
		parcel.writeFloat(bitmapSize);
	}

}
