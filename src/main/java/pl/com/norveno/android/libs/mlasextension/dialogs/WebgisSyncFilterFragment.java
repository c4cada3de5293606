/*
 * Shows a dialog that asks the Webgis service which local measurement layers need syncing, lists
 * the answer in four sections, and starts WebgisSyncActivity with the layers the user picked.
 * onCreateDialog binds the views and starts LoadLayersAsyncTask, which posts the local layer
 * descriptions with a blocking HTTP client. Its callbacks fill the four LayerDTO lists, and
 * onPostExecute then gives each non-empty list its own RecycleViewAdapter. The adapters and popup
 * menus change isSelected, toDelete and accessCd on those same DTO objects, which onClickPositive
 * later reads to split them into the extras it sends. Separately, a WorkManager observer switches
 * a panel between progress and result for the background multimedia sync.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.amldata.webgis.WebgisSynchronizatorHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlas.dialogs.dto.AttributeDTO;
import pl.com.norveno.android.libs.mlas.dialogs.dto.LayerDTO;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.WebgisSyncActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.webgis.WebgisMultimediaSyncResult;
import pl.com.norveno.android.services.webgis.WebgisSynchronizator;
import pl.com.norveno.android.services.webgis.multimedia.WebgisMediaSyncSummaryTextCreator;
import pl.com.norveno.android.services.webgis.multimedia.WebgisMultimediaSyncWorker;
import pl.com.norveno.android.services.webgis.multimedia.WebgisMultimediaSyncWorkerEndState;
import pl.com.norveno.android.settings.WebgisMultimediaSyncStatusPersister;
import pl.com.norveno.android.settings.WebgisPersister;

public class WebgisSyncFilterFragment extends AppCompatDialogFragment implements DatePickerFragment.DateSetupCallback, View.OnClickListener{

    /**
     * Date filter shared by the request builder, the local geometry counts and the extras sent on
     * sync. Both dates are null until set, and clearing the filter sets them back to null.
     */
    protected ExportFilterParameters params = new ExportFilterParameters();
    public static final String TAG = "WebgisSyncFilterFragment";
    private static final String DIALOG_PICKER_TAG = "DatePicker";
    public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12350;
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    private static final String END_OF_DAY = " 23:59:59";
    private static final String START_OF_DAY = " 00:00:00";
    /**
     * Static, so every instance sees the value from the latest successful response.
     * ViewHolder.bind reads it to decide whether the per-row menu icon is shown.
     */
    private static boolean isDataAdmin;
    /**
     * A blocking client. post() returns only after a response handler has run, so
     * LoadLayersAsyncTask's background thread waits for the lists to be filled before
     * onPostExecute runs.
     */
    private SyncHttpClient client = new SyncHttpClient();
    private ProgressBar loadingProgressBar;
    private AppCompatButton mediaSyncProgressCancel;
    private TextView mediaSyncProgressDescription;
    private ProgressBar mediaSyncProgressProgress;
    private View mediaSyncProgressProgressView;
    private TextView mediaSyncResultDate;
    private TextView mediaSyncResultDescription;
    private AppCompatButton mediaSyncResultDetails;

    private LinearLayout layersToSyncView;
    private RecyclerView layersToSyncRecycleView;
    /**
     * The four lists stay null until a successful response. onResume and onPostExecute treat any
     * null list as "not loaded".
     */
    private List<LayerDTO> layersToSync;

    private LinearLayout layersToCreateInWebgisView;
    private RecyclerView layersToCreateInWebgisRecycleView;
    private List<LayerDTO> layersToCreateInWebgis;

    private LinearLayout layersToCreateInMLasView;
    private RecyclerView layersToCreateInMLasRecycleView;
    private List<LayerDTO> layersToCreateInMLas;

    private LinearLayout conflictedLayersView;
    private RecyclerView conflictedLayersRecycleView;
    private List<LayerDTO> conflictedLayers;
    private TextView connectionError;

    /**
     * Set in onAttach and cleared in onDetach. The network callbacks and addMonitoringCountData
     * check it for null to detect that the fragment is detached.
     */
    private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;

    @Override
    public void onDatePicked(DateRange range, String date) {

    }

    @Override
    public void onClick(View v) {
        // The clear-filter button hides itself, drops both dates and reloads with fromLastSync
        // false. The request then carries no explicit range, because JSONObject.put with a null
        // value removes the key.
        if (v.getId() == R.id.measurement_export_filter_off) {
            v.setVisibility(View.INVISIBLE);
            params.setDateTo(null);
            params.setDateFrom(null);

            loadLayers(false);
            return;
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment picker;
        // The To picker gets today's date and the current From date, which is null if unset. The
        // From picker gets the current To date, or today if no To date is set.
        if (v.getId() == R.id.dateToButton) {
            Date currentDate = Calendar.getInstance().getTime();
            picker = new DatePickerFragment(this, DateRange.TO, currentDate, getDateFrom());
        } else {
            picker = new DatePickerFragment(this, DateRange.FROM, getCurrentDateOrDateTo());
        }
        picker.show(fm, DIALOG_PICKER_TAG);
    }

    /**
     * Parses the stored From date with the yyyy-MM-dd pattern. Returns null when it is unset,
     * empty or unparsable; a parse failure is only logged.
     */
    private Date getDateFrom() {
        final Calendar c = Calendar.getInstance();
        if (params.getDateFrom() != null && !params.getDateFrom().isEmpty()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, new Locale("pl"));
            try {
                c.setTime(simpleDateFormat.parse(params.getDateFrom()));
                return c.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same parsing as getDateFrom for the To date, but it falls back to the current time instead
     * of null. For example, with no To date set, the From picker receives today.
     */
    private Date getCurrentDateOrDateTo() {
        final Calendar c = Calendar.getInstance();
        final Date currentDate = c.getTime();
        if (params.getDateTo() != null && !params.getDateTo().isEmpty()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, new Locale("pl"));
            try {
                c.setTime(simpleDateFormat.parse(params.getDateTo()));
                return c.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return currentDate;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.webgis_sync_filter_fragment, null);
        // Holds true when the storage permission is missing. The check also sends the permission
        // request to the activity in that case.
        boolean permission = !isStoragePermissionGranted(getActivity());
        // Without the permission, the dialog is dismissed and no layer request is made. The views
        // below are still bound so that the returned dialog can be built.
        if (permission) {
            dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(R.string.measurement_webgis_sync_settings_title);
        layersToSyncView = dialogView.findViewById(R.id.layers_to_sync_view);
        layersToSyncRecycleView = dialogView.findViewById(R.id.layers_to_sync);
        // Each section gets its own vertical LinearLayoutManager and a divider in the same
        // orientation. The adapters are attached only later, in onPostExecute.
        LinearLayoutManager layersToSyncLayoutManager = new LinearLayoutManager(activity);
        DividerItemDecoration layersToSyncDividerItemDecoration = new DividerItemDecoration(activity,
                                                                layersToSyncLayoutManager.getOrientation());
        layersToSyncRecycleView.addItemDecoration(layersToSyncDividerItemDecoration);
        layersToSyncRecycleView.setLayoutManager(layersToSyncLayoutManager);



        layersToCreateInWebgisView = dialogView.findViewById(R.id.layers_to_create_in_webgis_view);
        layersToCreateInWebgisRecycleView = dialogView.findViewById(R.id.layers_to_create_in_webgis);
        LinearLayoutManager layersToCreateInWebgisLayoutManager = new LinearLayoutManager(activity);
        DividerItemDecoration layersToCreateInWebgisDividerItemDecoration = new DividerItemDecoration(activity,
                layersToCreateInWebgisLayoutManager.getOrientation());
        layersToCreateInWebgisRecycleView.addItemDecoration(layersToCreateInWebgisDividerItemDecoration);
        layersToCreateInWebgisRecycleView.setLayoutManager(layersToCreateInWebgisLayoutManager);

        layersToCreateInMLasView = dialogView.findViewById(R.id.layers_to_create_in_mlas_view);
        layersToCreateInMLasRecycleView = dialogView.findViewById(R.id.layers_to_create_in_mlas);
        LinearLayoutManager layersToCreateInMLasLayoutManager = new LinearLayoutManager(activity);
        DividerItemDecoration layersToCreateInMLasDividerItemDecoration = new DividerItemDecoration(activity,
                layersToCreateInMLasLayoutManager.getOrientation());
        layersToCreateInMLasRecycleView.addItemDecoration(layersToCreateInMLasDividerItemDecoration);
        layersToCreateInMLasRecycleView.setLayoutManager(layersToCreateInMLasLayoutManager);

        conflictedLayersView = dialogView.findViewById(R.id.conflicted_layers_view);
        conflictedLayersRecycleView = dialogView.findViewById(R.id.conflicted_layers);
        LinearLayoutManager conflictedLayersManager = new LinearLayoutManager(activity);
        DividerItemDecoration conflictedLayersDividerItemDecoration = new DividerItemDecoration(activity,
                conflictedLayersManager.getOrientation());
        conflictedLayersRecycleView.addItemDecoration(conflictedLayersDividerItemDecoration);
        conflictedLayersRecycleView.setLayoutManager(conflictedLayersManager);

        mediaSyncProgressProgressView = dialogView.findViewById(R.id.media_sync_progress_progress_view);
        mediaSyncProgressProgress = dialogView.findViewById(R.id.media_sync_progress_progress);
        mediaSyncProgressDescription = dialogView.findViewById(R.id.media_sync_progress_description);
        mediaSyncProgressCancel = dialogView.findViewById(R.id.media_sync_progress_cancel);
        mediaSyncResultDate = dialogView.findViewById(R.id.media_sync_result_date);
        mediaSyncResultDescription = dialogView.findViewById(R.id.media_sync_result_description);
        mediaSyncResultDetails = dialogView.findViewById(R.id.media_sync_result_details);


        connectionError = dialogView.findViewById(R.id.connection_error);
        loadingProgressBar = dialogView.findViewById(R.id.measurement_export_dialog_layers_loading);
        if (!permission) {
            // The first load uses the per-layer last-sync time as its range, not the date filter.
            loadLayers(true);
        }
        setPositiveButton(builder);
        builder.setNegativeButton(R.string.cancel, null);

        // Must run after the media sync views above are bound, because the observer it registers
        // uses them right away.
        determineVisibilityOfMediaSyncProgress();

        return builder.create();
    }

    private void determineVisibilityOfMediaSyncProgress() {
        // Cancels the background multimedia sync by its unique work name, the same name
        // setupRetryDialog uses to enqueue it.
        mediaSyncProgressCancel.setOnClickListener(v -> WorkManager.getInstance(getContext())
                .cancelUniqueWork("WEBGIS_MULTIMEDIA_SYNC"));

        // The observer is bound to this fragment's lifecycle. Every WorkInfo with the worker tag
        // is handled in turn, and each one overwrites the same panel, so the last one in the list
        // decides what is shown.
        WorkManager.getInstance(getContext())
                .getWorkInfosByTagLiveData(WebgisMultimediaSyncWorker.TAG)
                .observe(this, s -> {
                    for (WorkInfo workInfo : s) {
                        if (WorkInfo.State.RUNNING.equals(workInfo.getState())) {
                            setupOrUpdateMediaSyncProgressView(workInfo);
                        } else if (WorkInfo.State.SUCCEEDED.equals(workInfo.getState())
                                || WorkInfo.State.FAILED.equals(workInfo.getState())
                                || WorkInfo.State.CANCELLED.equals(workInfo.getState())
                        ) {
                            setupFinishedMediaSyncView();
                        } else {
                            // Enqueued or blocked work, or any other non-running state that is not
                            // final, hides the whole panel.
                            mediaSyncProgressProgressView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Reads the worker's progress data, with 0 for missing keys. For example, all_files_counter 10
     * and current_file 3 show the bar at 3 of 10.
     */
    private void setupOrUpdateMediaSyncProgressView(WorkInfo workInfo) {
        showMediaSyncProgress();
        mediaSyncProgressProgress.setMax(workInfo.getProgress().getInt("all_files_counter", 0));
        mediaSyncProgressProgress.setProgress(workInfo.getProgress().getInt("current_file", 0));
    }

    private void setupFinishedMediaSyncView() {
        // Takes the stored result of the last multimedia sync, not the WorkInfo. The panel
        // therefore shows whatever the worker last stored.
        WebgisMultimediaSyncResult result = WebgisMultimediaSyncStatusPersister.getResult(getContext());
        // No result is stored yet when the work ended before the worker saved one.
        if (result == null) {
            mediaSyncProgressProgressView.setVisibility(View.GONE);
            return;
        }
        showMediaSyncResult();
        // resultEndTime is read as epoch milliseconds and shown in the default locale and time
        // zone.
        mediaSyncResultDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(result.resultEndTime)));
        int resultDescriptionId = 0;
        int detailsTextId;
        AlertDialog infoDetailsDialog = null;
        // On success, both remaining counts are passed as 0 and the details button opens an info
        // dialog. CANCELLED and FAILED pass the remaining counts and open a retry dialog instead.
        if (WebgisMultimediaSyncWorkerEndState.SUCCESS.equals(result.endState)) {
            resultDescriptionId = R.string.satmonitor_multimedia_sync_result_details_success;
            String text = WebgisMediaSyncSummaryTextCreator.createText(getActivity(), true, result.endState
                    , result.resultDownloadedNumber, result.resultUploadedNumber, 0, 0);
            detailsTextId = R.string.satmonitor_multimedia_sync_result_details;
            infoDetailsDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(resultDescriptionId)
                    .setMessage(text)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        } else if (WebgisMultimediaSyncWorkerEndState.CANCELLED.equals(result.endState)) {
            resultDescriptionId = R.string.satmonitor_multimedia_sync_result_details_cancelled;
            String text = WebgisMediaSyncSummaryTextCreator.createText(getActivity(), true, result.endState
                    , result.resultDownloadedNumber, result.resultUploadedNumber, result.resultRemainedToDownload, result.resultRemainedToUpload);
            detailsTextId = R.string.satmonitor_multimedia_sync_retry;
            infoDetailsDialog = setupRetryDialog(resultDescriptionId, text);
        } else if (WebgisMultimediaSyncWorkerEndState.FAILED.equals(result.endState)) {
            resultDescriptionId = R.string.satmonitor_multimedia_sync_result_details_failed;
            String text = WebgisMediaSyncSummaryTextCreator.createText(getActivity(), true, result.endState
                    , result.resultDownloadedNumber, result.resultUploadedNumber, result.resultRemainedToDownload, result.resultRemainedToUpload);
            detailsTextId = R.string.satmonitor_multimedia_sync_retry;
            infoDetailsDialog = setupRetryDialog(resultDescriptionId, text);
        } else {
            detailsTextId = 0;
        }
        mediaSyncResultDescription.setText(resultDescriptionId);
        if (detailsTextId != 0) {
            mediaSyncResultDetails.setText(detailsTextId);
        }
        final AlertDialog finalInfoDetailsDialog = infoDetailsDialog;
        // The dialog was built once for this result. The listener is replaced each time a finished
        // state is observed.
        mediaSyncResultDetails.setOnClickListener(v -> finalInfoDetailsDialog.show());
    }

    /**
     * Builds a dialog whose positive button enqueues a new sync run. The title and message come
     * from the caller's result summary.
     */
    private AlertDialog setupRetryDialog(int titleId, String text) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setMessage(text)
                .setPositiveButton(R.string.satmonitor_multimedia_sync_retry, (dialog, which) -> {
                    // Expedited if quota allows; otherwise it runs as normal work instead of being
                    // rejected. The tag lets the observer in
                    // determineVisibilityOfMediaSyncProgress see this run.
                    final OneTimeWorkRequest sendWorkRequest = new OneTimeWorkRequest.Builder(WebgisMultimediaSyncWorker.class)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                            .addTag(WebgisMultimediaSyncWorker.TAG)
                            .build();
                    // KEEP keeps an existing queued or running sync with this name and drops the
                    // new request, so a retry tap cannot start a second run.
                    WorkManager
                            .getInstance(getActivity())
                            .enqueueUniqueWork("WEBGIS_MULTIMEDIA_SYNC", ExistingWorkPolicy.KEEP, sendWorkRequest);
                })
                .create();
    }

    /**
     * Progress and result share one container. This shows the progress rows and hides the result
     * rows; showMediaSyncResult does the reverse.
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

    /**
     * The positive button is disabled here. onResume runs after onStart in the lifecycle and
     * enables it again only once the layer lists are loaded, and the network callbacks also
     * toggle it.
     */
    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog d = (AlertDialog)getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
    }

    protected void loadLayers(boolean isAtSyncBeginning) {
        new LoadLayersAsyncTask(isAtSyncBeginning).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Protected so a subclass can replace the sync button's label or action.
     */
    protected void setPositiveButton(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.satmonitor_sync_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onClickPositive();
            }
        });
    }

    /**
     * Sends only DTOs the user checked that are not marked for deletion. Deletions are gathered
     * from the to-sync and create-in-MLas lists only; conflicted layers are never sent.
     */
    private void onClickPositive() {
        Intent intent = new Intent(getActivity(), WebgisSyncActivity.class);
        Bundle bundle = new Bundle();

        // The casts rely on getSelectedLayersFrom returning an ArrayList, which is Serializable.
        bundle.putSerializable("layers_to_sync_webgis", (Serializable) getSelectedLayersFrom(layersToSync));
        bundle.putSerializable("layers_to_create_in_mlas_from_webgis",
                (Serializable) getSelectedLayersFrom(layersToCreateInMLas));
        bundle.putSerializable("layers_to_create_in_webgis",
                (Serializable) getSelectedLayersFrom(layersToCreateInWebgis));

        List<LayerDTO> layersToDelete = new ArrayList<>();
        layersToDelete.addAll(getLayersToDelete(layersToSync));
        layersToDelete.addAll(getLayersToDelete(layersToCreateInMLas));
        bundle.putSerializable("layers_to_delete_in_webgis", (Serializable) layersToDelete);

        intent.putExtra("BUNDLE", bundle);
        // The dates may be null when no filter is set, in which case the extras are null strings.
        intent.putExtra("date_from", params.getDateFrom());
        intent.putExtra("date_to", params.getDateTo());
        // Started from the host activity, so the result with SYNC_REQUEST_CODE goes to the
        // activity, not to this fragment.
        getActivity().startActivityForResult(intent, WebgisSynchronizator.SYNC_REQUEST_CODE);
    }

    /**
     * A layer marked for deletion is left out even if it is checked. The delete menu sets both
     * flags together, so such a layer would otherwise be sent twice.
     */
    private List<LayerDTO> getSelectedLayersFrom(List<LayerDTO> from) {
        List<LayerDTO> selectedLayers = new ArrayList<>();
        for (LayerDTO layer : from) {
            if (layer.isSelected && !layer.toDelete) {
                selectedLayers.add(layer);
            }
        }
        return selectedLayers;
    }

    private List<LayerDTO> getLayersToDelete(List<LayerDTO> from) {
        List<LayerDTO> layersToDelete = new ArrayList<>();
        for (LayerDTO layer : from) {
            if (layer.toDelete) {
                layersToDelete.add(layer);
            }
        }
        return layersToDelete;
    }

    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog d = (AlertDialog)getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        // Enabled only when all four lists are loaded. After recreation, when the lists are null
        // again, the button stays off until a new response arrives.
        positiveButton.setEnabled(layersToSync != null && layersToCreateInWebgis != null
                && layersToCreateInMLas != null && conflictedLayers != null);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The helper is needed for database access, so any other host fails fast here.
        if (activity instanceof TaxusOrmLiteActivity) {
            this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
        } else {
            throw new IllegalStateException(TAG + " must be attached to TaxusOrmLiteActivity");
        }
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so that callbacks still running see the fragment as gone.
        activity = null;
        super.onDetach();
    }

    public boolean isStoragePermissionGranted(Activity activity) {
        // Before API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {
                Log.v(TAG,"Permission is revoked");
                // Asynchronous. The result goes to the activity's onRequestPermissionsResult with
                // PICKER_REQUEST_STORAGE_PERMISSION, and this call still returns false.
                activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        }
        else {
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    /**
     * Popup for rows in the to-sync list. By position, item 0 is public, 1 is private and 2 is
     * delete, but the click handler matches items by their titles.
     */
    private void openMenuWithDelete(ImageView view, LayerDTO layerDTO) {
        PopupMenu menu = new PopupMenu(requireContext(), view);
        menu.getMenuInflater().inflate(R.menu.menu_satmonitor_dialog_with_delete, menu.getMenu());
        if ("A".equals(layerDTO.accessCd)) {
            menu.getMenu().getItem(0).setChecked(true);
        } else {
            menu.getMenu().getItem(1).setChecked(true);
        }
        menu.getMenu().getItem(2).setChecked(layerDTO.toDelete);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (getString(R.string.satmonitor_delete).equals(item.getTitle())) {
                    // item.isChecked() still holds the state before this click, so negating it
                    // gives the new state. Deleting also selects the layer; undoing deletion also
                    // deselects it.
                    layerDTO.toDelete = !item.isChecked();
                    layerDTO.isSelected = !item.isChecked();
                }
                if (getString(R.string.satmonitor_public).equals(item.getTitle())) {
                    layerDTO.accessCd = "A";
                }
                if (getString(R.string.satmonitor_private).equals(item.getTitle())) {
                    layerDTO.accessCd = "O";
                }
                // Posted so the rebind, including the strike-through for deleted layers, happens
                // after the popup has handled the click.
                layersToSyncRecycleView.post(new Runnable() {
                    @Override
                    public void run() {
                        layersToSyncRecycleView.getAdapter().notifyDataSetChanged();
                    }
                });
                // Toggles the check mark by hand. The same handler flips public and private this
                // way, so their marks are not kept exclusive here.
                item.setChecked(!item.isChecked());
                return false;
            }
        });
        menu.show();
    }

    /**
     * Same as openMenuWithDelete without the delete item. It refreshes the create-in-Webgis list
     * instead of the to-sync list.
     */
    private void openMenu(ImageView view, LayerDTO layerDTO) {
        PopupMenu menu = new PopupMenu(requireContext(), view);
        menu.getMenuInflater().inflate(R.menu.menu_satmonitor_dialog, menu.getMenu());
        if ("A".equals(layerDTO.accessCd)) {
            menu.getMenu().getItem(0).setChecked(true);
        } else {
            menu.getMenu().getItem(1).setChecked(true);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (getString(R.string.satmonitor_public).equals(item.getTitle())) {
                    layerDTO.accessCd = "A";
                }
                if (getString(R.string.satmonitor_private).equals(item.getTitle())) {
                    layerDTO.accessCd = "O";
                }
                layersToCreateInWebgisRecycleView.post(new Runnable() {
                    @Override
                    public void run() {
                        layersToCreateInWebgisRecycleView.getAdapter().notifyDataSetChanged();
                    }
                });
                item.setChecked(!item.isChecked());
                return false;
            }
        });
        menu.show();
    }

    /**
     * Compares ignoring case against six fixed file names. fromJSONToObject gives these layers
     * access code "M" instead of "A".
     */
    private boolean isItDefaultMLasLayer(String layerFile) {
        return "punkty".equalsIgnoreCase(layerFile) || "linie".equalsIgnoreCase(layerFile) || "pnsw".equalsIgnoreCase(layerFile) || "zreby".equalsIgnoreCase(layerFile) || "poligony".equalsIgnoreCase(layerFile) || "odnowienia".equalsIgnoreCase(layerFile);
    }

    /**
     * For each DTO, finds the local vector layer whose data_table_name equals layerFile. It then
     * adds up the observation UUIDs across all monitorings linked to that layer.
     */
    private void addMonitoringCountData(List<LayerDTO> layers) {
        // Runs on the network callback thread, which may outlive the fragment.
        if (activity == null) return;
        try {
            Dao<LayerVector, Integer> layerDao = activity.getHelper().getDaoFor(LayerVector.class);
            for (int i = 0; i < layers.size(); i++) {
                LayerVector layer = layerDao.queryBuilder()
                                        .where()
                                        .eq("data_table_name", layers.get(i).layerFile)
                                        .queryForFirst();

                int monitoringCount = 0;
                if (layer.getMonitorings() != null) {
                    for (LayerVectorMonit vectorMonit : layer.getMonitorings()) {
                        monitoringCount += AMLDatabase.getInstance().getObservationUuids(
                                layer.getDataTableName(),
                                vectorMonit.getMonitTableName(),
                                vectorMonit.getLocalColumn(),
                                vectorMonit.getReferenceId()).size();
                    }
                }
                layers.get(i).monitoringsToSendCount = monitoringCount;
            }
        } catch (SQLException e) {
            Log.e(TAG, "Could not get the count of monitorings to send");
            e.printStackTrace();
        }
    }

    private class LoadLayersAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * True for the first load, where each layer uses its own stored last-sync time up to now.
         * False after the filter is cleared, where the shared date filter is used.
         */
        private final boolean fromLastSync;

        public LoadLayersAsyncTask(boolean fromLastSync) {
            this.fromLastSync = fromLastSync;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // true allows one retry after refreshing an expired login token.
            sendLoadLayersRequest(true);
            return null;
        }

        /**
         * Builds {"layers":[...]} with one entry per local measurement layer. Each entry lists its
         * column names, types and lengths, so the server can compare it against its own layers.
         */
        private String prepareJSONRequest(List<Layer> layers) throws JSONException {
            JSONObject body = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (Layer layer : layers) {
                JSONObject layerInJson = new JSONObject();
                layerInJson.put("layerName", layer.getName());
                layerInJson.put("layerFile", ((LayerVector) layer.getData()).getDataTableName());
                // Every local layer is described as private, with creator sent as the string
                // "true".
                layerInJson.put("accessCd", "O");
                layerInJson.put("creator", "true");
                if (fromLastSync) {
                    // syncTo is the current time in millisecond ISO-like form without a zone.
                    // syncFrom is the layer's stored last-sync time, looked up by its table name.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                    String dateTo = df.format(new Date());
                    String syncFrom = WebgisPersister.getSyncDateTimeForLayer(((LayerVector) layer.getData()).getDataTableName(), requireContext());
                    layerInJson.put("syncFrom", syncFrom);
                    layerInJson.put("syncTo", dateTo);
                } else {
                    layerInJson.put("syncFrom", params.getDateFrom());
                    layerInJson.put("syncTo", params.getDateTo());
                }
                // "pomiary" only for layers whose survey write mode is READ_WRITE; all others are
                // "namiary". The adapter later appends " (n)" to names of layers that are not
                // "pomiary".
                layerInJson.put("measureGroup", "READ_WRITE".equals(((LayerVector) layer.getData()).getSurveyWriteMode().name()) ? "pomiary" : "namiary");

                JSONArray attributes = new JSONArray();
                for (LayerVectorAttribute attribute : ((LayerVector)layer.getData()).getAttributes()) {
                    JSONObject attributeObj = new JSONObject();
                    attributeObj.put("fieldName", attribute.getColumnName());
                    attributeObj.put("fieldType", attribute.getType());
                    attributeObj.put("fieldLength", attribute.getLength());
                    attributes.put(attributeObj);
                }
                layerInJson.put("attributes", attributes);

                jsonArray.put(layerInJson);
            }
            body.put("layers", jsonArray);
            return body.toString();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The spinner is hidden in every case. Any null list means the request failed or its
            // response could not be parsed, so only the error text is shown.
            loadingProgressBar.setVisibility(View.GONE);
            if (layersToSync == null || layersToCreateInWebgis == null || layersToCreateInMLas == null || conflictedLayers == null) {
                connectionError.setVisibility(View.VISIBLE);
                return;
            }
            if (!layersToSync.isEmpty()) {
                layersToSyncView.setVisibility(View.VISIBLE);
                // The flags are isConflicted, showAccessCd and showToDelete. To-sync rows get both
                // menu options, create-in-Webgis rows get access only, and the create-in-MLas and
                // conflicted rows get no menu.
                RecycleViewAdapter adapter = new RecycleViewAdapter(false, true, true);
                layersToSyncRecycleView.setAdapter(adapter);
                adapter.setData(layersToSync);
            }
            // This list is always set to an empty list in onSuccess, so the section stays hidden.
            if (!layersToCreateInWebgis.isEmpty()) {
                layersToCreateInWebgisView.setVisibility(View.VISIBLE);
                RecycleViewAdapter adapter = new RecycleViewAdapter(false, true, false);
                layersToCreateInWebgisRecycleView.setAdapter(adapter);
                adapter.setData(layersToCreateInWebgis);
            }
            if (!layersToCreateInMLas.isEmpty()) {
                layersToCreateInMLasView.setVisibility(View.VISIBLE);
                RecycleViewAdapter adapter = new RecycleViewAdapter(false, false, false);
                layersToCreateInMLasRecycleView.setAdapter(adapter);
                adapter.setData(layersToCreateInMLas);
            }
            if (!conflictedLayers.isEmpty()) {
                conflictedLayersView.setVisibility(View.VISIBLE);
                RecycleViewAdapter adapter = new RecycleViewAdapter(true, false, false);
                conflictedLayersRecycleView.setAdapter(adapter);
                adapter.setData(conflictedLayers);
            }
        }

        /**
         * Maps the server's layer entries to DTOs and counts the local geometries to send.
         * useLocalCount counts all of them; otherwise the count is limited to the last-sync window
         * or to the date filter.
         */
        private List<LayerDTO> fromJSONToObject(JSONArray layersToSyncJson, boolean useLocalCount, boolean preset) throws JSONException{
            List<LayerDTO> layers = new ArrayList<>();
            for (int i = 0; i < layersToSyncJson.length(); i++) {
                LayerDTO layer = new LayerDTO();
                JSONObject source = layersToSyncJson.getJSONObject(i);
                layer.layerName = source.getString("layerName");
                layer.layerFile = source.getString("layerFile");
                layer.accessCd = isItDefaultMLasLayer(layer.layerFile) ? "M" : "A";
                layer.isCreator = source.getBoolean("creator");
                layer.measureGroup = source.getString("measureGroup");
                // A missing or null vectorsToDownload becomes 0. A null layerCRS stays null, which
                // means the row never checks the CRS.
                layer.vectorsToDownload = source.isNull("vectorsToDownload") ? 0 : source.getInt("vectorsToDownload");
                layer.layerCRS = source.isNull("layerCRS") ? null : source.getInt("layerCRS");
                if (useLocalCount) {
                    // All callers pass false, so this unfiltered branch is not reached from the
                    // calls shown.
                    layer.vectorsToSend = AMLDatabase.getInstance().getNumberOfGeometries(layer.layerFile);
                } else if (fromLastSync) {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                    String dateTo = df.format(new Date());
                    String syncFrom = WebgisPersister.getSyncDateTimeForLayer(layer.layerFile, requireContext());
                    ExportFilterParameters layerFilterSettings = new ExportFilterParameters(syncFrom, dateTo);
                    layer.vectorsToSend = AMLDatabase.getInstance().getNumberOfGeometries(layer.layerFile, layerFilterSettings);
                    // Kept on the DTO so that the sync can use the same start time that was
                    // counted here.
                    layer.syncFrom = syncFrom;
                } else {
                    // Without either date, null is passed instead of an empty filter.
                    layer.vectorsToSend = AMLDatabase.getInstance().getNumberOfGeometries(layer.layerFile,
                            !(params.getDateFrom() == null && params.getDateTo() == null) ? new ExportFilterParameters(params.getDateFrom(), params.getDateTo()) : null);
                }
                // Only for the to-sync list: a layer is pre-checked when it has something to send
                // or download. For example, 0 to download and 5 to send makes it checked.
                if (preset && (layer.vectorsToDownload != 0 || layer.vectorsToSend != 0)) {
                    layer.isSelected = true;
                }
                JSONArray attributesArray = source.getJSONArray("attributes");
                List<AttributeDTO> attributeList = new ArrayList<>();
                for (int j = 0; j < attributesArray.length(); j++) {
                    JSONObject attributeJSON = attributesArray.getJSONObject(j);
                    AttributeDTO attribute = new AttributeDTO();
                    attribute.fieldName = attributeJSON.getString("fieldName");
                    attribute.fieldType = attributeJSON.getString("fieldType");
                    // The length may arrive as JSON null or as the text "null"; both become 0.
                    attribute.fieldLength = attributeJSON.isNull("fieldLength") || attributeJSON.getString("fieldLength").equals("null") ? 0 : attributeJSON.getInt("fieldLength");
                    attributeList.add(attribute);
                }
                layer.attribute = attributeList;
                layers.add(layer);
            }
            return layers;
        }

        private void sendLoadLayersRequest(boolean retryLoginOnTokenExpired) {
            try {
                // The token is read again on each call, so the retry after a login refresh sends
                // the new one.
                client.addHeader("Authorization", "Bearer " + WebgisPersister.getToken(getActivity()));
                client.setConnectTimeout(60000);
                List<Layer> layers = QueryHelper.getMeasurementLayersWithData(activity.getHelper());
                String jsonBody = prepareJSONRequest(layers);
                HttpEntity se = new StringEntity(jsonBody, "UTF-8");
                String url = WebgisPersister.getServiceUrl(getActivity()) + getString(R.string.webgis_url_status);

                // Blocks this background thread until a handler below has finished. UI changes
                // inside the handlers therefore go through runOnUiThread or post.
                client.post(activity, url, se, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // The dialog was dismissed while the request ran; the fragment is detached.
                        if (activity == null) {
                            return;
                        }
                        String responseString = new String(response);
                        try {
                            JSONObject layersJson = new JSONObject(responseString);
                            JSONArray layersToSyncJson = layersJson.getJSONArray("layersToSync");
                            // Despite the local name, this is the server's layersToCreateInMLas
                            // array, and it fills layersToCreateInMLas.
                            JSONArray layersToCreateInWebgisJson = layersJson.getJSONArray("layersToCreateInMLas");
                            JSONArray conflictedLayersJson = layersJson.getJSONArray("conflictedLayers");
                            isDataAdmin = layersJson.getBoolean("isDataAdmin");

                            // The lists are assigned before onPostExecute runs, because post()
                            // blocks until this handler returns.
                            layersToSync = fromJSONToObject(layersToSyncJson, false, true);
                            addMonitoringCountData(layersToSync);
                            // Always empty; no array from the response fills this list.
                            layersToCreateInWebgis = new ArrayList<>();
                            layersToCreateInMLas = fromJSONToObject(layersToCreateInWebgisJson, false, false);
                            conflictedLayers = fromJSONToObject(conflictedLayersJson, false, false);
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final AlertDialog d = (AlertDialog) getDialog();
                                        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
                                        positiveButton.setEnabled(true);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Log.w(TAG, "------=================== BEGIN =======================----------");
                        Log.w(TAG, "statusCode: " + statusCode);
                        if (responseBody != null && responseBody.length > 0) {
                            Log.w(TAG, "responseBody: " + new String(responseBody));
                        }
                        Log.w(TAG, "------=================== END =======================----------");

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final AlertDialog d = (AlertDialog) getDialog();
                                    Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
                                    positiveButton.setEnabled(false);
                                }
                            });
                        }
                        // On the first 401, the login is refreshed and the request sent again with
                        // retries disabled, so a second 401 shows the credentials message instead
                        // of looping.
                        if (statusCode == 401) {
                            //first try with expired token, refreshing
                            if (!retryLoginOnTokenExpired) {
                                connectionError.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectionError.setText(R.string.wrong_username_or_password);
                                    }
                                });
                                return;
                            } else {
                                WebgisSynchronizatorHelper.refreshLoginToWebgis(requireContext());
                                sendLoadLayersRequest(false);
                            }
                        }

                        connectionError.post(new Runnable() {
                            @Override
                            public void run() {
                                String responseString = (responseBody != null && responseBody.length > 0) ? new String(responseBody) : "";
                                // A 403 changes the text only for the two license bodies, matched
                                // ignoring case. For any other 403 the current text stays.
                                if (statusCode == 403) {
                                    if ("LICENSE_EXPIRED".equalsIgnoreCase(responseString)) {
                                        connectionError.setText(R.string.licence_is_expired);
                                    } else if ("LICENSE_NOT_FOUND".equalsIgnoreCase(responseString)) {
                                        connectionError.setText(R.string.no_licence);
                                    }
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
        }
    }

    /**
     * One adapter per section. The constructor flags select the row layout and which popup, if
     * any, a row's menu icon opens.
     */
    class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewAdapter.ViewHolder> {

        private List<LayerDTO> data = new ArrayList<>();
        private boolean isConflicted;
        private boolean showAccessCd;
        private boolean showToDelete;

        public RecycleViewAdapter(boolean isConflicted, boolean showAccessCd, boolean showToDelete) {
            this.isConflicted = isConflicted;
            this.showAccessCd = showAccessCd;
            this.showToDelete = showToDelete;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Keeps the caller's list itself, so the popups' changes to its DTOs show up on the next
         * rebind.
         */
        public void setData(List<LayerDTO> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(isConflicted ? R.layout.satmonitor_sync_filter_row_conflicted : R.layout.satmonitor_sync_filter_row, parent, false);
            return new ViewHolder(itemView, showAccessCd, showToDelete);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(data.get(position));
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private final boolean showAccessCd;
            private final boolean showToDelete;

            public ViewHolder(View view, boolean showAccessCd, boolean showToDelete) {
                super(view);
                this.showAccessCd = showAccessCd;
                this.showToDelete = showToDelete;
            }

            public void bind(LayerDTO layerDTO) {
                ImageView menu = itemView.findViewById(R.id.menu_image);
                // The icon is shown only to data admins, only on layers they created, and only in
                // sections with a menu. INVISIBLE keeps the row layout aligned.
                menu.setVisibility((isDataAdmin && layerDTO.isCreator && (showToDelete || showAccessCd)) ? View.VISIBLE : View.INVISIBLE);
                menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showAccessCd && showToDelete) {
                            openMenuWithDelete(menu, layerDTO);
                        } else if (showAccessCd) {
                            openMenu(menu, layerDTO);
                        }
                    }
                });
                // The access code label is always hidden; the code shows only through the popup's
                // check marks.
                itemView.findViewById(R.id.layer_access_cd).setVisibility(View.GONE);
                ((TextView) itemView.findViewById(R.id.vectors_to_send)).setText(layerDTO.vectorsToSend == 0 ? "" : String.valueOf(layerDTO.vectorsToSend));
                ((TextView) itemView.findViewById(R.id.monitorings_to_send)).setText(layerDTO.monitoringsToSendCount == 0 ? "" : "" + layerDTO.monitoringsToSendCount);
                ((TextView) itemView.findViewById(R.id.vectors_to_download)).setText(layerDTO.vectorsToDownload == 0 ? "" : String.valueOf(layerDTO.vectorsToDownload));
                String layerName = layerDTO.layerName;
                layerName += !layerDTO.measureGroup.equals("pomiary") ? " (n)" : "";
                // Compared with the current project's CRS. For example, a project in 2180 and a
                // layer in 4326 shows "Name (EPSG: 4326)".
                int currentCrs = AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName());
                if (layerDTO.layerCRS != null && currentCrs != layerDTO.layerCRS)
                {
                    layerName += " (EPSG: " + layerDTO.layerCRS + ")";
                }
                CheckBox checkBox = itemView.findViewById(R.id.layer_name);
                // Sets the paint flags as a whole, so a recycled row loses an earlier
                // strike-through.
                if (layerDTO.toDelete) {
                    checkBox.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    checkBox.setPaintFlags(Paint.LINEAR_TEXT_FLAG);
                }

                // A layer in another CRS is unchecked on every bind and cannot be checked. It is
                // therefore never sent, even if the server response pre-selected it.
                if (layerDTO.layerCRS != null && currentCrs != layerDTO.layerCRS)
                {
                    layerDTO.isSelected = false;
                    checkBox.setEnabled(false);
                }
                else
                {
                    checkBox.setEnabled(true);
                }

                checkBox.setText(layerName);
                // The listener is replaced before setChecked, so the next call writes into this
                // row's DTO and not into the DTO the recycled view showed before.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        layerDTO.isSelected = isChecked;
                    }
                });
                checkBox.setChecked(layerDTO.isSelected);
            }
        }
    }
}
