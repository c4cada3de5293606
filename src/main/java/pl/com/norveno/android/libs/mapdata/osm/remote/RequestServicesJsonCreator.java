/*
 * Builds a JSON body with the language, the clip area WKT and its coordinate system, and turns any
 * JSONException into an IOException so callers deal with one exception type.
 */
package pl.com.norveno.android.libs.mapdata.osm.remote;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.properties.AppProperties;

public class RequestServicesJsonCreator {
	public final static String CONTENT_TYPE = "application/json";
	
	private static final String CLIP_AREA_TAG = "clipArea";
	private static final String CLIP_AREA_SRS_TAG = "clipAreaSrs";
	private static final String LANGUAGE_TAG = "language";
	
	private static final String SRS_TEMPLATE = "EPSG:%d";
	
	public static String createRequest(String clipAreaWkt, int clipAreaEpsg) throws IOException {
		try {
			JSONObject request = new JSONObject();
					
			request.put(LANGUAGE_TAG, AppProperties.getInstance().getLanguage()); 
			request.put(CLIP_AREA_TAG, clipAreaWkt);
			// Unlike the other request builders, this formats with the device's default locale, so
			// the digits of the EPSG code follow that locale.
			request.put(CLIP_AREA_SRS_TAG, String.format(Locale.getDefault(), SRS_TEMPLATE, clipAreaEpsg));
			
			String requestStr = request.toString();
			
			return requestStr;
		} catch (JSONException e) {
			throw new IOException(e);
		}
		
	}	
}
