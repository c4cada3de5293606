package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The attribute table filters saved for the layers, one entry per layer data table in the
 * preferences {@link #PREFERENCES_NAME}: per filtered column its sign and value or its values.
 */
public class SavedAttributesFilterManager {

	public static final String PREFERENCES_NAME = "saved_attributes_filters";

	private SavedAttributesFilterManager() {
	}

	/**
	 * Keeps the filter (columns' {@link AttributesFilterValues}) that the layer's table shows.
	 */
	public static void save(String tableName, Bundle filter, Context context) {
		JSONObject saved = new JSONObject();
		try {
			for (String column : filter.keySet()) {
				AttributesFilterValues values = filter.getParcelable(column);
				saved.put(column, new JSONObject().put("sign", values.sign).put("value", values.value)
						.put("values", new JSONArray(values.values == null ? new ArrayList<String>() : values.values)));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(tableName, saved.toString()).apply();
	}

	/**
	 * The filter saved for the layer's table, null when there is none.
	 */
	public static Bundle get(String tableName, Context context) {
		String saved = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(tableName, null);
		if (saved == null) {
			return null;
		}
		Bundle filter = new Bundle();
		try {
			JSONObject columns = new JSONObject(saved);
			for (Iterator<String> i = columns.keys(); i.hasNext(); ) {
				String column = i.next();
				JSONObject values = columns.getJSONObject(column);
				JSONArray list = values.getJSONArray("values");
				ArrayList<String> items = new ArrayList<String>();
				for (int j = 0; j < list.length(); j++) {
					items.add(list.getString(j));
				}
				filter.putParcelable(column, items.isEmpty()
						? new AttributesFilterValues(values.optString("value"), values.optString("sign"))
						: new AttributesFilterValues(items));
			}
		} catch (JSONException e) {
			return null;
		}
		return filter;
	}

	/**
	 * Drops the filters saved for a layer (when the layer is removed).
	 */
	public static void remove(String tableName, Context context) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(tableName).apply();
	}
}
