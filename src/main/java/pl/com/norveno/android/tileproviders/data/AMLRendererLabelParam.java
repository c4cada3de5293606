/*
 * Maps rule ids to their label settings in a SparseArray, so a rule's label parameters can be
 * looked up by its integer id.
 */
package pl.com.norveno.android.tileproviders.data;

import android.util.SparseArray;

public class AMLRendererLabelParam {

	private SparseArray<AMLRendererLabelSingleParam> ruleLabels; 
	

	
	public AMLRendererLabelParam() {
		ruleLabels = new SparseArray<AMLRendererLabelSingleParam>();
	}
		
	public void addLabelParam(int ruleId, AMLRendererLabelSingleParam labelParams){
		ruleLabels.append(ruleId, labelParams);
	}
	
	public AMLRendererLabelSingleParam getLabelSingleParamForRule(int ruleId){
		// Returns null when no parameters were added for ruleId.
		return ruleLabels.get(ruleId);
	}
	
}
