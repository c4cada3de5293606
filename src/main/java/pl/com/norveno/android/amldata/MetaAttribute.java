/*
 * Describes one attribute of a layer definition: its name, description, type, a nillable value
 * kept as a string, a visibility flag and a list of attribute values. It can be passed through an
 * Android Parcel. The Parcel constructor reads a three-string array, the type as a Serializable,
 * the value list, then a one-element boolean array, which is the same order writeToParcel uses.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class MetaAttribute implements Parcelable {
	public final String attrName;
	public final String attrDescription;
	public final LayerVectorAttributeType attrType;
	public final String nillable;
	public final boolean visible;
	public final List<String> attributeValues;

	public MetaAttribute(String attrName, String attrDescription,
			LayerVectorAttributeType attrType, String nillable,
			List<String> attributeValues, boolean visible) {
		super();
		this.attrName = attrName;
		this.attrDescription = attrDescription;
		this.attrType = attrType;
		this.nillable = nillable;
		this.attributeValues = attributeValues;
		this.visible = visible;
	}

	public MetaAttribute(Parcel in) {
		String[] stringValues = new String[3];
		in.readStringArray(stringValues);
		// The list must exist before readList can append the parcelled values to it.
		attributeValues = new ArrayList<String>();
		attrName = stringValues[0];
		attrDescription = stringValues[1];
		nillable = stringValues[2];
		attrType = (LayerVectorAttributeType) in.readSerializable();
		in.readList(attributeValues, null);
		// visible travels as a one-element boolean array, matching writeToParcel, so it is read
		// back from index 0.
		boolean[] boolValues = new boolean[1];
		in.readBooleanArray(boolValues);
		visible = boolValues[0];

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { attrName, attrDescription,
				nillable });
		// The type is written with Java serialization, so the reader casts readSerializable back
		// to LayerVectorAttributeType.
		dest.writeSerializable(attrType);
		dest.writeList(attributeValues);
		dest.writeBooleanArray(new boolean[] { visible });
	}

	public static final Parcelable.Creator<MetaAttribute> CREATOR = new Parcelable.Creator<MetaAttribute>() {
		@Override
		public MetaAttribute createFromParcel(Parcel in) {
			return new MetaAttribute(in);
		}

		@Override
		public MetaAttribute[] newArray(int size) {
			return new MetaAttribute[size];
		}
	};

}
