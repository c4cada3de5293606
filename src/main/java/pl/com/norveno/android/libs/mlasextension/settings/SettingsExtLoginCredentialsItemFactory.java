/*
 * Supplies a single shared factory that builds the settings list entry for server login
 * credentials, overriding the inherited create so that its icon, title and description come from
 * this module's resources.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;

public class SettingsExtLoginCredentialsItemFactory extends SettingsLoginCredentialsItemFactory {
    public final static SettingsExtLoginCredentialsItemFactory INSTANCE = new SettingsExtLoginCredentialsItemFactory();

    /**
     * The constructor is protected, so code outside this package and its subclasses reaches the
     * factory only through INSTANCE.
     */
    protected SettingsExtLoginCredentialsItemFactory() {
    }

    @Override
    public SettingsAdapterItem create(Context context) {
        // A new item is built on each call, and its texts are looked up through the given context.
        return new SettingsAdapterItem(
                13,
                0,
                R.drawable.ic_action_person,
                context.getString(R.string.server_login_credentials_title),
                context.getString(R.string.server_login_credentials_settings_item_description),
                false);
    }
}
