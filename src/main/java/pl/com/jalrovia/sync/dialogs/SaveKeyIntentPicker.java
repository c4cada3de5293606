/*
 * Subclass of ShareIntentPicker that declares no members, so it behaves exactly as its parent.
 */
package pl.com.jalrovia.sync.dialogs;

import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;

public class SaveKeyIntentPicker extends ShareIntentPicker {
}
