/*
 * Plain data holder for an SLD rule, adding the rule's name, title, optional filter and scale
 * limits to SymbolizerSet. checkIfScaleFits tests a map scale denominator against those limits,
 * and getTextRotationType classifies label rotation from the first text symbolizer.
 */
package pl.com.norveno.android.sld;

import java.util.List;

import pl.com.norveno.android.sld.filter.FilterExpression;

/**
 * One SLD Rule: name, title, filter, scale range (MinScaleDenominator inclusive,
 * MaxScaleDenominator exclusive) and its symbolizers.
 */
public class Rule extends SymbolizerSet {

	/**
	 * How the labels of the rule are rotated, after its first text symbolizer.
	 */
	public enum TextRotationType {
		AUTO, FIXED, ATTRIBUTE
	}

	private String name;
	private String title;
	private FilterExpression filter;
	/**
	 * The defaults leave the range open: any denominator from 0 up to just below Float.MAX_VALUE
	 * fits.
	 */
	private float minScale = 0f;
	private float maxScale = Float.MAX_VALUE;

	public Rule() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFilter(FilterExpression filter) {
		this.filter = filter;
	}

	/**
	 * The filter as an SQL condition, or null when the rule has no filter.
	 */
	public String getRuleFilterExpression() {
		return filter == null ? null : filter.getFilterExpression();
	}

	public FilterExpression getFilter() {
		return filter;
	}

	public float getMinScale() {
		return minScale;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	public boolean checkIfScaleFits(float scaleDenominator) {
		// For example, with min 1000 and max 5000, both 1000 and 4999 fit but 5000 does not; NaN
		// never fits.
		return scaleDenominator >= minScale && scaleDenominator < maxScale;
	}

	public TextRotationType getTextRotationType() {
		List<TextSymbolizer> texts = getTextSymbolizers();
		if (texts.isEmpty()) {
			return null;
		}
		// Only the first text symbolizer counts; later ones are ignored.
		LabelRotation.RotationType type = texts.get(0).getRotationType();
		if (type instanceof LabelRotation.FixedValue) {
			return TextRotationType.FIXED;
		}
		if (type instanceof LabelRotation.ValueFromAttribute) {
			return TextRotationType.ATTRIBUTE;
		}
		// Any other rotation type, including null, ends up here as AUTO.
		return TextRotationType.AUTO;
	}
}
