/*
 * Base fragment for measurement lists: it binds to the hosting main activity when attached and
 * handles results from the screens it launches, either by reloading the map's top layers or by
 * zooming to an extent. onAttach must run before reloadMap or onActivityResult, since both use the
 * stored activity reference. Subclasses decide how layers are loaded and which layer is selected.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;

public abstract class BaseMeasurementListFragment extends Fragment {
    public static final int ADD_LAYER_REQUEST = 4242;
    protected static final int MEASURE_LAYER_EDITOR_REQUEST = 456;

    protected static final String TAG = "BaseMeasurementListFragment";
    protected MLasMainActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown as IllegalStateException, so attaching to the wrong host
            // fails at once with a clear message instead of failing later on a null or mistyped
            // activity.
            this.activity = (MLasMainActivity) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(TAG + " must be attached to MLasMainActivity or subclass");
        }
    }

    protected void reloadMap() {
        activity.reloadTopLayers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MEASURE_LAYER_EDITOR_REQUEST:
            // Editor and add-layer results share one path, and only RESULT_OK reloads layers, so a
            // cancelled screen leaves the map as it was.
            case ADD_LAYER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    activity.reloadTopLayers();
                }
                break;
            case 10258:
                // Request to zoom the map to the extent of a measurement book
                if (resultCode == -44) {
                    try {
                        // The data intent must be non-null and carry a MapExtent under
                        // "zoomExtent". The next line also needs the host to be an
                        // MLasExtendedMainActivity, which is narrower than the type onAttach
                        // checks.
                        activity.getMapComponent().zoomToExtent((MapExtent) data.getParcelableExtra("zoomExtent"));
                        ((MLasExtendedMainActivity) activity).toggleDrawer();
                    } catch (InvalidExtentException e) {
                        // zoomToExtent throws before toggleDrawer runs, so on an invalid extent
                        // the drawer stays as it is and only a short toast is shown.
                        Toast.makeText(this.getActivity(), this.getString(R.string.invalid_extent), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 48235:
                if (resultCode == Activity.RESULT_OK) {
                    this.reloadMap();
                }
                break;
        }
    }

    public abstract void loadLayers();

    public abstract void setSelectedLayerId(Integer layerId);

}
