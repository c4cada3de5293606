/*
 * Holds one allowed value of an attribute, an id and a kod string, and carries it between
 * components as a Parcelable.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.os.Parcel;
import android.os.Parcelable;

public class MeasureDefLayerAttributeValue implements Parcelable {
	public final String id;
	/**
	 * The parser takes both strings straight from the value element, so each may be null when that
	 * XML attribute is missing.
	 */
	public final String kod;

	/**
	 * 
	 * @param id
	 *            id in measure def file
	 * @param kod
	 *            visible name
	 */
	public MeasureDefLayerAttributeValue(String id, String kod) {
		this.id = id;
		this.kod = kod;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// id is written first and must be read first in the Parcel constructor.
		dest.writeString(id);
		dest.writeString(kod);
	}

	public MeasureDefLayerAttributeValue(Parcel in) {
		this.id = in.readString();
		this.kod = in.readString();
	}

	public static final Creator<MeasureDefLayerAttributeValue> CREATOR = new Creator<MeasureDefLayerAttributeValue>() {
		@Override
		public MeasureDefLayerAttributeValue createFromParcel(Parcel source) {
			return new MeasureDefLayerAttributeValue(source);
		}

		@Override
		public MeasureDefLayerAttributeValue[] newArray(int size) {
			return new MeasureDefLayerAttributeValue[size];
		}
	};
}
