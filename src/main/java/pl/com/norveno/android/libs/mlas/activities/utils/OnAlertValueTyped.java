/*
 * Checks the integer typed into an EditText after each change. A value inside the inclusive range
 * minValue to maxValue is saved under paramName in the private SharedPreferences file named
 * pkgName. Any other input shows the errorStringRes message on the field. Only afterTextChanged
 * does work.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class OnAlertValueTyped implements TextWatcher {

    private EditText editText;
    private final String pkgName;
    private final String paramName;
    private final int minValue;
    private final int maxValue;
    private Integer errorStringRes;

    public OnAlertValueTyped(EditText editText, String pkgName, String paramName, int minValue, int maxValue, Integer errorStringRes){
        this.editText = editText;
        this.pkgName = pkgName;
        this.paramName = paramName;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.errorStringRes = errorStringRes;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        if(!StringUtils.isNullOrEmpty(text)) {
            // Text that does not parse as an int, such as "-" or a number past the int range,
            // leaves value at 0. It is then saved when 0 lies in the range and flagged otherwise.
            int value = 0;
            try {
                value = Integer.valueOf(text);
            } catch (Exception e){
            }
            // Both bounds are inclusive: with a range of 1 to 60, "60" is stored and "61" shows
            // the error; nothing is written on error, so the last stored value stays.
            if(value < minValue || value > maxValue){
                editText.setError(editText.getContext().getString(errorStringRes));
            } else {
                editText.setError(null);
                SharedPreferences sp = editText.getContext().getSharedPreferences(pkgName, Context.MODE_PRIVATE);
                SharedPreferences.Editor spe = sp.edit();
                spe.putInt(paramName, value);
                spe.apply();
            }
        } else {
            // An emptied field is flagged and nothing is saved.
            editText.setError(editText.getContext().getString(errorStringRes));
        }
    }
}
