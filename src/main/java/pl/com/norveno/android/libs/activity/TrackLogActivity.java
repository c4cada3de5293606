/*
 * Lets the user switch a background location-tracking service on and off, choose its sampling
 * interval, remove recorded points, export them as a zipped shapefile set and validate a picked
 * zip. Turning the switch on runs the permission checks, then the GPS-provider check, and then
 * starts and binds TrackLogService. The lifecycle callbacks and a local broadcast keep the switch
 * in step with the service. Export runs a point check, then ExportData writes files to the cache,
 * ZipPackerTask packs them and onZipPackerFinish opens a share picker. Validation goes file picker
 * → onActivityResult → CheckTrackLogIsValid → result dialog. mConnection keeps mBounded and
 * mService up to date, and onDestroy cancels both stored async tasks.
 */
package pl.com.norveno.android.libs.activity;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.PredefinedTimeValuesAdapter;
import pl.com.norveno.android.libs.TimeValue;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.commons.content.AssetManagerHelper;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.filepicker.TransferFileCapableActivity;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.commons.zip.ZipPackerFeedback;
import pl.com.norveno.android.libs.commons.zip.ZipPackerResult;
import pl.com.norveno.android.libs.commons.zip.ZipPackerTask;
import pl.com.norveno.android.libs.db.TrackLogDatabase;
import pl.com.norveno.android.libs.db.TrackLogValidtionResult;
import pl.com.norveno.android.libs.services.TrackLogService;
import pl.com.norveno.android.libs.tracklog.R;

/**
 * Acts as its own listener for the interval dropdown (onItemClick), the tracking switch
 * (onCheckedChanged), the three data buttons (onClick) and the zip packer (onZipPackerFinish).
 * Each callback is told apart by its interface, and onClick also checks the view id.
 */
public class TrackLogActivity extends TransferFileCapableActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, ZipPackerFeedback {


    /**
     * Shared by both permission request paths and matched in onRequestPermissionsResult, so any
     * location request made here ends up there.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 51424;

    private static final String TAG = TrackLogActivity.class.getSimpleName();

    /**
     * Shows the display label of the selected interval, not the raw millisecond value.
     */
    DropDownInstantAutoComplete timeIntervalInput;
    /**
     * Mirrors whether tracking runs. It is set from code in onResume, in the receiver and in the
     * dialogs, so onCheckedChanged must ignore changes the user did not make.
     */
    Switch tracklog;
    /**
     * Marks the shapefile among the entries of a picked zip. The comparison is case-insensitive.
     */
    private static final String SHP_FILE_EXT = "shp";
    private static final String ZIP_FILE_EXT = "zip";
    /**
     * The export name is ZIP_NAME + the time formatted with DATE_TIME_FORMAT + this suffix, giving
     * the shape trac_WGS84_yyyy-MM-dd_HH.mm.ss.zip.
     */
    private static final String ZIP_EXTENSION = ".zip";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH.mm.ss";
    private static final String ZIP_NAME = "trac_WGS84_";
    /**
     * Only exported files with exactly this base name are put into the zip.
     */
    private static final String TRACKLOG_FILE_NAME = "trac_WGS84";
    /**
     * Subfolder of the external cache where a picked zip is unpacked. It is deleted again after
     * validation.
     */
    private static final String TEMPLORARY_DIRECTORY = "tracklog_tmp";
    /**
     * Database file placed in the root dir from ContextFileHelper. onCreate stores its full path
     * in TrackLogSettingPersister.
     */
    private static final String TRACKLOG_DB_FILE = "tracklog.sqlite";

    /**
     * Tags the file-picker request so onActivityResult can recognise its answer.
     */
    private static final Integer PICK_FILE_REQUEST_CODE = 7447;

    /**
     * Both task references are kept only so onDestroy can cancel them. Each field holds the most
     * recent task started.
     */
    ExportData exportAsyncTask;
    CheckTrackLogIsValid checkAsyncTask;

