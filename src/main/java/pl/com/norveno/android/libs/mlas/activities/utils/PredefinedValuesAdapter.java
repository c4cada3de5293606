/*
 * Lists GpsAlertValue items in a simple one-line layout and keeps one selected value, starting
 * with the first item's. The row holding that value gets a light background. OnAlertValueSelected
 * changes the selection when a row is clicked.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PredefinedValuesAdapter<T> extends ArrayAdapter<GpsAlertValue<T>> {

    private T selectedValue;
    private final int transparentColor;
    private final int selectedColor;

    public PredefinedValuesAdapter(Context context, List<GpsAlertValue<T>> numbers){
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
        // A null or empty list throws, so the adapter starts with at least one item and a
        // selection.
        if(numbers != null && !numbers.isEmpty()) {
            addAll(numbers);
            selectedValue = numbers.get(0).value;
        } else {
            throw new RuntimeException("Cannot instantiate adapter without any values");
        }
        transparentColor = context.getResources().getColor(android.R.color.transparent);
        selectedColor = context.getResources().getColor(android.R.color.background_light);
    }

    public void setSelectedValue(T selectedValue){
        this.selectedValue = selectedValue;
    }

    public String getDisplayValueForSelectedValue(){
        // Returns the text of the first item whose value equals the selection, or the first item's
        // text when none matches.
        for(int index = 0; index < getCount(); index++){
            GpsAlertValue item = getItem(index);
            if(item.value.equals(selectedValue)){
                return item.displayValue;
            }
        }
        return getItem(0).displayValue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        GpsAlertValue item = getItem(position);
        textView.setText(item.displayValue);
        // Rows are recycled, so the background is set in both branches; matching uses equals, so
        // every item with the selected value is highlighted.
        if(item.value.equals(selectedValue)){
            view.setBackgroundColor(selectedColor);
        } else {
            view.setBackgroundColor(transparentColor);
        }
        return view;
    }
}
