/*
 * Describes one attribute of a layer: its name, value type, display name, maximum length and an
 * optional list of allowed values, and carries it as a Parcelable. The constructor maps the type
 * string from the file to a LayerVectorAttributeType, treating HOUR as TIME.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class MeasureDefLayerAttribute implements Parcelable {
	public final String name;
	public final LayerVectorAttributeType type;
	public final String visible_name;
	private List<MeasureDefLayerAttributeValue> values;
	/**
	 * The parser passes 255, or the file's length value, for STRING attributes and 0 for all other
	 * types.
	 */
	public final int length;

	public MeasureDefLayerAttribute(String name, String type, int length, String visible_name) {
		this.name = name;
		// Must map HOUR the same way as the parser's prepareType, which chooses the length from
		// the already-mapped type.
		this.type = LayerVectorAttributeType.getAttr(type.equals("HOUR")?"TIME":type);
		this.length = length;
		this.visible_name = visible_name;
	}

	public void setValues(List<MeasureDefLayerAttributeValue> values) {
		this.values = values;
	}

	public List<MeasureDefLayerAttributeValue> getValues() {
		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		// The type travels as its index and is restored with getAttibuteType, so the index and
		// that lookup must stay consistent.
		dest.writeInt(type.index);
		dest.writeString(visible_name);
		// The order here must match the Parcel constructor: values is written before length and
		// read back the same way, and a null list comes back empty.
		dest.writeList(values);
		dest.writeInt(length);
	}

	public MeasureDefLayerAttribute(Parcel in) {
		this.name = in.readString();
		this.type = LayerVectorAttributeType.getAttibuteType(in.readInt());
		this.visible_name = in.readString();
		this.values = new ArrayList<MeasureDefLayerAttributeValue>();
		in.readList(values, getClass().getClassLoader());
		this.length = in.readInt();
	}

	public static final Creator<MeasureDefLayerAttribute> CREATOR = new Creator<MeasureDefLayerAttribute>() {
		@Override
		public MeasureDefLayerAttribute createFromParcel(Parcel source) {
			return new MeasureDefLayerAttribute(source);
		}

		@Override
		public MeasureDefLayerAttribute[] newArray(int size) {
			return new MeasureDefLayerAttribute[size];
		}
	};
}
