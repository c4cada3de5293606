/*
 * Holds one attribute-table row as a Parcelable, so it can be passed between Android components:
 * the table name, the row's id, and parallel lists of column names, string values and attribute
 * types. The parcel order is columns, values, type indexes, table name, id. The Parcel constructor
 * reads back in exactly the order writeToParcel writes, so the two must change together.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class AttributeTableItem implements Parcelable{
	
	private final List<String> columns;
	private final List<String> values;
	private final List<LayerVectorAttributeType> types;
	private final String tableName;
	private final long columnId;

	public String getTableName() {
		return tableName;
	}

	public long getColumnId() {
		return columnId;
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<String> getValues() {
		return values;
	}
	
	
	
	public List<LayerVectorAttributeType> getTypes() {
		return types;
	}

	/**
	 * Keeps the given lists by reference, so a caller that later changes them also changes this
	 * item; the getters hand back the same instances.
	 */
	public AttributeTableItem(String tableName, long columnId, List<String> columns, List<String> values, List<LayerVectorAttributeType> types) {
		this.tableName = tableName;
		this.columnId = columnId;
		this.columns = columns;
		this.values = values;
		this.types = types;
	}
	
	public AttributeTableItem(Parcel source){
		this.columns = new ArrayList<String>();
		this.values = new ArrayList<String>();
		source.readStringList(this.columns);
		source.readList(this.values, null);
		int size = this.columns.size();
		// The type array is sized from the column count, so a parcel round-trips only when types
		// and columns had equal length when written.
		int[] typesi = new int[size];
		source.readIntArray(typesi);
		this.types = new ArrayList<LayerVectorAttributeType>();
		for(int i = 0; i < size; i++){
			this.types.add(LayerVectorAttributeType.getAttibuteType(typesi[i]));
		}
		this.tableName = source.readString();
		this.columnId = source.readLong();
	}
	
	public static final Parcelable.Creator<AttributeTableItem> CREATOR = new Parcelable.Creator<AttributeTableItem>() {
		@Override
		public AttributeTableItem createFromParcel(Parcel source) {
			return new AttributeTableItem(source);
		}

		@Override
		public AttributeTableItem[] newArray(int size) {
			return new AttributeTableItem[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(columns);
		dest.writeList(values);
		int[] typesi = new int[types.size()];
		for(int i = 0; i < types.size(); i++){
			// Each type travels as its index field and is mapped back with getAttibuteType on
			// read.
			typesi[i] = types.get(i).index;
		}
		dest.writeIntArray(typesi);
		dest.writeString(tableName);
		dest.writeLong(columnId);
	}

}
