/*
 * Parses each visible map layer's style, stored as SLD XML, into rule lists once at construction
 * and serves them by layer id. The constructor encodes a style's XML as UTF-8, passes it to
 * SldParser and stores the filled list under the layer id. Layers without a style, or whose parse
 * throws, get no entry, and getStyleRulesForLayer returns a new empty list for them rather than
 * null.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldParser;

public class MapLayerStyleHolder {

	private static final String TAG = MapLayerStyleHolder.class.getSimpleName();

	private final SparseArray<List<Rule>> styleRules;

	public List<Rule> getStyleRulesForLayer(int mapLayerId) {
		// SparseArray.get returns null for ids that were never stored, so the fallback below
		// covers styleless and unparsable layers.
		List<Rule> result = styleRules.get(mapLayerId);
		if (result == null) {
			result = new ArrayList<Rule>(0);
		}
		return result;
	}
	
	public MapLayerStyleHolder(Context context, MetaDatabaseHelper helper, List<MapLayer> visibleLayers, 
			DisplayMetrics metrics) {
		
		styleRules = new SparseArray<List<Rule>>();
		
		for (MapLayer visibleLayer : visibleLayers) {
			
			Style style = visibleLayer.getStyle();
			if (style == null) {
				continue;
			}
			
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(style.getSldXml().getBytes("UTF-8"));
				SldParser parser = new SldParser();
				List<Rule> rules = new ArrayList<Rule>();
				// The parser appends into the list passed in; if it throws partway, the put below
				// is skipped and the layer keeps no rules.
				parser.parserStyle(context, is, style.getName(), rules, metrics, helper);
				styleRules.put(visibleLayer.getId(), rules);

			} catch (XmlPullParserException e) {
				// A failed style only costs that layer its rules; the loop goes on with the next
				// layer.
				Log.e(TAG, "Error parsing style: " + style.getName() + ": " + e.getMessage());

			} catch (IOException e) {
				Log.e(TAG, "IO error reading style: " + style.getName() + ": " + e.getMessage() + ", ignoring style");

			} finally {
				// The stream is closed in finally whether or not parsing succeeded.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "IO error reading style: " + style.getName() + ": " + e.getMessage() + ", ignoring style");
					}
				}
			}
		}
	}

}
