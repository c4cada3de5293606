/*
 * Settings screen for a background location sync service. It fills the form from
 * FireSettingsPersister, lets the user pick a sync interval from a fixed list, and starts or stops
 * FireSyncService from a switch or a login button. Before a start it checks that the GPS provider
 * is on, that all fields are filled and that fine-location permission is granted, then writes the
 * form back to the persister. While the activity is resumed, a local broadcast receiver turns
 * service state updates into toasts, dialogs, a button label and the form lock. The form is locked
 * whenever the service runs or a non-empty token is stored.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.adapters.PredefinedTimeValuesAdapter;
import pl.com.jaldetra.android.libs.fireprotectionsupport.adapters.TimeValue;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncServiceState;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;

public class FireConfigActivity extends Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = FireConfigActivity.class.getSimpleName();

    /**
     * Intent extra key that startFireService sets to true when only a login is requested; a full
     * start leaves the extra out.
     */
    private static final String FIRELOG_LOGIN_ONLY = "firelog_login_only";
    private PredefinedTimeValuesAdapter<Long> timeFrequencyAdapter;
    private DropDownInstantAutoComplete frequencyList;
    /**
     * Request code passed by both permission requests in this class.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 51924;
    private Button firelogLogin;

    /**
     * Registered in onResume and unregistered in onPause, so state updates sent while the activity
     * is paused are never handled here. States not listed in the switch are ignored.
     */
    private BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fireSyncStateUpdateAction".equals(action)) {
                // valueOf needs the extra to hold an exact constant name; a missing extra or an
                // unknown name throws instead of being skipped.
                FireSyncServiceState serviceState = FireSyncServiceState.valueOf(intent.getStringExtra("stateKey"));
                switch (serviceState) {
                    case NO_CREDENTIALS:
                        Toast.makeText(FireConfigActivity.this, R.string.settings_fire_empty_credentials, Toast.LENGTH_LONG).show();
                        updateGuiState();
                        break;
                    case LOGIN_FAILED:
                        cancelNotification();
                        showErrorDialog(R.string.settings_fire_login_failed);
                        updateGuiState();
                        break;
                    case FAILURE:
                        cancelNotification();
                        showErrorDialog(R.string.settings_fire_sync_failed);
                        updateGuiState();
                        break;
                    // The change-credentials label set here is what proceedWithOnLoginClick later
                    // reads as the logged-in state, and the form stays locked.
                    case LOGIN_SUCCEED:
                        firelogLogin.setText(R.string.firelog_change_creditential);
                        Toast.makeText(FireConfigActivity.this, R.string.settings_fire_login_success, Toast.LENGTH_LONG).show();
                        blockGui(true);
                        break;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fire_config);
        firelogLogin = findViewById(R.id.firelog_login);
        firelogLogin.setOnClickListener(this);
        // updateGuiState runs before initViewValues attaches this activity as the main switch's
        // listener, so setting the restored checked state does not trigger onCheckedChanged, which
        // would validate and start the service.
        updateGuiState();
        initViewValues();
        // The stored state is applied before the listener is attached, so restoring it sends no
        // broadcast.
        Switch shortcutSwitch = findViewById(R.id.switch_firelog_shortcut);
        shortcutSwitch.setChecked(isFirelogShortcutEnabled());
        shortcutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setFireShortcutEnabled(isChecked);
                updateTracklogShortcut();
            }
        });
    }

    /**
     * Called after the new value is stored, so anything handling this local broadcast reads the
     * updated setting.
     */
    private void updateTracklogShortcut(){
        Intent updateIntent = new Intent("mapView:updateFirelogShortcut");
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    private boolean isFirelogShortcutEnabled() {
        return FireSettingsPersister.isFireShortcutEnabled(this);
    }

    private void setFireShortcutEnabled(boolean enabled) {
        FireSettingsPersister.setFireShortcut(this, enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered with the application context's instance, and onPause
        // unregisters it from that same instance.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.registerReceiver(serviceBroadcastReceiver, new IntentFilter("fireSyncStateUpdateAction"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.unregisterReceiver(serviceBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The switch and the lock follow whether the service is running. A stored non-empty token
     * locks the fields and sets the change-credentials label even when the service is stopped. The
     * notification is cleared in both branches.
     */
    private void updateGuiState() {
        boolean fireServiceRunning = ServiceUtils.isServiceRunning(this, FireSyncService.class);
        blockGui(fireServiceRunning);
        ((Switch) findViewById(R.id.switch_firelog)).setChecked(fireServiceRunning);
        if (!StringUtils.isNullOrEmpty(FireSettingsPersister.getToken(this))) {
            firelogLogin.setText(R.string.firelog_change_creditential);
            blockGui(true);
        }
        if (!fireServiceRunning) {
            cancelNotification();
        } else {
            cancelNotification();
        }
    }

    private void cancelNotification() {
        NotificationHelper.deleteNotification(this, NotificationChannels.FIRE_PROTECTION_CHANNEL);
    }

    private void showErrorDialog(Integer resourceId) {
        new AlertDialog.Builder(this)
                .setMessage(resourceId.intValue())
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    /**
     * Fills the inputs from stored settings. The interval text is taken from the adapter's
     * selected value before the adapter is attached, so the field shows the saved interval instead
     * of an empty entry.
     */
    private void initViewValues() {
        ((Switch)findViewById(R.id.switch_firelog)).setOnCheckedChangeListener(this);
        frequencyList = findViewById(R.id.fire_tracking_frequency);
        ((EditText) findViewById(R.id.fire_sync_login)).setText(FireSettingsPersister.getLogin(this));
        ((EditText) findViewById(R.id.fire_sync_pass)).setText(FireSettingsPersister.getPass(this));
        ((EditText) findViewById(R.id.fire_sync_address)).setText(FireSettingsPersister.getServerAddress(this));
        timeFrequencyAdapter = prepareSyncFrequencyList();
        timeFrequencyAdapter.setSelectedValue(FireSettingsPersister.getInterval(this));
        frequencyList.setText(timeFrequencyAdapter.getDisplayValueForSelectedValue());
        frequencyList.setAdapter(timeFrequencyAdapter);
        frequencyList.setOnItemClickListener(this);
    }

    /**
     * The GPS check comes first: if the provider is off, a dialog is shown and false is returned
     * without reading the fields. The interval is checked only for emptiness, not for being one of
     * the listed values.
     */
    private boolean validateFields() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
            return false;
        }

        String inputLogin = ((EditText) findViewById(R.id.fire_sync_login)).getText().toString();
        String inputPass = ((EditText) findViewById(R.id.fire_sync_pass)).getText().toString();
        String inputAddress = ((EditText) findViewById(R.id.fire_sync_address)).getText().toString();
        String inputFrequency = ((DropDownInstantAutoComplete) findViewById(R.id.fire_tracking_frequency)).getText().toString();

        if (StringUtils.isNullOrEmpty(inputLogin) ||
                StringUtils.isNullOrEmpty(inputPass) ||
                StringUtils.isNullOrEmpty(inputAddress) ||
                StringUtils.isNullOrEmpty(inputFrequency)) {
            Toast.makeText(this, this.getString(R.string.settings_fire_fill_form), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it or pressing back. Yes opens the system
     * location settings; No only closes it. Callers have already returned false, so the user must
     * try again after enabling GPS.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gps_is_disable);
        builder.setMessage(R.string.gps_turn_on)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Values are in milliseconds. For example, 2 * 60 * 1000L = 120000 is shown as "2 " followed
     * by the minutes string. The L suffix keeps each product in long arithmetic.
     */
    private PredefinedTimeValuesAdapter<Long> prepareSyncFrequencyList() {
        return new PredefinedTimeValuesAdapter<Long>(
                this,
                Arrays.asList(
                        new TimeValue<Long>(3 * 1000L, "3 " + getString(R.string.seconds)),
                        new TimeValue<Long>(5 * 1000L, "5 " + getString(R.string.seconds)),
                        new TimeValue<Long>(10 * 1000L, "10 " + getString(R.string.seconds)),
                        new TimeValue<Long>(30 * 1000L, "30 " + getString(R.string.seconds)),
                        new TimeValue<Long>(60 * 1000L, "1 " + getString(R.string.minutes)),
                        new TimeValue<Long>(2 * 60 * 1000L, "2 " + getString(R.string.minutes)),
                        new TimeValue<Long>(5 * 60 * 1000L, "5 " + getString(R.string.minutes)),
                        new TimeValue<Long>(10 * 60 * 1000L, "10 " + getString(R.string.minutes)),
                        new TimeValue<Long>(30 * 60 * 1000L, "30 " + getString(R.string.minutes))
                )
        );
    }

    /**
     * Only the four inputs are toggled; the two switches and the login button stay usable.
     */
    private void blockGui(boolean block) {
        findViewById(R.id.fire_sync_login).setEnabled(!block);
        findViewById(R.id.fire_sync_pass).setEnabled(!block);
        findViewById(R.id.fire_tracking_frequency).setEnabled(!block);
        findViewById(R.id.fire_sync_address).setEnabled(!block);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
        if (isOn) {
            if (validateFields()) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    ((Switch) findViewById(R.id.switch_firelog)).setChecked(false);
                } else {
                    saveFormToPrefs();
                    startFireService(false);
                    blockGui(true);
                }
            } else {
                ((Switch) findViewById(R.id.switch_firelog)).setChecked(false);
            }
        } else {
            stopFireService();
            cancelNotification();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.firelog_login) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            } else {
                proceedWithOnLoginClick();
            }
        }
    }

    /**
     * The button's current label selects the action. The login label validates the form, saves it
     * and starts the service in login-only mode. Any other label is treated as a logout: the
     * stored token is set to an empty string, which updateGuiState reads as logged out, and the
     * fields are unlocked.
     */
    private void proceedWithOnLoginClick() {
        if (firelogLogin.getText().toString().equals(getString(R.string.firelog_login))) {
            if (validateFields()) {
                saveFormToPrefs();
                startFireService(true);
                blockGui(true);
            } else {
                ((Switch) findViewById(R.id.switch_firelog)).setChecked(false);
                blockGui(false);
            }
        } else {
            firelogLogin.setText(R.string.firelog_login);
            FireSettingsPersister.setToken(this, "");
            blockGui(false);
        }
    }

    /**
     * The extra is added only for a login-only start. The notification is cleared right after
     * startService is called.
     */
    private void startFireService(boolean loginOnly) {
        Intent syncIntent = new Intent(this, FireSyncService.class);
        if (loginOnly) {
            syncIntent.putExtra(FIRELOG_LOGIN_ONLY, true);
        }
        startService(syncIntent);
        cancelNotification();
    }

    private void stopFireService() {
        Intent intent = new Intent(this, FireSyncService.class);
        stopService(intent);
    }

    /**
     * The chosen interval is stored immediately, even while the service is stopped. The selection
     * is then read back from the persister so the shown text matches what was saved. The cast
     * relies on the adapter holding only TimeValue<Long> items.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        TimeValue<Long> timeValue = (TimeValue<Long>) adapterView.getItemAtPosition(position);
        FireSettingsPersister.setInterval(this, timeValue.getValue());
        timeFrequencyAdapter.setSelectedValue(FireSettingsPersister.getInterval(this));
        frequencyList.setText(timeFrequencyAdapter.getDisplayValueForSelectedValue());
    }

    /**
     * credentialsChanged must run before setLogin and setPass: it compares stored values with
     * typed ones, and after saving they would match. A cleared token means the next start needs a
     * fresh login. Only one trailing slash is removed, so "host/api/" becomes "host/api" and
     * "host//" becomes "host/".
     */
    private void saveFormToPrefs() {
        if (credentialsChanged()){
            FireSettingsPersister.setToken(this, "");
        }
        FireSettingsPersister.setLogin(this, ((EditText) findViewById(R.id.fire_sync_login)).getText().toString());
        FireSettingsPersister.setPass(this, ((EditText) findViewById(R.id.fire_sync_pass)).getText().toString());
        String serverAddress = ((EditText) findViewById(R.id.fire_sync_address)).getText().toString();
        if (serverAddress.endsWith("/")){
            serverAddress = serverAddress.substring(0, serverAddress.length()-1);
        }
        FireSettingsPersister.setServerAddress(this, serverAddress);
    }

    /**
     * The stored values are the receivers of equals, so the persister must return non-null
     * strings. A change in either the login or the password counts.
     */
    private boolean credentialsChanged() {
        return !FireSettingsPersister.getPass(this).equals(((EditText) findViewById(R.id.fire_sync_pass)).getText().toString()) || !FireSettingsPersister.getLogin(this).equals(((EditText) findViewById(R.id.fire_sync_login)).getText().toString());
    }
}
