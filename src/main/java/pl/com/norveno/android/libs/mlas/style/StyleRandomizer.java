/*
 * Builds SLD styling rules for map vector layers of point, line or polygon type. The instance
 * methods each roll a random look for one geometry type, using the shared Random field for marks,
 * dashes, halos, fills and opaque colours. The static methods style a layer by attribute. One mode
 * gives each listed value its own equality rule with a colour from an HSV hue walk, plus a leading
 * catch-all rule. The other mode splits a numeric column's database minimum and maximum into
 * classes, trying integer bounds first and falling back to two-decimal bounds.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer.Marks;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

/**
 * Instance methods need a constructed object for the shared Random; the attribute-based generators
 * are static and need no instance.
 */
public class StyleRandomizer {
	/**
	 * Width used for every stroke this class builds, including halo strokes and the pattern-mark
	 * outline in polygon fills.
	 */
	private static final int DEFAULT_STROKE_WIDTH = 3;
	/**
	 * Extra size added to DEFAULT_POINT_SIZE for the black or random-coloured halo point drawn
	 * under the main point, giving 38 against 30.
	 */
	private static final int DEFAULT_HALO_SIZE = 8;
	private static final int DEFAULT_PATTERN_SIZE = 30;
	private static final int DEFAULT_POINT_SIZE = 30;
	/**
	 * Dash pattern set on strokes chosen to be dashed; non-dashed strokes get
	 * Stroke.defaultStrokeDashArray instead.
	 */
	private static final float[] DEFAULT_DASHED_LINE_ARRAY = new float[] { 30f, 30f };
	private static final float DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE = 0;
	/**
	 * Public upper bound checked by generateRandomUniqueValuesStyle before it builds any rule; a
	 * longer value list raises IllegalNumberOfUniqueValuesException.
	 */
	public static final int MAX_ATTRIBUTE_VALUES = 500;
	private static final String POINT_STYLE_NAME = "points";
	private static final String LINE_STYLE_NAME = "lines";
	private static final String POLYGON_STYLE_NAME = "polygons";


	/**
	 * Source for every random choice in the instance methods; getUniqueColors does not use it and
	 * makes its own Random.
	 */
	private Random random;

	/**
	 * Checked exception whose message has the form "<size> > 500" when too many unique values are
	 * passed.
	 */
	public static class IllegalNumberOfUniqueValuesException extends Exception {
		public IllegalNumberOfUniqueValuesException(String message) {
			super(message);
		}
	}

	public StyleRandomizer() {
		super();
		random = new Random();
	}

	/**
	 * Uses one mark for both symbolizers, so a halo, when present, has the same shape as the main
	 * point, only larger and in its own random colour.
	 */
	public Rule generateRandomPointStyle() {
		Rule randomPointRule = new Rule();
		randomPointRule.setTitle(POINT_STYLE_NAME);
		Marks mark = getRandomMark();

		// nextInt(3) returns 0, 1 or 2, so a halo is added in roughly one call out of three; it
		// goes into the rule before the main point symbolizer.
		if (random.nextInt(3) == 2) {
			PointSymbolizer pointSymbolizerHalo = new PointSymbolizer(randomPointRule.getTitle(), randomPointRule.getMinScale(), randomPointRule.getMaxScale());
			pointSymbolizerHalo.setPointColor(getRandomColor());
			pointSymbolizerHalo.setPointStyle(mark);
			pointSymbolizerHalo.setPointSize(DEFAULT_POINT_SIZE+DEFAULT_HALO_SIZE, null);
			randomPointRule.addPointSymbolizer(pointSymbolizerHalo);
		}

		// The main point is always added, so the rule holds one symbolizer, or two when the halo
		// was rolled.
		PointSymbolizer pointSymbolizer = new PointSymbolizer(randomPointRule.getTitle(), randomPointRule.getMinScale(), randomPointRule.getMaxScale());
		pointSymbolizer.setPointStyle(mark);
		pointSymbolizer.setPointColor(getRandomColor());
		pointSymbolizer.setPointSize(DEFAULT_POINT_SIZE, null);
		randomPointRule.addPointSymbolizer(pointSymbolizer);

		return randomPointRule;
	}

