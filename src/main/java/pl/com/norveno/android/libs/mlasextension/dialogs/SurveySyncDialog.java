/*
 * Shows a closable list dialog of five measurement actions and sends each tap to another dialog, a
 * file picker or a broadcast. onCreateDialog calls prepareItems first, so listItems is filled
 * before the ActionItemAdapter wraps it. The click listener turns the tapped row's position into
 * an action, so the row order in prepareItems must match the case numbers in
 * prepareOnItemClickListener. The two sync rows open their filter dialog only when the matching
 * persister reports a logged-in user, and otherwise show a login notice. Removal is not done here;
 * it is requested from the map view by a local broadcast.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.fragments.MeasurementListFragment;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.settings.SatMonitorPersister;
import pl.com.norveno.android.settings.WebgisPersister;

public class SurveySyncDialog extends AppCompatDialogFragment {
    private static final String SHP_FILE_EXT = "shp";
    private static final String ZIP_FILE_EXT = "zip";
    public static final String TAG = "SurveySyncDialog";
    /**
     * Adapter over listItems, built again each time the dialog is created.
     */
    private ActionItemAdapter myAdapter;
    /**
     * Rows in display order, filled by prepareItems. A row's index is the which value the click
     * listener gets, so a subclass that overrides only prepareItems must keep 0 to 4 as import,
     * export, SatMonitor sync, WebGIS sync and removal.
     */
    protected List<ActionItem> listItems;

    @SuppressLint("InlinedApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.settings_item_measurement_management);

        // Must run before the adapter is built, because the adapter is handed listItems as it
        // stands at this point.
        prepareItems();

        // The row icon size is given as a dimension resource id, boxed into an Integer.
        myAdapter = new ActionItemAdapter(
                getActivity(),
                listItems,
                Integer.valueOf(R.dimen.map_button_size_forced_small),
                null);

        // With setAdapter the dialog becomes a plain list, and AlertDialog dismisses itself after
        // a row is tapped, before the chosen action's own dialog appears.
        builder.setAdapter(myAdapter, prepareOnItemClickListener());

        // A null listener means Close only dismisses the dialog.
        builder.setNeutralButton(R.string.close, null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    protected void prepareItems() {
        listItems = new ArrayList<ActionItem>();

        // Index 0. Rows 0 to 3 are built from a drawable id and a string resource id.
        listItems.add(new ActionItem(R.drawable.measurement_import, Integer.valueOf(R.string.measurement_import_settings_title)));
        listItems.add(new ActionItem(R.drawable.measurement_export, Integer.valueOf(R.string.measurement_export_settings_title)));
        listItems.add(new ActionItem(R.drawable.ic_sync_grey, Integer.valueOf(R.string.measurement_satmonitor_sync_settings_title)));
        listItems.add(new ActionItem(R.drawable.ic_sync_grey, Integer.valueOf(R.string.measurement_webgis_sync_settings_title)));

        Drawable removeDrawable = getResources().getDrawable(R.drawable.ic_delete_grey);
        // Index 4 is built from a loaded Drawable and an already resolved string instead of
        // resource ids.
        listItems.add(new ActionItem(removeDrawable, getString(R.string.data_dialog_remove_measurements)));
    }

    protected DialogInterface.OnClickListener prepareOnItemClickListener() {

        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the zero-based row position. Any value outside 0 to 4 falls through the
                // switch and does nothing.
                switch (which) {
                    case 0:
                        SurveySyncDialog.this.showImportSourcePicker();
                        break;
                    case 1:
                        showExportDialog();
                        break;
                    case 2:
                        showSatmonitorSync();
                        break;
                    case 3:
                        showWebGisSync();
                        break;
                    case 4:
                        showRemoveMeasurementsDialog();
                        break;
                }
            }
        };
    }

    private void showSatmonitorSync() {
        // The SatMonitor filter dialog is reached only with a logged-in SatMonitor user.
        if (SatMonitorPersister.isUserLoggedIn(requireContext())) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            // A new fragment is made on each tap and shown on the activity's fragment manager, so
            // it does not depend on this dialog, which has already closed.
            DialogFragment newFragment = new SatmonitorSyncFilterFragment();
            newFragment.show(fragmentManager, SatmonitorSyncFilterFragment.TAG);
        } else {
            // Not logged in: a notice with a single OK button that only closes it.
            AlertDialog alertDialog = new AlertDialog.Builder(requireContext())
                    .setTitle(pl.com.norveno.android.libs.mlas.R.string.sat_monitor_setting_dialog)
                    .setMessage(getString(pl.com.norveno.android.libs.mlas.R.string.sat_monitor_login_required))
                    .setCancelable(true)
                    .setPositiveButton(getString(pl.com.norveno.android.libs.mlas.R.string.ok), null)
                    .create();

            // Outside taps do not close the notice, but the back button still does because it is
            // cancelable.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    private void showWebGisSync() {
        // Same flow as the SatMonitor case, checked against the WebGIS login.
        if (WebgisPersister.isUserLoggedIn(requireContext())) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            DialogFragment newFragment = new WebgisSyncFilterFragment();
            newFragment.show(fragmentManager, WebgisSyncFilterFragment.TAG);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(requireContext())
                    .setTitle(pl.com.norveno.android.libs.mlas.R.string.webgis_setting_dialog)
                    .setMessage(getString(pl.com.norveno.android.libs.mlas.R.string.webgis_login_required))
                    .setCancelable(true)
                    .setPositiveButton(getString(pl.com.norveno.android.libs.mlas.R.string.ok), null)
                    .create();

            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    protected void showExportDialog() {
        // Export always opens its dialog; no login is checked.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        DialogFragment newFragment = new MeasurementExportDialog();
        newFragment.show(fragmentManager, MeasurementExportDialog.TAG);
    }

    protected void showRemoveMeasurementsDialog() {
        // The actual clearing is left to whoever receives "mapView:measurementsClear" through
        // MapComponent's local broadcast manager. No confirmation is asked here.
        Intent intent = new Intent("mapView:measurementsClear");
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }

    private void showImportSourcePicker() {
        // Opens a picker limited to ZIP files, tagged with
        // MeasurementListFragment.DOWNLOAD_FILE_REQUEST_CODE, so the import runs wherever the
        // result for that request code is handled.
        FilePickerHelper.selectFileToAutoDownload(
                getActivity(),
                FilePickerTypes.ZIP,
                MeasurementListFragment.DOWNLOAD_FILE_REQUEST_CODE
        );
    }
}
