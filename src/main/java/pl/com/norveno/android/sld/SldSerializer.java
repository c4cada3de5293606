/*
 * Builds a Styled Layer Descriptor 1.0.0 XML string from a layer name and a list of rules, using
 * Android's XmlPull serializer. serialize writes the fixed outer wrapper, and serializeRule writes
 * each rule. serializeRule hands filter trees, fills, strokes and each kind of symbolizer to its
 * own writer. Every writer shares the one XmlSerializer passed down, so each must close every tag
 * it opens, in order, before it returns. Size values pass through getPxValue using the densityDpi
 * fixed at construction, colors become #RRGGBB strings, and 0–255 opacities become fractions. Many
 * optional elements are skipped when their value equals a default or sentinel.
 */
package pl.com.norveno.android.sld;

import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLessThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

/**
 * Holds no state besides the density, so one instance can serialize many rule lists. Each
 * serialize call creates its own XmlSerializer and writer.
 */
public class SldSerializer {
	/**
	 * Only labels the XML declaration. Output goes to a StringWriter of chars, so no byte encoding
	 * happens here.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * Divisor basis for every size written. A value of zero makes getPxValue divide a float by
	 * zero, giving Infinity or NaN in the XML rather than an exception.
	 */
	private final float densityDpi;

	public SldSerializer(final float densityDpi) {
		this.densityDpi = densityDpi;
	}

	/**
	 * Writes the layer name twice, as the NamedLayer name and the UserStyle name, and writes rules
	 * in list order inside a single FeatureTypeStyle. An empty list yields an empty
	 * FeatureTypeStyle. A null list throws NullPointerException in the loop. Serializer exceptions
	 * propagate unchanged, and no partial string is returned.
	 */
	public String serialize(final String name, final List<Rule> rules)
			throws IllegalArgumentException, IllegalStateException, IOException {
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		// XmlPull needs the output set before startDocument, or the serializer has nowhere to
		// write.
		serializer.setOutput(writer);
		serializer.startDocument(DEFAULT_CHARSET, false);
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		serializer.startTag(null, "StyledLayerDescriptor");
		// Namespace prefixes are declared as plain attributes, not through setPrefix. The "ogc:"
		// and "xlink:" names used later are literal strings that resolve only through these
		// declarations.
		serializer.attribute(null, "xmlns", "http://www.opengis.net/sld");
		serializer.attribute(null, "xmlns:ogc", "http://www.opengis.net/ogc");
		serializer.attribute(null, "xmlns:xlink", "http://www.w3.org/1999/xlink");
		serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		serializer.attribute(null, "version", "1.0.0");
		serializer.attribute(null, "xsi:schemaLocation", "http://www.opengis.net/sld StyledLayerDescriptor.xsd");
		serializer.startTag(null, "NamedLayer");
		serializer.startTag(null, "Name");
		serializer.text(name);
		serializer.endTag(null, "Name");
		serializer.startTag(null, "UserStyle");
		serializer.startTag(null, "Name");
		serializer.text(name);
		serializer.endTag(null, "Name");
		serializer.startTag(null, "FeatureTypeStyle");
		for (final Rule rule : rules) {
			serializeRule(serializer, rule);
		}
		serializer.endTag(null, "FeatureTypeStyle");
		serializer.endTag(null, "UserStyle");
		serializer.endTag(null, "NamedLayer");
		serializer.endTag(null, "StyledLayerDescriptor");
		serializer.endDocument();
		return writer.toString();
	}