	public Rule generateRandomLineStyle() {
		Rule randomLineRule = new Rule();
		randomLineRule.setTitle(LINE_STYLE_NAME);
		boolean dashedLine = false;

		// Roll 3 adds a solid random-coloured halo line and makes the main line dashed; roll 2
		// makes it dashed with no halo; rolls 0 and 1 leave a plain solid line. So about half of
		// lines are dashed and a quarter get a halo.
		int roll = random.nextInt(4);
		if (roll == 3) {
			LineSymbolizer lineSymbolizerHalo = new LineSymbolizer(randomLineRule.getTitle(), randomLineRule.getMinScale(), randomLineRule.getMaxScale());
			Stroke stroke = new Stroke();
			stroke.setStrokeColor(getRandomColor());
			stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			lineSymbolizerHalo.setStroke(stroke);
			randomLineRule.addLineSymbolizer(lineSymbolizerHalo);
			dashedLine = true;
		} else if (roll == 2) {
			dashedLine = true;
		}

		// The main line is built after any halo, so it always comes last in the rule's symbolizer
		// list.
		LineSymbolizer lineSymbolizer = new LineSymbolizer(randomLineRule.getTitle(), randomLineRule.getMinScale(), randomLineRule.getMaxScale());
		Stroke stroke = new Stroke();
		stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
		stroke.setStrokeColor(getRandomColor());

		// Both branches set a dash array explicitly, so the stroke never relies on whatever Stroke
		// holds by default before the call.
		if (dashedLine) {
			stroke.setStrokeDashArray(DEFAULT_DASHED_LINE_ARRAY);
		} else {
			stroke.setStrokeDashArray(Stroke.defaultStrokeDashArray);
		}

		lineSymbolizer.setStroke(stroke);
		randomLineRule.addLineSymbolizer(lineSymbolizer);

		return randomLineRule;
	}

	public Rule generateRandomPolygonStyle() {
		Rule randomPolygonRule = new Rule();
		randomPolygonRule.setTitle(POLYGON_STYLE_NAME);

		boolean dashedLine = false;
		// Same outline roll as for lines: 3 gives a halo outline plus a dashed border, 2 gives
		// only the dashed border, 0 and 1 give a solid border.
		int roll = random.nextInt(4);
		if (roll == 3) {
			PolygonSymbolizer polygonSymbolizerHalo = new PolygonSymbolizer(randomPolygonRule.getTitle(), randomPolygonRule.getMinScale(), randomPolygonRule.getMaxScale());
			Stroke stroke = new Stroke();
			stroke.setStrokeColor(getRandomColor());
			stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			polygonSymbolizerHalo.setStroke(stroke);
			randomPolygonRule.addPolygonSymbolizer(polygonSymbolizerHalo);
			dashedLine = true;
		} else if (roll == 2) {
			dashedLine = true;
		}

		

		PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(randomPolygonRule.getTitle(), randomPolygonRule.getMinScale(), randomPolygonRule.getMaxScale());

		// Independent second roll for the interior. 3 gives a pattern fill of a random
		// ShapeSymbols mark in a random colour. 2 gives no fill, so only the border shows. 0 or 1
		// gives a solid random colour at opacity 130. So half of polygons are solid-filled.
		int coin = random.nextInt(4);

		if (coin == 3) {
			Fill fill = new Fill();
			// The fill mark is passed as the enum constant's toString(), so the Fill receives a
			// name string rather than the enum value.
			fill.setFillMark(getRandomShapeSymbol().toString());
			fill.setGraphicsFillSize(DEFAULT_PATTERN_SIZE);
			fill.setFillMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
			fill.setFillMarkStrokeColor(getRandomColor());
			polygonSymbolizer.setFill(fill);
		} else if (coin == 2) {
			polygonSymbolizer.setFill(null);
		} else {
			Fill fill = new Fill();
			fill.setFillColor(getRandomColor());
			fill.setFillOpacity(130);
			polygonSymbolizer.setFill(fill);
		}
		// The border is built for every fill choice, including the null fill, so each polygon rule
		// always ends with a stroked polygon symbolizer.
		Stroke stroke = new Stroke();
		stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
		stroke.setStrokeColor(getRandomColor());

		if (dashedLine) {
			stroke.setStrokeDashArray(DEFAULT_DASHED_LINE_ARRAY);
		} else {
			stroke.setStrokeDashArray(Stroke.defaultStrokeDashArray);
		}

		polygonSymbolizer.setStroke(stroke);
		randomPolygonRule.addPolygonSymbolizer(polygonSymbolizer);

		return randomPolygonRule;
	}
	
