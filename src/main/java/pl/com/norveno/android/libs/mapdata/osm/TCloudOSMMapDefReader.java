/*
 * Parses a map definition XML document rooted at SldInfo into a TCloudOSMMapDef holding the
 * language and a list of layers, each with a name, a title and a list of styles. Each style pairs
 * an SLD file path with a title. SingleOSMLayerImporter reads these through TCloudOSMMapLayerDef,
 * opening each file under its style directory and naming the stored style after the title. Tag
 * names come from TCloudOSMMapDefTags and are matched case-insensitively; each method reads
 * children until its own END_TAG and passes other elements to skipTag.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.xml.XmlReaderBase;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapLayerDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMStyleDef;

public class TCloudOSMMapDefReader extends XmlReaderBase<TCloudOSMMapDef> {
	private static final String TAG = TCloudOSMLayerDefReader.class.getSimpleName();
	
	@Override
	protected TCloudOSMMapDef readFeed(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, TCloudOSMMapDefTags.ROOT_TAG);

		// Created before the loop, so a document with no Lang or LayerList still yields a non-null
		// definition with those fields unset.
		TCloudOSMMapDef tMapDef = new TCloudOSMMapDef();

		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();

			if (name.equalsIgnoreCase(TCloudOSMMapDefTags.LANG_TAG)) {
				tMapDef.setLanguage(readTextTag(parser, TCloudOSMMapDefTags.LANG_TAG));
			} else if (name.equalsIgnoreCase(TCloudOSMMapDefTags.LAYER_LIST_TAG)){
				// A second LayerList replaces the first list rather than adding to it.
				tMapDef.setLayerDefs(readLayerList(parser));
			} else {
				skipTag(parser);
			}
		}

		return tMapDef;
	}

	private List<TCloudOSMMapLayerDef> readLayerList(XmlPullParser parser) throws XmlPullParserException,
	IOException {
		List<TCloudOSMMapLayerDef> layerDefList = new ArrayList<TCloudOSMMapLayerDef>();
		
		while(parser.next() != XmlPullParser.END_TAG){
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();

			if (name.equalsIgnoreCase(TCloudOSMMapDefTags.LAYER_TAG)) {
				layerDefList.add(readSingleLayerDef(parser));
			} else {
				skipTag(parser);
			}
		}
		
		return layerDefList;
	}

	private TCloudOSMMapLayerDef readSingleLayerDef(XmlPullParser parser) throws XmlPullParserException,
	IOException {
		TCloudOSMMapLayerDef tLayerDef = new TCloudOSMMapLayerDef();
		
		while(parser.next() != XmlPullParser.END_TAG){
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();

			// Layer name and title are only matched at this level; the Title inside a Style is
			// read by readSingleStyle once StyleList hands over its subtree.
			if (name.equalsIgnoreCase(TCloudOSMMapDefTags.LAYER_NAME_TAG)) {
				tLayerDef.setName(readTextTag(parser, TCloudOSMMapDefTags.LAYER_NAME_TAG));
			} else if(name.equalsIgnoreCase(TCloudOSMMapDefTags.LAYER_TITLE_TAG)){
				tLayerDef.setTitle(readTextTag(parser, TCloudOSMMapDefTags.LAYER_TITLE_TAG));
			} else if (name.equalsIgnoreCase(TCloudOSMMapDefTags.STYLE_LIST_TAG)) {
				tLayerDef.setStyleList(readStylesList(parser));
			} else{
				skipTag(parser);
			}
		}
		
		return tLayerDef;
	}

	private List<TCloudOSMStyleDef> readStylesList(XmlPullParser parser) throws XmlPullParserException,
	IOException {
		List<TCloudOSMStyleDef> styleDefList = new ArrayList<TCloudOSMStyleDef>();

		while(parser.next() != XmlPullParser.END_TAG){
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();

			if (name.equalsIgnoreCase(TCloudOSMMapDefTags.STYLE_TAG)) {
				styleDefList.add(readSingleStyle(parser));
			} else {
				skipTag(parser);
			}
		}
		
		return styleDefList;
	}

	private TCloudOSMStyleDef readSingleStyle(XmlPullParser parser) throws XmlPullParserException,
	IOException {
		TCloudOSMStyleDef tStyleDef = new TCloudOSMStyleDef();
		
		while(parser.next() != XmlPullParser.END_TAG){
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();

			// SLDFile and Title may come in either order inside a Style, as each sets its own
			// field.
			if (name.equalsIgnoreCase(TCloudOSMMapDefTags.STYLE_FILE_TAG)) {
				tStyleDef.setFile(readTextTag(parser, TCloudOSMMapDefTags.STYLE_FILE_TAG));
			} else if(name.equalsIgnoreCase(TCloudOSMMapDefTags.STYLE_TITLE_TAG)){
				tStyleDef.setName(readTextTag(parser, TCloudOSMMapDefTags.STYLE_TITLE_TAG));
			}else{
				skipTag(parser);
			}
		}
		
		return tStyleDef;
	}
}
