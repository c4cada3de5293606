/*
 * Parses an SLD XML stream with an XmlPullParser and appends one Rule per Rule element to a list
 * the caller supplies. parserStyle stores the display metrics, the style name and the target list
 * in fields, then readFeed walks the document and hands each Rule element to readRule, which sends
 * its children to the symbolizer, filter and scale readers. Every reader starts with require on
 * its own start tag and loops parser.next() until it reaches an END_TAG. Unknown children go to
 * skip, so each reader leaves the parser on its own end tag, and the caller's loop depends on
 * that. Pixel sizes pass through calculateDipSize, and most opacities are scaled from 0..1 to
 * 0..255. The fields are overwritten on each parserStyle call and read by the readers while
 * parsing, so overlapping calls on one instance would share them.
 */
package pl.com.norveno.android.sld;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLessThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLike;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNull;

public class SldParser {
	/**
	 * Log tag used by the warnings for unsupported mark names and unparsable label rotations.
	 */
	private static final String TAG = "SldParser";
	/**
	 * Display metrics for converting SLD pixel values to device pixels; when null,
	 * calculateDipSize returns values unchanged.
	 */
	private DisplayMetrics metrics;
	/**
	 * Null namespace makes require accept any namespace; with namespace processing off, names are
	 * compared with their raw prefix, such as ogc:Filter.
	 */
	private static final String nameSpace = null;
	/**
	 * Style name from the current parserStyle call; readPointSymbolizer registers it with StyleSet
	 * as a point geometry style.
	 */
	private String sldName = null;
	/**
	 * Destination list from the current parserStyle call; readRule appends each finished Rule, so
	 * earlier contents are kept.
	 */
	private List<Rule> ruleList;
	
	/**
	 * Entry point with an optional database helper; a non-null helper is used as given and is
	 * never released here.
	 */
	public void parserStyle(Context context, InputStream stream, String name, List<Rule> rules, DisplayMetrics metrics, MetaDatabaseHelper helper) throws XmlPullParserException, IOException {
		this.metrics = metrics;
		this.sldName = name;
		this.ruleList = rules;
	    // A fresh parser per call, so the parser state is never shared between streams.
	    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // Namespace processing stays off so getName returns prefixed names like ogc:PropertyName,
        // which every comparison below expects.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	    // A null encoding lets the parser detect the encoding from the stream or the XML
	    // declaration.
	    parser.setInput(stream, null);
	    // Moves to the root start tag, which readFeed's require checks for StyledLayerDescriptor.
	    parser.nextTag();
        readFeed(context, parser, helper);
        // The stream is closed only after readFeed returns; an exception from parsing propagates
        // before this line is reached.
        stream.close();
	}
	
	/**
	 * Passing a null helper makes readFeed obtain one from OpenHelperManager and release it when
	 * parsing ends.
	 */
	public void parserStyle(Context context, InputStream stream, String name, List<Rule> rules, DisplayMetrics metrics) throws XmlPullParserException, IOException {
	    parserStyle(context, stream, name, rules, metrics, null);
	}

