/*
 * Describes a layer definition by name, type, description and CRS, together with its MetaAttribute
 * list, and can be passed through an Android Parcel. The constructor copies the given list and
 * getAttributes returns a new copy, so callers cannot change the stored list. Both copies are
 * shallow, so the MetaAttribute objects are shared. A null list stays null through the constructor
 * and getter, but the Parcel constructor always builds a list. findAttribute searches that list by
 * name.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class MetaLayer implements Parcelable {
	public final String layerName;
	public final String layerType;
	public final String description;
	public final String crs;
	private final ArrayList<MetaAttribute> attributes;

	
	public MetaLayer(String layerName, String layerType, String description,
			String crs, List<MetaAttribute> attributes) {
		super();
		this.layerName = layerName;
		this.layerType = layerType;
		this.description = description;
		this.crs = crs;
		if(attributes == null) {
			this.attributes = null;
		}
		else {
			this.attributes = new ArrayList<MetaAttribute>(attributes);
		}
	}
	
	@SuppressWarnings("unchecked")
	public MetaLayer(Parcel in) {
		String[] stringValues = new String[4];
		in.readStringArray(stringValues);
		layerName = stringValues[0];
		layerType = stringValues[1];
		description = stringValues[2];
		crs = stringValues[3];
		attributes = new ArrayList<MetaAttribute>();
		// Each element is rebuilt through MetaAttribute.CREATOR, which matches writeTypedList in
		// writeToParcel.
		in.readTypedList(attributes, MetaAttribute.CREATOR);
	}
	
	/**
	 * Returns the first attribute whose name matches, comparing through StringUtils.equals with
	 * the caseInsensitive flag. It returns null when there is no list or no attribute matches.
	 */
	public MetaAttribute findAttribute(String name, boolean caseInsensitive) {
		if(attributes != null) {
			for(MetaAttribute attribute : attributes) {
				if(StringUtils.equals(attribute.attrName, name, caseInsensitive))
					return attribute;
			}
		}
		
		return null;
	}
	
	public ArrayList<MetaAttribute> getAttributes() {
		if(attributes == null) {
			return null;
		}
		else {
			return new ArrayList<MetaAttribute>(attributes);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The four strings are read back by position in the Parcel constructor, so their order
		// must stay in step on both sides.
		dest.writeStringArray(new String[]{layerName, layerType, description, crs});
		dest.writeTypedList(attributes);
	}
	
	public static final Parcelable.Creator<MetaLayer> CREATOR= new Parcelable.Creator<MetaLayer>() 
	{
		@Override
		public MetaLayer createFromParcel(Parcel in) 
		{
			return new MetaLayer(in); 
		}
		@Override
		public MetaLayer[] newArray(int size) 
		{
			return new MetaLayer[size]; 
		}
	};
}
