package pl.com.norveno.android.sld;

/**
 * The SQL condition of one style rule, the index of that rule in its layer's rule list, and
 * whether the rule's geometries take part (false for rules drawn with a fill only).
 */
public class WhereCondition {

	public final String whereCondition;
	public final int ruleIndex;
	public final boolean apply;

	public WhereCondition(String whereCondition, int ruleIndex, boolean apply) {
		this.whereCondition = whereCondition;
		this.ruleIndex = ruleIndex;
		this.apply = apply;
	}
}