	/**
	 * Walks the whole document from the root and calls readRule for each Rule element at any
	 * depth.
	 */
	private void readFeed(Context context, XmlPullParser parser, MetaDatabaseHelper helper) throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, nameSpace, "StyledLayerDescriptor");
	    // Remembers whether the helper was acquired here, so only a helper taken from
	    // OpenHelperManager is released.
	    boolean needCloseHelper = helper == null;
	    if(needCloseHelper) {
	        helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
	    }
        // Start tags other than Rule are neither read nor skipped, so the loop descends into
        // wrappers around rules and finds Rule elements at any nesting level.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("Rule")) {
                readRule(helper, parser);
            }
        }
        // Balances the getHelper call above; a helper passed in by the caller stays open.
        if(needCloseHelper) {
            OpenHelperManager.releaseHelper();
        }
	}

	/**
	 * Builds one Rule from its children in document order and appends it to ruleList once the Rule
	 * end tag is reached.
	 */
	private void readRule(MetaDatabaseHelper helper, XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Rule");
		Rule rule = new Rule();
		// Each child reader consumes up to its own end tag, so the first END_TAG this loop sees is
		// the Rule's own closing tag.
		while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Name, Title and the scale denominators are stored on the rule as they are met.
            // Symbolizers copy the title and scales when they are built, so these elements must
            // come before the symbolizers in the XML to reach them.
            if( name.equalsIgnoreCase("Name") ) {
            	rule.setName(readName(parser));
            } else if( name.equalsIgnoreCase("Title") ) {
            	rule.setTitle(readTitle(parser));
            } else if( name.equalsIgnoreCase("ogc:Filter") ) {
            	// NULL tells readFilter to expect an ogc:Filter tag rather than And, Or or Not.
            	rule.setFilter(readFilter(parser, BinaryLogicOperator.NULL));
            } else if( name.equalsIgnoreCase("MinScaleDenominator") ) {
            	// readText returns an empty string for an element without text, and Float.valueOf
            	// then throws NumberFormatException, which ends the whole parse.
            	rule.setMinScale(Float.valueOf(readScaleMin(parser)));
            } else if( name.equalsIgnoreCase("MaxScaleDenominator") ) {
            	rule.setMaxScale(Float.valueOf(readScaleMax(parser)));
            } else if( name.equalsIgnoreCase("PolygonSymbolizer") ) {
            	readPolygonSymbolizer(helper, parser, rule);
            } else if( name.equalsIgnoreCase("LineSymbolizer") ) {
		        readLineSymbolizer(parser, rule);
            } else if( name.equalsIgnoreCase("TextSymbolizer") ) {
            	readTextSymbolizer(parser, rule);
            } else if( name.equalsIgnoreCase("PointSymbolizer") ) {
            	readPointSymbolizer(helper, parser, rule);
            } else if( name.equalsIgnoreCase("RasterSymbolizer") ) {
            	readRasterSymbolizer(parser, rule);
            } else {
            	skip(parser);
            }
        }
		// The rule is appended only after all of its children were read, so a parse that fails
		// partway never adds a half-built rule.
		ruleList.add(rule);
	}
	
	/**
	 * Builds a PointSymbolizer from a Graphic and an optional Geometry function, using the rule's
	 * current title and scale range.
	 */
	private void readPointSymbolizer(MetaDatabaseHelper helper, XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "PointSymbolizer");
		PointSymbolizer pointSym = new PointSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
		// The style name is registered as a point geometry once; indexOf prevents duplicates when
		// several rules of the same style have point symbolizers.
		if (StyleSet.getInstance().getAMLPoints().indexOf(sldName) == -1) {
			StyleSet.getInstance().addPointGeometry(sldName);
		}

		while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("Graphic")) {
            	readPointGraphic(helper, parser, pointSym);
            } else if(name.equalsIgnoreCase("Geometry")) {
            	readPointTipGeometry(parser, pointSym);
            } else {
            	skip(parser);
            }
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "PointSymbolizer");
		rule.addPointSymbolizer(pointSym);
	}

    /**
     * Reads a Geometry element whose children must all be ogc:Function; require throws
     * XmlPullParserException for any other child element.
     */
    private void readPointTipGeometry(XmlPullParser parser, PointSymbolizer pointSym) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "Geometry");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Only the function's name attribute is kept as the tip mark location; with several
            // functions, the last one wins.
            parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Function");
            {
                String geometry = parser.getAttributeValue(null, "name");
                pointSym.setTipMarkLocation(geometry);
                // skip consumes the function's arguments and leaves the parser on the function's
                // end tag, which the require below checks.
                skip(parser);
            }
            parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Function");
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "Geometry");
    }
	
	/**
	 * Dispatches the Graphic children. Order matters: readPointSize checks the point style set by
	 * Mark, so a Size before Mark in the XML is ignored.
	 */
	private void readPointGraphic(MetaDatabaseHelper helper, XmlPullParser parser, PointSymbolizer pointSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Graphic");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("Mark")) {
                readPointMark(helper, parser, pointSym);
            } else if (name.equalsIgnoreCase("ExternalGraphic")) {
            	readPointGraphics(parser, pointSym);
            } else if (name.equalsIgnoreCase("Size")) {
            	readPointSize(parser, pointSym);
            } else if (name.equalsIgnoreCase("Rotation")) {
            	readPointRotation(parser, pointSym);
            } else {
                skip(parser);
            }
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "Graphic");
	}

	/**
	 * Takes the image reference from an OnlineResource child and stores it as the point graphics
	 * file name.
	 */
	private void readPointGraphics(XmlPullParser parser, PointSymbolizer pointSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ExternalGraphic");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("OnlineResource")) {
            	// The attribute is looked up by its raw prefixed name because namespace processing
            	// is off.
            	String url = parser.getAttributeValue(null, "xlink:href");
            	pointSym.setPointGraphicsFileName(url);
            	// For an empty OnlineResource element, next() lands on its end tag, so the loop's
            	// next() moves on to the following sibling.
            	parser.next();
            } else {
            	skip(parser);
            }
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ExternalGraphic");
	}

	/**
	 * The rotation is taken from the name attribute of an ogc:Function child, not from a numeric
	 * literal; each child element must be ogc:Function or require throws.
	 */
	private void readPointRotation(XmlPullParser parser, PointSymbolizer pointSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Rotation");
		
		while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Function");
            {
                String rotation = parser.getAttributeValue(null, "name");
                pointSym.setTipRotationAngle(rotation);
                skip(parser);
            }
            parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Function");
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "Rotation");
	}

	/**
	 * Reads the Size text and applies it only when the point style is a shape mark or a font
	 * glyph.
	 */
	private void readPointSize(XmlPullParser parser, PointSymbolizer pointSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Size");
		String size = readText(parser);
		if(size != null) {
		    // A size given for other styles, such as an external graphic, is read but discarded;
		    // for example, 12 at density 2.0 becomes 24.0 only for shape and font marks.
		    if(pointSym.getPointStyle().isShape ||
		            PointSymbolizer.Marks.FONT.equals(pointSym.getPointStyle())) {
		        pointSym.setPointSize(calculateDipSize(Float.valueOf(size)), null);
		    }
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Size");
	}

	/**
	 * Dispatches Mark children to the shape name, fill and stroke readers, all of which write into
	 * the same PointSymbolizer.
	 */
	private void readPointMark(MetaDatabaseHelper helper, XmlPullParser parser, PointSymbolizer pointSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Mark");
		while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("WellKnownName")) {
            	readPointWKN(helper, parser, pointSym);
            } else if (name.equalsIgnoreCase("Fill")) {
            	readPointFill(parser, pointSym);
            } else if (name.equalsIgnoreCase("Stroke")) {
            	readPointStroke(parser, pointSym);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Mark");
	}

	/**
	 * Point strokes use the same CssParameter parsing as line strokes, including dip conversion of
	 * the width and dash array.
	 */
	private void readPointStroke(XmlPullParser parser, PointSymbolizer pointSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");
		pointSym.setStroke(readLineStroke(parser));
		parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");
	}

	/**
	 * Fill parameters are matched by their name attribute, not by their tag name, so any child
	 * element with name fill or fill-opacity counts.
	 */
	private void readPointFill(XmlPullParser parser, PointSymbolizer pointSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");

		String fillColor = null;
		String fillOpacity = null;

		while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getAttributeValue(null, "name");
            // Constant-first comparisons handle children without a name attribute: a null name
            // falls to skip.
            if ("Fill".equalsIgnoreCase(name)) {
            	fillColor = readText(parser);
            } else if ("fill-opacity".equalsIgnoreCase(name)) {
            	fillOpacity = readText(parser);
            } else {
            	skip(parser);
            }
		}
		
		if(fillColor != null) {
			pointSym.setPointColor(fillColor);
		}
		if(fillOpacity != null) {
			// Rounds rather than truncates, so 0.5 becomes Math.round(127.5) = 128; the raster,
			// polygon and stroke readers truncate the same input to 127.
			int fOpacity = Math.round(Float.parseFloat(fillOpacity) * 255);
		    pointSym.setPointOpacity(fOpacity);
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
	}

	/**
	 * Maps a WellKnownName to a PointSymbolizer mark, either a shape name or a font glyph, and
	 * logs a warning for anything else.
	 */
	private void readPointWKN(MetaDatabaseHelper helper, XmlPullParser parser, PointSymbolizer pointSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "WellKnownName");
		
		String pointWKN = readText(parser);
		pointWKN = pointWKN.replace("shape://", "");
		if (pointWKN != null) {
			if (pointWKN.equalsIgnoreCase("circle")) {
			    pointSym.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			} else if (pointWKN.equalsIgnoreCase("square") || pointWKN.equalsIgnoreCase("rectangle")) {
				pointSym.setPointStyle(PointSymbolizer.Marks.SQUARE);
			} else if (pointWKN.equalsIgnoreCase("triangle")) {
				pointSym.setPointStyle(PointSymbolizer.Marks.TRIANGLE);
			} else if (pointWKN.equalsIgnoreCase("cross")) {
				pointSym.setPointStyle(PointSymbolizer.Marks.CROSS);
			} else if (pointWKN.equalsIgnoreCase("x")) {
			    pointSym.setPointStyle(PointSymbolizer.Marks.X);
			} else if (pointWKN.equalsIgnoreCase("star")) {
			    pointSym.setPointStyle(PointSymbolizer.Marks.STAR);
			} else if (pointWKN.equalsIgnoreCase("carrow")) {
			    pointSym.setPointStyle(PointSymbolizer.Marks.CARROW);
			} else if (pointWKN.indexOf('#', 6) != -1) {
			    pointSym.setPointStyle(PointSymbolizer.Marks.FONT);
			    // Dropping the first six characters and splitting on '#' gives the font name and
			    // the glyph code, for example ["Arial", "0x41"].
			    String[] font = pointWKN.substring(6).split("#");
			    // The helper is passed along with the font name.
			    pointSym.setPointFontName(helper, font[0]);
			    // A 0x prefix means hexadecimal: 0x41 parses with radix 16 to 65, while a plain 65
			    // parses as decimal to the same number.
			    if (font[1].startsWith("0x")) {
			        pointSym.setPointFontNumber(Integer.valueOf(font[1].replace("0x", ""), 16));
			    } else {
			        pointSym.setPointFontNumber(Integer.valueOf(font[1]));
			    }
			} else {
			    Log.w(TAG, "Unsupported mark name in SLD: " + pointWKN);
			}
		}
		
		parser.require(XmlPullParser.END_TAG, nameSpace, "WellKnownName");
	}
	
	/**
	 * Builds a TextSymbolizer from label content, font, placement, halo, fill and vendor options,
	 * then adds it to the rule.
	 */
	private void readTextSymbolizer(XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "TextSymbolizer");
		TextSymbolizer textSym = new TextSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("Label")) {
                readTextLabel(parser, textSym);
            } else if (name.equalsIgnoreCase("Font")) {
                readTextFont(parser, textSym);
            } else if (name.equalsIgnoreCase("LabelPlacement")) {
                readTextLabelPlacement(parser, textSym);
            } else if (name.equalsIgnoreCase("Halo")) {
                readTextLabelHalo(parser, textSym);
            } else if (name.equalsIgnoreCase("Fill")) {
                readTextFill(parser, textSym);
            } else if (name.equalsIgnoreCase("Priority")) {
            	// Priority is read and discarded: a literal child's text is consumed and any other
            	// child is skipped, and the inner loop ends on the Priority end tag.
            	while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String priority =  parser.getName();
                    if(priority.equalsIgnoreCase("ogc:Literal") || priority.equalsIgnoreCase("Literal")) {
                    	readText(parser);
                    } else {
                    	skip(parser);
                    }
            	}
            } else if (name.equalsIgnoreCase("VendorOption")) {
            	// Vendor options are keyed by their name attribute, and each branch consumes the
            	// text with readText.
            	String vendorOption = parser.getAttributeValue(null, "name");
            	if(vendorOption.equalsIgnoreCase("group")) {
            		String group = readText(parser);
            		// Only yes or true, in any case, turn grouping on; any other text turns it
            		// off.
            		if(group.equalsIgnoreCase("yes") || group.equalsIgnoreCase("true")) {
            			textSym.setLabelGrouping(true);
            		} else {
            			textSym.setLabelGrouping(false);
            		}
            	} else if(vendorOption.equalsIgnoreCase("spaceAround")) {
            		// spaceAround is stored as given, without dip conversion, unlike
            		// maxDisplacement below.
            		Float space = Float.valueOf(readText(parser));
            		textSym.setLabelSpaceAround(space);
            	} else if(vendorOption.equalsIgnoreCase("followLine")) {
            		String follow = readText(parser);
            		if(follow.equalsIgnoreCase("yes") || follow.equalsIgnoreCase("true")) {
                		textSym.setFollowLine(true);
                	} else {
                		textSym.setFollowLine(false);
                	}
            	} else if(vendorOption.equalsIgnoreCase("maxDisplacement")) {
            		// maxDisplacement is in pixels and is converted, so 10 at density 1.5 becomes
            		// 15.0.
            		Float displacement = Float.valueOf(readText(parser));
            		textSym.setMaxDisplacement(calculateDipSize(displacement));
            	} else {
            		readText(parser);	// sinking other elements
            	}
            } else {
                skip(parser);
            }
		}
        // The symbolizer is added to the rule before the closing require, once all children have
        // been read.
        rule.addTextSymbolizer(textSym);
		parser.require(XmlPullParser.END_TAG, nameSpace, "TextSymbolizer");
	}

    /**
     * Reads the label fill color from the child whose name attribute is fill; other children are
     * skipped.
     */
    private void readTextFill(XmlPullParser parser, TextSymbolizer textSym) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");
        String fillColor = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getAttributeValue(null, "name");
            if (name.equalsIgnoreCase("Fill")) {
                fillColor = readText(parser);
            } else {
                skip(parser);
            }
        }
        if(fillColor != null) {
            textSym.setLabelFillColor(fillColor);
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
    }

    /**
     * Dispatches Halo children: Radius for the halo size and Fill for its color and opacity.
     */
    private void readTextLabelHalo(XmlPullParser parser, TextSymbolizer textSym) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Halo");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("Radius")) {
            	readTextHaloLabelRadius(parser, textSym);
            } else if (name.equalsIgnoreCase("Fill")) {
            	readTextHaloLabelFill(parser, textSym);
            } else {
            	skip(parser);
            }
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "Halo");
	}

	/**
	 * Expects the radius as an ogc:Literal child and stores it converted to device pixels; for
	 * example, 2 at density 1.5 becomes 3.0.
	 */
	private void readTextHaloLabelRadius(XmlPullParser parser, TextSymbolizer textSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Radius");
		
		String radius = null;
		
		while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
			// Only the prefixed ogc:Literal tag is recognized here; the match is case-insensitive.
			if (name.equalsIgnoreCase("ogc:Literal")) {
				radius = readTextHaloLabelRadiusLiteral(parser);
	        } else {
	            skip(parser);
	        }
			textSym.setLabelHaloRadius(calculateDipSize(Float.valueOf(radius)));
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "Radius");
	}

	/**
	 * Reads an ogc:Literal's text and leaves the parser on the literal's end tag.
	 */
	private String readTextHaloLabelRadiusLiteral(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Literal");
		String value = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Literal");
		return value;
	}

	/**
	 * Reads the halo color and opacity from children keyed by their name attribute.
	 */
	private void readTextHaloLabelFill(XmlPullParser parser, TextSymbolizer textSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");
		
		String fillColor = null;
		String fillOpacity = null;
		
		while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getAttributeValue(null, "name");
			if(name.equalsIgnoreCase("Fill")) {
	            fillColor = readText(parser);
			} else if(name.equalsIgnoreCase("fill-opacity")) {
	            fillOpacity = readText(parser);
			} else {
				skip(parser);
			}
        }
		if(fillColor != null) {
			textSym.setLabelHaloFill(fillColor);
		}
		if(fillOpacity != null) {
	        // The halo opacity is kept as the raw 0..1 float; it is not scaled to 0..255 like the
	        // other opacities.
	        float fOpacity = Float.valueOf(fillOpacity);
	        textSym.setLabelHaloFillOpacity(fOpacity);
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
	}

	/**
	 * Dispatches to point or line placement; when both appear, the one read last decides the
	 * linePlacement flag.
	 */
	private void readTextLabelPlacement(XmlPullParser parser, TextSymbolizer textSym) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "LabelPlacement");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("PointPlacement")) {
                readTextLabelPointPlacement(parser, textSym);
            } else if (name.equalsIgnoreCase("LinePlacement")) {
            	readTextLabelLinePlacement(parser, textSym);
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "LabelPlacement");
	}
	
	/**
	 * The element itself marks the label as line-placed, even when it has no PerpendicularOffset
	 * child.
	 */
	private void readTextLabelLinePlacement(XmlPullParser parser, TextSymbolizer textSym) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "LinePlacement");
		textSym.setLinePlacement(true);
		while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("PerpendicularOffset")) {
            	readPerpendicularOffset(parser, textSym);
            } else {
                skip(parser);
            }
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "LinePlacement");
	}
	
	/**
	 * The offset is converted only after the end tag check, so a missing end tag fails before the
	 * symbolizer is changed.
	 */
	private void readPerpendicularOffset(XmlPullParser parser, TextSymbolizer textSym) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "PerpendicularOffset");
		String offset = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace, "PerpendicularOffset");
		textSym.setPerpendicularOffset(calculateDipSize(Float.valueOf(offset)));
	}
	
	/**
	 * The element itself switches the label to point placement before its anchor, rotation and
	 * displacement children are read.
	 */
	private void readTextLabelPointPlacement(XmlPullParser parser, TextSymbolizer textSym) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "PointPlacement");
		textSym.setLinePlacement(false);
		while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("AnchorPoint")) {
                readTextLabelAnchorPoint(parser, textSym);
            } else if (name.equalsIgnoreCase("Rotation")) {
            	readTextLabelRotation(parser, textSym);
            } else if (name.equalsIgnoreCase("Displacement")) {
            	readTextLabelDisplacement(parser, textSym);
            } else {
                skip(parser);
            }
		}
	parser.require(XmlPullParser.END_TAG, nameSpace, "PointPlacement");
	}
	
	/**
	 * Reads the displacement components in pixels and converts each one present; a missing
	 * component leaves that setter uncalled.
	 */
	private void readTextLabelDisplacement(XmlPullParser parser, TextSymbolizer textSym) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Displacement");
		String displacementX = null;
		String displacementY = null;
		while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equalsIgnoreCase("DisplacementX")) {
    	        displacementX = readText(parser);
            } else if(name.equalsIgnoreCase("DisplacementY")) {
    	        displacementY = readText(parser);
            } else {
                skip(parser);
            }
		}
		if(displacementX != null) {
	        textSym.setLabelDisplacementX(calculateDipSize(Float.parseFloat(displacementX)));
		}
		if(displacementY != null) {
	        textSym.setLabelDisplacementY(calculateDipSize(Float.parseFloat(displacementY)));
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Displacement");
	}
	
	/**
	 * Rotation is either a feature attribute from an ogc:PropertyName child or a numeric value
	 * from the element's own text.
	 */
	private void readTextLabelRotation(XmlPullParser parser, TextSymbolizer textSym) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Rotation");
		boolean attribute = false;
		StringBuilder roatationValue = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
    	        // A property name makes the rotation data driven, and the attribute flag then
    	        // suppresses the literal parsing below.
    	        if (name.equalsIgnoreCase("ogc:PropertyName")) {
    		        textSym.setRotationAttribute(readText(parser));
    		        attribute = true;
    	        } else {
                    skip(parser);
                }
            } else if(parser.getEventType() == XmlPullParser.TEXT) {
                // Text may arrive in several TEXT events around child elements, so the pieces are
                // joined and trimmed before parsing.
                roatationValue.append(parser.getText());
            } else {
                skip(parser);
            }
		}
		// A non-numeric text, or an empty one when only whitespace was present, is logged and
		// leaves the rotation value unset.
		if(!attribute) {
		    String rotation = roatationValue.toString().trim();
		    try {
		        textSym.setRotationValue(Float.valueOf(rotation));
		    } catch(NumberFormatException e) {
		        Log.w(TAG, "Invalid rotation value in SLD label: " + rotation);
		    }
		}
	}
	
	/**
	 * Anchor coordinates are passed on as strings; a missing component is passed as null.
	 */
	private void readTextLabelAnchorPoint(XmlPullParser parser, TextSymbolizer textSym) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "AnchorPoint");
        String X = null;
        String Y = null;
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("AnchorPointX")) {
            	X = readText(parser);
            } else if (name.equalsIgnoreCase("AnchorPointY")) {
            	Y = readText(parser);
            } else {
                skip(parser);
            }
        }
        // Both setters are always called, so an AnchorPoint element overwrites any earlier anchor
        // values, including with null.
        textSym.setLabelAnchorPointX(X);
        textSym.setLabelAnchorPointY(Y);
        parser.require(XmlPullParser.END_TAG, nameSpace, "AnchorPoint");
	}

	/**
	 * Collects font parameters keyed by their name attribute, then applies only the ones that were
	 * present.
	 */
	private void readTextFont(XmlPullParser parser, TextSymbolizer textSym) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "Font");

        String fontStyle = null;
        String fontSize = null;
        String fontWeight = null;
        String fontColor = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getAttributeValue(null, "name");
            if (name.equalsIgnoreCase("font-style")) {
            	fontStyle = readText(parser);
            } else if (name.equalsIgnoreCase("font-size")) {
            	fontSize = readText(parser);
            } else if (name.equalsIgnoreCase("font-weight")) {
            	fontWeight = readText(parser);
            } else if (name.equalsIgnoreCase("font-color")) {
            	fontColor = readText(parser);
            } else {
                skip(parser);
            }
        }

        if( fontStyle != null )
            textSym.setLabelFontStyle(fontStyle);

        // The font size is in pixels and is converted, so 12 at density 2.0 becomes 24.0.
        if( fontSize != null) {
            Float fFontSize = Float.valueOf(fontSize);
            textSym.setLabelFontSize(this.calculateDipSize(fFontSize));
        }

        if( fontWeight != null)
            textSym.setLabelFontWeight(fontWeight);

        // A font-color parameter is stored as the label fill color, the same field readTextFill
        // writes; whichever is read later wins.
        if( fontColor != null )
            textSym.setLabelFillColor(fontColor);

        parser.require(XmlPullParser.END_TAG, nameSpace, "Font");
	}

	/**
	 * Builds the LabelContent from mixed content: property columns, function arguments, literals,
	 * CDATA connectors and surrounding text.
	 */
	private void readTextLabel(XmlPullParser parser, TextSymbolizer textSym) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "Label");

        LabelContent lc = new LabelContent();
        
        // nextToken is used instead of next so that CDATA sections arrive as separate CDSECT
        // events rather than being merged into TEXT.
        while (parser.nextToken() != XmlPullParser.END_TAG) {
        	// Each CDATA section becomes a connector between label columns.
        	if(parser.getEventType() == XmlPullParser.CDSECT) {
        		String cdsect = parser.getText();
        		lc.addLabelConnector(cdsect);
        	} else if(parser.getEventType() == XmlPullParser.TEXT) {
        		// Plain text fills the prefix while it is still empty, then the suffix; any later
        		// text events are ignored.
        		if(lc.getPrefix().equalsIgnoreCase("")) {
        			lc.setPrefix(parser.getText());
        		} else if(lc.getSuffix().equalsIgnoreCase("")) {
        			lc.setSuffix(parser.getText());
        		}
        	} 
        	// Events already handled above, and comments or other tokens that nextToken reports,
        	// end here unless they are start tags.
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ogc:PropertyName")) {
                lc.addLabelColumn(readText(parser));
            } else if (name.equalsIgnoreCase("ogc:Function")) {
            	readTextFunction(parser, lc);
            } else if (name.equalsIgnoreCase("ogc:Literal")) {
            	// A literal is appended to the last column in SQL concatenation form, so column
            	// name and literal " m" become name || ' m'; a literal is only read when a column
            	// already exists.
            	if(!lc.getLabelColumns().isEmpty()) {
            		lc.getLabelColumns().set(lc.getLabelColumns().size() - 1, lc.getLabelColumns().get(lc.getLabelColumns().size() - 1) + " || '" + readText(parser) + "'");
            	}
            } else {
                skip(parser);
            }
        }
        textSym.setLabelContent(lc);
        parser.require(XmlPullParser.END_TAG, nameSpace, "Label");
	}
	
	/**
	 * Adds every ogc:PropertyName inside a function as a label column; the function's name and
	 * other arguments are skipped.
	 */
	private void readTextFunction(XmlPullParser parser, LabelContent lc) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Function");
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ogc:PropertyName")) {
                lc.addLabelColumn(readText(parser));
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Function");
	}
	
	/**
	 * Reads only the Opacity child; for example, 0.5 becomes (int)127.5 = 127.
	 */
	private void readRasterSymbolizer(XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "RasterSymbolizer");
		RasterSymbolizer rasterSym = new RasterSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
		while (parser.next() != XmlPullParser.END_TAG) {
			 if (parser.getEventType() != XmlPullParser.START_TAG) {
	             continue;
	         }
	         String name = parser.getName();
	         if( name.equalsIgnoreCase("Opacity")) {
	        	 String opacity = readText(parser);
	        	 if( opacity != null ) {
	        		 float fOpacity = Float.valueOf(opacity);
	        		 rasterSym.setOpacity( (int)(fOpacity * 255.0f) );
	        	 }
	         } else {
	        	 skip(parser);
	         }
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "RasterSymbolizer");
		rule.addRasterSymbolizer(rasterSym);
	}

	/**
	 * Builds a PolygonSymbolizer from its Fill and Stroke children; a repeated Fill or Stroke
	 * replaces the earlier one.
	 */
	private void readPolygonSymbolizer(MetaDatabaseHelper helper, XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "PolygonSymbolizer");
		PolygonSymbolizer polySym = new PolygonSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
		while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("Fill")) {
            	// The helper is passed down because a GraphicFill can hold an external graphic
            	// whose reference is stored with it.
            	polySym.setFill(readPolygonFill(helper, parser));
            } else if (name.equalsIgnoreCase("Stroke")) {
            	polySym.setStroke(readPolygonStroke(parser));
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "PolygonSymbolizer");
        rule.addPolygonSymbolizer(polySym);
	}

	/**
	 * Reads fill color and opacity from named parameters and a pattern from GraphicFill, then
	 * returns the Fill.
	 */
	private Fill readPolygonFill(MetaDatabaseHelper helper, XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");
		Fill fill = new Fill();

		String fillColor = null;
		String fillOpacity = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getAttributeValue(null, "name");
            String tag = parser.getName();
            // Children with a name attribute are treated as parameters; only unnamed children are
            // tested by tag name for GraphicFill.
            if(name != null) {
                if (name.equalsIgnoreCase("Fill")) {
                	fillColor = readText(parser);
                } else if (name.equalsIgnoreCase("fill-opacity")) {
                	fillOpacity = readText(parser);
                }
            } else if (tag.equalsIgnoreCase("GraphicFill")) {
            	readPolygonGraphic(helper, parser, fill);
            } else {
            	skip(parser);
            }
        }
        if(fillColor != null) {
        	fill.setFillColor(fillColor);
        }
        if(fillOpacity != null) {
        	float fOpacity = Float.valueOf(fillOpacity);
        	// Truncating scale: fill-opacity 0.5 gives (int)127.5 = 127.
        	fill.setFillOpacity((int)(fOpacity * 255.0f));
        }
        
        parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
        return fill;
	}

	/**
	 * Unwraps GraphicFill and hands its Graphic children to readPolygonGraphicFill.
	 */
	private void readPolygonGraphic(MetaDatabaseHelper helper, XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "GraphicFill");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("Graphic")) {
            	readPolygonGraphicFill(helper, parser, fill);
    		} else {
    			skip(parser);
    		}
		}
        parser.require(XmlPullParser.END_TAG, nameSpace, "GraphicFill");
	}
	

	/**
	 * A polygon pattern can come from an external image, a mark, and a Size, all stored on the
	 * same Fill.
	 */
	private void readPolygonGraphicFill(MetaDatabaseHelper helper, XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Graphic");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ExternalGraphic")) {
            	readPolygonExternalGraphics(helper, parser, fill);
            } else if (name.equalsIgnoreCase("Size")) {
            	readPolygonGraphicsSize(parser, fill);
            } else if (name.equalsIgnoreCase("Mark")) {
            	readPolygonFillMark(parser, fill);
            } else {
                skip(parser);
            }
		}
        parser.require(XmlPullParser.END_TAG, nameSpace, "Graphic");
	}

	/**
	 * Reads the pattern mark's shape name and stroke; other Mark children, such as Fill, are
	 * skipped.
	 */
	private void readPolygonFillMark(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Mark");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("WellKnownName")) {
            	readPolygonWKN(parser, fill);
            } else if(name.equalsIgnoreCase("Stroke")) {
            	readPolygonMarkFillStroke(parser, fill);
            } else {
            	skip(parser);
            }
		}
        parser.require(XmlPullParser.END_TAG, nameSpace, "Mark");
	}


	/**
	 * Reads the pattern mark's stroke color and width from named parameters; unnamed children and
	 * other names are skipped.
	 */
	private void readPolygonMarkFillStroke(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");

        String strokeColor = null;
        String strokeWidth = null;
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getAttributeValue(null, "name");
            if(name != null) {
                if(name.equalsIgnoreCase("Stroke")) {
                	strokeColor = readText(parser);
                } else if(name.equalsIgnoreCase("stroke-width")) {
                	strokeWidth = readText(parser);
                } else {
                	skip(parser);
                }
            } else {
                skip(parser);
            }
		}
        if(strokeColor != null) {
        	fill.setFillMarkStrokeColor(strokeColor);
        }
        if(strokeWidth != null) {
        	// The width is converted and then truncated, so 1.5 at density 1.5 gives 2.25 and is
        	// stored as 2.
        	fill.setFillMarkStrokeWidth((int)calculateDipSize(Float.valueOf(strokeWidth)));
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");
	}

	private void readPolygonWKN(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "WellKnownName");
		String name = readText(parser);
		if((name != null) && (name.startsWith("shape://"))) {
			fill.setFillMark(name.substring(8));
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "WellKnownName");
	}

	/**
	 * Accepts the size either as plain text or inside an ogc:Literal.
	 */
	private void readPolygonGraphicsSize(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "Size");
        String graphicsSize = null;
        String name = null;
        // Advances event by event until it finds non-blank text or an ogc:Literal tag, passing
        // over whitespace between tags.
        while( true ) {
        	parser.next();
        	graphicsSize = parser.getText();
        	name = parser.getName();
        	if( (graphicsSize != null && !graphicsSize.trim().equalsIgnoreCase("")) || (name != null && name.equalsIgnoreCase("ogc:Literal")) ) {
        		break;
        	}
        }
        // Plain text is in pixels, converted and truncated, so 8 at density 2.0 becomes 16; the
        // next() call then moves to the Size end tag.
        if(graphicsSize != null && !graphicsSize.trim().equalsIgnoreCase("")) {
	        float gSize = Float.valueOf(graphicsSize);
	        fill.setGraphicsFillSize((int)calculateDipSize(gSize));
	        parser.next();
        } else if(name.equalsIgnoreCase("ogc:Literal")) {
        	float size = Float.valueOf(readLiteralValue(parser));
        	fill.setGraphicsFillSize(size);
	        // After the literal's end tag, events are consumed until the next END_TAG, which is
	        // the end tag of Size checked below.
	        while(parser.next() != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	        }
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "Size");
	}


	/**
	 * Stores the OnlineResource reference as the pattern image, passing the helper along with it.
	 */
	private void readPolygonExternalGraphics(MetaDatabaseHelper helper, XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "ExternalGraphic");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("OnlineResource")) {
            	String url = parser.getAttributeValue(null, "xlink:href");
            	fill.setGraphicsFillHref(helper, url);
            	parser.next();
            } else {
            	skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "ExternalGraphic");
	}

	/**
	 * Reads the stroke color, width, dash array and opacity by name attribute, whatever the child
	 * tag is; line cap and join are not read here.
	 */
	private Stroke readPolygonStroke(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");

        Stroke stroke = new Stroke();
        
        String strokeColor = null;
        String strokeWidth = null;
        String strokeDashArray = null;
        String strokeOpacity = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getAttributeValue(null, "name");
            if ("Stroke".equalsIgnoreCase(name)) {
            	strokeColor = readText(parser);
            } else if ("stroke-width".equalsIgnoreCase(name)) {
            	strokeWidth = readText(parser);
            } else if ("stroke-dasharray".equalsIgnoreCase(name)) {
            	strokeDashArray = readText(parser);
            } else if ("stroke-opacity".equalsIgnoreCase(name)) {
            	strokeOpacity = readText(parser);
            } else {
            	skip(parser);
            }
        }

        if(strokeColor != null) {
        	stroke.setStrokeColor(strokeColor);
        }
        if(strokeWidth != null) {
        	stroke.setStrokeWidth(this.calculateDipSize(Float.valueOf(strokeWidth)));
        }
        if(strokeDashArray != null) {
        	stroke.setStrokeDashArray(this.stringToFloatArray(strokeDashArray));
        }
        if(strokeOpacity != null) {
        	float fOpacity = Float.valueOf(strokeOpacity);
        	stroke.setStrokeOpacity((int)(fOpacity * 255.0f));
        }

        parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");
        return stroke;
	}


	/**
	 * Reads a filter element recursively into a FilterExpression; binOp selects the tag expected
	 * here, with NULL standing for the outer ogc:Filter.
	 */
	private FilterExpression readFilter(XmlPullParser parser, BinaryLogicOperator binOp) throws IOException, XmlPullParserException {
		String name = "ogc:Filter";
		switch (binOp) {
		case OR:
			name = "ogc:Or";
			break;
		case AND:
			name = "ogc:And";
            break;
		case NOT:
			name = "ogc:Not";
			break;
		default:
            break;
		}
	    parser.require(XmlPullParser.START_TAG, nameSpace, name);

	    FilterExpression fe = new FilterExpression();
	    // The operator is recorded first, and nested expressions and comparisons are then added in
	    // document order.
	    fe.addBinaryLogicOperator(binOp);
	    while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
	    	String fieldName = parser.getName();
	        // Each nested And, Or or Not becomes a child FilterExpression read by the same method,
	        // so nesting depth follows the XML.
	        if (fieldName.equalsIgnoreCase("ogc:Or")) {
            	BinaryLogicOperator bop = BinaryLogicOperator.OR;
            	fe.addExpression(readFilter(parser, bop));
            } else if (fieldName.equalsIgnoreCase("ogc:And")) {
            	BinaryLogicOperator bop = BinaryLogicOperator.AND;
            	fe.addExpression(readFilter(parser, bop));
            } else if (fieldName.equalsIgnoreCase("ogc:Not")) {
            	BinaryLogicOperator bop = BinaryLogicOperator.NOT;
            	fe.addExpression(readFilter(parser, bop));
            } else if (fieldName.startsWith("ogc:PropertyIs")) {
                BinaryComparisonOperator bcop = readBinaryComparisonOperator(parser, fieldName);
                if (bcop != null) {
                    fe.addBinaryComparisonOperator(bcop);
                } else {
                    // An unsupported comparison, such as one not listed in
                    // readBinaryComparisonOperator, comes back null with the parser still on its
                    // start tag, so skip can consume it.
                    skip(parser);
                }
            } else {
            	skip(parser);
            }
        }
	    parser.require(XmlPullParser.END_TAG, nameSpace, name);
	    return fe;
	}
	
	/**
	 * Returns null without moving the parser when the name matches none of the supported
	 * comparisons; names are matched case-insensitively.
	 */
	private BinaryComparisonOperator readBinaryComparisonOperator(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		BinaryComparisonOperator bop = null;
		if (name.equalsIgnoreCase("ogc:PropertyIsEqualTo")) {
			bop = readPropertyIsEqualTo(parser);
		}
		else if( name.equalsIgnoreCase("ogc:PropertyIsGreaterThan") ) {
			bop = readPropertyIsGreaterThan(parser);
		}
		else if( name.equalsIgnoreCase("ogc:PropertyIsGreaterThanOrEqualTo") ) {
			bop = readPropertyIsGreaterThanOrEqualTo(parser);
		}
		else if( name.equalsIgnoreCase("ogc:PropertyIsLessThan") ) {
			bop = readPropertyIsLessThan(parser);
		}
		else if( name.equalsIgnoreCase("ogc:PropertyIsLessThanOrEqualTo") ) {
			bop = readPropertyIsLessThanOrEqualTo(parser);
		}
		else if( name.equalsIgnoreCase("ogc:PropertyIsLike") ) {
			bop = readPropertyIsLike(parser);
		}
		else if( name.equalsIgnoreCase("ogc:PropertyIsNotEqualTo") ) {
			bop = readPropertyIsNotEqualTo(parser);
		}
		else if( name.equalsIgnoreCase("ogc:PropertyIsNull") ) {
			bop = readPropertyIsNull(parser);
		}
		
		return bop;
	}
	
	/**
	 * A null check keeps only the last ogc:PropertyName; any other child, including a literal, is
	 * skipped.
	 */
	private BinaryComparisonOperator readPropertyIsNull(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsNull");
		BinaryComparisonOperator bop = new PropertyIsNull();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ogc:PropertyName")) {
            	String propertyName = readPropertyName(parser);
            	bop.setPropertyName(propertyName);
            } else {
            	skip(parser);
            }
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsNull");
		return bop;
	}
	
	/**
	 * Like the other binary comparisons, the property name and literal may appear in either order,
	 * and a repeated one replaces the earlier value.
	 */
	private BinaryComparisonOperator readPropertyIsNotEqualTo(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsNotEqualTo");
		BinaryComparisonOperator bop = new PropertyIsNotEqualTo();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ogc:PropertyName")) {
            	String propertyName = readPropertyName(parser);
            	bop.setPropertyName(propertyName);
            } else if (name.equalsIgnoreCase("ogc:Literal")) {
            	String propertyValue = readLiteralValue(parser);
            	bop.setPropertyValue(propertyValue);
            } else {
            	skip(parser);
            }
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsNotEqualTo");
		return bop;
	}
	
	/**
	 * The literal is stored as given as the match pattern; wildcard and escape attributes on the
	 * element are not read.
	 */
	private BinaryComparisonOperator readPropertyIsLike(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsLike");
		BinaryComparisonOperator bop = new PropertyIsLike();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ogc:PropertyName")) {
            	String propertyName = readPropertyName(parser);
            	bop.setPropertyName(propertyName);
            } else if (name.equalsIgnoreCase("ogc:Literal")) {
            	String propertyValue = readLiteralValue(parser);
            	bop.setPropertyValue(propertyValue);
            } else {
            	skip(parser);
            }
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsLike");
		return bop;
	}
	
	/**
	 * The literal value is kept as a string; both parts are optional, so a missing one leaves that
	 * setter uncalled.
	 */
	private BinaryComparisonOperator readPropertyIsLessThanOrEqualTo(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsLessThanOrEqualTo");
		BinaryComparisonOperator bop = new PropertyIsLessThanOrEqualTo();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ogc:PropertyName")) {
            	String propertyName = readPropertyName(parser);
            	bop.setPropertyName(propertyName);
            } else if (name.equalsIgnoreCase("ogc:Literal")) {
            	String propertyValue = readLiteralValue(parser);
            	bop.setPropertyValue(propertyValue);
            } else {
            	skip(parser);
            }
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsLessThanOrEqualTo");
		return bop;
	}
	
	/**
	 * Same structure as the other comparison readers; the operator type comes only from the class
	 * built here.
	 */
	private BinaryComparisonOperator readPropertyIsLessThan(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsLessThan");
		BinaryComparisonOperator bop = new PropertyIsLessThan();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ogc:PropertyName")) {
            	String propertyName = readPropertyName(parser);
            	bop.setPropertyName(propertyName);
            } else if (name.equalsIgnoreCase("ogc:Literal")) {
            	String propertyValue = readLiteralValue(parser);
            	bop.setPropertyValue(propertyValue);
            } else {
            	skip(parser);
            }
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsLessThan");
		return bop;
	}
	
	/**
	 * Children other than the property name and the literal are skipped with their content.
	 */
	private BinaryComparisonOperator readPropertyIsGreaterThan(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsGreaterThan");
		BinaryComparisonOperator bop = new PropertyIsGreaterThan();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ogc:PropertyName")) {
            	String propertyName = readPropertyName(parser);
            	bop.setPropertyName(propertyName);
            } else if (name.equalsIgnoreCase("ogc:Literal")) {
            	String propertyValue = readLiteralValue(parser);
            	bop.setPropertyValue(propertyValue);
            } else {
            	skip(parser);
            }
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsGreaterThan");
		return bop;
	}
	
	/**
	 * Equality test between the named property and the literal string read from the element.
	 */
	private BinaryComparisonOperator readPropertyIsEqualTo(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsEqualTo");
		BinaryComparisonOperator bop = new PropertyIsEqualTo();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ogc:PropertyName")) {
            	String propertyName = readPropertyName(parser);
            	bop.setPropertyName(propertyName);
            } else if (name.equalsIgnoreCase("ogc:Literal")) {
            	String propertyValue = readLiteralValue(parser);
            	bop.setPropertyValue(propertyValue);
            } else { 
            	skip(parser);
            }
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsEqualTo");
		return bop;
	}
	
	/**
	 * Greater-or-equal test; like its siblings, it ends on its own end tag so readFilter's loop
	 * can continue.
	 */
	private BinaryComparisonOperator readPropertyIsGreaterThanOrEqualTo(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsGreaterThanOrEqualTo");
		BinaryComparisonOperator bop = new PropertyIsGreaterThanOrEqualTo();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ogc:PropertyName")) {
            	String propertyName = readPropertyName(parser);
            	bop.setPropertyName(propertyName);
            } else if (name.equalsIgnoreCase("ogc:Literal")) {
            	String propertyValue = readLiteralValue(parser);
            	bop.setPropertyValue(propertyValue);
            } else {
            	skip(parser);
            }
        }
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsGreaterThanOrEqualTo");
		return bop;
	}
	
	
	/**
	 * Builds a LineSymbolizer from its Stroke child; a repeated Stroke replaces the earlier one.
	 */
	private void readLineSymbolizer(XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "LineSymbolizer");
        LineSymbolizer ls = new LineSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("Stroke")) {
                ls.setStroke(readLineStroke(parser));
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, nameSpace, "LineSymbolizer");
        rule.addLineSymbolizer(ls);
	}
	
	/**
	 * Consumes the current element with all of its descendants and leaves the parser on that
	 * element's end tag, which is what the callers' loops expect.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    // Depth counting handles nesting: for <A><B/></A>, B's start gives 2, B's end gives 1, and
	    // A's end gives 0.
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
	
	/**
	 * Reads stroke parameters only from CssParameter children, applies the ones present, and
	 * converts width and dashes to device pixels.
	 */
	private Stroke readLineStroke(XmlPullParser parser) throws IOException, XmlPullParserException {
	    parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");

        Stroke stroke = new Stroke();
        
        String strokeColor = null;
		String strokeWidth = null;
		String strokeDashArray = null;
		String strokeOpacity = null;
        String strokeCapType = null;
        String strokeJoinType = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("CssParameter")) {
                String cssParam = parser.getAttributeValue(null, "name");
                if ("Stroke".equalsIgnoreCase(cssParam)) {
                	strokeColor = readText(parser);
                } else if ("stroke-width".equalsIgnoreCase(cssParam)) {
                	strokeWidth = readText(parser);
                } else if ("stroke-dasharray".equalsIgnoreCase(cssParam)) {
                	strokeDashArray = readText(parser);
                } else if ("stroke-opacity".equalsIgnoreCase(cssParam)) {
                	strokeOpacity = readText(parser);
                } else if ("stroke-linejoin".equalsIgnoreCase(cssParam)) {
                	strokeJoinType = readText(parser);
                } else if ("stroke-linecap".equalsIgnoreCase(cssParam)) {
                	strokeCapType = readText(parser);
                } else {
                	// Unknown parameters are still consumed with readText so the loop stays on
                	// CssParameter boundaries.
                	readText(parser);
                }
            } else {
            	skip(parser);
            }
        }
        
        if(strokeColor != null) {
        	stroke.setStrokeColor(strokeColor);
        }
        if(strokeWidth != null) {
        	stroke.setStrokeWidth(this.calculateDipSize(Float.valueOf(strokeWidth)));
        }
        if(strokeDashArray != null) {
        	stroke.setStrokeDashArray(this.stringToFloatArray(strokeDashArray));
        }
        if(strokeOpacity != null) {
        	float fOpacity = Float.valueOf(strokeOpacity);
        	// Truncating scale: stroke-opacity 0.5 gives (int)127.5 = 127.
        	stroke.setStrokeOpacity((int)(fOpacity * 255.0f));
        }
        if(strokeCapType != null) {
    	    stroke.setStrokeCapType(strokeCapType);
    	}
    	if(strokeJoinType != null) {
    	    stroke.setStrokeJoinType(strokeJoinType);
    	}

        parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");
        return stroke;
	}


	/**
	 * Returns the element's text, or an empty string when it has none, leaving the parser on the
	 * end tag.
	 */
	private String readScaleMin(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "MinScaleDenominator");
        String scale = readText(parser);
        parser.require(XmlPullParser.END_TAG, nameSpace, "MinScaleDenominator");
        return scale;
	}

	private String readScaleMax(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, nameSpace, "MaxScaleDenominator");
        String scale = readText(parser);
        parser.require(XmlPullParser.END_TAG, nameSpace, "MaxScaleDenominator");
        return scale;
	}
	
	/**
	 * Shared by the comparison readers and the polygon size reader; it returns an empty string for
	 * an empty literal.
	 */
	private String readLiteralValue(XmlPullParser parser) throws IOException, XmlPullParserException {
	    parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Literal");
        String value = readText(parser);
        parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Literal");
        return value;
	}
	
	/**
	 * Returns the property name text and leaves the parser on the ogc:PropertyName end tag.
	 */
	private String readPropertyName(XmlPullParser parser) throws IOException, XmlPullParserException {
	    parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyName");
        String property = readText(parser);
        parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyName");
        return property;
	}
	
	private String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
	    parser.require(XmlPullParser.START_TAG, nameSpace, "Name");
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, nameSpace, "Name");
        return name;
	}

	private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
	    parser.require(XmlPullParser.START_TAG, nameSpace, "Title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, nameSpace, "Title");
        return title;
	}

	/**
	 * Splits a dash array on single whitespace characters and converts each entry to device
	 * pixels, so "4 2" at density 2.0 becomes [8.0, 4.0].
	 */
	private float[] stringToFloatArray(String s) {
		// Two adjacent separators produce an empty token, and Float.parseFloat throws
		// NumberFormatException for it.
		String [] stab = s.split("[\\s]");
		float [] ftab = new float[stab.length];
		int count = 0;
		for(String s1 : stab) {
			ftab[count++] = calculateDipSize(Float.parseFloat(s1));
		}
		return ftab;
	}

	/**
	 * Reads simple text content. On text, it returns it and moves to the element's end tag. On an
	 * empty element, next() already lands on the end tag and an empty string is returned.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag throws if the text is followed by a start tag instead of the end tag, so
            // only text-only elements may be read this way.
            parser.nextTag();
        }
        return result;
    }
	
    /**
     * Converts density-independent pixels to device pixels with size times the display density;
     * for example, 4 at density 2.0 gives 8.0. Null metrics return the value unchanged.
     */
    private float calculateDipSize(float size) {
        if(metrics != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics);
        } else {
            return size;
        }
    }

}