	/**
	 * Color.rgb gives a fully opaque colour, with each channel picked uniformly from 0 to 255.
	 */
	private int getRandomColor(){
		return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
	}

	/**
	 * Only these four marks can be picked for random point styles, each with equal chance.
	 */
	private Marks getRandomMark() {
		Marks[] marks = { Marks.CIRCLE_WITH_FILL, Marks.SQUARE, Marks.STAR, Marks.TRIANGLE };
		return marks[random.nextInt(marks.length)];
	}

	/**
	 * Unlike getRandomMark, this draws from every ShapeSymbols constant, so new constants enter
	 * the pattern choice automatically.
	 */
	private ShapeSymbols getRandomShapeSymbol() {
		ShapeSymbols[] symbols = ShapeSymbols.values();
		return symbols[random.nextInt(symbols.length)];
	}

	/**
	 * Returns the catch-all rule at index 0, followed by one rule per value in list order. The
	 * colour list is matched to values by the running index, so rule i+1 gets colour i. The color
	 * flag is passed on only as the polygon transparency switch.
	 */
	public static List<Rule> generateRandomUniqueValuesStyle(Context context, String attributeName, List<String> uniqueValues, LayerVectorType type, boolean color)
			throws IllegalNumberOfUniqueValuesException {
		List<Rule> rules = new ArrayList<Rule>();
		// Values are capped at MAX_ATTRIBUTE_VALUES. An empty list still reaches getUniqueColors,
		// which then returns no colours.
		if (uniqueValues.size() > MAX_ATTRIBUTE_VALUES) {
			throw new IllegalNumberOfUniqueValuesException(uniqueValues.size() +" > " + MAX_ATTRIBUTE_VALUES);
		}

		ArrayList<Integer> uniqueColors = getUniqueColors(uniqueValues.size());
		int index = 0;
		
		// The catch-all rule is created and added first so that it keeps index 0. It receives one
		// not-equal comparison per value, all added to the same shared expression.
		Rule other = new Rule();
		other.setTitle(context.getString(R.string.style_unique_values_others));
		FilterExpression expression = new FilterExpression();
		setOtherSymbolizer(context.getString(R.string.style_unique_values_others), other, type);
		rules.add(other);
		// The AND operator is added once, and only for two or more values; with a single value the
		// expression holds just one comparison.
		if (uniqueValues.size() > 1)
			expression.addBinaryLogicOperator(BinaryLogicOperator.AND);

		for (String uVal : uniqueValues) {
			Rule rule = new Rule();
			/* rule title == attribute value for which we create this rule */
			rule.setTitle(uVal);
			PropertyIsEqualTo equalTo = new PropertyIsEqualTo();
			equalTo.setPropertyName(attributeName);
			equalTo.setPropertyValue(uVal);
			FilterExpression filter = new FilterExpression();
			filter.addBinaryComparisonOperator(equalTo);
			rule.setFilter(filter);

			PropertyIsNotEqualTo notEqualTo = new PropertyIsNotEqualTo();
			notEqualTo.setPropertyName(attributeName);
			notEqualTo.setPropertyValue(uVal);
			expression.addBinaryComparisonOperator(notEqualTo);
			// The same expression object is set again each pass while it grows. With an empty list
			// this line never runs, and the catch-all rule is left with no filter.
			other.setFilter(expression);

			// The symbolizer label is the attribute name, not the value; the value is carried only
			// by the rule title and filter.
			setUniqueSymbolizer(attributeName, rule, type, uniqueColors.get(index), color);
			rules.add(rule);
			index++;
		}
		rules.set(0, other);
		return rules;
	}

