/*
 * Builds the SatMonitor sync settings dialog: the user picks a date window, the fragment posts the
 * local measurement layers to the status endpoint, and the reply is split into four layer lists
 * shown in RecyclerViews with per-row ticks and access menus. Each change of the window runs
 * LoadLayersAsyncTask, which nulls the four list fields and disables the positive button until a
 * fully parsed reply assigns them again. onResume, onPostExecute and the positive button all
 * depend on that null-or-loaded state. The positive button packs the ticked layers, the
 * deletion-marked layers and the date bounds into an intent for SatmonitorSyncActivity.
 * Separately, a WorkManager observer mirrors the multimedia sync worker in a progress/result panel
 * that offers cancel and retry.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlas.dialogs.dto.AttributeDTO;
import pl.com.norveno.android.libs.mlas.dialogs.dto.LayerDTO;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SatmonitorSyncActivity;
import pl.com.norveno.android.libs.mlasextension.services.satmonitor.SatMonitorMultimediaSyncWorker;
import pl.com.norveno.android.libs.mlasextension.services.satmonitor.SatmonitorSynchronizator;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.webgis.WebgisMultimediaSyncResult;
import pl.com.norveno.android.services.webgis.multimedia.WebgisMediaSyncSummaryTextCreator;
import pl.com.norveno.android.services.webgis.multimedia.WebgisMultimediaSyncWorkerEndState;
import pl.com.norveno.android.settings.SatMonitorMultimediaSyncStatusPersister;
import pl.com.norveno.android.settings.SatMonitorPersister;

/**
 * Must be attached to a TaxusOrmLiteActivity, which onAttach enforces, because layer loading reads
 * the database through its helper and posts UI work through it. Serves as the date-picker callback
 * and as the click listener shared by the two date labels and the filter-off icon.
 */
