/*
 * Parses a WMS GetCapabilities XML response into a server record, its leaf layers, their bounding
 * boxes and the supported CRS codes, and returns them together as a WmsServerDTO. parseResponse
 * resets four static fields and then walks the document with a pull parser. It hands Service and
 * Capability elements to readers, and these descend recursively through nested Layer elements.
 * Every reader starts on its element's start tag and leaves the parser on the matching end tag, so
 * each caller's loop stops at its own end tag. The read and add methods rely on parseResponse
 * having created the static collections first.
 */
package pl.com.norveno.android.wms;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayerBoundingBox;

public class GetCapabilitiesParser {

	public static class NotWMSServerException extends Exception {
		private static final long serialVersionUID = -4513837297785613065L;
	}
	public static class TooManySubLayersException extends Exception {
	}
	/**
	 * A null namespace makes every require call accept any namespace, so only the event type and
	 * name are checked.
	 */
	private static final String nameSpace = null;

	/**
	 * Shared result state: parseResponse creates these objects, and the read and add methods fill
	 * them during a single parse.
	 */
	static WmsServer wmsServer;
	static Collection<WmsServerLayer> wmsServerLayers;
	static Collection<WmsServerLayerBoundingBox> wmsServerLayersBoundingBox;
	static Collection<WmsServerCrs> wmsCrses;
	public static final String SERVICE = "Service";
	public static final String TITLE = "Title";
	public static final String ONLINE_RESOURCE = "OnlineResource";
	public static final String CAPABILITY = "Capability";
	public static final String LAYER = "Layer";
	public static final String CRS = "CRS";
	public static final String SRS = "SRS";

	private static final String LAT_LON_BOUNDING_BOX = "LatLonBoundingBox";
	private static final String EX_GEOGRAPHIC_BOUNDING_BOX = "EX_GeographicBoundingBox";
	private static final String BOUNDING_BOX = "BoundingBox";
	private static final String TAG = "GetCapabilitiesParser";
	
	/**
	 * name of attributes in WMS response
	 */
	private static final String MIN_X = "minx", MAX_X="maxx", MIN_Y="miny", MAX_Y="maxy";
	private static final String WEST_BOUND_LONGITUDE = "westBoundLongitude";
	private static final String EAST_BOUND_LONGITUDE = "eastBoundLongitude";
	private static final String NORTH_BOUND_LATITUDE = "northBoundLatitude";
	private static final String SOUTH_BOUND_LATITUDE = "southBoundLatitude";
	
	private static final String DIGIT_ONLY_PATTERN = "\\d+";
	private static final String EPSG_PREFIX = "EPSG:";
	private static final String CRS_84 = "CRS:84";
	
	/**
	 * get epsg code
	 * @param codeString
	 * @return
	 */
	private static int getEpsg(String codeString) {
		// Callers have already checked the EPSG: prefix. The tests run in order: "EPSG:900913"
		// gives 3857, an all-digit code such as "EPSG:2180" gives its own number, a code
		// containing WGS84 gives 4326, and other text containing 92 gives 2180. A result of -1
		// means the code was not recognised, and callers ignore it.
		String code = codeString.substring(EPSG_PREFIX.length());
		
		if(code.contains("900913")) {
			return 3857;
		}else if(code.matches(DIGIT_ONLY_PATTERN)) {
			// An all-digit code too large for an int throws NumberFormatException, and
			// parseResponse does not catch it.
			return Integer.valueOf(code);
		}
		else if(code.contains("WGS84")) {
			return 4326;
		} else if(code.contains("92")) {
			return 2180; 
		} else {
			return -1;
		}			
	}

