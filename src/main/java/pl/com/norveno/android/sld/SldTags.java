/*
 * Holds the string names used when reading and writing SLD XML. It gathers element and attribute
 * names, CssParameter names, namespace declarations and values, and fixed attribute values. All
 * fields are compile-time constant strings, so Java inlines them into the classes that use them,
 * and any class reading a changed value must be recompiled.
 */
package pl.com.norveno.android.sld;

public class SldTags {

	/**
	 * Namespace declarations come in pairs: each *_VALUE string is written as the value of the
	 * attribute named by its partner constant.
	 */
	public static final String XMLNS_XLINK_VALUE = "http://www.w3.org/1999/xlink";
	public static final String XMLNS_XLINK = "xmlns:xlink";
	public static final String XMLNS_XSI_VALUE = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XMLNS_XSI = "xmlns:xsi";
	/**
	 * Unlike the other namespace values, this one holds two space-separated tokens, since
	 * xsi:schemaLocation takes pairs of a namespace and a schema file.
	 */
	public static final String XMLNS_SCHEMA_LOCATION_VALUE = "http://www.opengis.net/sld StyledLayerDescriptor.xsd";
	public static final String XMLNS_SCHEMA_LOCATION = "xsi:schemaLocation";
	public static final String XMLNS_VALUE = "http://www.opengis.net/sld";
	public static final String XMLNS_NAMESPACE = "xmlns";
	/**
	 * VendorOption elements carry their option name in an attribute, and the group and spaceAround
	 * names below are values of that attribute.
	 */
	public static final String VENDOR_OPTION = "VendorOption";
	public static final String VENDOR_OPTION_GROUP = "group";
	public static final String VENDOR_OPTION_SPACE_AROUND = "spaceAround";
	public static final String POINT_PLACEMENT = "PointPlacement";
	public static final String GRAPHIC = "Graphic";
	public static final String GRAPHIC_FILL = "GraphicFill";
	public static final String ROTATION = "Rotation";
	/**
	 * Font CssParameter names, together with the normal font-weight value, go in the name
	 * attribute of a CssParameter inside a Font element.
	 */
	public static final String CSS_PARAM_FONT_STYLE = "font-style";
	public static final String CSS_PARAM_FONT_WEIGHT = "font-weight";
	public static final String FONT_WEIGHTH_NORMAL = "normal";
	public static final String CSS_PARAM_FONT_SIZE = "font-size";
	public static final String CSS_PARAM_FONT_COLOR = "font-color";
	public static final String FONT = "Font";
	public static final String NAME = "Name";
	public static final String CSS_PARAMETER = "CssParameter";
	public static final String RADIUS = "Radius";
	/**
	 * These two xlink attribute names describe an OnlineResource; the type attribute is paired
	 * with the fixed value "simple".
	 */
	public static final String ONLINE_RESOURCE_HREF = "xlink:href";
	public static final String ONLINE_RESOURCE_TYPE_VALUE = "simple";
	public static final String ONLINE_RESOURCE_TYPE = "xlink:type";
	public static final String XMLNS_OGC_VALUE = "http://www.opengis.net/ogc";
	public static final String XMLNS_OGC = "xmlns:ogc";
	/**
	 * Logical filter elements carry the ogc: prefix, so they resolve against the ogc namespace
	 * declared on the document.
	 */
	public static final String FILTER_AND = "ogc:And";
	public static final String FILTER_OR = "ogc:Or";
	public static final String STROKE = "Stroke";
	public static final String ANCHOR_POINT_Y = "AnchorPointY";
	public static final String ANCHOR_POINT_X = "AnchorPointX";
	public static final String ANCHOR_POINT = "AnchorPoint";
	public static final String EXTERNAL_GRAPHICS = "ExternalGraphic";
	public static final String FUNCTION = "ogc:Function";
	public static final String OGC_LITERAL = "ogc:Literal";
	/**
	 * The comparison operator names are spelled "THEN" in the constants but hold the standard
	 * element names.
	 */
	public static final String FILTER_PROPERTY_IS_LESS_THEN = "ogc:PropertyIsLessThan";
	public static final String FILTER_PROPERTY_IS_GREATER_THEN = "ogc:PropertyIsGreaterThan";
	public static final String FILTER_PROPERTY_IS_LESS_THEN_OR_EQUAL_TO = "ogc:PropertyIsLessThanOrEqualTo";
	public static final String FILTER_PROPERTY_IS_GREATER_THEN_OR_EQUAL_TO = "ogc:PropertyIsGreaterThanOrEqualTo";
	public static final String FILTER_PROPERTY_IS_NOT_EQUAL_TO = "ogc:PropertyIsNotEqualTo";
	public static final String FILTER_PROPERTY_IS_EQUAL_TO = "ogc:PropertyIsEqualTo";
	/**
	 * Both property-name constants hold the same string, so either one matches the same element.
	 */
	public static final String OGC_PROPERTY_NAME = "ogc:PropertyName";
	public static final String FILTER_PROPERTY_NAME = "ogc:PropertyName";
	public static final String FILTER = "ogc:Filter";
	/**
	 * Element names for the scale range of a rule.
	 */
	public static final String MAX_SCALE = "MaxScaleDenominator";
	public static final String MIN_SCALE = "MinScaleDenominator";
	public static final String TEXT_SYMBOLIZER = "TextSymbolizer";
	public static final String FILL = "Fill";
	public static final String LINE_PLACEMENT = "LinePlacement";
	public static final String LABEL_PLACEMENT = "LabelPlacement";
	/**
	 * The version attribute and the value written with it on the root element.
	 */
	public static final String VERSION = "version";
	public static final String VERSION_VALUE = "1.0.0";
	/**
	 * Root element of an SLD document; NamedLayer, UserStyle, FeatureTypeStyle and Rule below are
	 * the nested levels that lead to the symbolizers.
	 */
	public static final String STYLES_LAYER_DESCRIPTOR = "StyledLayerDescriptor";
	/**
	 * Element names for the four symbolizer kinds a rule can contain.
	 */
	public static final String POLYGON_SYMBOLIZER = "PolygonSymbolizer";
	public static final String POINT_SYMBOLIZER = "PointSymbolizer";
	public static final String RASTER_SYMBOLIZER = "RasterSymbolizer";
	public static final String LINE_SYMBOLIZER = "LineSymbolizer";
	public static final String RULE = "Rule";
	public static final String USER_STYLE = "UserStyle";
	public static final String FEATURE_TYPE_STYLE = "FeatureTypeStyle";
	public static final String NAMED_LAYER = "NamedLayer";
	public static final String HALO = "Halo";
	public static final String SIZE = "Size";
	public static final String OPACITY = "Opacity";
	/**
	 * More VendorOption names, used like group and spaceAround.
	 */
	public static final String FOLLOW_LINE = "followLine";
	public static final String MAX_DISPLACEMENT = "maxDisplacement";
	public static final String DISPLACEMENT = "Displacement";
	public static final String DISPLACEMENT_X = "DisplacementX";
	public static final String DISPLACEMENT_Y = "DisplacementY";
	public static final String LABEL = "Label";
	public static final String GEOMETRY = "Geometry";
	public static final String FORMAT = "Format";
	public static final String ONLINE_RESOURCE = "OnlineResource";
	public static final String TITLE = "Title";
	/**
	 * Element that holds a mark's shape name.
	 */
	public static final String WKN = "WellKnownName";
	/**
	 * Literal yes/no strings for options that take a flag.
	 */
	public static final String YES = "yes";
	public static final String NO = "no";
	/**
	 * Prefix for Format values; appending a format name such as "png" gives "image/png".
	 */
	public static final String IMAGE_FORMAT_PREFIX = "image/";
	public static final String MARK = "Mark";
	public static final String CSS_PARAM_STROKE_CAP = "stroke-linecap";
	/**
	 * Shape names written in a WellKnownName element.
	 */
	public static final String SHAPE_X = "x";
	public static final String SHAPE_TRIANGLE = "triangle";
	public static final String SHAPE_CIRCLE = "circle";
	public static final String SHAPE_CROSS = "cross";
	public static final String SHAPE_CARROW = "carrow";
	public static final String SHAPE_SQUARE = "square";
	public static final String CSS_PARAM_NAME = "name";
	/**
	 * Two-character CR LF sequence used with CDATA text.
	 */
	public static final String CDATA_CARRIAGE_RETURN = "\r\n";
	/**
	 * Marker strings used in font references; they are only defined here.
	 */
	public static final String FONT_SEPARATOR = "#";
	public static final String FONT_PREFIX = "ttf://";
	/**
	 * Further CssParameter names for fill and stroke settings.
	 */
	public static final String CSS_PARAM_FILL = "fill";
	public static final String CSS_PARAM_STROKE_JOIN = "stroke-linejoin";
	public static final String CSS_PARAM_STROKE_WIDTH = "stroke-width";
	public static final String CSS_PARAM_STROKE_OPACITY = "stroke-opacity";	
	public static final String SHAPE_STAR = "star";
	public static final String SHAPE_RECTNGLE = "rectangle";	
	/**
	 * Prefix for WellKnownName values that refer to shapes, as distinct from the plain shape names
	 * above.
	 */
	public static final String WKN_SHAPE_PREFIX = "shape://";
	public static final String CSS_PARAM_FILL_OPACITY = "fill-opacity";
	public static final String CSS_PARAM_STROKE_DASH = "stroke-dasharray";
	public static final String PERPENDICULAR_OFFSET = "PerpendicularOffset";
}
