/*
 * Builds the JSON body for a package download request, combining the clip area, both coordinate
 * systems, the app language, a fixed file name and the requested layers.
 */
package pl.com.norveno.android.libs.mapdata.osm.remote;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.properties.AppProperties;

public class RequestDataJsonCreator {
	private static final String CLIP_AREA_TAG = "clipArea";
	private static final String CLIP_AREA_SRS_TAG = "clipAreaSrs";
	private static final String LAYERS_TAG = "layers";
	private static final String LAYER_NAME_TAG = "layer";
	private static final String LANGUAGE_TAG = "language";
	private static final String TARGET_SRS_TAG = "tSrs";
	private static final String FILE_NAME_TAG = "fileName";
	
	private static final String SRS_TEMPLATE = "EPSG:%d";
	
	private static final String DEFAULT_FILENAME = "tcloud_pack.zip";
	
	/**
	 * Example: targetEpsg 2180, clipAreaEpsg 4326 and layers roads and rivers give tSrs EPSG:2180,
	 * clipAreaSrs EPSG:4326, fileName tcloud_pack.zip and layers [{layer: roads}, {layer:
	 * rivers}]. Returns null on JSONException instead of throwing.
	 */
	public static String prepareJson(String clipArea, int clipAreaEpsg, int targetEpsg, String[] layerNames) {
		try {
			JSONObject mainObject = new JSONObject();
			// Locale.US is passed, so the digits of the EPSG code are always ASCII, whatever the
			// device locale.
			mainObject.put(TARGET_SRS_TAG, String.format(Locale.US, SRS_TEMPLATE, targetEpsg)); 
			mainObject.put(CLIP_AREA_SRS_TAG, String.format(Locale.US, SRS_TEMPLATE, clipAreaEpsg)); 
			mainObject.put(CLIP_AREA_TAG, clipArea); 

			AppProperties appProperties = AppProperties.getInstance();
			mainObject.put(LANGUAGE_TAG, appProperties.getLanguage());
			mainObject.put(FILE_NAME_TAG, DEFAULT_FILENAME);
			
			// Each layer name is wrapped in its own object under the key layer; an empty array
			// yields an empty layers list.
			JSONArray layers = new JSONArray();
			for (String layerName:layerNames) {
				JSONObject layerJSON = new JSONObject();
				layerJSON.put(LAYER_NAME_TAG, layerName);
				layers.put(layerJSON);
			}		
			mainObject.put(LAYERS_TAG, layers);
			
			return mainObject.toString();
			
		} catch (JSONException e) {
			return null;
		}		
	}
}
