package pl.com.norveno.android.libs;

/**
 * A value with the text shown for it in a list, e.g. 1000 ms shown as "1 s".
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

    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public String toString() {
        return displayValue;
    }
}
