/*
 * Supplies a single shared factory that builds the settings entry for notes, overriding the
 * inherited create to use this module's icon, title and description.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;

public class SettingsNotesMlasLiteItemFactory  extends SettingsNotesItemFactory {
    public final static SettingsNotesMlasLiteItemFactory INSTANCE = new SettingsNotesMlasLiteItemFactory();

    protected SettingsNotesMlasLiteItemFactory() {
    }

    /**
     * Unlike the credentials and measurement entries, this item passes null rather than false as
     * its last argument, and its texts are resolved through the given context on each call.
     */
    @Override
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(
                14,
                0,
                R.drawable.settings_notes_icon,
                context.getString(R.string.notes_setting_title),
                context.getString(R.string.notes_setting_description),
                null);
    }
}
