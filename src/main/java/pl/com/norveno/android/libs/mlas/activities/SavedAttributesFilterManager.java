package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;

/**
 * The attribute table filters saved for the layers, one entry per layer data table in the
 * preferences {@link #PREFERENCES_NAME}.
 */
public class SavedAttributesFilterManager {

	public static final String PREFERENCES_NAME = "saved_attributes_filters";

	private SavedAttributesFilterManager() {
	}

	/**
	 * Drops the filters saved for a layer (when the layer is removed).
	 */
	public static void remove(String tableName, Context context) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(tableName).apply();
	}
}
