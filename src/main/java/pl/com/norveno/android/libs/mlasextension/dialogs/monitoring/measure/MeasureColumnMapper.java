/*
 * Reads the raw XML map once, in the constructor, into an external-to-internal HashMap;
 * getMappedColumn answers later lookups from it. The element and attribute names come from
 * MeasureColumnMapXmlElement. A parse or read error is only logged. The mapper then keeps the
 * entries read up to that point and passes every other name through unchanged.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

/**
 * Maps the attribute names of a measure definition (external names) to the columns that hold them
 * in the local tables (internal names), as listed by a raw XML column map:
 * <code>&lt;columns_map&gt;&lt;column internal_name="..." external_name="..." /&gt;...&lt;/columns_map&gt;</code>.
 * A name the map does not list is its own column.
 */
public class MeasureColumnMapper {

	private static final String TAG = MeasureColumnMapper.class.getSimpleName();

	private final Map<String, String> externalToInternal = new HashMap<String, String>();

	public MeasureColumnMapper(Context context, int rawMapResId) {
		InputStream in = context.getResources().openRawResource(rawMapResId);
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser detect it from the document.
			parser.setInput(in, null);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG
						&& MeasureColumnMapXmlElement.column_tag.equals(parser.getName())) {
					// A repeated external name keeps its last mapping. A column without
					// external_name is stored under the null key. One without internal_name stores
					// null, which getMappedColumn treats like an absent entry.
					externalToInternal.put(
							parser.getAttributeValue(null, MeasureColumnMapXmlElement.external_name_attribute),
							parser.getAttributeValue(null, MeasureColumnMapXmlElement.internal_name_attribute));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			Log.e(TAG, "Column map not readable: " + e.getMessage());
		} finally {
			try {
				// Closed in finally so the resource stream is released after a parse error as
				// well.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String getMappedColumn(String externalName) {
		String internalName = externalToInternal.get(externalName);
		// Example: with an entry mapping external "x" to internal "y", "x" gives "y" and "z" gives
		// "z".
		return internalName != null ? internalName : externalName;
	}
}
