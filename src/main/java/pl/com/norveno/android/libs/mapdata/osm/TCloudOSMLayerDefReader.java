/*
 * Parses a layer definition XML document into a TCloudOSMLayerDef. The LayerInfo root holds a
 * FeatureType. Its Layer element gives the table name, title, encoding, SRS, geometry type and
 * field list, and its DataSource text becomes the attribution. Each method walks the children of
 * its element until that element's END_TAG, matching known tag names case-insensitively and
 * handing every other element to skipTag, so unknown subtrees are passed over whole. The result is
 * null when no FeatureType, or no Layer inside it, is found.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.epsg.EPSGHelper;
import pl.com.norveno.android.libs.commons.xml.XmlReaderBase;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMAttribute;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMLayerDef;

public class TCloudOSMLayerDefReader extends XmlReaderBase<TCloudOSMLayerDef> {
	private static final String TAG = TCloudOSMLayerDefReader.class.getSimpleName();
	
	@Override
	protected TCloudOSMLayerDef readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "LayerInfo");

		TCloudOSMLayerDef tLayerDef = null;

		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();

			if (name.equalsIgnoreCase("FeatureType")) {
				// When several FeatureType elements appear, each replaces the previous result, so
				// the last one is returned.
				tLayerDef = readFeature(parser);
			} else {
				skipTag(parser);
			}
		}

		return tLayerDef;
	}

	private TCloudOSMLayerDef readFeature(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "FeatureType");

		TCloudOSMLayerDef tLayerDef = null;
		String attribution = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			
			if (name.equalsIgnoreCase("Layer")) {
				tLayerDef = readLayerDef(parser);
			} else if (name.equalsIgnoreCase("DataSource")){
				attribution = readTextTag(parser, "DataSource");
			} else {
				skipTag(parser);
			}
		}
		
		// Attribution is applied after the loop, so DataSource may come before or after Layer;
		// without a DataSource the attribution stays unset.
		if(tLayerDef != null && attribution != null) tLayerDef.setAttribution(attribution);
		
		return tLayerDef;
	}

	/**
	 * Name and Title here belong to the layer; the same tag names inside a Field are read by
	 * readSingleAttribute, because FieldList hands that subtree over.
	 */
	private TCloudOSMLayerDef readLayerDef(XmlPullParser parser) throws IOException, XmlPullParserException {
		TCloudOSMLayerDef tLayerDef = new TCloudOSMLayerDef();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equalsIgnoreCase("Name")) {
				tLayerDef.setName(readTextTag(parser, "Name"));
				
			} else if (name.equalsIgnoreCase("Title")){
				tLayerDef.setTitle(readTextTag(parser,"Title"));
				
			} else if (name.equalsIgnoreCase("Encoding")){
				tLayerDef.setEncoding(readTextTag(parser,"Encoding"));
			} else if (name.equalsIgnoreCase("SRS")){
				String srsString = readTextTag(parser,"SRS");
				try {
					// An SRS string that EPSGHelper cannot turn into a code aborts the whole parse
					// with IOException rather than leaving the SRS unset.
					int srs = EPSGHelper.getEpsgCodeFromEpsgString(srsString);
					
					tLayerDef.setSrs(srs);
				} catch (EPSGHelper.NotAnEPSGString e) {
					throw new IOException("Cannot read layer SRS");
				}
			} else if (name.equalsIgnoreCase("FieldList")){
				tLayerDef.setAttributeList(readLayerAttributes(parser));
			} else if(name.equalsIgnoreCase("GeometryType")){
				tLayerDef.setLayerGeometryType(readTextTag(parser, "GeometryType"));
				
			} else {
				skipTag(parser);
			}
		}

		return tLayerDef;
	}
	
	//Read field descriptions
	private List<TCloudOSMAttribute> readLayerAttributes(XmlPullParser parser) throws XmlPullParserException, IOException{
		List<TCloudOSMAttribute> attributeList = new ArrayList<TCloudOSMAttribute>();
		
		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			
			if (name.equalsIgnoreCase("Field")){
				attributeList.add(readSingleAttribute(parser));				
			} else {
				skipTag(parser);
			}
		}
		
		return attributeList;
	}

	//Read a field description
	private TCloudOSMAttribute readSingleAttribute(XmlPullParser parser) throws XmlPullParserException, IOException {
		TCloudOSMAttribute tAttribute = new TCloudOSMAttribute();
		
		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			
			if (name.equalsIgnoreCase("Name")){
				tAttribute.setName(readTextTag(parser, "Name"));
			} else if (name.equalsIgnoreCase("Title")){
				tAttribute.setTitle(readTextTag(parser, "Title"));
			} else if (name.equalsIgnoreCase("Type")){
				String fieldTypeStr = readTextTag(parser, "Type");
				try{
					// valueOf needs the text to match an AttributeType constant name exactly, case
					// included; any other text aborts the parse with IOException.
					tAttribute.setType(TCloudOSMAttribute.AttributeType.valueOf(fieldTypeStr));
				} catch(IllegalArgumentException e) {
					throw new IOException("Undefined OSM layer attribute type");
				}
			} else if(name.equalsIgnoreCase("Visible")){
				//Convert to boolean
				int isVisible = readIntegerTag(parser, "Visible");
				// Any positive number counts as true: 1 or 2 gives true, 0 or -1 gives false;
				// Searchable below follows the same rule.
				tAttribute.setVisible(isVisible>0);
			} else if(name.equalsIgnoreCase("Searchable")){
				//Convert to boolean
				int isSearchable = readIntegerTag(parser, "Searchable");
				tAttribute.setSearchable(isSearchable>0);				
			} else if(name.equalsIgnoreCase("Length")){
				int fieldLenght = readIntegerTag(parser, "Length");
				tAttribute.setLength(fieldLenght);
			} else {
				skipTag(parser);
			}
		}
		
		return tAttribute;		
	}
}
