/*
 * Asks whether to install an available update, described by an ApkVersion taken from the arguments
 * or from saved state. Yes checks the storage write permission, requesting it if missing, and
 * downloads through AppUpdateHandler only when it is already granted. No sets the
 * new-version-available flag, and any dismissal records the current time as the last update check.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateHandler;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ApplicationUpdateAvailableDialog extends AppCompatDialogFragment {

    /**
     * Request code passed to Activity.requestPermissions, so the answer reaches the activity's
     * onRequestPermissionsResult with this value.
     */
    public static final int PICKER_REQUEST_STORAGE_PERMISSION_FOR_UPDATE = 55;
    private static String PROVIDER = null;
    public static final String TAG = ApplicationUpdateAvailableDialog.class.getSimpleName();

    private ApkVersion apk;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On first creation the ApkVersion comes from the arguments; after recreation it comes
        // from the state saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            apk = (ApkVersion) getArguments().getParcelable(ApkVersion.TAG);
        } else {
            apk = savedInstanceState.getParcelable(ApkVersion.TAG);
        }

        PROVIDER = getActivity().getPackageName() + ".provider";
        ClickListener cl = new ClickListener();

        String basicMessageString = getString(R.string.app_update_notification);
        String appName = getString(R.string.app_name);
        // The message resource is a format string into which the app name is inserted.
        String message = String.format(Locale.ENGLISH, basicMessageString, appName);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.settings_update)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.yes, cl)
                .setNegativeButton(R.string.no, cl)
                .create();
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the ApkVersion across recreation so the Yes button still knows what to download.
        outState.putParcelable(ApkVersion.TAG, apk);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Store the time of the last check for new version
        AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
        super.onDismiss(dialog);
    }

    /**
     * Returns true when the permission is held, or on API levels below 23 where it is granted at
     * install. Otherwise it starts the permission request and returns false, so the caller skips
     * the download for now.
     */
    public boolean isStoragePermissionGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION_FOR_UPDATE);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    private class ClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                if(isStoragePermissionGranted(getActivity())) {
                    AppUpdateHandler.downloadUpdate(getActivity(), apk); //if user agreed on update, download it
                }
            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                // Declining sets the new-version-available flag in AppProperties.
                AppProperties.getInstance().setNewVersionAvailable(true);
            }
        }
    }

}
