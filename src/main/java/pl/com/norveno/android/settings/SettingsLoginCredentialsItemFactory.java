/*
 * Uses the same one-time registration scheme as SettingsDataItemFactory, but the base create
 * returns null, so a non-null item needs a subclass that overrides create.
 */
package pl.com.norveno.android.settings;

import android.content.Context;

public class SettingsLoginCredentialsItemFactory {

	public static final SettingsLoginCredentialsItemFactory DEFAULT_INSTANCE = new SettingsLoginCredentialsItemFactory();

	protected SettingsLoginCredentialsItemFactory() {
	}

	public SettingsAdapterItem create(final Context context) {
		return null;
	}

	private static SettingsLoginCredentialsItemFactory instance = null;

	public static SettingsLoginCredentialsItemFactory getInstance() {
		return instance;
	}

	public synchronized static void registerInstance(final SettingsLoginCredentialsItemFactory factory) {
		// Rejects null and any second registration, so the factory once registered cannot be
		// replaced.
		if (factory == null) {
			throw new IllegalArgumentException("Factory cannot be a null value.");
		}
		if (instance != null) {
			throw new IllegalStateException("Factory instance cannot be registered twice.");
		}
		instance = factory;
	}

}
