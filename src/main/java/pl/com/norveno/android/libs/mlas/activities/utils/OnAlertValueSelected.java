/*
 * Handles a click on a list backed by PredefinedValuesAdapter. The clicked item's text goes into
 * valueLabel and its value becomes the adapter's selection. The value is also saved under
 * paramName in the private SharedPreferences file named pkgName.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public class OnAlertValueSelected<T> implements AdapterView.OnItemClickListener {

    private final String pkgName;
    private final TextView valueLabel;
    private final String paramName;

    public OnAlertValueSelected(String pkgName, TextView valueLabel, String paramName){
        this.pkgName = pkgName;
        this.valueLabel = valueLabel;
        this.paramName = paramName;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        PredefinedValuesAdapter adapter = (PredefinedValuesAdapter) adapterView.getAdapter();
        GpsAlertValue item = (GpsAlertValue) adapter.getItem(position);
        valueLabel.setText(item.displayValue);
        adapter.setSelectedValue(item.value);
        SharedPreferences sp = adapterView.getContext().getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // Only Float and Integer values are written; for any other type the editor stays empty and
        // apply commits nothing. apply writes in the background without reporting failure.
        if(item.value.getClass().equals(Float.class)){
            spe.putFloat(paramName, (float) item.value);
        } else if(item.value.getClass().equals(Integer.class)){
            spe.putInt(paramName, (int) item.value);
        }
        spe.apply();
    }
}
