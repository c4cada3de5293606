/*
 * Holds one editable attribute of a vector layer: its name, description, current text value, type,
 * optional list of allowed values, maximum length, and required and visible flags. getAttrDbValue
 * turns the text into the form stored in the database, and only boolean-typed attributes are
 * converted. The object can be passed between Android components as a Parcelable. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them: a three-string
 * array, the type index, the dictionary list, the maximum length, then the two flags as ints.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class LayerAttributeValue implements Parcelable{
	private String attrDescription;
	private String attrName;
	private String attrTextValue;
	private List<String> attrDictionary;
	private LayerVectorAttributeType attrType;
	/**
	 * Both constructors assign this field, so the -1 initializer is replaced on every path the
	 * code shows.
	 */
	private int attrMaxLength = -1;
	private boolean required;
	private boolean visible;
	public String getAttrName() {
		return attrName;
	}
	public String getAttrTextValue() {
		return attrTextValue;
	}
	
	public String getAttrDbValue(){
		// Boolean.parseBoolean ignores case and returns false for null or any other text. So
		// "true" or "TRUE" gives "1", while "yes", "1" or null gives "0".
		if(LayerVectorAttributeType.BOOLEAN.equals(attrType)) {
			return Boolean.parseBoolean(attrTextValue) ? "1" : "0";
		}
		else {
			return attrTextValue;
		}
	}
	
	public List<String> getAttrDictionary() {
		return attrDictionary;
	}
	public void setAttrDictionary(List<String> attrDictionary) {
		this.attrDictionary = attrDictionary;
	}
	
	public LayerVectorAttributeType getAttrType() {
		return attrType;
	}
	
	public void setAttrTextValue(String attrTextValue) {
		this.attrTextValue = attrTextValue;
	}
	
	public String getAttrDescription() {
		return attrDescription;
	}
	public int getAttrMaxLength() {
		return attrMaxLength;
	}
	
	public boolean isRequired() {
		return required;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public LayerAttributeValue(String attrDescription, String attrName,
			String attrTextValue, int attrMaxLength, LayerVectorAttributeType attrType, boolean required, boolean visible,
			List<String> attrDictionary) {
		super();
		this.attrDescription = attrDescription;
		this.attrName = attrName;
		this.attrTextValue = attrTextValue;
		this.attrType = attrType;
		this.attrDictionary = attrDictionary;
		this.attrMaxLength = attrMaxLength;
		this.required = required;
		this.visible = visible;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The three strings go out as one array, and the Parcel constructor unpacks them by
		// position. Reordering them on either side swaps the description, name and value.
		dest.writeStringArray(new String[]{attrDescription, attrName, attrTextValue});
		// The type goes out as its index number and is turned back into a type through
		// getAttibuteType when read.
		dest.writeInt(attrType.index);
		// A null dictionary is written as an empty list, so after a Parcel round trip the
		// dictionary is an empty list, not null.
		if(attrDictionary!=null){
		dest.writeStringList(attrDictionary);}
		else{dest.writeStringList(new ArrayList<String>());}
		dest.writeInt(attrMaxLength);
		// Each flag is written as 1 or 0, and the reader counts only 1 as true.
		dest.writeInt(required ? 1: 0);
		dest.writeInt(visible ? 1: 0);
	}
	
	public LayerAttributeValue(Parcel source){
		String[] strings = new String[3];
		source.readStringArray(strings);
		attrDescription = strings[0];
		attrName = strings[1];
		attrTextValue = strings[2];
		attrType = LayerVectorAttributeType.getAttibuteType(source.readInt());
		// readStringList fills an existing list, so the list must be created before it is called.
		attrDictionary=new ArrayList<String>();
		source.readStringList(attrDictionary);
		attrMaxLength = source.readInt();
		required = source.readInt() == 1;
		visible = source.readInt() == 1;
	}
	
	public static final Parcelable.Creator<LayerAttributeValue> CREATOR= new Parcelable.Creator<LayerAttributeValue>() 
	{
		@Override
		public LayerAttributeValue createFromParcel(Parcel source) 
		{
			return new LayerAttributeValue(source); 
		}
		@Override
		public LayerAttributeValue[] newArray(int size) 
		{
			return new LayerAttributeValue[size]; 
		}
	};
	
}
