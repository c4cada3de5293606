/*
 * Reads a measure definition XML file into a list of MeasureDefLayer objects using a pull parser.
 * parseFile opens the file and puts the parser on the root element. Then one method per nesting
 * level takes over: layers, layer, attributes or attributes_m, attribute, values and value. Each
 * of these methods requires its start tag, walks its children until its own end tag, hands known
 * children to the next level, passes any other element to skip, and then requires its end tag. A
 * document that breaks this nesting fails with XmlPullParserException from require.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import static pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefParserTags.*;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class MeasureDefParser {
	public static interface MeasureParserFeedback {
	}

	private static final String TAG = MeasureDefParser.class.getSimpleName();

	public ArrayList<MeasureDefLayer> parseFile(File pathToFile) throws XmlPullParserException, IOException {
		InputStream in = null;

		try {
			in = new FileInputStream(pathToFile);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser work out the encoding from the XML declaration or
			// byte order mark.
			parser.setInput(in, null);
			// Moves to the root start tag past the prolog and whitespace; readLayers then requires
			// that tag to be layers.
			parser.nextTag();
			return readLayers(parser);
		} finally {
			// Closes the file on success and on parse failure alike.
			if (in != null)
				in.close();
		}
	}

	private ArrayList<MeasureDefLayer> readLayers(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, LAYERS_TAG);
		ArrayList<MeasureDefLayer> result = new ArrayList<MeasureDefLayer>();
		// Each child is fully consumed by the method it is passed to, which leaves the parser on
		// the child's end tag. So the first END_TAG this loop sees is the element's own, and the
		// same holds for the loops below.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(LAYER_TAG)) {
				result.add(parseLayer(parser));
			} else {
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, null, LAYERS_TAG);
		return result;
	}

	private MeasureDefLayer parseLayer(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, LAYER_TAG);
		final String visibleName = parser.getAttributeValue(null, VISIBLE_NAME_PARAM_TAG);
		// A missing XML attribute arrives as null; only visible_name is trimmed, and only when it
		// is present.
		MeasureDefLayer layer = new MeasureDefLayer(parser.getAttributeValue(null, FILE_PARAM_TAG), parser
			.getAttributeValue(null, GROUP_PARAM_TAG), parser.getAttributeValue(null, NAME_PARAM_TAG), parser
			.getAttributeValue(null, TYPE_PARAM_TAG), visibleName == null ? null : visibleName.trim());

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(ATTRIBUTES_TAG)) {
				// A second attributes element replaces the list from the first rather than adding
				// to it.
				layer.setAttributes(parseAttributes(parser, false));
			} else if (name.equals(ATTRIBUTES_M_TAG)) {
				layer.setMAttributes(parseAttributes(parser, true));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, LAYER_TAG);
		return layer;
	}

	private List<MeasureDefLayerAttribute> parseAttributes(XmlPullParser parser, boolean useMTag) throws XmlPullParserException, IOException {
		return useMTag ? parseAttributes(parser, ATTRIBUTES_M_TAG) : parseAttributes(parser, ATTRIBUTES_TAG);
	}

	private List<MeasureDefLayerAttribute> parseAttributes(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, tagName);
		List<MeasureDefLayerAttribute> result = new ArrayList<MeasureDefLayerAttribute>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(ATTRIBUTE_TAG)) {
				result.add(parseAttribute(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, tagName);
		return result;
	}

	private MeasureDefLayerAttribute parseAttribute(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, ATTRIBUTE_TAG);
		final String typeString = parser.getAttributeValue(null, TYPE_PARAM_TAG);
		// The type is resolved before the element is read so that the length can depend on it. The
		// constructor below repeats the HOUR to TIME mapping from the raw string.
		LayerVectorAttributeType type = prepareType(typeString);
		int length = prepareLengthAttr(parser, type);
		MeasureDefLayerAttribute attribute = new MeasureDefLayerAttribute(parser.getAttributeValue(null, NAME_PARAM_TAG), typeString, length,
				parser.getAttributeValue(null, VISIBLE_NAME_PARAM_TAG));
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(VALUES_TAG)) {
				attribute.setValues(parseAttributeValues(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, ATTRIBUTE_TAG);
		return attribute;
	}

	private LayerVectorAttributeType prepareType(final String typeString) {
		return typeString.equals("HOUR")
				? LayerVectorAttributeType.getAttr("TIME")
				: LayerVectorAttributeType.getAttr(typeString);
	}

	private int prepareLengthAttr(XmlPullParser parser, LayerVectorAttributeType type) {
		int length = 0;

		// Only STRING attributes get a length, 255 by default. For example, length="40" gives 40,
		// length="abc" logs a warning and keeps 255, and a missing or empty value keeps 255. Other
		// types always get 0.
		if (type.equals(LayerVectorAttributeType.STRING)) {
			length = 255;
			final String lengthString = parser.getAttributeValue(null, LENGTH_PARAM_TAG);
			if (!StringUtils.isNullOrEmpty(lengthString)) {
				try {
					length = Integer.parseInt(lengthString);
				} catch (NumberFormatException e) {
					Log.w(TAG, "Can not parse '" + lengthString + "' as integer");
				}
			}
		}
		return length;
	}

	private List<MeasureDefLayerAttributeValue> parseAttributeValues(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, VALUES_TAG);
		List<MeasureDefLayerAttributeValue> result = new ArrayList<MeasureDefLayerAttributeValue>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals(VALUE_TAG)) {
				result.add(parseAttributeValue(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VALUES_TAG);
		return result;
	}

	private MeasureDefLayerAttributeValue parseAttributeValue(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, VALUE_TAG);
		MeasureDefLayerAttributeValue attribute = new MeasureDefLayerAttributeValue(parser.getAttributeValue(null, ID_PARAM_TAG),
				parser.getAttributeValue(null, KOD_PARAM_TAG));
		// A value element must have no child elements: this loop stops at the first end tag, and
		// require below then checks that it belongs to value.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
		}
		parser.require(XmlPullParser.END_TAG, null, VALUE_TAG);
		return attribute;
	}

	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Must be called on a START_TAG; it returns with the parser on that element's matching
		// END_TAG.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth counting: for <a><b/></a>, the start of b raises depth to 2, its end lowers it to
		// 1, and the end of a reaches 0. Text and other events leave depth unchanged.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