	/**
	 * Recursive. An OR or AND operator wraps its comparisons and then its nested expressions in
	 * one ogc:Or or ogc:And element. Example: OR with comparisons a>1 and b<2 gives ogc:Or holding
	 * PropertyIsGreaterThan then PropertyIsLessThan. Any other operator value, including null,
	 * writes the children with no wrapper.
	 */
	private void serializeFilterExpressions(final XmlSerializer serializer, final FilterExpression expression)
			throws IOException {
		if (expression.getBinaryLogicOperator() == BinaryLogicOperator.OR) {
			serializer.startTag(null, "ogc:Or");
			// Within a logic element, comparisons are always written before nested expressions,
			// whatever their order in the source model.
			if (expression.getBinaryComparisonOperators() != null) {
				for (final BinaryComparisonOperator operator : expression.getBinaryComparisonOperators()) {
					serializeBinaryComparisonOperator(serializer, operator);
				}
			}
			if (expression.getExpressions() != null) {
				for (final FilterExpression nested : expression.getExpressions()) {
					serializeFilterExpressions(serializer, nested);
				}
			}
			serializer.endTag(null, "ogc:Or");
		} else if (expression.getBinaryLogicOperator() == BinaryLogicOperator.AND) {
			serializer.startTag(null, "ogc:And");
			if (expression.getBinaryComparisonOperators() != null) {
				for (final BinaryComparisonOperator operator : expression.getBinaryComparisonOperators()) {
					serializeBinaryComparisonOperator(serializer, operator);
				}
			}
			if (expression.getExpressions() != null) {
				for (final FilterExpression nested : expression.getExpressions()) {
					serializeFilterExpressions(serializer, nested);
				}
			}
			serializer.endTag(null, "ogc:And");
		} else if (expression.getBinaryComparisonOperators() != null) {
			for (final BinaryComparisonOperator operator : expression.getBinaryComparisonOperators()) {
				serializeBinaryComparisonOperator(serializer, operator);
			}
		} else if (expression.getExpressions() != null) {
			for (final FilterExpression nested : expression.getExpressions()) {
				serializeFilterExpressions(serializer, nested);
			}
		}
	}

	/**
	 * Picks the element name by instanceof, and the first matching branch wins. An operator of
	 * none of these six types writes nothing. Each match writes the same PropertyName/Literal pair
	 * inside its own element.
	 */
	private void serializeBinaryComparisonOperator(final XmlSerializer serializer,
			final BinaryComparisonOperator operator) throws IOException {
		if (operator instanceof PropertyIsGreaterThan) {
			serializer.startTag(null, "ogc:PropertyIsGreaterThan");
			serializer.startTag(null, "ogc:PropertyName");
			// String.valueOf turns a null name or value into the literal text "null" instead of
			// failing.
			serializer.text(String.valueOf(operator.getPropertyName()));
			serializer.endTag(null, "ogc:PropertyName");
			serializer.startTag(null, "ogc:Literal");
			serializer.text(String.valueOf(operator.getPropertyValue()));
			serializer.endTag(null, "ogc:Literal");
			serializer.endTag(null, "ogc:PropertyIsGreaterThan");
		} else if (operator instanceof PropertyIsGreaterThanOrEqualTo) {
			serializer.startTag(null, "ogc:PropertyIsGreaterThanOrEqualTo");
			serializer.startTag(null, "ogc:PropertyName");
			serializer.text(String.valueOf(operator.getPropertyName()));
			serializer.endTag(null, "ogc:PropertyName");
			serializer.startTag(null, "ogc:Literal");
			serializer.text(String.valueOf(operator.getPropertyValue()));
			serializer.endTag(null, "ogc:Literal");
			serializer.endTag(null, "ogc:PropertyIsGreaterThanOrEqualTo");
		} else if (operator instanceof PropertyIsLessThan) {
			serializer.startTag(null, "ogc:PropertyIsLessThan");
			serializer.startTag(null, "ogc:PropertyName");
			serializer.text(String.valueOf(operator.getPropertyName()));
			serializer.endTag(null, "ogc:PropertyName");
			serializer.startTag(null, "ogc:Literal");
			serializer.text(String.valueOf(operator.getPropertyValue()));
			serializer.endTag(null, "ogc:Literal");
			serializer.endTag(null, "ogc:PropertyIsLessThan");
		} else if (operator instanceof PropertyIsLessThanOrEqualTo) {
			serializer.startTag(null, "ogc:PropertyIsLessThanOrEqualTo");
			serializer.startTag(null, "ogc:PropertyName");
			serializer.text(String.valueOf(operator.getPropertyName()));
			serializer.endTag(null, "ogc:PropertyName");
			serializer.startTag(null, "ogc:Literal");
			serializer.text(String.valueOf(operator.getPropertyValue()));
			serializer.endTag(null, "ogc:Literal");
			serializer.endTag(null, "ogc:PropertyIsLessThanOrEqualTo");
		} else if (operator instanceof PropertyIsNotEqualTo) {
			serializer.startTag(null, "ogc:PropertyIsNotEqualTo");
			serializer.startTag(null, "ogc:PropertyName");
			serializer.text(String.valueOf(operator.getPropertyName()));
			serializer.endTag(null, "ogc:PropertyName");
			serializer.startTag(null, "ogc:Literal");
			serializer.text(String.valueOf(operator.getPropertyValue()));
			serializer.endTag(null, "ogc:Literal");
			serializer.endTag(null, "ogc:PropertyIsNotEqualTo");
		} else if (operator instanceof PropertyIsEqualTo) {
			serializer.startTag(null, "ogc:PropertyIsEqualTo");
			serializer.startTag(null, "ogc:PropertyName");
			serializer.text(String.valueOf(operator.getPropertyName()));
			serializer.endTag(null, "ogc:PropertyName");
			serializer.startTag(null, "ogc:Literal");
			serializer.text(String.valueOf(operator.getPropertyValue()));
			serializer.endTag(null, "ogc:Literal");
			serializer.endTag(null, "ogc:PropertyIsEqualTo");
		}
	}

