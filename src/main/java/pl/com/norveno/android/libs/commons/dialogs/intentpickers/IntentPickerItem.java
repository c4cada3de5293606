/*
 * Immutable pair of an icon and a label that holds one row of an intent picker list.
 */
package pl.com.norveno.android.libs.commons.dialogs.intentpickers;

import android.graphics.drawable.Drawable;

public class IntentPickerItem {
  public final Drawable icon;
  public final CharSequence label;

  public IntentPickerItem(Drawable icon, CharSequence label) {
    this.icon = icon;
    this.label = label;
  }
}
