/*
 * Checks and requests location permissions: fine location always, and background location when the
 * caller needs it. On Android 10 and later it explains the request in dialogs first.
 * askForPermissionsIfNeeded is the entry point. On Android 10+ it shows a dialog whose button
 * either starts the runtime request through requirePermissions or opens the app's system settings
 * page; on older versions it requests at once. requirePermissions builds its list from
 * prepareRequiredPermissions and sends the request with one of two request codes, which the
 * Activity's result callback can use to tell a full request from a minimal one.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;

public class LocationPermissionHelper {

    /**
     * Used whenever the caller required background location, even if only fine location ends up in
     * the request; the MINIMAL code is used otherwise.
     */
    public static final int LOCATION_PERMISSION_REQUEST = 61424;
    public static final int LOCATION_PERMISSION_REQUEST_MINIMAL = 61425;

    // Returns true when some permission is missing and a dialog or request was started.
    public static boolean askForPermissionsIfNeeded(final Context ctx, final boolean backgroundLocationPermissionRequired) {
        boolean isPermissionsFullyGranted = true;
        // On Android 10 and later an explanation is shown first, and the request runs only when
        // the user confirms it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                isPermissionsFullyGranted = false;
                String message;
                // getBackgroundPermissionOptionLabel exists only from Android 11, so older
                // versions use a message without that label.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    message = ctx.getString(R.string.location_permission_details,
                            ctx.getPackageManager().getBackgroundPermissionOptionLabel());
                }else{
                    message = ctx.getString(R.string.location_permission_details_pre11);
                }
                new AlertDialog.Builder(ctx)
                        .setMessage(Html.fromHtml(message, 0))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requirePermissions(ctx, backgroundLocationPermissionRequired);
                            }
                        }).show();
            } else if (backgroundLocationPermissionRequired
                    && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Fine location is granted but the required background location is not; this
                // dialog leads to the app's settings page instead of a runtime request.
                isPermissionsFullyGranted = false;
                String message;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    message = ctx.getString(R.string.location_permission_details_fallback,
                            ctx.getPackageManager().getBackgroundPermissionOptionLabel());
                }else{
                    message = ctx.getString(R.string.location_permission_details_fallback_pre11);
                }
                new AlertDialog.Builder(ctx)
                        .setMessage(Html.fromHtml(message, 0))
                        .setPositiveButton(R.string.location_permission_open_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppSystemSettings(ctx);
                            }
                        }).show();
            }
        } else {
            // Before Android 10 there is no dialog; requirePermissions returns true when nothing
            // had to be requested.
            isPermissionsFullyGranted = requirePermissions(ctx,
                    backgroundLocationPermissionRequired);
        }
        // Example: on Android 11 with fine location granted and background not required, no dialog
        // is shown and false is returned.
        return !isPermissionsFullyGranted;
    }

    public static void showInvalidPermissionsDialog(final Context ctx) {
        // The two-argument fromHtml exists from Android 7, so older versions fall back to the
        // one-argument form.
        new AlertDialog.Builder(ctx).setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(ctx.getString(R.string.location_wrong_permission_error), 0) :
                Html.fromHtml(ctx.getString(R.string.location_wrong_permission_error)))
                .setPositiveButton(R.string.location_permission_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSystemSettings(ctx);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void openAppSystemSettings(Context context) {
        // Opens this app's details page in system settings, identified by a package URI built from
        // the context's package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    private static boolean requirePermissions(final Context ctx, final boolean backgroundLocationPermissionRequired) {
        String[] requiredPermissions = prepareRequiredPermissions();
        List<String> permissionsToRequest = new ArrayList<String>();
        for (String permission : requiredPermissions) {
            boolean granted = ContextCompat.checkSelfPermission(ctx, permission)
                    == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                // Background location is left out when the caller does not need it, or on Android
                // 11+ when fine location is already queued in this request. Because fine location
                // comes first in prepareRequiredPermissions, on Android 11 with both missing only
                // fine location is requested, while on Android 10 both go in one request.
                if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)
                        && (!backgroundLocationPermissionRequired
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !permissionsToRequest.isEmpty()))) {
                    continue;
                }
                permissionsToRequest.add(permission);
            }
        }
        // The context must be an Activity, since it is cast for the request. Nothing is requested
        // when every permission is already granted or skipped.
        if (!permissionsToRequest.isEmpty()) {
            // Background location is asked for only when required; from Android 11 it is not
            // asked together with fine location, since the system would ignore such a request.
            ActivityCompat.requestPermissions((Activity) ctx,
                    permissionsToRequest.toArray(new String[0]),
                    backgroundLocationPermissionRequired ?
                            LocationPermissionHelper.LOCATION_PERMISSION_REQUEST :
                            LocationPermissionHelper.LOCATION_PERMISSION_REQUEST_MINIMAL);
        }
        // True means no request was made: either everything needed was granted, or background
        // location was skipped while fine location was granted.
        return permissionsToRequest.isEmpty();
    }

    public static String[] prepareRequiredPermissions() {
        String[] requiredPermissions;
        // Fine location must stay first, because requirePermissions decides whether to skip
        // background location by checking what is already queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requiredPermissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            requiredPermissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return requiredPermissions;
    }
}