	/**
	 * The url is stored on the server exactly as given and is not read from the XML. On malformed
	 * XML or a read failure the error is logged and null is returned.
	 */
	public static WmsServerDTO parseResponse(byte[] response, String url) throws NotWMSServerException, TooManySubLayersException {

		wmsServer = new WmsServer();
		wmsServerLayers = new ArrayList<WmsServerLayer>();
		wmsServerLayersBoundingBox = new ArrayList<WmsServerLayerBoundingBox>();
		// The comparator also serves as equality, so entries that map to the same code keep only
		// the first one added. For example, CRS:84 and EPSG:4326 both become 4326, and the second
		// is dropped.
		wmsCrses = new TreeSet<WmsServerCrs>(new Comparator<WmsServerCrs>() {
			@Override
			public int compare(WmsServerCrs lhs, WmsServerCrs rhs) {
				return lhs.getCrs().compareTo(rhs.getCrs());
			}
		});

		InputStream in = new ByteArrayInputStream(response);
		try {
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();

			// With namespace processing off, names keep their prefixes, which is why
			// readOnlineResource looks for the literal attribute name xlink:href.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
			// This moves onto the root element's start tag. The loop then sees its descendants:
			// Service and Capability go to their readers, and every other element is skipped
			// together with its whole subtree.
			parser.nextTag();
			while(parser.next() != XmlPullParser.END_DOCUMENT) {
				int eventType = parser.getEventType();
				if(eventType != XmlPullParser.START_TAG){
					continue;
				}
				String name = parser.getName();
				if (name.equalsIgnoreCase(CAPABILITY) ){
					readCapabilyty(parser);
				} else if (name.equalsIgnoreCase(SERVICE)) {
					readService(parser);
				} else {
					skip(parser);
				}
			}  

			in.close();
			wmsServer.setUrl(url);
			return new WmsServerDTO(wmsServer, wmsServerLayers, wmsServerLayersBoundingBox, wmsCrses);
		} catch (XmlPullParserException e) {
			Log.e("XmlPullParserException", e.toString());
			return null;
		} catch (IOException e) {
			Log.e("IOException", e.toString());
			return null;
		}
	}

