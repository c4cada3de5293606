/*
 * Blocks adding a new map while the host activity's measurement tool is running, and shows a toast
 * instead. The activity is kept only between attach and detach, and only if it implements
 * MeasurementAwareActivity.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MeasurementAwareActivity;

public class ExtMapPickerFragment extends MapPickerFragment {

    private MeasurementAwareActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Other hosts leave the field null, so a measurement never blocks a new map for them.
        if (activity instanceof MeasurementAwareActivity) {
            this.activity = (MeasurementAwareActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    protected void addNewMap() {
        if (isMeasurementInProgress()) {
            Toast.makeText(getActivity(),
                            R.string.layermeasurementtool_can_not_change_map_with_measurement,
                            Toast.LENGTH_SHORT)
                    .show();
        } else {
            super.addNewMap();
        }
    }

    private boolean isMeasurementInProgress() {
        // The field is null while detached or for other hosts, and that counts as no measurement.
        return activity != null && activity.isMeasurementToolExecuting();
    }
}