	/**
	 * Child order is fixed: Name, Title, Filter, scale limits, then symbolizers grouped by kind
	 * (all polygons, then lines, points, texts, rasters). Any interleaving of kinds in the model
	 * is lost. The symbolizer lists are read as fields, and a null list throws
	 * NullPointerException.
	 */
	private void serializeRule(final XmlSerializer serializer, final Rule rule) throws IllegalArgumentException,
			IllegalStateException, IOException {
		serializer.startTag(null, "Rule");
		// A null or empty name or title leaves the element out entirely.
		if (!StringUtils.isNullOrEmpty(rule.getName())) {
			serializer.startTag(null, "Name");
			serializer.text(rule.getName());
			serializer.endTag(null, "Name");
		}
		if (!StringUtils.isNullOrEmpty(rule.getTitle())) {
			serializer.startTag(null, "Title");
			serializer.text(rule.getTitle());
			serializer.endTag(null, "Title");
		}
		// The filter root is written directly inside ogc:Filter. Without a logic operator and with
		// several comparisons, they appear side by side there.
		if (rule.getFilter() != null) {
			serializer.startTag(null, "ogc:Filter");
			serializeFilterExpressions(serializer, rule.getFilter());
			serializer.endTag(null, "ogc:Filter");
		}
		// Zero means no lower limit and Float.MAX_VALUE means no upper limit, both by exact
		// equality. Example: 50000f is written as "50000.0".
		if (rule.getMinScale() != 0f) {
			serializer.startTag(null, "MinScaleDenominator");
			serializer.text(String.valueOf(rule.getMinScale()));
			serializer.endTag(null, "MinScaleDenominator");
		}
		if (rule.getMaxScale() != Float.MAX_VALUE) {
			serializer.startTag(null, "MaxScaleDenominator");
			serializer.text(String.valueOf(rule.getMaxScale()));
			serializer.endTag(null, "MaxScaleDenominator");
		}
		for (final PolygonSymbolizer symbolizer : rule.polygonSymbolizers) {
			serializePolygonSymbolizer(serializer, symbolizer);
		}
		for (final LineSymbolizer symbolizer : rule.lineSymbolizers) {
			serializeLineSymbolizer(serializer, symbolizer);
		}
		for (final PointSymbolizer symbolizer : rule.pointSymbolizers) {
			serializePointSymbolizer(serializer, symbolizer);
		}
		for (final TextSymbolizer symbolizer : rule.textSymbolizers) {
			serializeTextSymbolizer(serializer, symbolizer);
		}
		for (final RasterSymbolizer symbolizer : rule.rasterSymbolizers) {
			serializeRasterSymbolizer(serializer, symbolizer);
		}
		serializer.endTag(null, "Rule");
	}

