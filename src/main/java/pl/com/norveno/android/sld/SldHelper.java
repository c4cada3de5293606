/*
 * Creates map styles as rows in the meta database, parses their stored SLD XML back into rules,
 * and builds the rule used to draw a selection. Each create method first gets SLD text, either
 * from a rule set that SldSerializer serializes or from a file's raw content. It then stores that
 * text with a name in a new Style and saves it through the Style DAO before returning it.
 * getRulesForStyle goes the other way, parsing a Style's XML with SldParser into a fresh list of
 * Rule objects.
 */
package pl.com.norveno.android.sld;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mlas.style.StyleRandomizer;
import pl.com.norveno.android.libs.mlas.style.StyleRandomizer.IllegalNumberOfUniqueValuesException;
import pl.com.norveno.android.libs.mlas.style.StyleSldValidator;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SldHelper {

	private static final String SELECTION_COLOR = "#FFB020";
	private static final int SELECTION_FILL_OPACITY = 32;
	private static final float SELECTION_LINE_WIDTH = 2.0f;

	public static Style createSimpleStyleForLayer(
			LayerVectorType vectorType, MetaDatabaseHelper metaDatabaseHelper)
			throws SQLException, IOException {

		StyleRandomizer styleRandomizer = new StyleRandomizer();
		SldSerializer sldSerializer = new SldSerializer(
				AppProperties.getInstance().getDensityDpi());
		Style style = new Style();
		Rule rule = null;
		// Only POINT and LINE are matched explicitly, so any other value, null included, gets a
		// random polygon rule.
		if (LayerVectorType.POINT.equals(vectorType)) {
			rule = styleRandomizer.generateRandomPointStyle();
		} else if (LayerVectorType.LINE.equals(vectorType)) {
			rule = styleRandomizer.generateRandomLineStyle();
		} else {
			rule = styleRandomizer.generateRandomPolygonStyle();
		}
		// The rule's title serves as both the stored style name and the name passed to the
		// serializer, so the two always match.
		style.setName(rule.getTitle());
		style.setSldXml(sldSerializer.serialize(rule.getTitle(),
				Arrays.asList(rule)));
		// The row is created before the style is returned, so a failed insert throws SQLException
		// and the caller gets no style.
		metaDatabaseHelper.getDaoFor(Style.class).create(style);
		return style;
	}
	
	public static Style createStyleFromSldFile(MetaDatabaseHelper mdh,
			File sld) throws SQLException {
		// readFromFile gives null for a null, missing or zero-length file and for content that
		// reads back empty; no row is created in those cases.
		String sldString = readFromFile(mdh.getContext(), sld);
		
		//jesli sld jest pustym stringiem przerywamy dzialanie metody
		if (sldString == null)
			return null;
		
		Style sldStyle = new Style();
		sldStyle.setName(FileHelper.getFileWithoutExtension(sld.getName()));
		// The file text is stored as read, without being parsed or checked here.
		sldStyle.setSldXml(sldString);
		
		mdh.getDaoFor(Style.class).create(sldStyle);
		return sldStyle;
	}

	private static String readFromFile(Context context, File sld) {
		// The checks short-circuit, so exists() and length() run only on a non-null file.
		if ((sld != null) && (sld.exists()) && (sld.length() > 0)) {
			String file = readFileContent(context, sld);
			// readFileContent only prints read errors, so a failed read shows up here as whatever
			// text was read before the error, possibly none.
			if (file.isEmpty()) {
				return null;
			} else {
				return file;
			}
		} else {
			return null;
		}
	}

	private static boolean isValid(Context context, String sld) {
		try {
			return StyleSldValidator.styleSupportedByStyler(context, sld);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * readLine drops line terminators and lines are appended with nothing between them, so a file
	 * holding "a", newline, "b" yields "ab". FileReader decodes with the platform default charset.
	 */
	private static String readFileContent(Context context, File sld) {
		StringBuilder content = new StringBuilder();
		BufferedReader br = null;
		String line;

		try {
			br = new BufferedReader(new FileReader(sld));
			while ((line = br.readLine()) != null) {
				content.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing runs in finally so the reader is released even when reading fails part way.
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content.toString();
	}
	
	public static Style createMultiRuleStyleForLayer(Context context,
			String styleName, String name, List<String> uniqueValuesList,
			LayerVectorType vectorType, MetaDatabaseHelper metaDatabaseHelper)
			throws IOException, SQLException {

		// Lists longer than 500 are cut in place through subList, so the caller's own list
		// shrinks: 620 values lose the last 120. A list that cannot be resized throws
		// UnsupportedOperationException here.
		int valueListSize = uniqueValuesList.size();
		if (valueListSize > 500)
			uniqueValuesList.subList(500, valueListSize).clear();

		try {
			List<Rule> rules = StyleRandomizer.generateRandomUniqueValuesStyle(
					context, name, uniqueValuesList, vectorType, true);
			SldSerializer sldSerializer = new SldSerializer(AppProperties
					.getInstance().getDensityDpi());
			Style style = new Style();
			style.setName(styleName);
			style.setSldXml(sldSerializer.serialize(styleName, rules));
			metaDatabaseHelper.getDaoFor(Style.class).create(style);
			return style;
		} catch (IllegalNumberOfUniqueValuesException e) {
			// Only the message of the randomizer's exception is kept in the IOException.
			throw new IOException(e.getMessage());
		}
	}
	
	public static List<Rule> getRulesForStyle(Context context, Style style, DisplayMetrics displayMetrics) throws IOException {
		List<Rule> rules;
		InputStream sldStream = null;
		try {
			// The stored XML is encoded as UTF-8 bytes to give the parser a stream; a null SLD
			// string fails here with NullPointerException.
			sldStream = new ByteArrayInputStream(style.getSldXml().getBytes("UTF-8"));
			SldParser parser = new SldParser();
			rules = new ArrayList<Rule>();
			try {
				// The parser appends the rules it reads to the list passed in, which is why the
				// list is created just before the call.
				parser.parserStyle(context, sldStream, style.getName(), rules, displayMetrics);
			} catch (XmlPullParserException e) {
				// XML errors are wrapped so callers handle a single IOException type.
				throw new IOException(e);
			}
		} finally {
			// The stream is closed in finally, whether parsing succeeds or throws.
			if(sldStream!=null)
				sldStream.close();
		}
		
		return rules;
	}
	
	/**
	 * Each call builds new objects, so callers may change the returned rule without touching
	 * others. The one polygon symbolizer uses the selection color for both its fill and its
	 * stroke.
	 */
	public static Rule getSingleSelectionStyle() {
		PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		Fill fill = new Fill();
		fill.setFillColor(SELECTION_COLOR);
		fill.setFillOpacity(SELECTION_FILL_OPACITY);
		polygonSymbolizer.setFill(fill);
		Stroke stroke = new Stroke();
		stroke.setStrokeWidth(SELECTION_LINE_WIDTH);
		stroke.setStrokeColor(SELECTION_COLOR);
		polygonSymbolizer.setStroke(stroke);
		Rule rule = new Rule();
		rule.addPolygonSymbolizer(polygonSymbolizer);
		return rule;
	}

	public static List<Rule> getMulticolorSelectionStyles() {
		return null;
	}
}
