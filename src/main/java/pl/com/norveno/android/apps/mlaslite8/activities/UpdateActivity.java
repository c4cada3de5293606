/*
 * Shows and edits the automatic update-check settings and runs a manual check. Views are bound and
 * filled from AppProperties in onResume and written back in onPause. A manual check needs both
 * storage permissions. It then stores the check time, shows a progress dialog and starts
 * AppUpdateService with the current version. The result comes back as a local broadcast on
 * "broadcastUpdateKey" to UpdateResultReceiver. The receiver removes the progress dialog, acts on
 * the result state and reloads the shown values.
 */
package pl.com.norveno.android.apps.mlaslite8.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.libs.mlas.dialogs.UpdateProgressDialog;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateResult;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.properties.AppProperties;

public class UpdateActivity extends AppCompatActivity{

	/**
	 * Request code for the storage permission prompt; onRequestPermissionsResult does not check it
	 * and re-reads both permissions instead.
	 */
	public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12349;
	private static final String TAG = "UpdateActivity";
	private TextView updateInfo;
	private TextView lastTimeCheck;
	private CheckBox autoCheck;
	private SeekBar autoCheckInterval;
	private Button checkNow;
	/**
	 * Interval values from the array resource, read as milliseconds by prepareTime; the seek bar
	 * progress is an index into this array.
	 */
	private int[] intervals;
	private TextView autoCheckIntervalText;
	private TextView offlineModeError;
	private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";