public class SatmonitorSyncFilterFragment extends AppCompatDialogFragment implements
		DatePickerFragment.DateSetupCallback, View.OnClickListener {
	
	public static final String TAG = "SatmonitorSyncFilterFragment";
	/**
	 * Request code passed to requestPermissions in isStoragePermissionGranted; since the request
	 * goes through the activity, the answer arrives in the activity's permission callback.
	 */
	public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12350;
	/**
	 * Pattern for the date part of the bounds; SimpleDateFormat.parse reads only the leading
	 * yyyy-MM-dd, so bounds carrying a time suffix still parse.
	 */
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";

	private static final String DIALOG_PICKER_TAG = "DatePicker";

	/**
	 * Current date window. Both bounds null means no date filter; otherwise strings of the form
	 * yyyy-MM-dd, optionally followed by a time. Written on the UI thread and read by the
	 * background load task when it builds the request and counts changes.
	 */
	protected ExportFilterParameters params = new ExportFilterParameters();

	private TextView dateFromButton;
	private TextView dateToButton;
	private TextView connectionError;
	private AppCompatButton mediaSyncProgressCancel;
	private ImageView exportFilterOff;
	private ProgressBar loadingProgressBar;
	private ProgressBar mediaSyncProgressProgress;
	private TextView mediaSyncProgressDescription;
	private TextView mediaSyncResultDate;
	private TextView mediaSyncResultDescription;

	private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;
	private View mediaSyncProgressProgressView;
	private AppCompatButton mediaSyncResultDetails;

	@Override
	public void onDatePicked(DateRange pickerType, String formatedDate) {
		// Any picked date shows the filter-off icon so the custom window can be dropped again.
		exportFilterOff.setVisibility(View.VISIBLE);
		if(pickerType == DateRange.TO) {
			// The UI shows slashes, while params keep the dashed yyyy-MM-dd form (with the
			// end-of-day suffix presets use) that getDateFrom and getCurrentDateOrDateTo parse.
			dateToButton.setText(formatedDate.replace('-', '/'));
			params.setDateTo(formatedDate + END_OF_DAY);
		}
		else {
			dateFromButton.setText(formatedDate.replace('-', '/'));
			// The From bound gets no START_OF_DAY suffix, which is harmless for getDateFrom
			// because only the date prefix is parsed.
			params.setDateFrom(formatedDate);
		}
		// Every pick reloads the lists with the updated window.
		loadLayers(false);
	}

	/**
	 * The filter-off reset, also run when the custom range is chosen: both labels and both bounds
	 * are cleared and the layers reloaded without a date filter.
	 */
	private void clearDateFilter() {
		dateToButton.setText(R.string.no_date);
		dateFromButton.setText(R.string.no_date);
		params.setDateTo(null);
		params.setDateFrom(null);
		loadLayers(false);
	}

	@Override
	public void onClick(View v) {
		// The filter-off icon hides itself and drops both bounds; any other click comes from one
		// of the two date labels and opens a picker.
		if(v.getId() == R.id.measurement_export_filter_off){
			v.setVisibility(View.INVISIBLE);
			clearDateFilter();
		}
		else {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			DialogFragment pickerFragment;
			// The To picker gets the current time and the From bound (null when unset); the From
			// picker gets the To bound, or now when none is set. How the picker applies them is up
			// to DatePickerFragment.
			if (v.getId() == R.id.dateToButton) {
				Date now = Calendar.getInstance().getTime();
				pickerFragment = new DatePickerFragment(this, DateRange.TO, now, getDateFrom());
			} else {
				pickerFragment = new DatePickerFragment(this, DateRange.FROM, getCurrentDateOrDateTo());
			}
			pickerFragment.show(fm, DIALOG_PICKER_TAG);
		}
	}

	/**
	 * Returns the From bound as a Date, or null when it is unset, empty or unparsable (the
	 * exception is only printed). Example: a bound of yyyy-MM-dd 00:00:00 yields midnight of that
	 * day, because the time suffix is not read.
	 */
	private Date getDateFrom() {
		Calendar cal = Calendar.getInstance();
		if(params.getDateFrom() != null && !params.getDateFrom().isEmpty()) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, new Locale("pl"));
			try {
				cal.setTime(dateFormat.parse(params.getDateFrom()));
				return cal.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same parsing as getDateFrom, but the result falls back to the current time rather than null;
	 * a parse failure also yields now, since cal still holds it.
	 */
	private Date getCurrentDateOrDateTo() {
		Calendar cal = Calendar.getInstance();
		cal.getTime();
		if(params.getDateTo() != null && !params.getDateTo().isEmpty()) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, new Locale("pl"));
			try {
				cal.setTime(dateFormat.parse(params.getDateTo()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return cal.getTime();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		// requireNonNull makes a call without a host activity fail at once with
		// NullPointerException.
		LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.satmonitor_sync_filter_fragment, null);
		// When the permission is missing, isStoragePermissionGranted has already issued the
		// runtime request before returning false.
		if(!isStoragePermissionGranted(getActivity())){
			this.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setView(dialogView);
		builder.setTitle(R.string.measurement_satmonitor_sync_settings_title);

		// Each of the four sections is set up the same way: a container toggled in onPostExecute
		// and a vertical RecyclerView with dividers whose adapter is attached only once its list
		// is non-empty.
		layersToSyncView = dialogView.findViewById(R.id.layers_to_sync_view);
		layersToSyncRecycleView = dialogView.findViewById(R.id.layers_to_sync);
		LinearLayoutManager layersToSyncLayout = new LinearLayoutManager(activity);
		DividerItemDecoration layersToSyncDividerItemDecoration = new DividerItemDecoration(activity,
				layersToSyncLayout.getOrientation());
		layersToSyncRecycleView.addItemDecoration(layersToSyncDividerItemDecoration);
		layersToSyncRecycleView.setLayoutManager(layersToSyncLayout);

		layersToCreateInSatMonitorView = dialogView.findViewById(R.id.layers_to_create_in_satmonitor_view);
		layersToCreateInSatMonitorRecycleView = dialogView.findViewById(R.id.layers_to_create_in_satmonitor);
		LinearLayoutManager layersToCreateInSatMonitorLayout = new LinearLayoutManager(activity);
		DividerItemDecoration layersToCreateInSatMonitorDividerItemDecoration = new DividerItemDecoration(activity,
				layersToCreateInSatMonitorLayout.getOrientation());
		layersToCreateInSatMonitorRecycleView.addItemDecoration(layersToCreateInSatMonitorDividerItemDecoration);
		layersToCreateInSatMonitorRecycleView.setLayoutManager(layersToCreateInSatMonitorLayout);

		layersToCreateInMLasView = dialogView.findViewById(R.id.layers_to_create_in_mlas_view);
		layersToCreateInMLasRecycleView = dialogView.findViewById(R.id.layers_to_create_in_mlas);
		LinearLayoutManager layersToCreateInMLasLayout = new LinearLayoutManager(activity);
		DividerItemDecoration layersToCreateInMLasDividerItemDecoration = new DividerItemDecoration(activity,
				layersToCreateInMLasLayout.getOrientation());
		layersToCreateInMLasRecycleView.addItemDecoration(layersToCreateInMLasDividerItemDecoration);
		layersToCreateInMLasRecycleView.setLayoutManager(layersToCreateInMLasLayout);

		conflictedLayersView = dialogView.findViewById(R.id.conflicted_layers_view);
		conflictedLayersRecycleView = dialogView.findViewById(R.id.conflicted_layers);
		LinearLayoutManager conflictedLayersLayout = new LinearLayoutManager(activity);
		DividerItemDecoration conflictedLayersDividerItemDecoration = new DividerItemDecoration(activity,
				conflictedLayersLayout.getOrientation());
		conflictedLayersRecycleView.addItemDecoration(conflictedLayersDividerItemDecoration);
		conflictedLayersRecycleView.setLayoutManager(conflictedLayersLayout);

		// Server date widgets are filled or hidden from the status reply by loadServerDateView.
		serverDateView = dialogView.findViewById(R.id.server_date_layout_view);
		serverDateValueView = dialogView.findViewById(R.id.server_date_date_value);
		serverDateDescriptionView = dialogView.findViewById(R.id.server_date_description);

		// The media sync progress widgets and result widgets share one container;
		// showMediaSyncProgress and showMediaSyncResult switch between the two sets.
		mediaSyncProgressProgressView = dialogView.findViewById(R.id.media_sync_progress_progress_view);
		mediaSyncProgressProgress = dialogView.findViewById(R.id.media_sync_progress_progress);
		mediaSyncProgressDescription = dialogView.findViewById(R.id.media_sync_progress_description);
		mediaSyncProgressCancel = dialogView.findViewById(R.id.media_sync_progress_cancel);

		mediaSyncResultDate = dialogView.findViewById(R.id.media_sync_result_date);
		mediaSyncResultDescription = dialogView.findViewById(R.id.media_sync_result_description);
		mediaSyncResultDetails = dialogView.findViewById(R.id.media_sync_result_details);

		connectionError = dialogView.findViewById(R.id.connection_error);
		loadingProgressBar = dialogView.findViewById(R.id.measurement_export_dialog_layers_loading);

		exportFilterOff = dialogView.findViewById(R.id.measurement_export_filter_off);
		exportFilterOff.setOnClickListener(this);

		dateFromButton = dialogView.findViewById(R.id.dateFromButton);
		dateFromButton.setOnClickListener(this);

		dateToButton = dialogView.findViewById(R.id.dateToButton);
		dateToButton.setOnClickListener(this);

		// The order of these labels fixes the positions handled in onItemSelected: 0 from last
		// sync, 1 to 4 presets, 5 whole range, 6 chosen range.
		String[] items = new String[]{getString(R.string.from_last_sync), getString(R.string.last_week), getString(R.string.last_2_weeks),
		getString(R.string.last_month), getString(R.string.last_2_months), getString(R.string.whole_range), getString(R.string.chosen_range)};
		dateRange = dialogView.findViewById(R.id.date_range);
		ArrayAdapter adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateRange.setAdapter(adapter);
		// A Spinner reports its initial selection once laid out, so the first layer load comes
		// from position 0, the from-last-sync mode.
		dateRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Presets derive both bounds from today: To is today at 23:59:59 and From is today
				// minus N days at 00:00:00. Example: N = 7 spans eight calendar days including
				// today; N = 30 and 60 stand for one and two months.
				Date today = new Date();
				Calendar cals = Calendar.getInstance();
				cals.setTime(today);
				SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_PATTERN);
				String formattedDate;
				switch(position) {
					case(0):
						// From-last-sync leaves params untouched; the task uses each layer's
						// stored sync time as syncFrom instead.
						loadLayers(true);
						break;

					case(1):
						cals.add(Calendar.DAY_OF_MONTH, -7);
						formattedDate = format.format(today);
						params.setDateTo(formattedDate + END_OF_DAY);
						formattedDate = format.format(cals.getTime());
						params.setDateFrom(formattedDate + START_OF_DAY);
						loadLayers(false);
						break;

					case(2):
						cals.add(Calendar.DAY_OF_MONTH, -14);
						formattedDate = format.format(today);
						params.setDateTo(formattedDate + END_OF_DAY);
						formattedDate = format.format(cals.getTime());
						params.setDateFrom(formattedDate + START_OF_DAY);
						loadLayers(false);
						break;

					case(3):
						cals.add(Calendar.DAY_OF_MONTH, -30);
						formattedDate = format.format(today);
						params.setDateTo(formattedDate + END_OF_DAY);
						formattedDate = format.format(cals.getTime());
						params.setDateFrom(formattedDate + START_OF_DAY);
						loadLayers(false);
						break;

					case(4):
						cals.add(Calendar.DAY_OF_MONTH, -60);
						formattedDate = format.format(today);
						params.setDateTo(formattedDate + END_OF_DAY);
						formattedDate = format.format(cals.getTime());
						params.setDateFrom(formattedDate + START_OF_DAY);
						loadLayers(false);
						break;

					case(5):
						// Whole range: with both bounds null the request carries neither syncFrom
						// nor syncTo and change counts are unfiltered.
						params.setDateTo(null);
						params.setDateFrom(null);
						loadLayers(false);
						break;

					// Only the custom range keeps the date buttons visible, so it returns before
					// the hiding below. Bounds left by a preset are cleared, and the layers are
					// reloaded unfiltered until a date is picked.
					case(6):
						clearDateFilter();
						dateFromButton.setVisibility(View.VISIBLE);
						dateToButton.setVisibility(View.VISIBLE);
						exportFilterOff.setVisibility(View.VISIBLE);
						return;
					default: break;
				}
				// Every choice except the custom range hides the date labels and filter-off icon,
				// because their bounds are computed rather than picked.
				dateFromButton.setVisibility(View.GONE);
				dateToButton.setVisibility(View.GONE);
				exportFilterOff.setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// Positive starts the sync activity through setPositiveButton; negative only closes the
		// dialog.
		setPositiveButton(builder);
		builder.setNegativeButton(R.string.cancel, null);

		// Observation uses this fragment as LifecycleOwner, so panel updates stop once it is
		// destroyed.
		determineVisibilityOfMediaSyncProgress();

		return builder.create();
	}

	/**
	 * Wires the cancel button and mirrors every WorkInfo tagged for the multimedia worker into the
	 * panel: running shows progress, a finished state shows the stored result, anything else such
	 * as enqueued or blocked hides the panel. Infos are applied in list order, so when several
	 * share the tag the last one decides what stays visible.
	 */
	private void determineVisibilityOfMediaSyncProgress() {
		mediaSyncProgressCancel.setOnClickListener(v -> {
			// Cancels by unique work name, the same name the retry dialog enqueues under.
			WorkManager.getInstance(getContext()).cancelUniqueWork("SATMONITOR_MULTIMEDIA_SYNC");
		});
		WorkManager.getInstance(getContext())
				.getWorkInfosByTagLiveData(SatMonitorMultimediaSyncWorker.TAG)
				.observe(this, workInfos -> {
					for (WorkInfo workInfo : workInfos) {
						if (WorkInfo.State.RUNNING.equals(workInfo.getState())) {
							setupOrUpdateMediaSyncProgressView(workInfo);
						} else if (WorkInfo.State.SUCCEEDED.equals(workInfo.getState())
							|| WorkInfo.State.FAILED.equals(workInfo.getState())
							|| WorkInfo.State.CANCELLED.equals(workInfo.getState())) {
							setupFinishedMediaSyncView();
						} else {
							mediaSyncProgressProgressView.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Max and position come from the worker's progress data, with 0 for missing keys. Example:
	 * all_files_counter 40 and current_file 10 show the bar a quarter full.
	 */
	private void setupOrUpdateMediaSyncProgressView(WorkInfo workInfo) {
		showMediaSyncProgress();
		mediaSyncProgressProgress.setMax(workInfo.getProgress().getInt("all_files_counter", 0));
		mediaSyncProgressProgress.setProgress(workInfo.getProgress().getInt("current_file", 0));
	}

	/**
	 * Shows the persisted outcome of the last multimedia run and prepares the dialog that the
	 * details button opens.
	 */
	private void setupFinishedMediaSyncView() {
		WebgisMultimediaSyncResult result = SatMonitorMultimediaSyncStatusPersister.getResult(getContext());
		// No result is stored yet when the work ended before the worker saved one.
		if (result == null) {
			mediaSyncProgressProgressView.setVisibility(View.GONE);
			return;
		}
		showMediaSyncResult();
		// The stored end time is taken as epoch milliseconds and formatted in the default locale
		// and time zone.
		mediaSyncResultDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(result.resultEndTime)));
		int descriptionResId = 0;
		AlertDialog summaryDialog = null;
		// Success shows a plain summary with zero remaining counts and an OK button; cancelled and
		// failed show the remaining download and upload counts and offer a retry, and the details
		// button label changes to match.
		if (WebgisMultimediaSyncWorkerEndState.SUCCESS.equals(result.endState)) {
			descriptionResId = R.string.satmonitor_multimedia_sync_result_details_success;
			summaryDialog = new AlertDialog.Builder(getActivity())
					.setTitle(descriptionResId)
					.setMessage(WebgisMediaSyncSummaryTextCreator.createText(
							getActivity(), true, result.endState,
							result.resultDownloadedNumber,
							result.resultUploadedNumber,
							0,
							0))
					.setPositiveButton(R.string.ok, null)
					.create();
			mediaSyncResultDetails.setText(R.string.satmonitor_multimedia_sync_result_details);
		}
		else if (WebgisMultimediaSyncWorkerEndState.CANCELLED.equals(result.endState)) {
			descriptionResId = R.string.satmonitor_multimedia_sync_result_details_cancelled;
			summaryDialog = setupRetryDialog(
					descriptionResId,
					WebgisMediaSyncSummaryTextCreator.createText(
							getActivity(), true, result.endState,
							result.resultDownloadedNumber,
							result.resultUploadedNumber,
							result.resultRemainedToDownload,
							result.resultRemainedToUpload));
			mediaSyncResultDetails.setText(R.string.satmonitor_multimedia_sync_retry);
		}
		else if (WebgisMultimediaSyncWorkerEndState.FAILED.equals(result.endState)) {
			descriptionResId = R.string.satmonitor_multimedia_sync_result_details_failed;
			summaryDialog = setupRetryDialog(
					descriptionResId,
					WebgisMediaSyncSummaryTextCreator.createText(
							getActivity(), true, result.endState,
							result.resultDownloadedNumber,
							result.resultUploadedNumber,
							result.resultRemainedToDownload,
							result.resultRemainedToUpload));
			mediaSyncResultDetails.setText(R.string.satmonitor_multimedia_sync_retry);
		}
		mediaSyncResultDescription.setText(descriptionResId);
		// Copied into an effectively final local so the click lambda can capture it.
		AlertDialog finalSummaryDialog = summaryDialog;
		mediaSyncResultDetails.setOnClickListener(v -> {
			finalSummaryDialog.show();
		});
	}

	/**
	 * Builds a summary dialog whose positive button re-enqueues the multimedia worker. The request
	 * asks to run expedited but runs as normal work when the expedited quota is used up; KEEP
	 * leaves pending or running work of the same unique name in place instead of starting a second
	 * run. The tag lets the observer above pick the new run up.
	 */
	private AlertDialog setupRetryDialog(int descriptionResId, String text) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(descriptionResId)
				.setMessage(text)
				.setPositiveButton(R.string.satmonitor_multimedia_sync_retry, (dialog, which) -> {
					OneTimeWorkRequest multimediaSyncOneTimeWorkRequest =
							new OneTimeWorkRequest.Builder(SatMonitorMultimediaSyncWorker.class)
									.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
									.addTag(SatMonitorMultimediaSyncWorker.TAG)
									.build();
					WorkManager.getInstance(getActivity()).enqueueUniqueWork(
							"SATMONITOR_MULTIMEDIA_SYNC",
							ExistingWorkPolicy.KEEP,
							multimediaSyncOneTimeWorkRequest
					);
				})
				.create();
	}

	/**
	 * Both show methods set all six widgets explicitly, so switching between progress and result
	 * never leaves widgets of the other mode on screen.
	 */
	private void showMediaSyncProgress() {
		mediaSyncProgressProgressView.setVisibility(View.VISIBLE);
		mediaSyncResultDate.setVisibility(View.GONE);
		mediaSyncResultDescription.setVisibility(View.GONE);
		mediaSyncResultDetails.setVisibility(View.GONE);
		mediaSyncProgressDescription.setVisibility(View.VISIBLE);
		mediaSyncProgressProgress.setVisibility(View.VISIBLE);
		mediaSyncProgressCancel.setVisibility(View.VISIBLE);
	}

	private void showMediaSyncResult() {
		mediaSyncProgressProgressView.setVisibility(View.VISIBLE);
		mediaSyncResultDate.setVisibility(View.VISIBLE);
		mediaSyncResultDescription.setVisibility(View.VISIBLE);
		mediaSyncResultDetails.setVisibility(View.VISIBLE);
		mediaSyncProgressDescription.setVisibility(View.GONE);
		mediaSyncProgressProgress.setVisibility(View.GONE);
		mediaSyncProgressCancel.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog alertDialog = (AlertDialog) getDialog();
		// onResume runs after onStart and enables the button again only once the layer lists are
		// loaded. Each new status request disables it until a valid layer status arrives.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Runs the status request on the thread pool executor rather than AsyncTask's default serial
	 * one; isFromLastSync selects per-layer stored sync times instead of params.
	 */
	protected void loadLayers(boolean isFromLastSync) {
		new LoadLayersAsyncTask(isFromLastSync).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Protected so a subclass can replace the positive action.
	 */
	protected void setPositiveButton(AlertDialog.Builder builder) {
		builder.setPositiveButton(R.string.satmonitor_sync_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onClickPositive();
			}
		});
	}
	
	/**
	 * Sends three lists of ticked layers with deletion-marked ones left out, one list of
	 * deletion-marked layers from the sync and create-in-mLas lists, and the raw date bounds,
	 * which are null for an unfiltered window. It reads the list fields, which the button only
	 * allows once all four are loaded. The result returns to the activity under SYNC_REQUEST_CODE.
	 */
	private void onClickPositive() {
		Intent intent = new Intent(getActivity(), SatmonitorSyncActivity.class);
		Bundle bundle = new Bundle();
		// The helpers return ArrayLists, which are Serializable, so these casts hold.
		bundle.putSerializable("layers_to_sync", (Serializable) getSelectedLayersFrom(layersToSync));
		bundle.putSerializable("layers_to_create_in_mlas", (Serializable) getSelectedLayersFrom(layersToCreateInMLas));
		bundle.putSerializable("layers_to_create_in_satmonitor", (Serializable) getSelectedLayersFrom(layersToCreateInSatMonitor));
		List<LayerDTO> layersToDelete = new ArrayList<>();
		layersToDelete.addAll(getLayersToDelete(layersToSync));
		layersToDelete.addAll(getLayersToDelete(layersToCreateInMLas));
		bundle.putSerializable("layers_to_delete", (Serializable) layersToDelete);
		intent.putExtra("BUNDLE", bundle);
		intent.putExtra("date_from", params.getDateFrom());
		intent.putExtra("date_to", params.getDateTo());
		getActivity().startActivityForResult(intent, SatmonitorSynchronizator.SYNC_REQUEST_CODE);
	}

	/**
	 * Keeps layers that are ticked and not marked for deletion; the delete menu also ticks a
	 * layer, so this exclusion keeps it out of the sync lists.
	 */
	private List<LayerDTO> getSelectedLayersFrom(List<LayerDTO> layers) {
		List<LayerDTO> selectedLayers = new ArrayList<>();
		for(LayerDTO layer : layers){
			if(layer.isSelected && !layer.toDelete) {
				selectedLayers.add(layer);
			}
		}
		return selectedLayers;
	}

	/**
	 * Collects deletion-marked layers whatever their tick state.
	 */
	private List<LayerDTO> getLayersToDelete(List<LayerDTO> layers) {
		List<LayerDTO> layersToDelete = new ArrayList<>();
		for(LayerDTO layer : layers){
			if(layer.toDelete){
				layersToDelete.add(layer);
			}
		}
		return layersToDelete;
	}

	@Override
	public void onResume() {
		super.onResume();
		AlertDialog alertDialog = (AlertDialog) getDialog();
		// Enabled only when all four lists are present, meaning the last status reply was fully
		// parsed; a request in flight has nulled them in onPreExecute.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(layersToSync != null && layersToCreateInSatMonitor != null
				&& layersToCreateInMLas != null && conflictedLayers != null);
	}
	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);
		// Rejects any other host at once, because the load task needs this activity's database
		// helper and UI thread access.
		if(activity instanceof TaxusOrmLiteActivity) {
			this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>)activity;
		}
		else {
			throw new IllegalStateException(TAG + " must be attached to TaxusOrmLiteActivity");
		}
	}

	@Override
	public void onDetach() {
		// Cleared so response callbacks arriving after detach find null and skip their UI work.
		this.activity = null;
		super.onDetach();
	}

	
	private Spinner dateRange;
	/**
	 * Time suffixes appended by the presets so the window covers whole days.
	 */
	private static final String START_OF_DAY = " 00:00:00";
	private static final String END_OF_DAY = " 23:59:59";

	/**
	 * Static, so it is shared by all instances: set from each status reply and read by every row
	 * binding to decide whether the row menu shows.
	 */
	private static boolean isDataAdmin;
	private static Date serverDate;
	private TextView serverDateValueView;
	private TextView serverDateDescriptionView;
	private LinearLayout layersToSyncView;
	private LinearLayout layersToCreateInSatMonitorView;
	private LinearLayout layersToCreateInMLasView;
	private LinearLayout conflictedLayersView;
	private RecyclerView layersToSyncRecycleView;
	private RecyclerView layersToCreateInSatMonitorRecycleView;
	private RecyclerView layersToCreateInMLasRecycleView;
	private RecyclerView conflictedLayersRecycleView;

	/**
	 * Null while a request is pending or after it failed, non-null only after a fully parsed
	 * reply; this state drives the positive button and the connection error message.
	 */
	private List<LayerDTO> layersToSync;
	private List<LayerDTO> layersToCreateInSatMonitor;
	private List<LayerDTO> layersToCreateInMLas;
	private List<LayerDTO> conflictedLayers;

	private View serverDateView;

	/**
	 * Returns whether external-storage write permission is held. On API 23 and above a missing
	 * permission triggers a runtime request and returns false immediately, before the user
	 * answers.
	 */
	public boolean isStoragePermissionGranted(Activity activity) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				Log.v(TAG,"Permission is granted");
				return true;
			} else {

				Log.v(TAG,"Permission is revoked");
				activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
				return false;
			}
		}
		else { //permission is automatically granted on sdk<23 upon installation
			Log.v(TAG,"Permission is granted");
			return true;
		}
	}


	/**
	 * Popup for rows of the sync list: items 0 and 1 are the two access choices and item 2 the
	 * delete toggle, found by position when presetting checks and by title when clicked. A new
	 * popup is built on each opening, so its checks always start from the DTO.
	 */
	private void openMenuWithDelete(ImageView menu, LayerDTO layerDTO) {
		PopupMenu popupMenu = new PopupMenu(requireContext(), menu);
		popupMenu.getMenuInflater().inflate(R.menu.menu_satmonitor_dialog_with_delete, popupMenu.getMenu());
		// The public item sets access code A, so A checks item 0; any other code checks item 1.
		if("A".equals(layerDTO.accessCd)) {
			popupMenu.getMenu().getItem(0).setChecked(true);
		}
		else {
			popupMenu.getMenu().getItem(1).setChecked(true);
		}
		popupMenu.getMenu().getItem(2).setChecked(layerDTO.toDelete);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Delete flips the mark: while the item is unchecked a click marks the layer for
				// deletion and ticks it, while checked a click clears both.
				if(getString(R.string.satmonitor_delete).equals(item.getTitle())
				) {
					layerDTO.toDelete = !item.isChecked();
					layerDTO.isSelected = !item.isChecked();
				}
				if(getString(R.string.satmonitor_public).equals(item.getTitle())){
					layerDTO.accessCd = "A";
				}
				if(getString(R.string.satmonitor_private).equals(item.getTitle())){
					layerDTO.accessCd = "O";
				}
				// Posting defers the refresh until after the click is handled, so the row redraws
				// with its new strikethrough and access icon.
				layersToSyncRecycleView.post(new Runnable() {
					@Override
					public void run() {
						layersToSyncRecycleView.getAdapter().notifyDataSetChanged();
					}
				});
				// The check state is flipped by hand because it is only read back for the next
				// click on this open popup.
				item.setChecked(!item.isChecked());
				return false;
			}
		});
		popupMenu.show();
	}

	/**
	 * Access-only variant used by the create-in-SatMonitor list; it refreshes that list's adapter.
	 */
	private void openMenu(ImageView menu, LayerDTO layerDTO) {
		PopupMenu popupMenu = new PopupMenu(requireContext(), menu);
		popupMenu.getMenuInflater().inflate(R.menu.menu_satmonitor_dialog, popupMenu.getMenu());
		if("A".equals(layerDTO.accessCd)) {
			popupMenu.getMenu().getItem(0).setChecked(true);
		}
		else {
			popupMenu.getMenu().getItem(1).setChecked(true);
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(getString(R.string.satmonitor_public).equals(item.getTitle())){
					layerDTO.accessCd = "A";
				}
				if(getString(R.string.satmonitor_private).equals(item.getTitle())){
					layerDTO.accessCd = "O";
				}
				layersToCreateInSatMonitorRecycleView.post(new Runnable() {
					@Override
					public void run() {
						layersToCreateInSatMonitorRecycleView.getAdapter().notifyDataSetChanged();
					}
				});
				item.setChecked(!item.isChecked());
				return false;
			}
		});
		popupMenu.show();
	}


	/**
	 * Matches six fixed layer names case-insensitively; such layers receive access code M from the
	 * parser and show no access icon in their rows.
	 */
	private boolean isItDefaultMLasLayer(String layerName) {
		return "punkty".equalsIgnoreCase(layerName) || "linie".equalsIgnoreCase(layerName)
				|| "pnsw".equalsIgnoreCase(layerName) || "zreby".equalsIgnoreCase(layerName)
				|| "poligony".equalsIgnoreCase(layerName) || "odnowienia".equalsIgnoreCase(layerName);
	}

	/**
	 * Runs on the request thread, so all view changes are posted to the UI thread. A missing
	 * serverDate key hides the whole server date section; otherwise the value is shown exactly as
	 * received.
	 */
	private void loadServerDateView(JSONObject jsonObject) throws JSONException {
		if(!jsonObject.has("serverDate")){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					serverDateView.setVisibility(View.GONE);
					serverDateDescriptionView.setVisibility(View.GONE);
					serverDateValueView.setVisibility(View.GONE);
				}
			});
		}
		else {
			String serverDateReceived = jsonObject.getString("serverDate");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					serverDateValueView.setText(serverDateReceived);
					serverDateView.setVisibility(View.VISIBLE);
					serverDateDescriptionView.setVisibility(View.VISIBLE);
					serverDateValueView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Tells fromJSONToObject how to count local changes for each of the four lists.
	 */
	private enum SynchronizedLayerType{
		LAYERS_SYNC,
		LAYERS_TO_CREATE_IN_SAT_MONITOR,
		LAYERS_TO_CREATE_IN_MLAS,
		LAYERS_CONFLICTED;
	}

	/**
	 * onPreExecute resets the state on the UI thread, doInBackground builds the request from local
	 * layers and posts it with SyncHttpClient, whose post blocks until the response handler has
	 * run, and onPostExecute then renders whatever lists that handler assigned.
	 */
	private class LoadLayersAsyncTask extends AsyncTask<Void, Void, Void> {
		private final boolean fromLastSync;

		public LoadLayersAsyncTask(boolean isFromLastSync) {
			fromLastSync = isFromLastSync;
		}

		@Override
		protected void onPreExecute() {
			layersToSync = null;
			layersToCreateInSatMonitor = null;
			layersToCreateInMLas = null;
			conflictedLayers = null;
			// Clears a previous error and blocks the sync button until this request succeeds.
			connectionError.setVisibility(View.GONE);
			((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				SyncHttpClient client = new SyncHttpClient();

				// Credentials travel as request headers whose names come from string resources.
				client.addHeader(getString(R.string.satmonitor_header_login), SatMonitorPersister.getUsername(SatmonitorSyncFilterFragment.this.getActivity()));
				client.addHeader(getString(R.string.satmonitor_header_password), SatMonitorPersister.getPassword(SatmonitorSyncFilterFragment.this.getActivity()));
				
				// An SQLException here skips the request and leaves every list null, so
				// onPostExecute shows the connection error.
				List<Layer> layers = QueryHelper.getMeasurementLayersWithData(activity.getHelper());
				String json = prepareJSONRequest(layers);
				StringEntity entity;
				entity = new StringEntity(json, "UTF-8");
				client.post(activity, SatmonitorSyncFilterFragment.this.getString(R.string.satmonitor_url_status), entity, "application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						// Snapshot of the host; null means the fragment was detached while the
						// request ran.
						final TaxusOrmLiteActivity<MetaDatabaseHelper> host = activity;
						if (host == null) {
							return;
						}
						// Decoded with the platform default charset, which is UTF-8 on Android.
						String responseBody = new String(response);
						try {
							JSONObject jsonObject = new JSONObject(responseBody);
							// All four arrays are required; a missing one throws before any list
							// is assigned, and a failure while parsing a later array leaves that
							// list null, so either case ends in the error state.
							JSONArray layersToSyncJSON = jsonObject.getJSONArray("layersToSync");
							JSONArray layersToCreateInSatMonitorJSON = jsonObject.getJSONArray("layersToCreateInSatMonitor");
							JSONArray layersToCreateInMLasJSON = jsonObject.getJSONArray("layersToCreateInMLas");
							JSONArray conflictedLayersJSON = jsonObject.getJSONArray("conflictedLayers");

							loadServerDateView(jsonObject);
							// isDataAdmin is required and is set before the lists, so row binding
							// in onPostExecute sees the value from this reply.
							isDataAdmin = jsonObject.getBoolean("isDataAdmin");

							layersToSync = fromJSONToObject(layersToSyncJSON, SynchronizedLayerType.LAYERS_SYNC, true);
							layersToCreateInSatMonitor = fromJSONToObject(layersToCreateInSatMonitorJSON, SynchronizedLayerType.LAYERS_TO_CREATE_IN_SAT_MONITOR, false);
							layersToCreateInMLas = fromJSONToObject(layersToCreateInMLasJSON, SynchronizedLayerType.LAYERS_TO_CREATE_IN_MLAS, false);
							conflictedLayers = fromJSONToObject(conflictedLayersJSON, SynchronizedLayerType.LAYERS_CONFLICTED, false);

							// The button is enabled on the UI thread; onPostExecute shows the
							// lists after doInBackground returns.
							host.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog alertDialog = (AlertDialog) getDialog();
									alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
						Log.w(TAG, "------=================== BEGIN =======================----------");
						Log.w(TAG, "statusCode: " + statusCode);
						if(errorResponse != null && errorResponse.length > 0) {
							Log.w(TAG, "responseBody: " + new String(errorResponse));
						}
						Log.w(TAG, "------=================== END =======================----------");
						// Disables the button only while still attached; the error text is posted
						// through the view either way.
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog alertDialog = (AlertDialog) getDialog();
									alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
								}
							});
						}

						connectionError.post(new Runnable() {
							@Override
							public void run() {
								String serverBody = (errorResponse != null && errorResponse.length > 0)?new String(errorResponse):"";
								// 403 sets a licence message only for the two known bodies, and
								// any other 403 body leaves the label's text as it was. 401 also
								// removes the stored user through SatMonitorPersister.
								if (statusCode == 403) {
									if ("LICENSE_EXPIRED".equalsIgnoreCase(serverBody)) {
										connectionError.setText(R.string.licence_is_expired);
									} else if ("LICENSE_NOT_FOUND".equalsIgnoreCase(serverBody)) {
										connectionError.setText(R.string.no_licence);
									}
								} else if (statusCode == 401) {
									connectionError.setText(R.string.wrong_username_or_password);
									SatMonitorPersister.deleteUser(requireContext());
								} else {
									connectionError.setText(R.string.cannot_connect_to_the_server);
								}
							}
						});
					}
				});
			} catch (SQLException e) {
				Log.w(TAG, "Cannot retrieve measurement layers: " + e.getMessage() + ", skipping");
			} catch (JSONException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Serialises each local layer with its table name, access O and creator as defaults, the
		 * window, the measure group and its attribute schema. org.json removes a key when put with
		 * null, so with both bounds null the layer carries no syncFrom or syncTo, and in
		 * from-last-sync mode syncTo is always absent.
		 */
		private String prepareJSONRequest(List<Layer> layers) throws JSONException {
			JSONObject rootObject = new JSONObject();
			JSONArray layersArray = new JSONArray();
			for(Layer layer : layers) {
				JSONObject layerObject = new JSONObject();
				layerObject.put("layerName", layer.getName());
				layerObject.put("layerFile", ((LayerVector)layer.getData()).getDataTableName());
				layerObject.put("accessCd", "O");
				layerObject.put("creator", "true");
				if(fromLastSync) {
					String syncDateTimeForLayer = SatMonitorPersister.getSyncDateTimeForLayer(((LayerVector)layer.getData()).getDataTableName(), requireContext());
					layerObject.put("syncFrom", syncDateTimeForLayer);
					layerObject.put("syncTo", null);
				} else {
					layerObject.put("syncFrom", params.getDateFrom());
					layerObject.put("syncTo", params.getDateTo());
				}
				// READ_WRITE survey mode maps to group pomiary and any other mode to namiary; rows
				// later append (n) to layers not in pomiary.
				layerObject.put("measureGroup", "READ_WRITE".equals(
						((LayerVector)layer.getData()).getSurveyWriteMode().name()) ? "pomiary" : "namiary");
				JSONArray attributesArray = new JSONArray();
				for(LayerVectorAttribute attribute : ((LayerVector)layer.getData()).getAttributes()) {
					JSONObject attributeObject = new JSONObject();
					attributeObject.put("fieldName", attribute.getColumnName());
					attributeObject.put("fieldType", attribute.getType());
					attributeObject.put("fieldLength", attribute.getLength());
					attributesArray.put(attributeObject);
				}
				layerObject.put("attributes", attributesArray);
				layersArray.put(layerObject);
			}
			rootObject.put("layers", layersArray);
			return rootObject.toString();
		}

		/**
		 * Runs after the blocking request returns. Any null list means failure and only the error
		 * is shown; otherwise each non-empty list gets a fresh adapter flagged (conflicted, access
		 * menu, delete) as sync (no, yes, yes), create in SatMonitor (no, yes, no), create in mLas
		 * (no, no, no), conflicted (yes, no, no).
		 */
		protected void onPostExecute(Void result) {
			// The loading bar and all four sections are hidden first, so sections from an earlier
			// window vanish when their list is now empty.
			loadingProgressBar.setVisibility(View.GONE);
			layersToSyncView.setVisibility(View.GONE);
			layersToCreateInSatMonitorView.setVisibility(View.GONE);
			layersToCreateInMLasView.setVisibility(View.GONE);
			conflictedLayersView.setVisibility(View.GONE);
			if(layersToSync == null || layersToCreateInSatMonitor == null
					|| layersToCreateInMLas == null || conflictedLayers == null) {
				connectionError.setVisibility(View.VISIBLE);
			}
			else {
				if(!layersToSync.isEmpty()) {
					layersToSyncView.setVisibility(View.VISIBLE);
					RecycleViewAdapter recyclerViewAdapterToShow = new RecycleViewAdapter(false, true, true);
					layersToSyncRecycleView.setAdapter(recyclerViewAdapterToShow);
					recyclerViewAdapterToShow.setData(layersToSync);
				}
				if(!layersToCreateInSatMonitor.isEmpty()) {
					layersToCreateInSatMonitorView.setVisibility(View.VISIBLE);
					RecycleViewAdapter recyclerViewAdapterToAutomaticallyDownloaded = new RecycleViewAdapter(false, true, false);
					layersToCreateInSatMonitorRecycleView.setAdapter(recyclerViewAdapterToAutomaticallyDownloaded);
					recyclerViewAdapterToAutomaticallyDownloaded.setData(layersToCreateInSatMonitor);
				}
				if(!layersToCreateInMLas.isEmpty()) {
					layersToCreateInMLasView.setVisibility(View.VISIBLE);
					RecycleViewAdapter recyclerViewAdapterToMlas = new RecycleViewAdapter(false, false, false);
					layersToCreateInMLasRecycleView.setAdapter(recyclerViewAdapterToMlas);
					recyclerViewAdapterToMlas.setData(layersToCreateInMLas);
				}
				if(!conflictedLayers.isEmpty()) {
					conflictedLayersView.setVisibility(View.VISIBLE);
					RecycleViewAdapter recyclerViewAdapterToConflicted = new RecycleViewAdapter(true, false, false);
					conflictedLayersRecycleView.setAdapter(recyclerViewAdapterToConflicted);
					recyclerViewAdapterToConflicted.setData(conflictedLayers);
				}
			}
		}

		/**
		 * Parses one server array into LayerDTOs. Optional counts become 0 and layerCRS null when
		 * the key is absent or JSON null, since isNull is true in both cases; the string fields,
		 * creator and attributes are required and throw JSONException if missing.
		 */
		private List<LayerDTO> fromJSONToObject(JSONArray jsonArray, SynchronizedLayerType layerType, boolean setLayerSelectedIfJustHasData) throws JSONException {
			List<LayerDTO> layers = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				LayerDTO layerDTO = new LayerDTO();
				JSONObject layerJSON = jsonArray.getJSONObject(i);
				layerDTO.layerName = layerJSON.getString("layerName");
				layerDTO.layerFile = layerJSON.getString("layerFile");
				// Default layers override the server's access code with M.
				layerDTO.accessCd = (isItDefaultMLasLayer(layerDTO.layerFile)) ? "M" : layerJSON.getString("accessCd");
				layerDTO.isCreator = layerJSON.getBoolean("creator");
				layerDTO.measureGroup = layerJSON.getString("measureGroup");
				layerDTO.vectorsToDownload = (layerJSON.isNull("vectorsToDownload")) ? 0 : layerJSON.getInt("vectorsToDownload");
				layerDTO.vectorsDeletedOnServer = (layerJSON.isNull("vectorsDeletedOnServer")) ? 0 : layerJSON.getInt("vectorsDeletedOnServer");
				layerDTO.layerCRS = (layerJSON.isNull("layerCRS")) ? null : layerJSON.getInt("layerCRS");
				// Local change counts: layers new to SatMonitor count all changes with no window,
				// the create-in-mLas list gets no count here, and the sync and conflicted lists
				// count within the chosen window.
				if(layerType == SynchronizedLayerType.LAYERS_TO_CREATE_IN_SAT_MONITOR) {
					layerDTO.vectorsToSend = AMLDatabase.getInstance().getSurveyAndObservationsChangesCount(layerDTO.layerFile,
							activity.getHelper());
				}
				else if(layerType != SynchronizedLayerType.LAYERS_TO_CREATE_IN_MLAS) {
					// From last sync, the window runs from the layer's stored sync time to now,
					// written as ISO date-time with milliseconds, and that start is kept on the
					// DTO as syncFrom.
					if(fromLastSync) {
						SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
						String syncTo = isoFormat.format(new Date());
						String syncDateTimeForLayer = SatMonitorPersister.getSyncDateTimeForLayer(layerDTO.layerFile, requireContext());
						ExportFilterParameters fromLastSyncParams = new ExportFilterParameters(syncDateTimeForLayer, syncTo);
						layerDTO.vectorsToSend = AMLDatabase.getInstance().getSurveyAndObservationsChangesCount(layerDTO.layerFile,
								fromLastSyncParams, activity.getHelper());
						layerDTO.syncFrom = syncDateTimeForLayer;
					} else {
						// When both bounds are null a null filter means unfiltered counting; a
						// single bound is passed along as it is.
						layerDTO.vectorsToSend = AMLDatabase.getInstance().getSurveyAndObservationsChangesCount(layerDTO.layerFile,
								params.getDateFrom() == null && params.getDateTo() == null ? null :
										new ExportFilterParameters(params.getDateFrom(), params.getDateTo()),
								activity.getHelper());
					}
				}
				// Only the sync list preselects, and only layers with something to download, send
				// or delete. Example: 0 to download, 3 to send and 0 deleted on the server gives a
				// ticked row.
				if(setLayerSelectedIfJustHasData && (layerDTO.vectorsToDownload != 0 || layerDTO.vectorsToSend != 0 || layerDTO.vectorsDeletedOnServer != 0)) {
					layerDTO.isSelected = true;
				}
				JSONArray attributesJSONArray = layerJSON.getJSONArray("attributes");
				List<AttributeDTO> attributes = new ArrayList<>();
				for(int j = 0; j < attributesJSONArray.length(); j++) {
					JSONObject attributeJSONObject = attributesJSONArray.getJSONObject(j);
					AttributeDTO attributeDTO = new AttributeDTO();
					attributeDTO.fieldName = attributeJSONObject.getString("fieldName");
					attributeDTO.fieldType = attributeJSONObject.getString("fieldType");
					attributeDTO.fieldLength = attributeJSONObject.getInt("fieldLength");
					attributes.add(attributeDTO);
				}
				layerDTO.attribute = attributes;
				layers.add(layerDTO);
			}
			return layers;
		}
	}


	/**
	 * Renders one list of LayerDTOs; the three flags choose the row layout and which popup menu a
	 * row can open.
	 */
	class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewAdapter.ViewHolder> {
		private List<LayerDTO> data = new ArrayList<>();
		private boolean isConflicted;
		private boolean showAccessCd;
		private boolean showToDelete;

		public RecycleViewAdapter(boolean isConflicted, boolean showAccessCd, boolean showToDelete){
			this.isConflicted = isConflicted;
			this.showAccessCd = showAccessCd;
			this.showToDelete = showToDelete;
		}

		/**
		 * Keeps the caller's list itself, so ticks and menu choices edit the same DTOs the
		 * positive button reads.
		 */
		public void setData(List<LayerDTO> list) {
			this.data = list;
			notifyDataSetChanged();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View viewToInject = LayoutInflater.from(parent.getContext())
					.inflate((this.isConflicted) ?
									R.layout.satmonitor_sync_filter_row_conflicted:
									R.layout.satmonitor_sync_filter_row,
							parent, false);
			// Every row hides the monitorings-to-send view when it is created.
			View vectorsToSendView = viewToInject.findViewById(R.id.monitorings_to_send);
			vectorsToSendView.setVisibility(View.GONE);
			return new ViewHolder(viewToInject, this.showAccessCd, this.showToDelete);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.bind(data.get(position));
		}

		@Override
		public int getItemCount() {
			return data.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder{
			private final boolean showAccessCd;
			private final boolean showToDelete;

			public ViewHolder(@NonNull View itemView, boolean showAccessCd, boolean showToDelete) {
				super(itemView);
				this.showAccessCd = showAccessCd;
				this.showToDelete = showToDelete;
			}

			/**
			 * Rows are recycled, so every view state is set explicitly in both branches of each
			 * choice.
			 */
			public void bind(LayerDTO layerDTO) {
				ImageView menu = itemView.findViewById(R.id.menu_image);
				// The menu shows only for data admins on layers they created, in lists that allow
				// a menu; INVISIBLE keeps row columns aligned.
				menu.setVisibility((isDataAdmin && layerDTO.isCreator && (showToDelete || showAccessCd))? View.VISIBLE : View.INVISIBLE);
				menu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The sync list opens the menu with delete, the create-in-SatMonitor list
						// the access-only one; the other lists never show the icon.
						if(showAccessCd && showToDelete) {
							openMenuWithDelete(menu, layerDTO);
						}
						else if (showAccessCd) {
							openMenu(menu, layerDTO);
						}
					}
				});

				ImageView accessCd = itemView.findViewById(R.id.layer_access_cd);
				if("A".equals(layerDTO.accessCd)) {
					accessCd.setImageResource(R.drawable.ic_satmonitor_public_layer);
				}
				else {
					accessCd.setImageResource(R.drawable.ic_satmonitor_private_layer);
				}
				// Default layers carry code M, so they get no access icon.
				accessCd.setVisibility((!isItDefaultMLasLayer(layerDTO.layerFile))? View.VISIBLE : View.INVISIBLE);

				TextView vectorsToSend = itemView.findViewById(R.id.vectors_to_send);
				// Zero counts are shown as empty text rather than 0.
				vectorsToSend.setText((layerDTO.vectorsToSend == 0) ? "" : String.valueOf(layerDTO.vectorsToSend));

				TextView vectorsToDownload = itemView.findViewById(R.id.vectors_to_download);
				vectorsToDownload.setText((layerDTO.vectorsToDownload == 0) ? "" : String.valueOf(layerDTO.vectorsToDownload));

				// Example: layer X in group namiary with CRS 1000 while the project uses CRS 2000
				// is labelled X (n) (EPSG: 1000).
				final String displayedName = layerDTO.layerName + (layerDTO.measureGroup.equals("pomiary") ? "" : " (n)");
				String name = displayedName;

				int currentProjectCrs = AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName());

				if(layerDTO.layerCRS != null && currentProjectCrs != layerDTO.layerCRS) {
					name += " (EPSG: " + layerDTO.layerCRS + ")";
				}

				final CheckBox checkbox = itemView.findViewById(R.id.layer_name);
				// setPaintFlags replaces all flags: strikethrough for deletion-marked layers,
				// otherwise only LINEAR_TEXT_FLAG.
				if(layerDTO.toDelete){
					checkbox.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				}
				else {
					checkbox.setPaintFlags(Paint.LINEAR_TEXT_FLAG);
				}
				// A layer whose CRS differs from the current project's is unticked and locked, so
				// it cannot reach the sync activity.
				if(layerDTO.layerCRS != null && currentProjectCrs != layerDTO.layerCRS){
					layerDTO.isSelected = false;
					checkbox.setEnabled(false);
				}
				else {
					checkbox.setEnabled(true);
				}
				checkbox.setText(name);
				// The listener is replaced before setChecked, so that call cannot write into the
				// DTO this recycled view showed before; the new listener merely stores the same
				// value back.
				checkbox.setOnCheckedChangeListener(
						new CheckBox.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
														 boolean isChecked) {
								layerDTO.isSelected = isChecked;
							}
						});
				checkbox.setChecked(layerDTO.isSelected);
			}
		}
	}

}
