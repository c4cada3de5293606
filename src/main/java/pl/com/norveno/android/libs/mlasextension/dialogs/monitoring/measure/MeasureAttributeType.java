/*
 * Fixed measurement attributes, each tied to a column name; getAttrByColName scans all constants
 * for an exact name match and returns null when none matches.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

public enum MeasureAttributeType {
	UUID_("guid_"),
	UUID2("guid2"),
	DAT_OBS("datobs");
	
	public final String columnName;
	
	private MeasureAttributeType(String columnName) {
		this.columnName = columnName;
	}
	
	public MeasureAttributeType getAttrByColName(final String columnName) {
		for (MeasureAttributeType t : MeasureAttributeType.values()) {
			if(t.columnName.equals(columnName)) {
				return t;
			}
		}
		return null;
	}
};
