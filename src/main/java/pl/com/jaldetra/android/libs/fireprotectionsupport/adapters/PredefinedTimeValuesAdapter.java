/*
 * Supplies list rows of labelled time values and tracks one selected value, matched by equals on
 * the value. The selected row gets a light background and every other row a transparent one, and
 * the first value is the default selection.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PredefinedTimeValuesAdapter<T> extends ArrayAdapter<TimeValue<T>> {

	private T selectedValue;
	private final int selectedColor;
	private final int transparentColor;
	
	/**
	 * Rejects a null or empty list, because the first element serves both as the initial selection
	 * and as the fallback label.
	 */
	public PredefinedTimeValuesAdapter(Context context, List<TimeValue<T>> values) {
		super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
		if ((values == null) || (values.isEmpty())) {
			throw new RuntimeException("Cannot instantiate adapter without any values");
		}
		addAll(values);
		selectedValue = values.get(0).value;
		transparentColor = context.getResources().getColor(android.R.color.transparent);
		selectedColor = context.getResources().getColor(android.R.color.background_light);
	}

	public void setSelectedValue(T newSelectedValue) {
		selectedValue = newSelectedValue;
	}

	/**
	 * Returns the label of the first item whose value equals the selection. If none matches, such
	 * as after setSelectedValue with a value absent from the list, it returns the first item's
	 * label.
	 */
	public String getDisplayValueForSelectedValue() {
		for (int i = 0; i < getCount(); i++) {
			final TimeValue<T> item = getItem(i);
			if (item.value.equals(selectedValue)) {
				return item.displayValue;
			}
		}
		return getItem(0).displayValue;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final TextView titleTextView = view.findViewById(android.R.id.text1);
		final TimeValue<T> item = getItem(position);
		titleTextView.setText(item.displayValue);
		if (item.value.equals(selectedValue)) {
			view.setBackgroundColor(selectedColor);
		}
		else {
			view.setBackgroundColor(transparentColor);
		}
		return view;
	}
}
