/*
 * A process-wide singleton, created on the first getInstance call, that caches parsed rule lists
 * by layer UUID along with a list of point IDs and two status flags.
 * getWhereConditionsForObjectIdentification reads the cached rules for a layer and turns those
 * that apply at a given scale into WhereCondition entries for identifying objects.
 */
package pl.com.norveno.android.sld;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StyleSet {

	private boolean stylesLoaded;
	private boolean stylesNeedsRefresh;
	private Hashtable<String, List<Rule>> styles;
	private List<String> amlPoints;
	private static StyleSet mInstance;
	
	private StyleSet() {
		this.stylesLoaded = false;
		this.stylesNeedsRefresh = true;
		this.styles = new Hashtable<String, List<Rule>>();
		this.amlPoints = new ArrayList<String>();
	}
	
	public static StyleSet getInstance() {
		if(mInstance == null) {
			mInstance = new StyleSet();
		}
		return mInstance;
	}
	
	/**
	 * Lists returned earlier by getAMLPoints are emptied before being replaced, so holders of the
	 * old list see it empty. The refresh flag is left as it is.
	 */
	public void clearStyleSet() {
		this.stylesLoaded = false;
		this.styles.clear();
		this.amlPoints.clear();
		this.styles = new Hashtable<String, List<Rule>>();
		this.amlPoints = new ArrayList<String>();
	}
	
	public boolean isStylesLoaded() {
		return stylesLoaded;
	}
	
	public void setStylesLoaded(boolean stylesLoaded) {
		this.stylesLoaded = stylesLoaded;
	}

	public boolean isStylesNeedsRefresh() {
		return this.stylesNeedsRefresh;
	}
	
	public void setStylesNeedsRefresh(boolean styleNeedsRefresh) {
		this.stylesNeedsRefresh = styleNeedsRefresh;
	}
	
	public void addPointGeometry(String uuid){
		amlPoints.add(uuid);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getAMLPoints(){
		return amlPoints;
	}
	
	public void addListOfRules(String layerUuid,List<Rule> rules){
		// A second put for the same UUID replaces the earlier list; Hashtable throws
		// NullPointerException for a null key or list.
		styles.put(layerUuid, rules);
	}
	
	public List<Rule> getRulesOfStyle(String layerUuid){
		return styles.get(layerUuid);
	}
	
	/**
	 * Each rule that fits the scale yields one condition carrying its filter and its index in the
	 * rule list. Rules with a filled first polygon symbolizer get false, other polygon rules get
	 * true, and non-polygon rules get false, except label-only rules, which are skipped. For
	 * [filled polygon, outline polygon, labels only] the result is (0, false) and (1, true).
	 */
	public List<WhereCondition> getWhereConditionsForObjectIdentification(String layerUuid, int scaleDenominator){
		List<WhereCondition> whereConditions = new ArrayList<WhereCondition>();
		List<Rule> rules = this.getRulesOfStyle(layerUuid);
		
		//jesli warstwa posiada style
		if(rules != null && rules.size() > 0){
			//dla kazdej z regul doklada warunki WHERE na podstawie filtrow
			for(int i = 0; i < rules.size(); i++){
				Rule rule = rules.get(i);
				
				if(rules.get(i).checkIfScaleFits(scaleDenominator)){
					
					boolean apply;
					
					if(!rule.getPolygonSymbolizers().isEmpty()) {
						final PolygonSymbolizer ps = rule.getPolygonSymbolizers().get(0);
						if(ps.getPolygonFillPaint() != null) {
							whereConditions.add(new WhereCondition(rules.get(i).getRuleFilterExpression(), i, false));
							continue;
						}
						apply = true;
					} else {
						//reguly zawierajace tylko etykiety sa pomijane
						if(!rule.getTextSymbolizers().isEmpty() && rule.getLineSymbolizers().isEmpty() && rule.getPointSymbolizers().isEmpty()) {
							continue;
						}
						apply = false;
					}
					
					whereConditions.add(new WhereCondition(rules.get(i).getRuleFilterExpression(), i, apply));
					
				}
			}
		}
		
		return whereConditions;
	}
	
}
