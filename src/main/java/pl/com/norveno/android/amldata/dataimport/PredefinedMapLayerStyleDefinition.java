/*
 * Holds a table name, a layer name and a style name, set once in the constructor and exposed only
 * through getters, since the class has no setters.
 */
package pl.com.norveno.android.amldata.dataimport;

public class PredefinedMapLayerStyleDefinition {
	
	private String tableName;
	private String layerName;
	private String styleName;
	
	public PredefinedMapLayerStyleDefinition(String tableName, String layerName,
			String styleName) {
		this.tableName = tableName;
		this.layerName = layerName;
		this.styleName = styleName;
	}

	public String getTableName() {
		return tableName;
	}
	
	public String getLayerName() {
		return layerName;
	}
	
	public String getStyleName() {
		return styleName;
	}
	
}
