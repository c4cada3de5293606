/*
 * Immutable holder for what describes a custom selection: the referenced table, a filter string,
 * the layer geometry type, the referenced CRS and the style rules, each set once in the
 * constructor.
 */
package pl.com.norveno.android.amldata;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.sld.Rule;

public class CustomSelectionRecordInfo {
	public final String referencedTable;
	public final String customFilter;
	private final LayerVector.LayerVectorType layerType;
	private final Integer referencedCrs;
	public final List<Rule> styleRules;

	public CustomSelectionRecordInfo(String referencedTable, LayerVector.LayerVectorType layerType, String customFilter, Integer referencedCrs, List<Rule> styleRules) {
		this.referencedTable = referencedTable;
		this.layerType = layerType;
		this.customFilter = customFilter;
		this.referencedCrs = referencedCrs;
		this.styleRules = styleRules;
	}

}
