/*
 * Spinner adapter over a non-empty list of time values that shows each item's display text and
 * tracks one selected value. The selection starts as the first item's value and can be replaced
 * with setSelectedValue. getView paints the row whose value equals the selection with a light
 * background and the others transparent, and getDisplayValueForSelectedValue looks up that row's
 * text.
 */
package pl.com.norveno.android.libs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Expose the displayValue to spinner and if selectedValue is set, then the displayValue of this value
 * is returned by method {@link PredefinedTimeValuesAdapter#getDisplayValueForSelectedValue()}.
 *
 * @param <T> type of {@link TimeValue#value}
 */
public class PredefinedTimeValuesAdapter<T> extends ArrayAdapter<TimeValue<T>> {

    private T selectedValue;
    private final int transparentColor;
    private final int selectedColor;

    public PredefinedTimeValuesAdapter(Context context, List<TimeValue<T>> objects) {
        // Starts empty with the built-in single-line layout; items are added after the check
        // below.
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
        // A null or empty list is rejected because the first item supplies both the default
        // selection and the fallback display text.
        if(objects == null || objects.isEmpty()) {
            throw new RuntimeException("Cannot instantiate adapter without any values");
        }
        addAll(objects);
        //default first value is selected
        selectedValue = objects.get(0).value;

        transparentColor = context.getResources().getColor(android.R.color.transparent);
        selectedColor = context.getResources().getColor(android.R.color.background_light);
    }

    public void setSelectedValue(T selectedValue) {
        this.selectedValue = selectedValue;
    }

    /**
     * Linear scan with equals, so item values must be non-null; if nothing matches, for example
     * after setting a value not in the list, the first item's text is returned.
     */
    public String getDisplayValueForSelectedValue() {
        for (int i = 0; i < getCount(); i++) {
            TimeValue<T> item = getItem(i);
            if(item.value.equals(selectedValue)) {
                return item.displayValue;
            }
        }
        return getItem(0).displayValue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the superclass row, then overwrites its text with displayValue instead of the
        // item's toString.
        View v = super.getView(position, convertView, parent);
        TextView tv = v.findViewById(android.R.id.text1);
        tv.setText(getItem(position).displayValue);

        TimeValue<T> val = getItem(position);
        // The colour is set on both branches because recycled row views keep the background of
        // their previous position.
        if(val.value.equals(selectedValue)) {
            v.setBackgroundColor(selectedColor);
        } else {
            v.setBackgroundColor(transparentColor);
        }

        return v;
    }
}