	private static void readService(XmlPullParser parser) throws IOException, XmlPullParserException {
		// require compares the tag name exactly, so a tag that the caller matched
		// case-insensitively but that is spelled in another case throws here.
		parser.require(XmlPullParser.START_TAG, nameSpace, SERVICE);
		// readText, readOnlineResource and skip each consume a child up to its end tag, so the
		// first END_TAG seen at this level is Service's own.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase(TITLE)) {
				wmsServer.setName(readText(parser));
			} else if (name.equalsIgnoreCase("abstract")) {
				wmsServer.setAbstractString(readText(parser));
			}else if(name.equalsIgnoreCase(ONLINE_RESOURCE)) {
				readOnlineResource(parser);
			}
			else {
				skip(parser);
			} 
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, SERVICE);
	}

	private static void readOnlineResource(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, ONLINE_RESOURCE);
		// attributes are only available while the parser is on the start tag
		String hrefValue = null;
		for(int i=0; i<parser.getAttributeCount(); i++)
		{
			if(parser.getAttributeName(i).equals("xlink:href"))
			{
				hrefValue = parser.getAttributeValue(i);
				break;
			}
		}
		// For an empty element, readText returns "" and leaves the parser on the end tag, so the
		// href captured above is used. When the element has text, the text wins over the href.
		String resourseText = readText(parser);
		
		if(resourseText == null || resourseText.isEmpty())
		{
			//if online resource has href instead of element
			if(hrefValue != null)
			{
				wmsServer.setOnlineResource(hrefValue);
			}
		}
		else
			wmsServer.setOnlineResource(resourseText);
	}

	private static void readCapabilyty(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, CAPABILITY);
		// Only Layer and Service children are read here; every other child is skipped whole.
		while(parser.next() != XmlPullParser.END_TAG)  {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}   
			String name = parser.getName();
			if (name.equalsIgnoreCase(LAYER)){
				readLayer(parser);
			} else if (name.equalsIgnoreCase(SERVICE)){
				readService(parser);
			} else {
				skip(parser);
			} 
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, CAPABILITY);
	}

	private static void readLayer(XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, nameSpace, LAYER);
		WmsServerLayer wmsServerLayer = new WmsServerLayer();
		// Only layers with no nested Layer element are added to the layer list. A parent's nested
		// layers are still read recursively, and each leaf is added in document order.
		boolean hasSubLayer = false;		        
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();		        	      

			if (name.equalsIgnoreCase(LAYER)){
				hasSubLayer=true;
				readLayer(parser);
			} else if (name.equalsIgnoreCase("name")) {
				wmsServerLayer.setName(readText(parser));
			} else if (name.equalsIgnoreCase(TITLE)) {
				wmsServerLayer.setTitle(readText(parser));
			} else if (name.equalsIgnoreCase("abstract")) {
				wmsServerLayer.setAbstractString(readText(parser));
			} else if (name.equalsIgnoreCase(BOUNDING_BOX)) {
				addBoundingBox(readBoundingBox(parser), wmsServerLayer);
			} else if(name.equalsIgnoreCase(LAT_LON_BOUNDING_BOX)) {//<LatLonBoundingBox minx="-180" miny="-85.0511287798066" maxx="180" maxy="85.0511287798066"/>
				readLatLonBoundingBox(wmsServerLayer, parser);
			} else if(name.equalsIgnoreCase(EX_GEOGRAPHIC_BOUNDING_BOX)) {
				readGeographicBoundingBo(wmsServerLayer, parser);
			} else if (name.equalsIgnoreCase(CRS) || name.equalsIgnoreCase(SRS)) {
				if(name.equalsIgnoreCase(CRS)) // starsze WMS definiują atrybuty SRS. aby umożliwić obługe takich WMS ustalamy który atrybut należy stosować w przyszłości.
				{
					wmsServer.setCrsToQuery(CRS);
				}
				else
				{
					wmsServer.setCrsToQuery(SRS);
				}
				// readCRS receives the tag name as it was written, so its require checks match
				// that exact spelling.
				WmsServerCrs wmsServerCrs = readCRS(parser, name);
				addCRS(wmsServerCrs);
			}
			else {
				skip(parser);
			}
		}
		if(!hasSubLayer) {
			addLayer(wmsServerLayer);
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, LAYER);
		
		return;
	}        

	private static void addBoundingBox(WmsServerLayerBoundingBox wmsServerLayerBoundingBox, WmsServerLayer wmsServerLayer) {
		// The box is linked to its layer object before it is collected, so each box can be traced
		// back to the layer that declared it.
		wmsServerLayerBoundingBox.setWmsServerLayer(wmsServerLayer);
		wmsServerLayersBoundingBox.add(wmsServerLayerBoundingBox);
	}

	private static WmsServerLayerBoundingBox readBoundingBox(XmlPullParser parser) throws IOException, XmlPullParserException{
		WmsServerLayerBoundingBox wmsServerLayerBoundingBox = new WmsServerLayerBoundingBox();
		parser.require(XmlPullParser.START_TAG, nameSpace, BOUNDING_BOX);
		// Attribute names are matched case-sensitively, unlike element names. A CRS or SRS value
		// with the EPSG: prefix is set only when getEpsg returns a positive number. CRS:84 becomes
		// 4326, and any other value leaves crs unset. Coordinates are stored as raw strings.
		for (int i = 0 ; i < parser.getAttributeCount(); i++){
			if (parser.getAttributeName(i).equals(CRS) || parser.getAttributeName(i).equals("SRS")){
				String code = parser.getAttributeValue(i);
				if(code.startsWith(EPSG_PREFIX)) {					
					int epsg = getEpsg(code);
					
					if(epsg > 0)
					{
						wmsServerLayerBoundingBox.setCrs(epsg);						
					}
				}
				else if(code.equals(CRS_84)) {
					wmsServerLayerBoundingBox.setCrs(4326);
				}
			}else if (parser.getAttributeName(i).equals("maxx")){
				wmsServerLayerBoundingBox.setMaxX(parser.getAttributeValue(i));
			}else if (parser.getAttributeName(i).equals("minx")){
				wmsServerLayerBoundingBox.setMinX(parser.getAttributeValue(i));
			}else if (parser.getAttributeName(i).equals("maxy")){
				wmsServerLayerBoundingBox.setMaxY(parser.getAttributeValue(i));
			}else if (parser.getAttributeName(i).equals("miny")){
				wmsServerLayerBoundingBox.setMinY(parser.getAttributeValue(i));
			}
		}

		// The element must have no content. A self-closing or empty BoundingBox gives END_TAG
		// here, but any text or whitespace inside makes require throw.
		parser.next();
		parser.require(XmlPullParser.END_TAG, nameSpace, BOUNDING_BOX);
		
		return wmsServerLayerBoundingBox;
	}
	
	private static void readGeographicBoundingBo(
			WmsServerLayer wmsServerLayer, XmlPullParser parser) throws IOException, XmlPullParserException {
		
		parser.require(XmlPullParser.START_TAG, nameSpace, EX_GEOGRAPHIC_BOUNDING_BOX);
		// Each bound is read from the text of its own child element, and any other children are
		// skipped.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase(WEST_BOUND_LONGITUDE)) {
				wmsServerLayer.setMinY(readText(parser));
			} else if (name.equalsIgnoreCase(EAST_BOUND_LONGITUDE)) {
				wmsServerLayer.setMaxY(readText(parser));
			} else if (name.equalsIgnoreCase(SOUTH_BOUND_LATITUDE)) {
				wmsServerLayer.setMinX(readText(parser));
			} else if (name.equalsIgnoreCase(NORTH_BOUND_LATITUDE)) {
				wmsServerLayer.setMaxX(readText(parser));
			}
			else {
				skip(parser);
			} 
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, EX_GEOGRAPHIC_BOUNDING_BOX);
	}

	private static void readLatLonBoundingBox(WmsServerLayer wmsServerLayer,
			XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, LAT_LON_BOUNDING_BOX);
		// The bounds come from the minx, miny, maxx and maxy attributes and are stored on the
		// layer as strings. As in readBoundingBox, the element must be empty for the following
		// require to pass.
		for (int i = 0 ; i < parser.getAttributeCount(); i++){
			if (parser.getAttributeName(i).equals(MAX_X)){
				wmsServerLayer.setMaxX(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals(MIN_X)){
				wmsServerLayer.setMinX(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals(MAX_Y)){
				wmsServerLayer.setMaxY(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals(MIN_Y)){
				wmsServerLayer.setMinY(parser.getAttributeValue(i));
			}
		}
		parser.next();
		parser.require(XmlPullParser.END_TAG, nameSpace, LAT_LON_BOUNDING_BOX);
	}

	private static WmsServerCrs readCRS(XmlPullParser parser, String tagName)
			throws IOException,	XmlPullParserException{

		WmsServerCrs wmsServerCrs = new WmsServerCrs();
		String namespace = GetCapabilitiesParser.nameSpace;		
		parser.require(XmlPullParser.START_TAG, namespace, tagName);
		// An element with no text yields "", which matches neither branch. The returned entry then
		// has no crs set, and addCRS leaves it out.
		String code = readText(parser);
		if(code.startsWith(EPSG_PREFIX)) {
			int espg = getEpsg(code);
			
			if(espg > 0) {
				wmsServerCrs.setCrs(espg);
				wmsServerCrs.setCrsText(code);
			}
		}
		else if(code.equals(CRS_84)) {
			wmsServerCrs.setCrs(4326);
			wmsServerCrs.setCrsText(code);
		}
		// When text was found, readText has already moved to the end tag; for an empty element,
		// next() landed there directly.
		parser.require(XmlPullParser.END_TAG, namespace, tagName);
		return wmsServerCrs;
	}

	private static void addCRS(WmsServerCrs wmsServerCrs) {
		// Entries whose getCrs() is null are not kept, and the TreeSet ignores a code that is
		// already present.
		if(wmsServerCrs.getCrs() != null)
		{
			wmsCrses.add(wmsServerCrs);
		}
	}

	private static void addLayer(WmsServerLayer wmsServerLayer) {
		wmsServerLayers.add(wmsServerLayer);
	}

	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// Only a TEXT event directly after the start tag is read. nextTag then moves to the end
		// tag, passing over whitespace, and throws if anything else follows.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Depth counts open elements until the start tag's own end tag is consumed. For
		// <A><B/></A> starting on A, depth goes 1, 2, 1, 0, and the loop stops on A's END_TAG.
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
