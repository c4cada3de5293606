/*
 * Supplies the settings-list entry for the data dialog through the shared INSTANCE singleton. Each
 * call to create builds a fresh SettingsAdapterItem, pulling its title and description strings
 * from the given Context's resources.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsDataItemFactory;

/**
 * Settings entry for the data management of this edition (item id 2, the data dialog of the edition).
 */
public class SettingsDataMlasLiteItemFactory extends SettingsDataItemFactory {
    public final static SettingsDataMlasLiteItemFactory INSTANCE = new SettingsDataMlasLiteItemFactory();

    /**
     * Protected rather than private, so subclasses can still extend this factory while callers use
     * INSTANCE.
     */
    protected SettingsDataMlasLiteItemFactory() {
    }

    @Override
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(
                2,
                0,
                R.drawable.settings_data,
                context.getString(R.string.data_import_title),
                context.getString(R.string.data_import_description),
                null);
    }
}