    /**
     * Set and cleared by mConnection. mBounded guards every unbindService call so an unbound
     * connection is never unbound again.
     */
    TrackLogService mService;
    boolean mBounded;
    /**
     * Values are intervals in milliseconds. The adapter pairs each value with its label.
     */
    PredefinedTimeValuesAdapter<Long> timeFrequencyAdapter;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before anything else uses it, so resources and strings come out
        // in the locale chosen through LocaleManager.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    //Broadcast receiver to check service state
    BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            changeButtonState(false);
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        // Binds only to a service that is already running. BIND_AUTO_CREATE would otherwise create
        // the service just by opening this screen.
        if(ServiceUtils.isServiceRunning(this, TrackLogService.class)){
            Intent mIntent = new Intent(this, TrackLogService.class);
            bindService(mIntent, mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResume() {
        //Sets the listener to null while adjusting the state of the toggle button
        tracklog.setOnCheckedChangeListener(null);

        // Either the persisted flag or a live check of running services counts as running.
        if(TrackLogSettingPersister.isTrackLogServiceRunning(this)||ServiceUtils.isServiceRunning(this, TrackLogService.class)){
            changeButtonState(true);
        }else{
            changeButtonState(false);
        }
        //set listener back
        tracklog.setOnCheckedChangeListener(this);
        // Setting up local event receiver
        IntentFilter newFilter = new IntentFilter("switchOffTrackLogBroadcast");
        // Registered on the application context's LocalBroadcastManager, the same instance onPause
        // unregisters from, so registration and removal stay paired per resume.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, newFilter);
        super.onResume();
    }

    //Cancel local receiver
    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The bind may never have happened (service not running in onStart), so the flag decides
        // whether unbinding is needed.
        if (mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
    }

    /**
     * Connection shared by onStart, startTrackLog and the switch-off path. The callbacks run on
     * the main thread, so mService is usable only after onServiceConnected.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "Service is unbinded");
            mBounded = false;
            mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "Service is binded");
            mBounded = true;
            // The cast relies on TrackLogService returning its LocalBinder, which holds for a
            // service in the same process.
            TrackLogService.LocalBinder mLocalBinder = (TrackLogService.LocalBinder) service;
            mService = mLocalBinder.getServerInstance();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracklog_config);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        File root = ContextFileHelper.getRootDir(this, true);
        // The database path is rebuilt on every onCreate and stored, so getTrackLogDbPath calls in
        // this class (remove, export) read this same file.
        File trackLogFile = new File(root.getAbsolutePath(), TRACKLOG_DB_FILE);
        TrackLogSettingPersister.setTrackLogDbPath(this, trackLogFile.getAbsolutePath());
        TrackLogSettingPersister.isTrackLogServiceRunning(this);

        tracklog = findViewById(R.id.switch_tracklog);
        tracklog.setOnCheckedChangeListener(this);
        Switch tracklogShortcut = findViewById(R.id.tracklog_shortcut);
        // The initial state is set before the listener is attached, so restoring it does not
        // rewrite the setting or send a broadcast.
        tracklogShortcut.setChecked(isTracklogShortcutEnabled());
        tracklogShortcut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Persists the choice first, then sends "mapView:updateTracklogShortcut" so a
                // local receiver can re-read the new setting.
                setTracklogShortcutEnabled(isChecked);
                updateTracklogShortcut();
            }
        });
        // Values are milliseconds, e.g. 30 minutes is 30 × 60 × 1000 = 1800000 and 2 hours is
        // 7200000. The labels are built from the number plus a localized unit string.
        timeFrequencyAdapter = new PredefinedTimeValuesAdapter<Long>(this, Arrays.asList(new TimeValue[] {new TimeValue<Long>(1000L, "1 " + getString(R.string.seconds)),
                new TimeValue<Long>(2000L, "2 " + getString(R.string.seconds)),
                new TimeValue<Long>(5000L, "5 " + getString(R.string.seconds)),
                new TimeValue<Long>(10000L, "10 " + getString(R.string.seconds)),
                new TimeValue<Long>(30000L, "30 " + getString(R.string.seconds)),
                new TimeValue<Long>(60000L, "1 " + getString(R.string.minutes)),
                new TimeValue<Long>(120000L, "2 " + getString(R.string.minutes)),
                new TimeValue<Long>(300000L, "5 " + getString(R.string.minutes)),
                new TimeValue<Long>(600000L, "10 " + getString(R.string.minutes)),
                new TimeValue<Long>(1800000L, "30 " + getString(R.string.minutes)),
                new TimeValue<Long>(3600000L, "1 " + getString(R.string.hour)),
                new TimeValue<Long>(7200000L, "2 " + getString(R.string.hour))}));

        timeIntervalInput = findViewById(R.id.input_gps_quality);
        // Selects the persisted interval, then shows the label the adapter returns for it.
        timeFrequencyAdapter.setSelectedValue(TrackLogSettingPersister.getTimeInterval(this));
        timeIntervalInput.setText(timeFrequencyAdapter.getDisplayValueForSelectedValue());
        timeIntervalInput.setAdapter(timeFrequencyAdapter);
        timeIntervalInput.setOnItemClickListener(this);

        findViewById(R.id.remove_data).setOnClickListener(this);
        findViewById(R.id.export_data).setOnClickListener(this);
        findViewById(R.id.validate_data).setOnClickListener(this);
    }

    private void updateTracklogShortcut() {
        Intent intent = new Intent("mapView:updateTracklogShortcut");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private boolean isTracklogShortcutEnabled() {
        return TrackLogSettingPersister.isTracklogShortcutEnabled(this);
    }

    private void setTracklogShortcutEnabled(boolean isChecked) {
        TrackLogSettingPersister.setTracklogShortcutEnabled(this, isChecked);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The action-bar up arrow behaves exactly like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts a task still in doInBackground. A task that has finished is
        // unaffected.
        if (exportAsyncTask != null) {
            exportAsyncTask.cancel(true);
        }
        if (checkAsyncTask != null) {
            checkAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Sets the switch without user input, so onCheckedChanged ignores it (isPressed is false).
     * Every settings and data control gets the opposite enabled state to the switch.
     */
    private void changeButtonState(boolean state){

     tracklog.setChecked(state);

     findViewById(R.id.input_gps_quality).setEnabled(!state);
     findViewById(R.id.tracking_frequency).setEnabled(!state);
     findViewById(R.id.remove_data).setEnabled(!state);
     findViewById(R.id.export_data).setEnabled(!state);
     findViewById(R.id.validate_data).setEnabled(!state);
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        // The picked value in milliseconds is persisted, then the adapter selection and the
        // visible text are updated to match it.
        TrackLogSettingPersister.setTimeInterval(this, timeFrequencyAdapter.getItem(index).getValue());
        timeFrequencyAdapter.setSelectedValue(timeFrequencyAdapter.getItem(index).getValue());
        timeIntervalInput.setText(timeFrequencyAdapter.getItem(index).getDisplayValue());
    }



    /**
     * From Android Q background location is a separate permission, so it is added there. Earlier
     * versions need only fine location.
     */
    public String[] prepareRequiredPermissions(){
       return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION}
                : new String[]{ACCESS_FINE_LOCATION};
    }

    /**
     * Returns true when a permission is missing and a dialog or system request was started. The
     * caller then resets the switch and waits. Returns false when everything needed is granted.
     */
    private boolean askForPermissionsIfNeeded() {
        boolean permissionError = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int permissionFineLocation = ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
            if (permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
                permissionError = true;

                // From R the message embeds the system label of the background-location option,
                // taken from the package manager.
                final String message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? getString(R.string.tracklog_location_permission_details, getPackageManager().getBackgroundPermissionOptionLabel())
                        : getString(R.string.tracklog_location_permission_details_pre11);
                new AlertDialog.Builder(this)
                        .setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tracking has not started yet. onRequestPermissionsResult starts
                                // it if the request ends with both permissions granted.
                                tracklog.setChecked(false);
                                // From R the system ignores a request for fine and background
                                // location together, so fine location is asked for alone.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    ActivityCompat.requestPermissions(TrackLogActivity.this, new String[]{ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_LOCATION);
                                } else {
                                    // On Q itself, requirePermissions asks for fine and background
                                    // location in one request.
                                    requirePermissions();
                                }
                            }
                        })
                        .show();
            } else {
                // Fine location is granted but background location is not. The dialog offers the
                // app's system settings page rather than a runtime request.
                int permissionBackgroundLocation = ActivityCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION);
                if (permissionBackgroundLocation != PackageManager.PERMISSION_GRANTED) {
                    permissionError = true;

                    final String message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? getString(R.string.tracklog_location_permission_details_fallback, getPackageManager().getBackgroundPermissionOptionLabel())
                            : getString(R.string.tracklog_location_permission_details_fallback_pre11);
                    new AlertDialog.Builder(this)
                            .setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
                            .setPositiveButton(R.string.tracklog_location_permission_open_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    tracklog.setChecked(false);
                                    openAppSystemSettings();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    tracklog.setChecked(false);
                                }
                            })
                            .show();
                }
            }
        } else {
            // Before Q, only fine location is checked and requested.
            if (!requirePermissions()) {
                permissionError = true;
            }
        }

        return permissionError;
    }
    /**
     * Collects every permission from prepareRequiredPermissions that is not granted and asks for
     * them in one request. Returns true only when nothing had to be requested. Example: on Q with
     * fine granted and background denied, only background is requested and false is returned.
     */
    private boolean requirePermissions() {
        String[] permissionsRequired = prepareRequiredPermissions();
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permissionRequired : permissionsRequired) {
            int permission = ContextCompat.checkSelfPermission(this, permissionRequired);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permissionRequired);
            }
        }
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), PERMISSIONS_REQUEST_ACCESS_LOCATION);
        }
        return permissionsToRequest.isEmpty();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permissions are checked again with checkSelfPermission instead of reading
        // grantResults, so a cancelled request with empty arrays is also treated as not granted.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_LOCATION) {
            if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                tracklog.setChecked(false);
                showInvalidPermissionsDialog();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(this, ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                tracklog.setChecked(false);
                showInvalidPermissionsDialog();
            } else {
                // Starting here skips onCheckedChanged, because the user's tap ended in the
                // permission flow.
                startTrackLog();
            }
        }
    }
    private void showInvalidPermissionsDialog() {

        new AlertDialog.Builder(TrackLogActivity.this)
                .setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        Html.fromHtml(getString(R.string.tracklog_location_wrong_permission_error), Html.FROM_HTML_MODE_LEGACY)
                        : Html.fromHtml(getString(R.string.tracklog_location_wrong_permission_error))
                )
                .setPositiveButton(R.string.tracklog_location_permission_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSystemSettings();
                    }
                }).setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openAppSystemSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI with this app's name opens its details page, where permissions can be
        // changed.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        //isChecked is new button state. Service state is different
        if(compoundButton.isPressed()){
            if(isChecked) {

                // True means a permission dialog or request is pending, so tracking is not started
                // now.
                if (askForPermissionsIfNeeded()) {
                    compoundButton.setChecked(false);
                } else {
                    LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    // Tracking is started only when the GPS provider is enabled. Otherwise the
                    // no-GPS dialog is shown and isChecked is set to false, so the controls below
                    // stay enabled.
                    boolean isEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    if (!isEnable) {
                        buildAlertMessageNoGps();
                        isChecked = false;

                    } else {
                        startTrackLog();
                    }
                }

            } else {

                // Unbinds first because a service with bound clients is not destroyed by
                // stopService alone.
                if (mBounded) {
                    unbindService(mConnection);
                    mBounded = false;
                }

                Intent intent = new Intent(this, TrackLogService.class);
                stopService(intent);
            }
            compoundButton.setChecked(isChecked);

            // Controls are disabled while tracking is on, using the same set as changeButtonState.
            findViewById(R.id.input_gps_quality).setEnabled(!isChecked);
            findViewById(R.id.tracking_frequency).setEnabled(!isChecked);
            findViewById(R.id.remove_data).setEnabled(!isChecked);
            findViewById(R.id.export_data).setEnabled(!isChecked);
            findViewById(R.id.validate_data).setEnabled(!isChecked);
        }
    }


    private void startTrackLog() {
        // From O a background start must use startForegroundService, which requires the service to
        // call startForeground shortly after it starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, TrackLogService.class);
            startService(intent);
        } else {
            Intent intent = new Intent(this, TrackLogService.class);
            startForegroundService(intent);
        }

        // Binding right after the start fills mService through mConnection once the connection is
        // made.
        Intent intent = new Intent(this, TrackLogService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }
    private void buildAlertMessageNoGps() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gps_is_disable);
        builder.setMessage(R.string.gps_turn_on)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Only opens location settings. The switch stays off and the user must
                        // turn it on again after enabling GPS.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onClick(View view) {

        int viewId = view.getId();

        // Dispatches on view id. The three data buttons are the only views registered with this
        // listener.
        if (viewId == R.id.export_data) {
            exportData();
        } else if (viewId == R.id.remove_data) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.remove_data_title);
            builder.setMessage(R.string.remove_data_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                // Removes the points in the database at the stored path. A
                                // dorvoza.Exception is only printed, and no message is shown to
                                // the user.
                                TrackLogDatabase logDb = new TrackLogDatabase(getApplicationContext());
                                logDb.removeTrackLogData(TrackLogSettingPersister.getTrackLogDbPath(getApplicationContext()));

                            } catch (dorvoza.Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        } else if (viewId == R.id.validate_data) {
            // Asks for a ZIP. The resulting file comes back to onActivityResult under
            // PICK_FILE_REQUEST_CODE.
            FilePickerHelper.selectFileToAutoDownload(this, FilePickerTypes.ZIP, PICK_FILE_REQUEST_CODE);
        }
    }
    private void exportData(){

        try {

            Log.d(TAG, "ExportData check if points exsists");
            TrackLogDatabase logDb = new TrackLogDatabase(this);
            // The boolean result decides the flow: true starts the export, false shows the
            // empty-database toast.
            boolean packData = logDb.getTrackLogPointsCount(TrackLogSettingPersister.getTrackLogDbPath(this));

            //Call asynctask
            if(packData) {
                Log.d(TAG, "ExportData AsyncTask");
                exportAsyncTask = new ExportData(this);
                // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind
                // other AsyncTasks on the default serial executor.
                exportAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                Toast.makeText(this, R.string.database_is_empty, Toast.LENGTH_LONG).show();
            }

        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class with access to the activity. doInBackground writes the shapefile set and the XML
     * into cache/temp/tracklog, then onPostExecute hands the matching files to ZipPackerTask.
     */
    private class ExportData extends AsyncTask<Void, Integer, Boolean> {

        private ProgressDialog dialog;
        private File tempDir;
        public static final String tempDirName = "temp";
        public static final String tempShapeDirName = "tracklog";
        /**
         * Shares the base name trac_WGS84, so the zip filter in onPostExecute includes this file.
         */
        public static final String xmlDefinition = "trac_WGS84.xml";

        public ExportData(TrackLogActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.export_progress));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(final Void... args) {

            // get cache dir
            tempDir = dialog.getContext().getExternalCacheDir();

            if (tempDir == null) {
                tempDir = dialog.getContext().getCacheDir();
            }


            tempDir = new File(tempDir, tempDirName);
            tempDir = new File(tempDir, tempShapeDirName);
            // Clears the folder left by an earlier export so old files do not end up in this zip.
            if(tempDir.exists()){
                FileHelper.justDeleteItProperly(tempDir);
            }
            tempDir.mkdirs();

            try {
                TrackLogDatabase logDb = new TrackLogDatabase(TrackLogActivity.this);
                boolean isCreated = logDb.createTrackLogShapeFile(TrackLogSettingPersister.getTrackLogDbPath(TrackLogActivity.this), tempDir);

                if (isCreated) {

                    // Create double check xml file
                    File desFile = new File(tempDir, xmlDefinition);
                    // Copies the XML of the same name from the app assets next to the shapefiles.
                    AssetManagerHelper.copyAssetToFileStorage(getAssets(), xmlDefinition, desFile.getPath());
                } else {
                    // False is returned when shape creation reports failure. Exceptions are
                    // logged and also return false.
                    return false;
                }

            } catch (dorvoza.Exception | IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {


            if (success) {

                // Zip shape file and packed them
                ZipPackerTask task_create = new ZipPackerTask(TrackLogActivity.this);
                // Locale.ENGLISH keeps the digits in the file name ASCII whatever the app locale
                // is.
                DateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);

                String date = df.format(new Date());
                String filename = ZIP_NAME + date + ZIP_EXTENSION;
                List<File> filesToZip = new ArrayList<File>();
                List<File> relativePathsToZipContent = new ArrayList<File>();

                // Lists the folder before the zip is created, so the zip written into the same
                // folder is never part of its own input. A file is kept only when its base name
                // from getBaseName equals TRACKLOG_FILE_NAME.
                for (File file : tempDir.listFiles()) {
                    if (TRACKLOG_FILE_NAME.equals(TrackLogSettingPersister.getBaseName(file.getName()))) {
                        filesToZip.add(new File(tempDir, file.getName()));
                        relativePathsToZipContent.add(new File(file.getName()));
                    }
                }
                File fileToPack = new File(tempDir, filename);
                // The zip is created asynchronously. Its outcome comes back through
                // onZipPackerFinish.
                task_create.start(filesToZip, relativePathsToZipContent, fileToPack.getPath(), true);


                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            super.onPostExecute(success);
        }
    }

    /**
     * Keeps the task in checkAsyncTask so onDestroy can cancel it, and runs it on the thread pool
     * like the export.
     */
    private void checkTrackLog(File pickedFile) {

        Log.d(TAG, "Check track log AsyncTask");
        checkAsyncTask = new CheckTrackLogIsValid(this, pickedFile);
        checkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Validates a picked file. A zip is first unpacked to the cache and its .shp entry is used.
     * The result is mapped to a dialog in onPostExecute.
     */
    private class CheckTrackLogIsValid extends AsyncTask<Void, Void, TrackLogValidtionResult> {

        private ProgressDialog dialog;
        private TrackLogActivity activity;
        private File pickedFile;
        private File zipFile;

        private CheckTrackLogIsValid(TrackLogActivity activity, File pickedFile) {
            this.dialog = new ProgressDialog(activity);
            this.activity = activity;
            this.pickedFile = pickedFile;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.validation_progress));
            dialog.show();
        }

        @Override
        protected TrackLogValidtionResult doInBackground(Void... voids) {
            try {
                File tempFile = null;
                // Non-zip files are validated as they are, and zipFile then stays null.
                if (getFileExtension(pickedFile).equalsIgnoreCase(ZIP_FILE_EXT)) {
                    zipFile = new File(pickedFile.getAbsolutePath());

                    // Unzip
                    tempFile = new File(getExternalCacheDir(), TEMPLORARY_DIRECTORY);


                    if (tempFile.exists()) {
                        FileHelper.justDeleteItProperly(tempFile);
                    } else {
                        tempFile.mkdirs();
                    }

                    InputStream is;
                    ZipInputStream zis;
                    try {
                        is = new FileInputStream(pickedFile);
                        zis = new ZipInputStream(new BufferedInputStream(is));
                        ZipEntry ze;
                        byte[] buffer = new byte[1024];
                        int count;

                        try {
                            // Canonical path with a trailing separator. An entry such as
                            // "../x.shp" resolves outside the folder and is skipped, and the
                            // separator stops a sibling folder like tracklog_tmp2 from matching
                            // the prefix.
                            final String tempDirPath = tempFile.getCanonicalPath() + File.separator;
                            while ((ze = zis.getNextEntry()) != null) {
                                final File unzipedfile = new File(tempFile, ze.getName());
                                if (!unzipedfile.getCanonicalPath().startsWith(tempDirPath)) {
                                    Log.w(TAG, "Skipping zip entry outside target directory: " + ze.getName());
                                    continue;
                                }
                                // If several .shp entries exist, the last one wins. If there is
                                // none, pickedFile still points at the zip when validation runs.
                                if (getFileExtension(unzipedfile).equalsIgnoreCase(SHP_FILE_EXT)) {
                                    pickedFile = unzipedfile;
                                }
                                if (ze.isDirectory()) {
                                    unzipedfile.mkdirs();
                                } else {
                                    if (!unzipedfile.getParentFile().exists()) {
                                        unzipedfile.getParentFile().mkdirs();
                                    }
                                    FileOutputStream fout = new FileOutputStream(unzipedfile);

                                    // reading and writing
                                    try {
                                        // Copies the entry in 1024-byte chunks until read returns
                                        // -1 at the end of the entry.
                                        while ((count = zis.read(buffer)) != -1) {
                                            fout.write(buffer, 0, count);
                                        }
                                    } finally {
                                        fout.close();
                                    }
                                    zis.closeEntry();
                                }
                            }
                        } catch (FileNotFoundException fileNotFoundEx) {
                            fileNotFoundEx.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                zis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }


                    } catch (FileNotFoundException fileNotFoundEx) {
                        fileNotFoundEx.printStackTrace();
                    }
                }

                // Validates the chosen file, then deletes the extraction folder and the picked zip
                // before returning.
                TrackLogDatabase logDb = new TrackLogDatabase(getApplicationContext());
                TrackLogValidtionResult validationResult = logDb.tracklogValidation(getApplicationContext(), pickedFile);
                FileHelper.justDeleteItProperly(tempFile);
                FileHelper.justDeleteItProperly(zipFile);
                return validationResult;

            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
            // Reached only when a dorvoza.Exception escapes, which is reported as a database
            // problem.
            return TrackLogValidtionResult.DATABASE_PROBLEM;
        }
        public String getFileExtension(File file) {

            // Returns the text after the last dot of the absolute path, e.g. "/c/trac_WGS84.SHP"
            // gives "SHP". With no dot, lastIndexOf gives -1, so the whole path is returned.
            return file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1, file.getAbsolutePath().length());
        }

        @Override
        protected void onPostExecute(TrackLogValidtionResult result) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Each known result sets its own title and message. Any other value leaves the dialog
            // with only the OK button.
            if(TrackLogValidtionResult.SUCCESS.equals(result)) {
                builder.setTitle(getResources().getString(R.string.tracklog_ok));
                builder.setMessage(R.string.tracklog_ok_message);
            } else if (TrackLogValidtionResult.INVALID.equals(result)) {
                builder.setTitle(getResources().getString(R.string.tracklog_invalid));
                builder.setMessage(R.string.tracklog_invalid_message);
                builder.setIcon(android.R.drawable.stat_notify_error);
            } else if (TrackLogValidtionResult.INVALID_TABLE_SCHEMA.equals(result)) {
                builder.setTitle(getResources().getString(R.string.tracklog_invalid_schema));
                builder.setMessage(R.string.tracklog_invalid_schema_message);
                builder.setIcon(android.R.drawable.stat_notify_error);
            } else if(TrackLogValidtionResult.DATABASE_PROBLEM.equals(result)) {
                builder.setTitle(getResources().getString(R.string.tracklog_db_problem));
                builder.setMessage(R.string.tracklog_db_problem);
                builder.setIcon(android.R.drawable.stat_notify_error);
            }
            builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            // The progress dialog is dismissed only after the result dialog is shown.
            dialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked file arrives as a Serializable File extra under "downloaded_file_result_key".
        // Every condition is checked before the cast.
        if (requestCode == PICK_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("downloaded_file_result_key")) {
            File pickedFile = (File) data.getSerializableExtra("downloaded_file_result_key");
            checkTrackLog(pickedFile);
        }
    }


    /**
     * Only a successful pack opens the share picker. The message is passed on as the absolute path
     * of the zip.
     */
    public void onZipPackerFinish(ZipPackerResult result, String message){
       if (ZipPackerResult.SUCCESS.equals(result)) {

           showIntentPickerDialog(message);

       }
    }

    /**
     * Progress reports from the zip packer are ignored.
     */
    public void onZipPackerProgressChange(int actual){}

    /**
     * Passes the path under "fileUriKey". Any picker already added under the same tag is removed
     * in the same transaction, so at most one is shown.
     */
    private void showIntentPickerDialog(String absoluteFilePath) {

        ShareIntentPicker intentPickerDialog = new ShareIntentPicker();

        Bundle inputData = new Bundle();
        inputData.putString("fileUriKey", absoluteFilePath);
        intentPickerDialog.setArguments(inputData);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment intentDialogFragment = fm.findFragmentByTag("intent_picker_dialog_fragment");

        if(intentDialogFragment != null){
            ft.remove(intentDialogFragment);
        }

        ft.add(intentPickerDialog, "intent_picker_dialog_fragment");
        ft.commit();
    }
}
