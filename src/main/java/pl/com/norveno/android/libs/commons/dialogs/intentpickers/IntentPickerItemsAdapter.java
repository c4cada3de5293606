/*
 * Renders IntentPickerItem rows in the platform's single-line dialog item layout, drawing each
 * item's icon at a fixed square size to the left of its label.
 */
package pl.com.norveno.android.libs.commons.dialogs.intentpickers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.commons.R;

public class IntentPickerItemsAdapter extends ArrayAdapter<IntentPickerItem> {
  private final int drawableDimension;
  private static final float COMPOUND_DRAWABLE_PADDING_DIP = 8;

  public IntentPickerItemsAdapter(Context context, List<IntentPickerItem> items) {
    super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
    drawableDimension = (int) context.getResources().getDimension(R.dimen.button_size_forced_small);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    TextView textView = view.findViewById(android.R.id.text1);
    IntentPickerItem item = getItem(position);

    // A compound drawable is drawn with its own bounds, so they are set here to the square
    // dimension read once in the constructor.
    item.icon.setBounds(0, 0, drawableDimension, drawableDimension);
    textView.setCompoundDrawables(item.icon, null, null, null);
    textView.setText(item.label);
    // Converts 8 dip to pixels with rounding; for example, density 2.0 gives 16.5, which is
    // truncated to 16 px.
    textView.setCompoundDrawablePadding(
        (int) (view.getResources().getDisplayMetrics().density * COMPOUND_DRAWABLE_PADDING_DIP + 0.5f));
    return view;
  }
}
