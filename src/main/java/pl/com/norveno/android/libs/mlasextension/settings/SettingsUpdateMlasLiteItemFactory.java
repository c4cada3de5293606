/*
 * Supplies the settings-list entry for the update screen through the shared INSTANCE singleton.
 * Each call to create builds a new SettingsAdapterItem whose title and description strings are
 * read from the given Context's resources.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

/**
 * Settings entry for the update screen of this edition (item id 15).
 */
public class SettingsUpdateMlasLiteItemFactory extends SettingsUpdateItemFactory {
    public final static SettingsUpdateMlasLiteItemFactory INSTANCE = new SettingsUpdateMlasLiteItemFactory();

    /**
     * Protected rather than private, so the factory stays extensible while callers use INSTANCE.
     */
    protected SettingsUpdateMlasLiteItemFactory() {
    }

    @Override
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(
                15,
                0,
                R.drawable.settings_update,
                context.getString(R.string.app_update_title),
                context.getString(R.string.app_update_description),
                null);
    }
}