	/**
	 * Styles the catch-all rule in black and white so it stands apart from the coloured value
	 * rules. Lines are black; points are a white circle over a larger black circle; polygons have
	 * a white fill and a black border. A type outside the three names throws
	 * IllegalStateException.
	 */
	private static void setOtherSymbolizer(String label, Rule randomPolygonRule, LayerVectorType type) {
		if (LayerVectorType.LINE.equals(type)) {
			LineSymbolizer lineSymbolizer = new LineSymbolizer(label, 0, 0);
			lineSymbolizer.setStroke(new Stroke());
			lineSymbolizer.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			lineSymbolizer.setStrokeColor(Color.BLACK);
			randomPolygonRule.addLineSymbolizer(lineSymbolizer);
		} else if (LayerVectorType.POINT.equals(type)) {
			PointSymbolizer pointSymbolizerHalo = new PointSymbolizer(label, 0, 0);
			pointSymbolizerHalo.setPointSize(DEFAULT_POINT_SIZE+DEFAULT_HALO_SIZE, null);
			pointSymbolizerHalo.setPointColor(Color.BLACK);
			pointSymbolizerHalo.setPointStyle(Marks.CIRCLE_WITH_FILL);
			randomPolygonRule.addPointSymbolizer(pointSymbolizerHalo);

			PointSymbolizer pointSymbolizer = new PointSymbolizer(label, 0, 0);
			pointSymbolizer.setPointSize(DEFAULT_POINT_SIZE, null);
			pointSymbolizer.setPointColor(Color.WHITE);
			pointSymbolizer.setPointStyle(Marks.CIRCLE_WITH_FILL);
			randomPolygonRule.addPointSymbolizer(pointSymbolizer);
		} else if (LayerVectorType.POLYGON.equals(type)) {
			PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(label, 0, 0);
			Fill fill = new Fill();

			fill.setFillColor(Color.WHITE);

			polygonSymbolizer.setFill(fill);
			Stroke stroke = new Stroke();
			stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			stroke.setStrokeColor(Color.BLACK);
			polygonSymbolizer.setStroke(stroke);
			randomPolygonRule.addPolygonSymbolizer(polygonSymbolizer);
		} else {
			throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + type.toString());
		}
	}

	/**
	 * Mirrors setOtherSymbolizer but uses the given colour: the line stroke, the inner point, and
	 * both the polygon fill and border take it. Points keep the black halo. When transparent is
	 * true, only polygons change, getting fill opacity 32.
	 */
	private static void setUniqueSymbolizer(String label, Rule randomPolygonRule, LayerVectorType type, Integer color, boolean transparent) {
		if (LayerVectorType.LINE.equals(type)) {
			LineSymbolizer lineSymbolizer = new LineSymbolizer(label, 0, 0);
			lineSymbolizer.setStroke(new Stroke());
			lineSymbolizer.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			lineSymbolizer.setStrokeColor(color);
			randomPolygonRule.addLineSymbolizer(lineSymbolizer);
		} else if (LayerVectorType.POINT.equals(type)) {
			PointSymbolizer pointSymbolizerHalo = new PointSymbolizer(label, 0, 0);
			pointSymbolizerHalo.setPointSize(DEFAULT_POINT_SIZE+DEFAULT_HALO_SIZE, null);
			pointSymbolizerHalo.setPointColor(Color.BLACK);
			pointSymbolizerHalo.setPointStyle(Marks.CIRCLE_WITH_FILL);
			randomPolygonRule.addPointSymbolizer(pointSymbolizerHalo);

			PointSymbolizer pointSymbolizer = new PointSymbolizer(label, 0, 0);
			pointSymbolizer.setPointSize(DEFAULT_POINT_SIZE, null);
			pointSymbolizer.setPointColor(color);
			pointSymbolizer.setPointStyle(Marks.CIRCLE_WITH_FILL);
			randomPolygonRule.addPointSymbolizer(pointSymbolizer);
		} else if (LayerVectorType.POLYGON.equals(type)) {
			PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(label, 0, 0);
			Fill fill = new Fill();

			fill.setFillColor(color);
			
			if(transparent){
				fill.setFillOpacity(32);
			}

			polygonSymbolizer.setFill(fill);
			Stroke stroke = new Stroke();
			stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			stroke.setStrokeColor(color);
			polygonSymbolizer.setStroke(stroke);
			randomPolygonRule.addPolygonSymbolizer(polygonSymbolizer);
		} else {
			throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + type.toString());
		}
	}

	/**
	 * Walks the hue circle in steps, lowering saturation and rotating brightness every sixth
	 * colour. It returns exactly uniqueValuesAmount colours, or an empty list for zero.
	 */
	private static ArrayList<Integer> getUniqueColors(int uniqueValuesAmount) {
		ArrayList<Integer> uniqueColors = new ArrayList<Integer>();
		if (uniqueValuesAmount == 0) {
			return uniqueColors;
		}
		// colors are generated in HSV space by stepping the hue angle
		float oneColorDegreesValue = 360 / uniqueValuesAmount;
		// Integer division, so fewer than six values give zero and an infinite saturationStep.
		// That step is then never applied, because the count inside the loop stays between 1 and 5
		// and never hits a multiple of six.
		int saturationChangesPerHalfCircle = uniqueValuesAmount / 6;
		float saturationStep = 0.6f / (saturationChangesPerHalfCircle);
		float lastDegreesValue = new Random().nextFloat() * 360;
		float lastSaturation = 1;
		float lastBrightness = 1;
		int brightnessIterator = 0;
		// Brightness cycles through these five values in order, one per saturation change,
		// wrapping back to index 0 after the fifth.
		float[] brightnessArray = new float[] { 0.7f, 0.9f, 0.6f, 0.8f, 1 };
		while (uniqueValuesAmount > 0) {

			// Each colour moves the hue by the even share plus 60 degrees. For 12 values the share
			// is 360/12 = 30, so each step adds 90. A hue above 360 is brought back down by one
			// subtraction of 360.
			lastDegreesValue += oneColorDegreesValue + 60;

			if (lastDegreesValue > 360) {
				lastDegreesValue -= 360;
			}

			// The HSV triple is taken before the adjustment below, so a change made at a multiple
			// of six affects the next colour. For 12 values the step is 0.6/2 = 0.3. Colour 1 uses
			// saturation 1 and brightness 1, colours 2 to 7 use 0.7 and 0.7, and colours 8 to 12
			// use 0.4 and 0.9.
			float[] hsv = new float[] { lastDegreesValue, lastSaturation, lastBrightness };
			if (uniqueValuesAmount % 6 == 0) {
				lastSaturation -= saturationStep;
				// Written as not-greater-than-zero, so a saturation of zero or below (or NaN)
				// resets to full saturation.
				if (!(lastSaturation > 0)) {
					lastSaturation = 1;
				}

				if (brightnessIterator > 4) {
					brightnessIterator = 0;
				}

				lastBrightness = brightnessArray[brightnessIterator];
				brightnessIterator++;
			}

			uniqueColors.add(Color.HSVToColor(hsv));
			uniqueValuesAmount--;
		}
		return uniqueColors;
	}

	/**
	 * Builds graduated rules for a numeric column between its minimum and maximum. The first rule
	 * catches empty values, and there is one rule per class after it. The colours array needs at
	 * least getNumberOfClasses() entries. A column the layer lacks, or one that holds no numbers,
	 * gives null after a message to the user.
	 */
	public static List<Rule> generateClassificationStyle(Context context, String templateName, ClassificationSettings settings, LayerVectorType type) {
		List<Rule> rules = new ArrayList<Rule>();

		int[] colorsArray = settings.getColors();

		try {
			// Integer.valueOf throws NumberFormatException for a decimal string and also for a
			// null one, and either case moves the work to the double branch below.
			int min = Integer.valueOf(AMLDatabase.getInstance().getMinAttributeForColumn(settings.getColumnName(), templateName));
			int max = Integer.valueOf(AMLDatabase.getInstance().getMaxAttributeForColumn(settings.getColumnName(), templateName));
			// Integer division with a floor of 1. For min 0, max 10 and 3 classes the step is 3,
			// giving class bounds 0–3, 3–6 and 6–10, where the last class stretches to max.
			int step = (max - min) / settings.getNumberOfClasses();
			if (step < 1)
				step = 1;

			// Loops numberOfClasses + 1 times: pass 0 builds the empty-value rule, and passes 1 to
			// numberOfClasses build the classes.
			for (int cnt = 0; cnt <= settings.getNumberOfClasses(); cnt++) {

				Rule rule = new Rule();

				// The first rule matches features whose column equals the empty string and gets
				// the black and white default look.
				if (cnt == 0) {
					FilterExpression filter = new FilterExpression();
					PropertyIsEqualTo equalTo = new PropertyIsEqualTo();
					equalTo.setPropertyName(settings.getColumnName());
					equalTo.setPropertyValue("");
					filter.addBinaryComparisonOperator(equalTo);
					setClassificationDefaultsSymbolizer(context.getString(R.string.style_unique_values_others), rule, type);
					rule.setTitle(context.getString(R.string.style_unique_values_others));
					rule.setFilter(filter);
				} else {
					FilterExpression filter = new FilterExpression();
					String ruleTitle = "";
					// Only the first class uses greater-or-equal, so min itself falls into it;
					// later classes use strictly-greater, so each shared bound belongs to the
					// lower class.
					if (cnt == 1) {
						PropertyIsGreaterThanOrEqualTo expression = new PropertyIsGreaterThanOrEqualTo();
						expression.setPropertyName(settings.getColumnName());
						expression.setPropertyValue(String.valueOf(min + step * (cnt - 1)));
						ruleTitle += String.valueOf(min + step * (cnt - 1)) + "\n";
						filter.addBinaryComparisonOperator(expression);
					} else {
						PropertyIsGreaterThan expression = new PropertyIsGreaterThan();
						expression.setPropertyName(settings.getColumnName());
						expression.setPropertyValue(String.valueOf(min + step * (cnt - 1)));
						ruleTitle += String.valueOf(min + step * (cnt - 1)) + "\n";
						filter.addBinaryComparisonOperator(expression);
					}

					PropertyIsLessThanOrEqualTo expression = new PropertyIsLessThanOrEqualTo();
					expression.setPropertyName(settings.getColumnName());

					// The last class's upper bound depends on the data. With min equal to max and
					// a single class, the bound is max. If the forced step of 1 already put the
					// last lower bound at or past max, the bound becomes one step further: for min
					// 0, max 2 and 4 classes, the last class is 3 to 4. Otherwise it is max, which
					// catches any remainder the integer division left out.
					if (cnt == settings.getNumberOfClasses()) {
						if (cnt == 1 && min == max) {
							expression.setPropertyValue(String.valueOf(max));
							ruleTitle += String.valueOf(max);
						} else {
							if (max <= (min + step * (cnt - 1))) {
								expression.setPropertyValue(String.valueOf(min + step * cnt));
								ruleTitle += String.valueOf(min + step * cnt);
							} else {
								expression.setPropertyValue(String.valueOf(max));
								ruleTitle += String.valueOf(max);
							}
						}
					} else {
						// A middle class ends exactly one step above its lower bound; the title
						// holds the lower and upper bound on two lines.
						expression.setPropertyValue(String.valueOf(min + step * (cnt - 1) + step));
						ruleTitle += String.valueOf(min + step * (cnt - 1) + step);
					}

					filter.addBinaryComparisonOperator(expression);
					// Each class filter combines its range with a not-empty check, so blank values
					// fall only to the first rule.
					filter.addBinaryLogicOperator(BinaryLogicOperator.AND);
					PropertyIsNotEqualTo notEqualTo = new PropertyIsNotEqualTo();
					notEqualTo.setPropertyName(settings.getColumnName());
					notEqualTo.setPropertyValue("");
					filter.addBinaryComparisonOperator(notEqualTo);

					rule.setTitle(ruleTitle);
					rule.setFilter(filter);

					// Class cnt takes colour cnt - 1, so the first class uses colorsArray[0].
					setClassificationSymbolizer(context.getString(R.string.style_unique_values_others), rule, type, colorsArray[cnt - 1]);
				}
				rules.add(rule);
			}
		} catch (NumberFormatException e) {
			try {
				double min = Double.valueOf(AMLDatabase.getInstance().getMinAttributeForColumn(settings.getColumnName(), templateName));
				double max = Double.valueOf(AMLDatabase.getInstance().getMaxAttributeForColumn(settings.getColumnName(), templateName));
				// No floor here, so equal min and max give a zero step and every class has the
				// same bounds. For min 0, max 1 and 4 classes the step is 0.25.
				double step = (max - min) / settings.getNumberOfClasses();
				for (int cnt = 0; cnt <= settings.getNumberOfClasses(); cnt++) {

					Rule rule = new Rule();

					if (cnt == 0) {
						FilterExpression filter = new FilterExpression();
						PropertyIsEqualTo equalTo = new PropertyIsEqualTo();
						equalTo.setPropertyName(settings.getColumnName());
						equalTo.setPropertyValue("");
						filter.addBinaryComparisonOperator(equalTo);
						setClassificationDefaultsSymbolizer(context.getString(R.string.style_unique_values_others), rule, type);
						rule.setTitle(context.getString(R.string.style_unique_values_others));
						rule.setFilter(filter);
					} else {
						FilterExpression filter = new FilterExpression();
						String ruleTitle = "";
						if (cnt == 1) {
							PropertyIsGreaterThanOrEqualTo expression = new PropertyIsGreaterThanOrEqualTo();
							expression.setPropertyName(settings.getColumnName());
							// Locale.ENGLISH fixes the decimal point to a dot, whatever the device
							// locale. The lower bound uses the raw min, so rounding cannot lift it
							// above the smallest feature.
							expression.setPropertyValue(String.valueOf(min));
							ruleTitle += String.format(Locale.ENGLISH, "%.2f", min + step * (cnt - 1)) + "\n";
							filter.addBinaryComparisonOperator(expression);
						} else {
							PropertyIsGreaterThan expression = new PropertyIsGreaterThan();
							expression.setPropertyName(settings.getColumnName());
							// Later lower bounds are rounded to two decimals. For step 0.25 the
							// second class starts above "0.25" and ends at or below "0.50".
							expression.setPropertyValue(String.format(Locale.ENGLISH, "%.2f", min + step * (cnt - 1)));
							ruleTitle += String.format(Locale.ENGLISH, "%.2f", min + step * (cnt - 1)) + "\n";
							filter.addBinaryComparisonOperator(expression);
						}

						PropertyIsLessThanOrEqualTo expression = new PropertyIsLessThanOrEqualTo();
						expression.setPropertyName(settings.getColumnName());

						// The last upper bound uses the raw String.valueOf(max), such as "1.0", so
						// rounding cannot drop the largest value out of the last class; only its
						// title is rounded.
						if (cnt == settings.getNumberOfClasses()) {
							expression.setPropertyValue(String.valueOf(max));
							ruleTitle += String.format(Locale.ENGLISH, "%.2f", max);
						} else {
							expression.setPropertyValue(String.format(Locale.ENGLISH, "%.2f", min + step * (cnt - 1) + step));
							ruleTitle += String.format(Locale.ENGLISH, "%.2f", min + step * (cnt - 1) + step);
						}

						filter.addBinaryComparisonOperator(expression);
						filter.addBinaryLogicOperator(BinaryLogicOperator.AND);
						PropertyIsNotEqualTo notEqualTo = new PropertyIsNotEqualTo();
						notEqualTo.setPropertyName(settings.getColumnName());
						notEqualTo.setPropertyValue("");
						filter.addBinaryComparisonOperator(notEqualTo);

						rule.setTitle(ruleTitle);
						rule.setFilter(filter);

						setClassificationSymbolizer(context.getString(R.string.style_unique_values_others), rule, type, colorsArray[cnt - 1]);
					}
					rules.add(rule);
				}

			} catch (NullPointerException | NumberFormatException ex) {
				// The toast is shown before returning, so this method must be called on a thread
				// that may show a toast; callers must handle the null result.
				Toast.makeText(context, context.getString(R.string.style_unique_values_layer_unable_to_create), Toast.LENGTH_LONG).show();
				return null;
			}
		}

		return rules;
	}

	/**
	 * Used for every class rule. Points are drawn at fixed sizes 44 and 36 rather than the default
	 * point sizes, with a black halo labelled "circle" under the class-coloured circle. Polygon
	 * fill and border share the class colour with no opacity set.
	 */
	private static void setClassificationSymbolizer(String label, Rule randomPolygonRule, LayerVectorType type, int color) {
		if (LayerVectorType.LINE.equals(type)) {
			LineSymbolizer lineSymbolizer = new LineSymbolizer(label, 0, 0);
			lineSymbolizer.setStroke(new Stroke());
			lineSymbolizer.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			lineSymbolizer.setStrokeColor(color);
			randomPolygonRule.addLineSymbolizer(lineSymbolizer);
		} else if (LayerVectorType.POINT.equals(type)) {
			PointSymbolizer pointSymbolizerHalo = new PointSymbolizer("circle", 0, 0);
			pointSymbolizerHalo.setPointSize(44f, null);
			pointSymbolizerHalo.setPointColor(Color.BLACK);
			pointSymbolizerHalo.setPointStyle(Marks.CIRCLE_WITH_FILL);
			randomPolygonRule.addPointSymbolizer(pointSymbolizerHalo);

			PointSymbolizer pointSymbolizer = new PointSymbolizer(label, 0, 0);
			pointSymbolizer.setPointSize(36f, null);
			pointSymbolizer.setPointColor(color);
			pointSymbolizer.setPointStyle(Marks.CIRCLE_WITH_FILL);
			randomPolygonRule.addPointSymbolizer(pointSymbolizer);
		} else if (LayerVectorType.POLYGON.equals(type)) {
			PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(label, 0, 0);
			Fill fill = new Fill();

			fill.setFillColor(color);

			polygonSymbolizer.setFill(fill);
			Stroke stroke = new Stroke();
			stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			stroke.setStrokeColor(color);
			polygonSymbolizer.setStroke(stroke);
			randomPolygonRule.addPolygonSymbolizer(polygonSymbolizer);
		} else {
			throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + type.toString());
		}

	}

	/**
	 * Style for the empty-value rule of a classification. It matches setClassificationSymbolizer's
	 * sizes, but is white and black. Here the inner point, not the halo, carries the "circle"
	 * label.
	 */
	private static void setClassificationDefaultsSymbolizer(String label, Rule randomPolygonRule, LayerVectorType type) {
		if (LayerVectorType.LINE.equals(type)) {
			LineSymbolizer lineSymbolizer = new LineSymbolizer(label, 0, 0);
			lineSymbolizer.setStroke(new Stroke());
			lineSymbolizer.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			lineSymbolizer.setStrokeColor(Color.BLACK);
			randomPolygonRule.addLineSymbolizer(lineSymbolizer);
		} else if (LayerVectorType.POINT.equals(type)) {
			PointSymbolizer pointSymbolizerHalo = new PointSymbolizer(label, 0, 0);
			pointSymbolizerHalo.setPointSize(44f, null);
			pointSymbolizerHalo.setPointColor(Color.BLACK);
			pointSymbolizerHalo.setPointStyle(Marks.CIRCLE_WITH_FILL);
			randomPolygonRule.addPointSymbolizer(pointSymbolizerHalo);

			PointSymbolizer pointSymbolizer = new PointSymbolizer("circle", 0, 0);
			pointSymbolizer.setPointSize(36f, null);
			pointSymbolizer.setPointColor(Color.WHITE);
			pointSymbolizer.setPointStyle(Marks.CIRCLE_WITH_FILL);
			randomPolygonRule.addPointSymbolizer(pointSymbolizer);
		} else if (LayerVectorType.POLYGON.equals(type)) {
			PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(label, 0, 0);
			Fill fill = new Fill();

			fill.setFillColor(Color.WHITE);

			polygonSymbolizer.setFill(fill);
			Stroke stroke = new Stroke();
			stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			stroke.setStrokeColor(Color.BLACK);
			polygonSymbolizer.setStroke(stroke);
			randomPolygonRule.addPolygonSymbolizer(polygonSymbolizer);
		} else {
			throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + type.toString());
		}

	}

	
}
