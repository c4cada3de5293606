/*
 * Pairs a value with its display text; toString returns the text, so any widget that shows items
 * through toString shows it.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.adapters;

/**
 * A value with the text shown for it in a list, e.g. 3000 ms shown as "3 s".
 *
 * @param <T> type of the value
 */
public class TimeValue<T> {
    public final T value;
    public final String displayValue;

    public TimeValue(T value, String displayValue) {
        this.value = value;
        this.displayValue = displayValue;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return displayValue;
    }
}
