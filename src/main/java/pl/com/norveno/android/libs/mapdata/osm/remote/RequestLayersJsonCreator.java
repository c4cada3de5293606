/*
 * Builds the JSON body that asks for the layers of a clip area: language, clip area WKT and its
 * coordinate system. CONTENT_TYPE is also sent as the header of package downloads.
 */
package pl.com.norveno.android.libs.mapdata.osm.remote;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.properties.AppProperties;

public class RequestLayersJsonCreator {
	public final static String CONTENT_TYPE = "application/json";
	
	private static final String CLIP_AREA_TAG = "clipArea";
	private static final String CLIP_AREA_SRS_TAG = "clipAreaSrs";
	private static final String LANGUAGE_TAG = "language";
	
	private static final String SRS_TEMPLATE = "EPSG:%d";
	
	public static String createRequest(String clipAreaWkt, int clipAreaEpsg) throws JSONException {
		JSONObject request = new JSONObject();
				
		request.put(LANGUAGE_TAG, AppProperties.getInstance().getLanguage()); 
		request.put(CLIP_AREA_TAG, clipAreaWkt); 
		// Locale.US keeps the code ASCII: 4326 becomes EPSG:4326.
		request.put(CLIP_AREA_SRS_TAG, String.format(Locale.US, SRS_TEMPLATE, clipAreaEpsg));		
		
		return request.toString();
	}	
}
