/*
 * Lets the user see whether a newer app version is known and when the last check ran, set
 * automatic checking and its interval, and start a manual check. Stored settings from
 * AppProperties are loaded into the views on each resume and written back on each pause. The
 * SeekBar position is an index into the auto_update_interval_array resource. A manual check
 * records the timestamp, shows a progress dialog and starts AppUpdateService with the installed
 * version. The local broadcast receiver registered in onCreate then takes the result, dismisses
 * the dialog, stores the availability flag, shows an update dialog or a toast, and reloads the
 * views.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.dialogs.UpdateProgressDialog;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateResult;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.properties.AppProperties;

public class UpdateActivity extends AppCompatActivity {

    private TextView updateInfo;
    private TextView lastTimeCheck;
    private TextView autoCheckIntervalText;
    private TextView offlineModeError;

    private Button checkNow;

    private CheckBox autoCheck;
    private SeekBar autoCheckInterval;
    /**
     * Registered in onCreate, then unregistered and set to null in onDestroy, so the null check
     * there keeps it from being unregistered twice.
     */
    private UpdateResultReceiver updateReceiver = new UpdateResultReceiver();

    private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";
    /**
     * Interval values from the resource array, filled in onResume. A SeekBar position p selects
     * intervals[p], and prepareTime reads each value as milliseconds.
     */
    private int[] intervals;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.update_layout);
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_update_title);
        // The receiver stays registered until onDestroy, so a result that comes while the screen
        // is in the background still closes the progress dialog. The action string has to match
        // the one the update service broadcasts its result with.
        IntentFilter filter = new IntentFilter("broadcastUpdateKey");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onResume() {
        // Loaded before loadValues, which needs the array to set the SeekBar range and to find the
        // stored interval's position.
        intervals = getResources().getIntArray(R.array.auto_update_interval_array);

        updateInfo = findViewById(R.id.update_layout_update_info);
        lastTimeCheck = findViewById(R.id.update_layout_last_time_check);
        autoCheck = findViewById(R.id.update_layout_check_automaticly);
        autoCheckInterval = findViewById(R.id.update_layout_check_period);
        autoCheckIntervalText = findViewById(R.id.update_layout_check_period_text);
        offlineModeError = findViewById(R.id.update_layout_check_automaticly_offline);
        checkNow = findViewById(R.id.update_layout_check_now);
        // Fills the views from AppProperties each time the screen comes back, so values saved in
        // onPause or changed by a check result are shown.
        loadValues();

        autoCheckInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress stays between 0 and intervals.length-1 because loadValues sets the
                // SeekBar maximum to that, so the index is in range.
                autoCheckIntervalText.setText(prepareTime(intervals[progress]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        checkNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerUpdate();
            }
        });

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Persists the checkbox and the interval under the SeekBar, so leaving the screen keeps
        // the user's choice without a save button.
        saveChanges();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (updateReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        super.onDestroy();
    }

    private void showProgressDialog()
    {
        // Skipped once the activity is finishing, where a fragment transaction would no longer be
        // shown.
        if (!isFinishing()) {
            UpdateProgressDialog dialog = new UpdateProgressDialog();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // A progress dialog already present under the same tag is removed in the same
            // transaction, so repeated checks leave only one.
            Fragment prev = fm.findFragmentByTag(UpdateProgressDialog.TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.add(dialog, UpdateProgressDialog.TAG);
            // Allows the commit after the instance state was saved, as happens when a result
            // arrives while the screen is in the background.
            ft.commitAllowingStateLoss();
        }
    }

    private void dismissProgressDialog()
    {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag(UpdateProgressDialog.TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            // With no dialog present the transaction is empty and the commit changes nothing.
            ft.commitAllowingStateLoss();
        }
    }

    private void triggerUpdate()
    {
        // The timestamp is stored when the check starts, not when a result arrives, so the
        // last-check text changes even if the check fails.
        AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
        showProgressDialog();
        Intent updateCheckIntent = new Intent(this, AppUpdateService.class);
        int versionCode = 0;
        try {
            // The installed versionCode is packed with the app version, app code and update file
            // URL string resources into an ApkVersion, which goes to the service as an extra under
            // ApkVersion.TAG.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
            ApkVersion version = new ApkVersion(versionCode, getString(R.string.applicenseclient_app_version),
                    getString(R.string.applicenseclient_app_code), getString(R.string.url_to_update_file));

            updateCheckIntent.putExtra(ApkVersion.TAG, version);
            startService(updateCheckIntent);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void loadValues()
    {
        AppProperties appProperties = AppProperties.getInstance();
        String text;
        if (appProperties.getNewVersionAvailable())
        {
            text = getString(R.string.app_update_outdated);
        } else {
            text = getString(R.string.app_update_up_to_date);
        }
        // The status strings are format patterns that take the app name. Locale.ENGLISH fixes the
        // formatting rules whatever the device language is.
        text = String.format(Locale.ENGLISH, text, getString(R.string.app_name));
        updateInfo.setText(text);
        // -1 marks that no check time has ever been stored.
        if (appProperties.getLastTimeStampOfUpdateCheck() == -1)
        {
            lastTimeCheck.setText(R.string.app_update_never_checked);
        } else {
            lastTimeCheck.setText(String.format(Locale.ENGLISH, getString(R.string.app_update_last_time_check), getDate(appProperties.getLastTimeStampOfUpdateCheck())));
        }
        autoCheck.setChecked(appProperties.getAutoUpdateCheck());
        autoCheckInterval.setMax(intervals.length-1);
        // Picks the SeekBar position whose interval equals the stored one. If none matches, the
        // position is left unchanged, while the text below is still built from the stored value.
        for (int i=0;i<intervals.length; i++)
        {
            if (intervals[i] == appProperties.getTimeOfUpdateCheck())
            {
                autoCheckInterval.setProgress(i);
            }
        }
        autoCheckIntervalText.setText(prepareTime(appProperties.getTimeOfUpdateCheck()));
        offlineModeError.setVisibility(appProperties.getOfflineMode() ? View.VISIBLE : View.GONE);
    }

    private void saveChanges()
    {
        AppProperties appProperties = AppProperties.getInstance();
        appProperties.setAutoUpdateCheck(autoCheck.isChecked());
        // Maps the SeekBar position back to its interval value from the same resource array, the
        // inverse of the search in loadValues.
        appProperties.setTimeOfUpdateCheck(getResources()
                .getIntArray(R.array.auto_update_interval_array)
                [autoCheckInterval.getProgress()]);
    }


    /**
     * Works in whole days and whole weeks with integer division. For example, 14 days gives 2
     * weeks and the many-weeks text, and 10 days gives 1 week and the one-week text. 3 days gives
     * the many-days text, and anything under one day returns an empty string.
     */
    private String prepareTime(long timeMillis)
    {
        int days = (int) TimeUnit.MILLISECONDS.toDays(timeMillis);
        int weeks = days/7;
        if (weeks > 0)
        {
            if (weeks>1)
            {
                return String.format(Locale.ENGLISH, getString(R.string.update_many_weeks), weeks);
            } else if (weeks == 1)
            {
                return String.format(Locale.ENGLISH, getString(R.string.update_one_week), weeks);
            }
        } else if (days > 0)
        {
            if (days > 1)
            {
                return String.format(Locale.ENGLISH, getString(R.string.update_many_days), days);
            } else if (days == 1) {
                return String.format(Locale.ENGLISH, getString(R.string.update_one_day), days);
            }
        }
        return "";
    }

    private String getDate(long milliSeconds)
    {
        // A new formatter is built on each call. Calendar.getInstance places the time in the
        // device's default time zone before it is formatted with the dd.MM.yyyy HH:mm pattern.
        DateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Gets the result broadcast from the update service on the main thread, because
     * LocalBroadcastManager delivers through the main looper.
     */
    private class UpdateResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog is closed first for every outcome, including a null intent.
            dismissProgressDialog();
            if (intent != null)
            {
                // The result state is an AppUpdateResult under resultStateKey. A value that
                // matches none of the three branches shows nothing but still reaches loadValues.
                if (intent.getSerializableExtra("resultStateKey").equals(AppUpdateResult.UPDATE_AVAILABLE))
                {
                    AppProperties.getInstance().setNewVersionAvailable(true);
                    // The ApkVersion from the broadcast reaches the update dialog through its
                    // arguments bundle. An earlier copy of that dialog is removed first, so only
                    // one is shown.
                    ApkVersion version = intent.getParcelableExtra(ApkVersion.TAG);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(ApkVersion.TAG, version);
                    ApplicationUpdateAvailableDialog dialog = new ApplicationUpdateAvailableDialog();
                    dialog.setArguments(bundle);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.add(dialog, ApplicationUpdateAvailableDialog.TAG);
                    ft.commitAllowingStateLoss();
                } else if (intent.getSerializableExtra("resultStateKey").equals(AppUpdateResult.CONNECTION_ERROR))
                {
                    Toast.makeText(getApplicationContext(), R.string.update_check_error_description, Toast.LENGTH_LONG).show();
                } else if (intent.getSerializableExtra("resultStateKey").equals(AppUpdateResult.UPDATE_NOT_AVAILABLE))
                {
                    AppProperties.getInstance().setNewVersionAvailable(false);
                    Toast.makeText(getApplicationContext(), String.format(Locale.ENGLISH, getString(R.string.app_update_up_to_date), getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.update_check_error_description, Toast.LENGTH_LONG).show();
            }
            // Refreshes the screen so the stored availability flag and last-check time are shown
            // after every result.
            loadValues();
        }
    }
}
