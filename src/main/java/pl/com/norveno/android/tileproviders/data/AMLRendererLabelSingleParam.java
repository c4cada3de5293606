/*
 * Holds the label content columns and the rotation setting for one rule, where the rotation is
 * either an attribute name or a fixed angle.
 */
package pl.com.norveno.android.tileproviders.data;

import java.util.List;

import pl.com.norveno.android.sld.LabelContent;

public class AMLRendererLabelSingleParam {
	private List<LabelContent> labelColumns;
	
	private float fixedRotation;
	private String rotationAttribute;
	
	public AMLRendererLabelSingleParam(List<LabelContent> labelColumns, float fixedRotation, String rotationAttribute) {
		this.labelColumns = labelColumns;
		this.fixedRotation = fixedRotation;
		this.rotationAttribute = rotationAttribute;
	}
	

	/**
	 * A non-null rotationAttribute takes precedence; otherwise the fixed angle is returned as
	 * text, so 45 becomes "45.0".
	 */
	public String getRotation(){
		return rotationAttribute != null ? rotationAttribute : String.valueOf(fixedRotation);
	}
	
	public List<LabelContent> getLabelColumns() {
		return labelColumns;
	}
		
}
