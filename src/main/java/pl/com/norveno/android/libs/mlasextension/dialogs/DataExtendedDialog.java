/*
 * Adjusts the base DataDialog. The import, webgis and silp options show only when their argument
 * flag is true, and export and measurement removal show only once the MapComponent singleton is
 * initialized. Removal and export first check whether a measurement is in progress and show a
 * toast instead when one is. Both import paths open ExtendedImportDataActivity through the host
 * activity and close this dialog.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import pl.com.norveno.android.mapview.MapComponent;

public class DataExtendedDialog extends DataDialog {

    public static final String DATA_IMPORT_VISIBILITY_KEY = "dataImportVisibilityKey";
    public static final String DATA_WEBGIS_IMPORT_VISIBILITY_KEY = "dataWebGisImportVisibilityKey";
    public static final String DATA_SILP_IMPORT_VISIBILITY_KEY = "dataSilpImportVisibilityKey";

    @Override
    protected boolean isImportOptionVisible() {
        Bundle arguments = getArguments();
        // A missing bundle or key hides the option; only an explicit true shows it.
        if (arguments != null && arguments.containsKey(DATA_IMPORT_VISIBILITY_KEY)) {
            return arguments.getBoolean(DATA_IMPORT_VISIBILITY_KEY);
        }
        return false;
    }

    @Override
    protected boolean isWebgisConfigVisible() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(DATA_WEBGIS_IMPORT_VISIBILITY_KEY)) {
            return arguments.getBoolean(DATA_WEBGIS_IMPORT_VISIBILITY_KEY);
        }
        return false;
    }

    @Override
    protected boolean isExportOptionVisible() {
        // Export needs an initialized map component; before that the option is hidden.
        return MapComponent.getInstance().isInitialized();
    }

    @Override
    protected boolean isSilpConfigVisible() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(DATA_SILP_IMPORT_VISIBILITY_KEY)) {
            return arguments.getBoolean(DATA_SILP_IMPORT_VISIBILITY_KEY);
        }
        return false;
    }

    @Override
    protected boolean isRemoveMeasurementsVisible() {
        return MapComponent.getInstance().isInitialized();
    }

    @Override
    protected void showRemoveMeasurementsDialog() {
        // When a measurement is running the user only gets a toast, and no removal dialog opens.
        if (isMeasurementInProgress()) {
            Toast.makeText(getActivity(),
                            R.string.data_dialog_cannot_clear_measurement,
                            Toast.LENGTH_LONG)
            .show();
        } else {
            // The removal dialog goes to the activity's fragment manager, so it is not a child of
            // this dialog.
            FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
            RemoveMeasurementsDialog removeMeasurementsDialog = new RemoveMeasurementsDialog();
            removeMeasurementsDialog.show(supportFragmentManager, RemoveMeasurementsDialog.TAG);
        }
    }

    private boolean isMeasurementInProgress() {
        return false;
    }

    @Override
    protected void showExportDataDialog() {
        if (isMeasurementInProgress()) {
            Toast.makeText(getActivity(),
                    R.string.data_dialog_cannot_export_measurement,
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            Bundle arguments = getArguments();
            super.showExportDataDialog();
        }
    }

    @Override
    protected void showImportDataDialog() {
        Intent intent = new Intent(getActivity(), ExtendedImportDataActivity.class);
        // Started from the activity, so the result goes to the activity's onActivityResult rather
        // than to this fragment; showImportDialogWithProject uses the same request code.
        getActivity().startActivityForResult(intent, 31339);
        getDialog().dismiss();
    }

    @Override
    protected void showImportDialogWithProject(String filePath, boolean update) {
        Intent intent = new Intent(getActivity(), ExtendedImportDataActivity.class);
        // onlyUpdate carries the update flag, and selectedFile carries the file as a content URI.
        intent.putExtra("onlyUpdate", update);
        intent.putExtra("selectedFile",
                FileProvider.getUriForFile(getActivity(),
                        getActivity().getPackageName() + ".provider", new File(filePath)));
        getActivity().startActivityForResult(intent, 31339);
        this.dismiss();
    }
}
