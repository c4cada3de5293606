/*
 * Supplies a single shared factory that builds the settings entry for the measurement tool,
 * replacing the inherited create with one that takes its icon, label and description from this
 * module's resources.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

public class SettingsMeasurementMlasItemFactory extends SettingsMeasurementItemFactory{
    public final static SettingsMeasurementMlasItemFactory INSTANCE = new SettingsMeasurementMlasItemFactory();

    /**
     * Kept protected so that code outside this package and its subclasses reaches the factory only
     * through INSTANCE.
     */
    protected SettingsMeasurementMlasItemFactory() {
    }

    @Override
    public SettingsAdapterItem create(Context context) {
        // Each call returns a fresh item whose texts are resolved through the given context.
        return new SettingsAdapterItem(
            10,
            0,
            R.drawable.ic_more,
            context.getString(R.string.layerMeasurementTool_settings_label),
            context.getString(R.string.layerMeasurementTool_settings_description),
            false
        );
    }
}