	/**
	 * Divides the 0–255 opacity by 255 and formats it to at most two decimals. DecimalFormat
	 * follows the default locale, hence the comma replacement. Example: 128 gives 0.50196,
	 * formatted "0.5" (or "0,5" then "0.5"); 255 gives "1".
	 */
	private void serializeRasterSymbolizer(final XmlSerializer serializer, final RasterSymbolizer symbolizer)
			throws IOException {
		serializer.startTag(null, "RasterSymbolizer");
		serializer.startTag(null, "Opacity");
		serializer.text(new DecimalFormat("#.##").format(symbolizer.getOpacity() / 255f).replace(",", "."));
		serializer.endTag(null, "Opacity");
		serializer.endTag(null, "RasterSymbolizer");
	}

	private void serializePolygonSymbolizer(final XmlSerializer serializer, final PolygonSymbolizer symbolizer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "PolygonSymbolizer");
		// A null fill or stroke is skipped, so the PolygonSymbolizer can be empty.
		if (symbolizer.getFill() != null) {
			serializeFill(serializer, symbolizer.getFill());
		}
		if (symbolizer.getStroke() != null) {
			serializeStroke(serializer, symbolizer.getStroke());
		}
		serializer.endTag(null, "PolygonSymbolizer");
	}

	private void serializeLineSymbolizer(final XmlSerializer serializer, final LineSymbolizer symbolizer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "LineSymbolizer");
		if (symbolizer.getStroke() != null) {
			serializeStroke(serializer, symbolizer.getStroke());
		}
		serializer.endTag(null, "LineSymbolizer");
	}

	private void serializePointSymbolizer(final XmlSerializer serializer, final PointSymbolizer symbolizer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "PointSymbolizer");
		// A null point style throws NullPointerException here. A style that is neither a shape nor
		// FONT leaves the PointSymbolizer empty.
		if (symbolizer.getPointStyle().isShape) {
			serializePointShape(serializer, symbolizer);
		} else if (PointSymbolizer.Marks.FONT.equals(symbolizer.getPointStyle())) {
			serializePointFont(serializer, symbolizer);
		}
		serializer.endTag(null, "PointSymbolizer");
	}

	/**
	 * Children are written in a fixed order: Label, Font, LabelPlacement, Halo, Fill, then
	 * VendorOptions.
	 */
	private void serializeTextSymbolizer(final XmlSerializer serializer, final TextSymbolizer symbolizer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "TextSymbolizer");
		// Label
		serializer.startTag(null, "Label");
		final List<String> columns = symbolizer.getLabelContent().getLabelColumns();
		// Emits one PropertyName per column, with a CDATA "\r\n" only between neighbours. Example:
		// three columns give two separators and none after the last. The CDATA keeps the line
		// break as literal text. An empty column list gives an empty Label.
		for (int i = 0; i < columns.size(); i++) {
			serializer.startTag(null, "ogc:PropertyName");
			serializer.text(columns.get(i));
			serializer.endTag(null, "ogc:PropertyName");
			if (columns.size() - 1 != i) {
				serializer.cdsect("\r\n");
			}
		}
		serializer.endTag(null, "Label");
		// Font
		serializer.startTag(null, "Font");
		// font-style is written whenever non-null, even when empty. font-weight is also dropped
		// when it equals "normal".
		if (symbolizer.getLabelFontStyle() != null) {
			serializer.startTag(null, "CssParameter");
			serializer.attribute(null, "name", "font-style");
			serializer.text(symbolizer.getLabelFontStyle());
			serializer.endTag(null, "CssParameter");
		}
		if (symbolizer.getLabelFontWeight() != null && !"normal".equals(symbolizer.getLabelFontWeight())) {
			serializer.startTag(null, "CssParameter");
			serializer.attribute(null, "name", "font-weight");
			serializer.text(symbolizer.getLabelFontWeight());
			serializer.endTag(null, "CssParameter");
		}
		serializer.startTag(null, "CssParameter");
		serializer.attribute(null, "name", "font-color");
		// getColorString takes an Integer, so a null label color throws NullPointerException on
		// unboxing.
		serializer.text(getColorString(symbolizer.getLabelColor()));
		serializer.endTag(null, "CssParameter");
		serializer.startTag(null, "CssParameter");
		serializer.attribute(null, "name", "font-size");
		serializer.text(String.valueOf(getPxValue(symbolizer.getLabelFontSize())));
		serializer.endTag(null, "CssParameter");
		serializer.endTag(null, "Font");
		// LabelPlacement
		if (!symbolizer.isLinePlacement() && (symbolizer.getLabelAnchorPointX() != 0
				|| symbolizer.getLabelAnchorPointY() != 0)) {
			// Point placement is written only when line placement is off and at least one anchor
			// coordinate is non-zero. An anchor of (0,0) writes no LabelPlacement. Anchor values
			// are written raw, not through getPxValue.
			serializer.startTag(null, "LabelPlacement");
			serializer.startTag(null, "PointPlacement");
			serializer.startTag(null, "AnchorPoint");
			serializer.startTag(null, "AnchorPointX");
			serializer.text(String.valueOf(symbolizer.getLabelAnchorPointX()));
			serializer.endTag(null, "AnchorPointX");
			serializer.startTag(null, "AnchorPointY");
			serializer.text(String.valueOf(symbolizer.getLabelAnchorPointY()));
			serializer.endTag(null, "AnchorPointY");
			serializer.endTag(null, "AnchorPoint");
			serializer.endTag(null, "PointPlacement");
			serializer.endTag(null, "LabelPlacement");
		} else if (symbolizer.isLinePlacement()) {
			// With line placement on, LinePlacement is always written, even when empty.
			// PerpendicularOffset is added only when non-zero, and its value is written raw rather
			// than through getPxValue.
			serializer.startTag(null, "LabelPlacement");
			serializer.startTag(null, "LinePlacement");
			if (symbolizer.getPerpendicularOffset() != 0) {
				serializer.startTag(null, "PerpendicularOffset");
				serializer.text(String.valueOf(symbolizer.getPerpendicularOffset()));
				serializer.endTag(null, "PerpendicularOffset");
			}
			serializer.endTag(null, "LinePlacement");
			serializer.endTag(null, "LabelPlacement");
		}
		// Halo
		if (symbolizer.getLabelHaloRadius() != 0) {
			// A halo is written only for a non-zero radius. The radius is scaled by getPxValue but
			// the color is not.
			serializer.startTag(null, "Halo");
			serializer.startTag(null, "Radius");
			serializer.startTag(null, "ogc:Literal");
			serializer.text(String.valueOf(getPxValue(symbolizer.getLabelHaloRadius())));
			serializer.endTag(null, "ogc:Literal");
			serializer.endTag(null, "Radius");
			serializer.startTag(null, "Fill");
			serializer.startTag(null, "CssParameter");
			serializer.attribute(null, "name", "fill");
			serializer.text(getColorString(symbolizer.getLabelHaloColor()));
			serializer.endTag(null, "CssParameter");
			// Opacity 255 is left out. Otherwise it is written as a fraction; for example 128
			// gives "0.5019608".
			if (symbolizer.getLabelHaloFillOpacity() != 0xFF) {
				serializer.startTag(null, "CssParameter");
				serializer.attribute(null, "name", "fill-opacity");
				serializer.text(String.valueOf(symbolizer.getLabelHaloFillOpacity() / 255f));
				serializer.endTag(null, "CssParameter");
			}
			serializer.endTag(null, "Fill");
			serializer.endTag(null, "Halo");
		}
		// Fill
		serializer.startTag(null, "Fill");
		// The text fill repeats the label color already given as font-color.
		serializer.startTag(null, "CssParameter");
		serializer.attribute(null, "name", "fill");
		serializer.text(getColorString(symbolizer.getLabelColor()));
		serializer.endTag(null, "CssParameter");
		serializer.endTag(null, "Fill");
		// VendorOptions
		if (symbolizer.isLabelGrouping()) {
			// The group option appears only when grouping is on, so its value here is always
			// "yes".
			serializer.startTag(null, "VendorOption");
			serializer.attribute(null, "name", "group");
			serializer.text(symbolizer.isLabelGrouping() ? "yes" : "no");
			serializer.endTag(null, "VendorOption");
		}
		// -1.0 is the sentinel for an unset spaceAround, compared exactly. Zero is still written,
		// as "0.0".
		if (symbolizer.getLabelSpaceAround() != -1.0f) {
			serializer.startTag(null, "VendorOption");
			serializer.attribute(null, "name", "spaceAround");
			serializer.text(String.valueOf(symbolizer.getLabelSpaceAround()));
			serializer.endTag(null, "VendorOption");
		}
		// Written only when true, so the text is always "true".
		if (symbolizer.isFollowLine()) {
			serializer.startTag(null, "VendorOption");
			serializer.attribute(null, "name", "followLine");
			serializer.text(String.valueOf(symbolizer.isFollowLine()));
			serializer.endTag(null, "VendorOption");
		}
		// Any non-negative value, zero included, is written. A negative value omits the option.
		if (symbolizer.getMaxDisplacement() >= 0f) {
			serializer.startTag(null, "VendorOption");
			serializer.attribute(null, "name", "maxDisplacement");
			serializer.text(String.valueOf(symbolizer.getMaxDisplacement()));
			serializer.endTag(null, "VendorOption");
		}
		serializer.endTag(null, "TextSymbolizer");
	}

	private void serializePointFont(final XmlSerializer serializer, final PointSymbolizer symbolizer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "Graphic");
		serializer.startTag(null, "Mark");
		serializer.startTag(null, "WellKnownName");
		serializer.text("ttf://" + symbolizer.getPointFontName() + "#" + String.valueOf(symbolizer.getPointFontNumber()));
		serializer.endTag(null, "WellKnownName");
		serializer.startTag(null, "Fill");
		serializer.startTag(null, "CssParameter");
		serializer.attribute(null, "name", "fill");
		serializer.text(getColorString(symbolizer.getPointColor()));
		serializer.endTag(null, "CssParameter");
		serializer.endTag(null, "Fill");
		serializer.endTag(null, "Mark");
		serializer.startTag(null, "Size");
		serializer.text(String.valueOf(getPxValue(symbolizer.getPointSize())));
		serializer.endTag(null, "Size");
		serializer.endTag(null, "Graphic");
	}

	/**
	 * The WellKnownName comes from Marks.getNormalizedName for the style. Fill and scaled Size
	 * follow the same layout as the font variant.
	 */
	private void serializePointShape(final XmlSerializer serializer, final PointSymbolizer symbolizer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "Graphic");
		serializer.startTag(null, "Mark");
		serializer.startTag(null, "WellKnownName");
		serializer.text(PointSymbolizer.Marks.getNormalizedName(symbolizer.getPointStyle()));
		serializer.endTag(null, "WellKnownName");
		serializer.startTag(null, "Fill");
		serializer.startTag(null, "CssParameter");
		serializer.attribute(null, "name", "fill");
		serializer.text(getColorString(symbolizer.getPointColor()));
		serializer.endTag(null, "CssParameter");
		serializer.endTag(null, "Fill");
		serializer.endTag(null, "Mark");
		serializer.startTag(null, "Size");
		serializer.text(String.valueOf(getPxValue(symbolizer.getPointSize())));
		serializer.endTag(null, "Size");
		serializer.endTag(null, "Graphic");
	}

	/**
	 * Color and width are always written. Cap, join, dash array and opacity are written only when
	 * they differ from the Stroke defaults, so an all-default stroke carries just two parameters.
	 */
	private void serializeStroke(final XmlSerializer serializer, final Stroke stroke) throws IllegalArgumentException,
			IllegalStateException, IOException {
		serializer.startTag(null, "Stroke");
		serializer.startTag(null, "CssParameter");
		// Yields "stroke". Locale.ENGLISH keeps case mapping independent of the device locale, as
		// it does for the cap and join names below; for example ROUND becomes "round".
		serializer.attribute(null, "name", "Stroke".toLowerCase(Locale.ENGLISH));
		serializer.text(getColorString(stroke.getStrokeColor()));
		serializer.endTag(null, "CssParameter");
		serializer.startTag(null, "CssParameter");
		serializer.attribute(null, "name", "stroke-width");
		serializer.text(String.valueOf(getPxValue(stroke.getStrokeWidth())));
		serializer.endTag(null, "CssParameter");
		if (!Stroke.defaultStrokeCapType.equals(stroke.getStrokeCapType())) {
			serializer.startTag(null, "CssParameter");
			serializer.attribute(null, "name", "stroke-linecap");
			serializer.text(String.valueOf(stroke.getStrokeCapType().toString().toLowerCase(Locale.ENGLISH)));
			serializer.endTag(null, "CssParameter");
		}
		if (!Stroke.defaultStrokeJoinType.equals(stroke.getStrokeJoinType())) {
			serializer.startTag(null, "CssParameter");
			serializer.attribute(null, "name", "stroke-linejoin");
			serializer.text(String.valueOf(stroke.getStrokeJoinType().toString().toLowerCase(Locale.ENGLISH)));
			serializer.endTag(null, "CssParameter");
		}
		// Arrays.equals compares contents, and two nulls count as equal. Each dash length is
		// scaled separately. Example at 320 dpi: [10, 5] becomes [5.0, 2.5], written "5.0 2.5".
		if (!Arrays.equals(stroke.getStrokeDashArray(), Stroke.defaultStrokeDashArray)) {
			final float[] pxDashArray = getPxArray(stroke.getStrokeDashArray());
			serializer.startTag(null, "CssParameter");
			serializer.attribute(null, "name", "stroke-dasharray");
			serializer.text(pxArrayToString(pxDashArray));
			serializer.endTag(null, "CssParameter");
		}
		// The 0–255 opacity becomes a fraction. Example: 51 gives "0.2".
		if (stroke.getStrokeOpacity() != 0xFF) { // 255
			serializer.startTag(null, "CssParameter");
			serializer.attribute(null, "name", "stroke-opacity");
			serializer.text(String.valueOf(stroke.getStrokeOpacity() / 255f));
			serializer.endTag(null, "CssParameter");
		}
		serializer.endTag(null, "Stroke");
	}

	private void serializeFill(final XmlSerializer serializer, final Fill fill) throws IllegalArgumentException,
			IllegalStateException, IOException {
		serializer.startTag(null, "Fill");
		if (fill.getFillDataSet() != null) {
			serializer.startTag(null, "GraphicFill");
			serializer.startTag(null, "Graphic");
			serializer.startTag(null, "Mark");
			serializer.startTag(null, "WellKnownName");
			serializer.text("shape://" + fill.getFillDataSet().getMarkType());
			serializer.endTag(null, "WellKnownName");
			serializer.startTag(null, "Stroke");
			serializer.startTag(null, "CssParameter");
			serializer.attribute(null, "name", "Stroke".toLowerCase(Locale.ENGLISH));
			serializer.text(getColorString(fill.getFillDataSet().getMarkStrokeColor()));
			serializer.endTag(null, "CssParameter");
			serializer.startTag(null, "CssParameter");
			serializer.attribute(null, "name", "stroke-width");
			// The mark stroke width and the pattern Size both pass through getPxValue.
			serializer.text(String.valueOf(getPxValue(fill.getFillDataSet().getMarkStrokeWidth())));
			serializer.endTag(null, "CssParameter");
			serializer.endTag(null, "Stroke");
			serializer.endTag(null, "Mark");
			serializer.startTag(null, "Size");
			serializer.text(String.valueOf(getPxValue(fill.getGraphicsFillSize())));
			serializer.endTag(null, "Size");
			serializer.endTag(null, "Graphic");
			serializer.endTag(null, "GraphicFill");
		} else if (fill.getGraphicsFillBitmap() != null) {
			serializer.startTag(null, "GraphicFill");
			serializer.startTag(null, "Graphic");
			serializer.startTag(null, "ExternalGraphic");
			serializer.startTag(null, "OnlineResource");
			// Only the file name is referenced. The bitmap itself is not embedded, so the reader
			// must resolve this path on its own.
			serializer.attribute(null, "xlink:href", fill.getGraphicsFillFileName());
			serializer.attribute(null, "xlink:type", "simple");
			serializer.endTag(null, "OnlineResource");
			serializer.startTag(null, "Format");
			// The MIME subtype is whatever FileHelper reports as the file's extension, appended to
			// "image/".
			serializer.text("image/" + FileHelper.getExtensionOfFile(new File(fill.getGraphicsFillFileName())));
			serializer.endTag(null, "Format");
			serializer.endTag(null, "ExternalGraphic");
			serializer.startTag(null, "Size");
			// Unlike the mark branch, this Size is written raw, without getPxValue.
			serializer.text(String.valueOf(fill.getGraphicsFillSize()));
			serializer.endTag(null, "Size");
			serializer.endTag(null, "Graphic");
			serializer.endTag(null, "GraphicFill");
		} else {
			serializer.startTag(null, "CssParameter");
			serializer.attribute(null, "name", "Fill".toLowerCase(Locale.ENGLISH));
			serializer.text(getColorString(fill.getFillColor()));
			serializer.endTag(null, "CssParameter");
			// Opacity 255 is left out. Otherwise it is written as value/255, so 0 gives "0.0".
			if (fill.getFillOpacity() != 0xFF) { // 255
				serializer.startTag(null, "CssParameter");
				serializer.attribute(null, "name", "fill-opacity");
				serializer.text(String.valueOf(fill.getFillOpacity() / 255f));
				serializer.endTag(null, "CssParameter");
			}
		}
		serializer.endTag(null, "Fill");
	}

	/**
	 * The mask drops the alpha byte, so negative ARGB ints format correctly. Example: 0x80FF8000
	 * gives "#FF8000", and 0x0000FF gives "#0000FF" zero-padded. A null color throws
	 * NullPointerException on unboxing.
	 */
	private String getColorString(final Integer color) {
		return String.format("#%06X", (0xFFFFFF & color));
	}

	/**
	 * Divides by the density ratio densityDpi/160. Example: at 320 dpi, 10 gives 5.0. At 160 dpi
	 * values are unchanged. At 480 dpi, 10 gives 3.3333333.
	 */
	private float getPxValue(final float dpValue) {
		return dpValue / (densityDpi / 160f);
	}

	/**
	 * Fills a new array of the same length, so the input array is left unchanged. A null input
	 * throws NullPointerException.
	 */
	private float[] getPxArray(final float[] dpDashArray) {
		final float[] pxDashArray = new float[dpDashArray.length];
		for (int i = 0; i < dpDashArray.length; i++) {
			pxDashArray[i] = getPxValue(dpDashArray[i]);
		}
		return pxDashArray;
	}

	/**
	 * Joins the values with single spaces, then removes the trailing space. An empty array makes
	 * deleteCharAt(-1) throw StringIndexOutOfBoundsException.
	 */
	private String pxArrayToString(final float[] arr) {
		final StringBuilder builder = new StringBuilder();
		for (final float f : arr) {
			builder.append(String.valueOf(f));
			builder.append(" ");
		}
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}
}
