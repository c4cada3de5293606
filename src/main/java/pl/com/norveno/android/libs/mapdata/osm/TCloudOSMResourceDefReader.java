/*
 * Parses a resource list XML document rooted at ResourceInfo into a TCloudOSMResourceListDef,
 * whose entries each carry a file path, a resource type and a format type. Tag names come from
 * TCloudOSMResourceDefTags and are matched case-insensitively. Each inner method reads children
 * until its own END_TAG.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.xml.XmlReaderBase;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceListDef;

public class TCloudOSMResourceDefReader extends XmlReaderBase<TCloudOSMResourceListDef> {

	@Override
	protected TCloudOSMResourceListDef readFeed(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, TCloudOSMResourceDefTags.ROOT_TAG);

		TCloudOSMResourceListDef tResourcesListDef = new TCloudOSMResourceListDef();
		
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			
			// Only ResourceList is acted on at the top level; a later ResourceList replaces an
			// earlier one.
			if (name.equalsIgnoreCase(TCloudOSMResourceDefTags.RESOURCE_LIST_TAG)) {
				tResourcesListDef.setResourceDefList(readResourcesList(parser));
			}
		}
		
		return tResourcesListDef;
	}

	private List<TCloudOSMResourceDef> readResourcesList(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		List<TCloudOSMResourceDef> tResourceDefList = new ArrayList<TCloudOSMResourceDef>();
		
		while(parser.next() != XmlPullParser.END_TAG){
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();

			if (name.equalsIgnoreCase(TCloudOSMResourceDefTags.RESOURCE_TAG)){
				tResourceDefList.add(readSingleResourceDef(parser));
			}
		}
		
		return tResourceDefList;
	}

	private TCloudOSMResourceDef readSingleResourceDef(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		TCloudOSMResourceDef tResourceDef = new TCloudOSMResourceDef();
		
		while(parser.next() != XmlPullParser.END_TAG){
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();

			if (name.equalsIgnoreCase(TCloudOSMResourceDefTags.RESOURCE_FILE_TAG)){
				tResourceDef.setFile(readTextTag(parser, TCloudOSMResourceDefTags.RESOURCE_FILE_TAG));
			} else if(name.equalsIgnoreCase(TCloudOSMResourceDefTags.RESOURCE_TYPE_TAG)){
				
				String typeString = readTextTag(parser, TCloudOSMResourceDefTags.RESOURCE_TYPE_TAG);
				
				try{
					// The text is upper-cased before valueOf, so the file may write a type in any
					// case: abc and Abc both look up a constant ABC. A name with no matching
					// constant aborts the parse with IOException naming the upper-cased text.
					tResourceDef.setResourceType(
						TCloudOSMResourceDef.ResourceType.valueOf(typeString.toUpperCase())
					);
				}catch (IllegalArgumentException e) { throw new IOException("Unsupported resource type: " + typeString.toUpperCase()); }
				
			} else if(name.equalsIgnoreCase(TCloudOSMResourceDefTags.RESOURCE_FORMAT_TAG)) {
				
				String formatTypeString = readTextTag(parser, TCloudOSMResourceDefTags.RESOURCE_FORMAT_TAG);
				try {
					// Format follows the same upper-casing rule and also fails with IOException on
					// an unknown name.
					tResourceDef.setFormatType(
						TCloudOSMResourceDef.FormatType.valueOf(formatTypeString.toUpperCase())
					);
				} catch (IllegalArgumentException e) { throw new IOException("Unsupported resource format: " + formatTypeString.toUpperCase()); }
				
			}
		}
		
		return tResourceDef;
	}
}