	private UpdateResultReceiver updateReceiver = new UpdateResultReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		setContentView(R.layout.update_layout);
		setTitle(R.string.app_update_description);
		super.onCreate(savedInstanceState);
		// The receiver stays registered until onDestroy, so a result that comes while the screen
		// is in the background still closes the progress dialog.
		IntentFilter updateFilter = new IntentFilter("broadcastUpdateKey");
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, updateFilter);
	}

	@Override
	protected void onResume(){

		// Views and listeners are bound on every resume, so every return to the screen reloads the
		// stored values.
		intervals = getResources().getIntArray(R.array.auto_update_interval_array);
		updateInfo = findViewById(R.id.update_layout_update_info);
		lastTimeCheck = findViewById(R.id.update_layout_last_time_check);
		autoCheck = findViewById(R.id.update_layout_check_automaticly);
		autoCheckInterval= findViewById(R.id.update_layout_check_period);
		autoCheckIntervalText = findViewById(R.id.update_layout_check_period_text);
		offlineModeError = findViewById(R.id.update_layout_check_automaticly_offline);
		checkNow = findViewById(R.id.update_layout_check_now);
		loadValues();
		// Only the label changes while dragging; the chosen interval reaches AppProperties in
		// saveChanges at the next pause.
		autoCheckInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				autoCheckIntervalText.setText(prepareTime(intervals[progress]));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar){

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar){

			}
		});

		checkNow.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v){
				triggerUpdate();
			}
		});

		super.onResume();
	}

	@Override
	protected void onPause()
	{

		// Settings are saved on every pause, so leaving the screen keeps the chosen interval.
		saveChanges();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (updateReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		super.onDestroy();
	}

	private class UpdateResultReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			dismissProgressDialog();
			if (intent != null)
			{
				// Only three result states are handled; any other value leaves just the dismissed
				// progress dialog and the reload below.
				if (intent.getSerializableExtra("resultStateKey").equals(AppUpdateResult.UPDATE_AVAILABLE))
				{
					AppProperties.getInstance().setNewVersionAvailable(true);
					ApkVersion version = intent.getParcelableExtra(ApkVersion.TAG);
					Bundle bundle = new Bundle();
					bundle.putParcelable(ApkVersion.TAG, version);
					ApplicationUpdateAvailableDialog dialog = new ApplicationUpdateAvailableDialog();
					dialog.setArguments(bundle);
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// Removing an older dialog with the same tag in the same transaction keeps at
					// most one update dialog attached.
					Fragment old = fm.findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
					if (old != null)
					{
						ft.remove(old);
					}
					ft.add(dialog, ApplicationUpdateAvailableDialog.TAG);
					ft.commitAllowingStateLoss();
				}
				else if (intent.getSerializableExtra("resultStateKey").equals(AppUpdateResult.CONNECTION_ERROR))
				{
					Toast.makeText(getApplicationContext(), R.string.update_check_error_description, Toast.LENGTH_LONG).show();
				}
				else if (intent.getSerializableExtra("resultStateKey").equals(AppUpdateResult.UPDATE_NOT_AVAILABLE))
				{
					AppProperties.getInstance().setNewVersionAvailable(false);
					Toast.makeText(getApplicationContext(), String.format(Locale.ENGLISH, getString(R.string.app_update_up_to_date), getString(R.string.app_name)), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.update_check_error_description, Toast.LENGTH_LONG).show();
			}
			// Also resets the checkbox and seek bar from stored values, which were last written at
			// the previous pause.
			loadValues();
		}
	}

	private void showProgressDialog()
	{
		// No fragment transactions are run once the activity is finishing.
		if (!isFinishing())
		{
			UpdateProgressDialog dialog = new UpdateProgressDialog();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment old = fm.findFragmentByTag(UpdateProgressDialog.TAG);
			if (old != null)
			{
				ft.remove(old);
			}
			ft.add(dialog, UpdateProgressDialog.TAG);
			ft.commitAllowingStateLoss();
		}
	}

	private void dismissProgressDialog()
	{
		if (!isFinishing())
		{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment old = fm.findFragmentByTag(UpdateProgressDialog.TAG);
			if (old != null)
			{
				ft.remove(old);
			}
			ft.commitAllowingStateLoss();
		}
	}

	private void triggerUpdate()
	{
		// Without permission, the check is requested and restarted from onRequestPermissionsResult
		// after the user answers.
		if (isStoragePermissionGranted())
		{
			// The timestamp is stored before the service starts, so a failed or errored check
			// still updates the last-check time shown by loadValues.
			AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
			showProgressDialog();
			Intent updateIntent = new Intent(this, AppUpdateService.class);
			try
			{
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// Carries the installed versionCode plus version, app code and update-file URL
				// strings from resources to the service.
				ApkVersion currentApkVersion = new ApkVersion(pInfo.versionCode, getString(R.string.applicenseclient_app_version), getString(R.string.applicenseclient_app_code), getString(R.string.url_to_update_file));
				updateIntent.putExtra(ApkVersion.TAG, currentApkVersion);
				startService(updateIntent);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean isStoragePermissionGranted()
	{
		// Runtime permission checks exist only from API 23; older versions are treated as granted.
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED
					&& this.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED)
			{
				Log.v(TAG, "Permission is granted");
				return true;
			}
			else
			{
				Log.v(TAG, "Permission is revoked");
				requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
				return false;
			}
		}
		else
		{ //permission is automatically granted on sdk<23 upon installation
			Log.v(TAG, "Permission is granted");
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{

		// Both permissions must be granted to retry; if either is denied, nothing happens and no
		// message is shown.
		if (Build.VERSION.SDK_INT >= 23 && this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED
				&& this.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED)
		{
			triggerUpdate();
		}
	}

	private void loadValues(){
		AppProperties props = AppProperties.getInstance();
		String infoString = props.getNewVersionAvailable() ? getString(R.string.app_update_outdated) :
				getString(R.string.app_update_up_to_date);
		infoString = String.format(Locale.ENGLISH,  infoString,
				getString(R.string.app_name));
		updateInfo.setText(infoString);
		// -1 is the stored value meaning no check has happened yet.
		if (props.getLastTimeStampOfUpdateCheck() == -1)
		{
			lastTimeCheck.setText(R.string.app_update_never_checked);
		}
		else
		{
			lastTimeCheck.setText(String.format(Locale.ENGLISH, getString(R.string.app_update_last_time_check), getDate(props.getLastTimeStampOfUpdateCheck())));
		}
		autoCheck.setChecked(props.getAutoUpdateCheck());
		autoCheckInterval.setMax(intervals.length - 1);
		// Selects the index whose value equals the stored interval; if none matches, the progress
		// keeps its previous value, while the label below still shows the stored interval.
		for (int i = 0; i < intervals.length; i++)
		{
			if (intervals[i] == props.getTimeOfUpdateCheck())
			{
				autoCheckInterval.setProgress(i);
			}
		}
		autoCheckIntervalText.setText(prepareTime(props.getTimeOfUpdateCheck()));
		offlineModeError.setVisibility(props.getOfflineMode() ? View.VISIBLE : View.GONE);
	}

	private void saveChanges(){

		AppProperties props = AppProperties.getInstance();
		props.setAutoUpdateCheck(autoCheck.isChecked());
		// Maps the seek bar index back to its interval value, e.g. progress 2 stores the third
		// array entry.
		props.setTimeOfUpdateCheck(getResources().getIntArray(R.array.auto_update_interval_array)[autoCheckInterval.getProgress()]);
	}

	/**
	 * Whole days are derived first, then whole weeks; for example 1209600000 ms is 14 days, giving
	 * 2 and the many-weeks text. 10 days also gives 1 week, and the extra 3 days are dropped. 6
	 * days gives the many-days text with 6. Less than one day returns an empty string.
	 */
	private String prepareTime(long time){
		int days = (int)TimeUnit.MILLISECONDS.toDays(time);
		int weeks = days/7;
		if (weeks > 0)
		{
			if (weeks > 1)
			{
				return String.format(Locale.ENGLISH,getString(R.string.update_many_weeks), weeks);
			}
			else if (weeks == 1)
			{
				return String.format(Locale.ENGLISH, getString(R.string.update_one_week), weeks);
			}
		}
		else if (days > 0)
		{
			if (days > 1)
			{
				return String.format(Locale.ENGLISH, getString(R.string.update_many_days), days);
			}
			else if (days == 1)
			{
				return String.format(Locale.ENGLISH, getString(R.string.update_one_day), days);
			}
		}
		return  "";
	}


	/**
	 * Formats as day.month.year hours:minutes in the device's default time zone, with English
	 * locale rules.
	 */
	private String getDate(long milliSeconds)
	{
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}
}
