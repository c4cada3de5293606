/*
 * Holds one layer definition read from a measure definition file and carries it between components
 * as a Parcelable. The file, group, name, type and visible name are fixed at construction. The
 * parser sets the two attribute lists afterwards, from the attributes and attributes_m elements,
 * and they stay null when those elements are absent.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;

public class MeasureDefLayer implements Parcelable {
	public final String file;
	public final String group;
	public final String name;
	public final LayerVectorType type;
	public final String visible_name;
	private List<MeasureDefLayerAttribute> attributes;
	private List<MeasureDefLayerAttribute> mAttributes;

	public MeasureDefLayer(String file, String group, String name, String type, String visible_name) {
		this.file = file;
		this.group = group;
		this.name = name;
		// The raw type string is converted here, so the object does not keep the text from the
		// file.
		this.type = LayerVectorType.fromGeneralLayerType(type);
		this.visible_name = visible_name;
	}

	public List<MeasureDefLayerAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<MeasureDefLayerAttribute> attributes) {
		this.attributes = attributes;
	}

	public List<MeasureDefLayerAttribute> getMAttributes() {
		return mAttributes;
	}

	public void setMAttributes(List<MeasureDefLayerAttribute> mAttributes) {
		this.mAttributes = mAttributes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(file);
		dest.writeString(group);
		dest.writeString(name);
		// Written as its string form and read back with valueOf, so this string must be the enum
		// constant's name.
		dest.writeString(type.toString());
		dest.writeString(visible_name);
		// The Parcel constructor reads fields back in exactly this order; reordering either side
		// corrupts every later field.
		dest.writeList(attributes);
		dest.writeList(mAttributes);
	}

	public MeasureDefLayer(Parcel in) {
		this.file = in.readString();
		this.group = in.readString();
		this.name = in.readString();
		this.type = LayerVectorType.valueOf(in.readString());
		this.visible_name = in.readString();
		// The lists are created empty before reading, so a list that was null when written comes
		// back empty rather than null.
		this.mAttributes = new ArrayList<MeasureDefLayerAttribute>();
		this.attributes = new ArrayList<MeasureDefLayerAttribute>();
		in.readList(attributes, getClass().getClassLoader());
		in.readList(mAttributes, getClass().getClassLoader());
	}

	public static final Creator<MeasureDefLayer> CREATOR = new Creator<MeasureDefLayer>() {
		@Override
		public MeasureDefLayer createFromParcel(Parcel source) {
			return new MeasureDefLayer(source);
		}

		@Override
		public MeasureDefLayer[] newArray(int size) {
			return new MeasureDefLayer[size];
		}
	};
}
