/*
 * Makes the settings row for data import and offers a one-time override slot. registerInstance
 * stores one replacement factory, getInstance returns null until then, and DEFAULT_INSTANCE always
 * gives this base behaviour.
 */
package pl.com.norveno.android.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlas.R;

public class SettingsDataItemFactory {

	public static final SettingsDataItemFactory DEFAULT_INSTANCE = new SettingsDataItemFactory();

	protected SettingsDataItemFactory() {
	}

	public SettingsAdapterItem create(final Context context) {
		// Fixed id and view type, the data-import icon, title and description, and an unchecked
		// state.
		final SettingsAdapterItem item = new SettingsAdapterItem(2,
				0, R.drawable.settings_data, context.getString(R.string.data_import_title),
				context.getString(R.string.data_import_description), false);
		return item;
	}

	private static SettingsDataItemFactory instance = null;

	public static SettingsDataItemFactory getInstance() {
		return instance;
	}

	public synchronized static void registerInstance(final SettingsDataItemFactory factory) {
		if (factory == null) {
			throw new IllegalArgumentException("Factory cannot be a null value.");
		}
		if (instance != null) {
			throw new IllegalStateException("Factory instance cannot be registered twice.");
		}
		instance = factory;
	}

}
