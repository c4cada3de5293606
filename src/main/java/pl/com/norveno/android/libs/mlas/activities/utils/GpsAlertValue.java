/*
 * Pairs a stored value with the text shown for it in a list.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

public class GpsAlertValue<T> {
    final T value;
    final String displayValue;

    public GpsAlertValue(T value, String displayValue){
        this.value = value;
        this.displayValue = displayValue;
    }
}
