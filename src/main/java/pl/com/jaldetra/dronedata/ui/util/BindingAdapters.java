/*
 * Data Binding adapters that set view state from layout attributes: the error text of an input
 * field from a string resource id, a picture summary line in a text view, and a view's enabled
 * flag from a list. Each adapter sets the view from its arguments alone.
 */
package pl.com.jaldetra.dronedata.ui.util;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.databinding.BindingAdapter;

import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

import pl.com.jaldetra.dronedata.R;

/** Collection of custom binding adapters */

@SuppressWarnings("unused")
public class BindingAdapters {
    /** Sets the error text if resourceId is non-null and non-zero, clears it otherwise */
    @BindingAdapter(value = {"error",})
    public static void setError(final TextInputEditText view, @StringRes final Integer resourceId) {
        // A null or zero id both clear the error, since zero is never a valid Android resource id.
        if (resourceId != null && resourceId != 0) {
            view.setError(view.getContext().getString(resourceId));
        } else {
            view.setError(null);
        }
    }

    /** Sets summary (pictures count, pictures size, average size) text in TextView */
    @BindingAdapter(value = {"picturesCount", "picturesSize", "picturesAvgSize"})
    public static void setListSummary(final TextView view, final int picturesCount,
                                      final float picturesSize,
                                      final float picturesAvgSize) {
        String message;
        // With no pictures the view is hidden but keeps its layout space, and its old text is left
        // in place.
        if (picturesCount == 0) {
            view.setVisibility(View.INVISIBLE);
            return;
        } else {
            view.setVisibility(View.VISIBLE);
        }
        // A zero average size selects the count-only string; any other value formats the count,
        // total size and average size.
        if (picturesAvgSize != 0.0f) {
            message = view.getContext().getString(R.string.summary_with_size, picturesCount,
                    picturesSize, picturesAvgSize);
        } else {
            message = view.getContext().getString(R.string.summary, picturesCount);
        }
        view.setText(message);
    }

    /** Controls button enabled state depending on list emptiness */
    @BindingAdapter(value = {"list"})
    public static void disableIfEmpty(final View view, final List<?> list) {
        // Null is treated like an empty list, so the view stays disabled.
        if (list == null) {
            view.setEnabled(false);
        } else {
            view.setEnabled(!list.isEmpty());
        }
    }
}
