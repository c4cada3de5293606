/*
 * Same scheme for the measurement row: DEFAULT_INSTANCE builds nothing because create returns
 * null, and registerInstance accepts exactly one non-null instance, which getInstance then returns
 * instead of null.
 */
package pl.com.norveno.android.settings;

import android.content.Context;

public class SettingsMeasurementItemFactory {

	public static final SettingsMeasurementItemFactory DEFAULT_INSTANCE = new SettingsMeasurementItemFactory();

	protected SettingsMeasurementItemFactory() {
	}

	public SettingsAdapterItem create(final Context context) {
		return null;
	}

	private static SettingsMeasurementItemFactory instance = null;

	public static SettingsMeasurementItemFactory getInstance() {
		return instance;
	}

	public synchronized static void registerInstance(final SettingsMeasurementItemFactory factory) {
		if (factory == null) {
			throw new IllegalArgumentException("Factory cannot be a null value.");
		}
		if (instance != null) {
			throw new IllegalStateException("Factory instance cannot be registered twice.");
		}
		instance = factory;
	}

}
