/*
 * Shows a grid of multimedia files (photos, movies or voice records) attached to one attribute of
 * one survey object, and lets the user add files by capturing or picking them, or remove them with
 * a long press. On first start the state comes from the launching intent: file names are loaded
 * from MultimediaStorage, minus those the SurveyMultimediaRemover already marks as removed. After
 * recreation the state comes from the saved Bundle instead. Adding a file first sets
 * multimediaRequest; onActivityResult then either adds a captured file directly or hands the URI
 * to a MultimediaCopyTask, which reports back through onFinishMultimediaCopyTask. Every addition
 * and removal is recorded in the remover, whose state goes back to the caller on back press.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.PersistedFileUriDuringPermissionRequestHandler;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.multimedia.MultimediaType;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;

/**
 * Acts as listener for the copy task, the grid clicks and the add dialog. It also holds the picked
 * file URI while a file-access permission request is pending.
 */
public class AttributeMultimediaActivity extends AppCompatActivity implements MultimediaCopyTask.MultimediaCopyListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AddMultimediaDialog.AddMultimediaDialogListener,
        PersistedFileUriDuringPermissionRequestHandler {

    /**
     * Keys shared by the launching intent extras, the saved instance state and the returned
     * result.
     */
    public static final String MULTIMEDIA_ATTR_NAME = "multimediaAttrName";
    public static final String MULTIMEDIA_ATTR_DESCRIPTION = "multimediaAttrDescription";
    public static final String MULTIMEDIA_TABLE_NAME = "tableName";
    public static final String MULTIMEDIA_REQUEST = "multimediaRequest";
    public static final String MULTIMEDIA_OBJECT_UUID = "multimediaObjectUuid";
    public static final String MULTIMEDIA_TYPE = "multimediaType";
    public static final int MULTIMEDIA_REQ = 1;

    /**
     * Bundle keys used only inside this activity's saved state.
     */
    private static final String MULTIMEDIA_ITEMS_KEY = "multimediaItemsKey";
    private static final String PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY = "persisted_file_uri_during_permission_request_key";

    /**
     * Kept across configuration changes through onRetainCustomNonConfigurationInstance, so a copy
     * that is still running reports to the recreated activity.
     */
    private MultimediaCopyTask multimediaCopyTask = null;
    /**
     * When true, the add menu is hidden and long presses do not offer removal.
     */
    private boolean readOnlyMode;
    private String tableName;
    /**
     * Set whenever a file is added or removed, and returned to the caller under
     * "saveSurveyAttributesModifiedKey".
     */
    private boolean attributesModified;
    private String uuid;
    private String attributeName;
    /**
     * Names of the files shown in the grid, relative to the survey multimedia directory for
     * tableName, attributeName and uuid.
     */
    private ArrayList<String> multimediaItems;
    private GridView thumbnailsGrid;
    private TextView noItemsView;
    private ThumbnailsGridAdapter thumbnailsAdapter;
    /**
     * Records added and removed files per table, attribute and uuid. Its state travels in both
     * directions: in from the intent extras and out through the result intent.
     */
    private SurveyMultimediaRemover multimediaRemover;
    private MultimediaType multimediaType;
    /**
     * The pending add operation: the output URI and the attribute column. It is set before capture
     * or pick, read when the result arrives, and cleared when a copy finishes.
     */
    private MultimediaObjectRequest multimediaRequest;
    /**
     * A picked URI kept while the file-access permission is requested; it is saved in the instance
     * state so it survives recreation.
     */
    private Uri persistedFileUriDuringPermissionRequest = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Replaces the base context with the one LocaleManager returns before it is attached, so
        // resources are resolved from that context.
        newBase = LocaleManager.updateResources(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_attribute_multimedia);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts empty; on restore it is replaced by the saved list, on first start it is filled
        // from storage.
        multimediaItems = new ArrayList<>();

        thumbnailsGrid = findViewById(R.id.attribute_multimedia_grid);
        noItemsView = findViewById(R.id.attribute_multimedia_no_items_view);

        multimediaRemover = new SurveyMultimediaRemover();
        // A non-null saved state means recreation, so the intent extras are not read again and the
        // file list is not reloaded from storage.
        if (savedInstanceState != null) {
            attributesModified = savedInstanceState.getBoolean("saveSurveyAttributesModifiedKey", false);
            readOnlyMode = savedInstanceState.getBoolean("saveSurveyReadOnlyMode", false);
            multimediaItems = savedInstanceState.getStringArrayList(MULTIMEDIA_ITEMS_KEY);
            multimediaType = (MultimediaType) savedInstanceState.getSerializable(MULTIMEDIA_TYPE);
            setTitle(savedInstanceState.getString(MULTIMEDIA_ATTR_DESCRIPTION));
            attributeName = savedInstanceState.getString(MULTIMEDIA_ATTR_NAME);
            tableName = savedInstanceState.getString(MULTIMEDIA_TABLE_NAME);
            uuid = savedInstanceState.getString(MULTIMEDIA_OBJECT_UUID);
            if (savedInstanceState.containsKey(MULTIMEDIA_REQUEST)) {
                multimediaRequest = (MultimediaObjectRequest) savedInstanceState.getParcelable(MULTIMEDIA_REQUEST);
            }
            multimediaRemover.onRestoreState(savedInstanceState);
        } else {
            // First start: the remover state is restored from the extras first, because the
            // removal filter below depends on it.
            Bundle extras = getIntent().getExtras();
            multimediaRemover.onRestoreState(extras);
            attributesModified = extras.getBoolean("saveSurveyAttributesModifiedKey", false);
            readOnlyMode = extras.getBoolean("saveSurveyReadOnlyMode", false);
            attributeName = extras.getString(MULTIMEDIA_ATTR_NAME);
            tableName = extras.getString(MULTIMEDIA_TABLE_NAME);
            uuid = extras.getString(MULTIMEDIA_OBJECT_UUID);

            // Loads the names of files already stored for this survey object and attribute.
            multimediaItems.addAll(MultimediaStorage.getInstance().loadFileNamesFromStorageForSurvey(tableName, attributeName, uuid));
            // Hides files marked as removed, for example a.jpg and b.jpg in storage with b.jpg
            // marked removed shows only a.jpg.
            multimediaItems.removeAll(multimediaRemover.getRemovedFilesForAttribute(attributeName));
            multimediaType = (MultimediaType) extras.getSerializable(MULTIMEDIA_TYPE);
            setTitle(extras.getString(MULTIMEDIA_ATTR_DESCRIPTION));
        }

        // Read separately from the block above because the key is present only when a URI was
        // pending at save time.
        if (savedInstanceState != null && savedInstanceState.containsKey(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY)) {
            persistedFileUriDuringPermissionRequest = savedInstanceState.getParcelable(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY);
        }

        // The adapter resolves thumbnails against this directory, so the names in multimediaItems
        // must be plain file names inside it.
        File multimediaDirForSurvey = MultimediaStorage.getInstance().getMultimediaDirForSurvey(tableName, attributeName, uuid);
        thumbnailsAdapter = new ThumbnailsGridAdapter(this, multimediaDirForSurvey, multimediaType);
        thumbnailsGrid.setAdapter(thumbnailsAdapter);
        thumbnailsGrid.setOnItemClickListener(this);
        thumbnailsGrid.setOnItemLongClickListener(this);

        // A task retained from the previous instance is re-pointed at this activity, so its
        // completion callback reaches live views.
        Object lastCustomNonConfigurationInstance = getLastCustomNonConfigurationInstance();
        if (lastCustomNonConfigurationInstance != null) {
            multimediaCopyTask = (MultimediaCopyTask) lastCustomNonConfigurationInstance;
            multimediaCopyTask.setActivity(this);
        }

        // Sets grid and empty-view visibility and gives the adapter the current list.
        refreshThumbnails();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The result carries the attribute name, the modified flag and the remover's added and
        // removed records.
        Intent returnIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putString(MULTIMEDIA_ATTR_NAME, attributeName);
        extras.putBoolean("saveSurveyAttributesModifiedKey", attributesModified);
        multimediaRemover.onSaveInstanceState(extras);
        returnIntent.putExtras(extras);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns null when no copy was started, so onCreate then finds nothing to reattach.
        return multimediaCopyTask;
    }

    public void showMultimediaDialog() {
        AddMultimediaDialog addMultimediaDialog = new AddMultimediaDialog();
        Bundle dialogData = new Bundle();
        // Passes the media type to the dialog; the choice between new and existing comes back
        // through onPickNewOrExisting.
        dialogData.putSerializable(MULTIMEDIA_TYPE, multimediaType);
        addMultimediaDialog.setArguments(dialogData);
        getSupportFragmentManager().beginTransaction().add(addMultimediaDialog, AddMultimediaDialog.TAG).commit();
    }

    private void createNew() {
        // Returns the URI that the capture or pick result is later matched against; its last path
        // segment becomes the stored file name for captures.
        Uri multimediaOutputUri = MultimediaHelper.createNewMultimedia(this, tableName, attributeName, uuid, multimediaType);
        // Must be set before the result arrives: every result branch below requires a non-null
        // multimediaRequest.
        multimediaRequest = new MultimediaObjectRequest(multimediaOutputUri, attributeName);
    }

    private void addExisting() {
        Uri multimediaOutputUri = MultimediaHelper.addExistingMultimedia(this, tableName, attributeName, uuid, multimediaType);
        multimediaRequest = new MultimediaObjectRequest(multimediaOutputUri, attributeName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A voice recording comes with a content URI in the data, which is copied into the survey directory
        // on a background task.
        if (requestCode == MultimediaHelper.CAPTURE_VOICE_ACTIVITY_REQUEST_CODE && data != null
                && data.getData() != null) {
            // A voice result without data matches none of the branches in this method and is
            // ignored without a toast.
            if (RESULT_OK == resultCode && multimediaRequest != null) {
                startMultimediaCopyTask(requestCode, data.getData());
            } else {
                MultimediaHelper.showToastOnResultFailed(this, requestCode);
            }
        } else if (requestCode == MultimediaHelper.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE || requestCode == MultimediaHelper.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (RESULT_OK == resultCode && multimediaRequest != null) {
                // Captures are written straight to the output URI, so no copy is needed; the file
                // name is the URI's last path segment inside the survey directory.
                File multimediaFile = new File(MultimediaStorage.getInstance().getMultimediaDirForSurvey(tableName,
                        multimediaRequest.multimediaColumn, uuid), multimediaRequest.multimediaRequestUri.getLastPathSegment());
                if (!multimediaItems.add(multimediaFile.getName())) {
                    MultimediaHelper.showToastOnResultFailed(this, MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE);
                }
                refreshThumbnails();
                attributesModified = true;
                // Records the capture as added, so the caller can tell new files from ones that
                // already existed.
                multimediaRemover.addAddedFile(tableName, multimediaRequest.multimediaColumn, uuid, multimediaRequest.multimediaRequestUri.getLastPathSegment());
            } else {
                MultimediaHelper.showToastOnResultFailed(this, requestCode);
            }
        } else if (requestCode == MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE || requestCode == MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE
                || requestCode == MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE) {
            // Picks need the data URI of the chosen file, so a missing URI is treated as a
            // failure.
            if (RESULT_OK == resultCode && multimediaRequest != null &&
                    data != null && data.getData() != null) {
                // When this returns false, the copy is not started here;
                // onRequestPermissionsResult starts it later from the URI held through
                // persistFileUri.
                if (FilePickerHelper.checkFileAccessPermissionAndAskForItIfRequired(this, data.getData(), requestCode)) {
                    startMultimediaCopyTask(requestCode, data.getData());
                }
            } else {
                MultimediaHelper.showToastOnResultFailed(this, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only pick request codes are handled. The requests made with code 100 in
        // onPickNewOrExisting fall through without action.
        if (requestCode == MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE || requestCode == MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE
                || requestCode == MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE) {
            // A single denied permission aborts with a toast and leaves the persisted URI in
            // place; an empty grantResults array passes the loop.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(AttributeMultimediaActivity.this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Resumes the copy deferred in onActivityResult, then drops the held URI so it is not
            // reused.
            startMultimediaCopyTask(requestCode, getPersistedFileUri());
            clearPersistedFileUri();
        }
    }

    /**
     * Relies on multimediaRequest being non-null; the task copies the source URI into the
     * directory for the request's column and reports through onFinishMultimediaCopyTask.
     */
    private void startMultimediaCopyTask(int requestCode, Uri sourceFileUri) {
        File destinationDir = MultimediaStorage.getInstance().getMultimediaDirForSurvey(tableName,
                multimediaRequest.multimediaColumn, uuid);
        multimediaCopyTask = new MultimediaCopyTask(this, destinationDir, requestCode, multimediaRequest.multimediaRequestUri);
        multimediaCopyTask.execute(sourceFileUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_multimedia_menu, menu);
        // Returning false keeps the options menu from being displayed, so in read-only mode the
        // add action is never offered.
        return !readOnlyMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.action_add_multimedia) {
            showMultimediaDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshThumbnails() {
        // An empty list swaps the grid for the "no items" view.
        if (multimediaItems.size() == 0) {
            thumbnailsGrid.setVisibility(View.GONE);
            noItemsView.setVisibility(View.VISIBLE);
        } else {
            thumbnailsGrid.setVisibility(View.VISIBLE);
            noItemsView.setVisibility(View.GONE);
        }
        // The adapter is updated even when the list is empty, so it never keeps stale thumbnails.
        thumbnailsAdapter.updateFiles(multimediaItems);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(MULTIMEDIA_ITEMS_KEY, multimediaItems);
        outState.putSerializable(MULTIMEDIA_TYPE, multimediaType);
        outState.putString(MULTIMEDIA_TABLE_NAME, tableName);
        outState.putString(MULTIMEDIA_OBJECT_UUID, uuid);
        outState.putString(MULTIMEDIA_ATTR_NAME, attributeName);
        // The title holds the attribute description, so it is saved and later restored as
        // MULTIMEDIA_ATTR_DESCRIPTION.
        outState.putString(MULTIMEDIA_ATTR_DESCRIPTION, getTitle().toString());
        outState.putBoolean("saveSurveyAttributesModifiedKey", attributesModified);
        outState.putBoolean("saveSurveyReadOnlyMode", readOnlyMode);

        // Saving the pending request lets a capture or pick result that arrives after recreation
        // still be handled.
        if (multimediaRequest != null) {
            outState.putParcelable(MULTIMEDIA_REQUEST, multimediaRequest);
        }
        if (persistedFileUriDuringPermissionRequest != null) {
            outState.putParcelable(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY, persistedFileUriDuringPermissionRequest);
        }
        // The remover writes its added and removed records into the same Bundle that onCreate
        // restores them from.
        multimediaRemover.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFinishMultimediaCopyTask(@Nullable Integer failureMessageId, @Nullable String newFileName, int multimediaStringId) {
        // A failure message and a file name are handled independently, so one callback can show a
        // toast and still add a file.
        if (failureMessageId != null) {
            MultimediaHelper.showToastOnResultFailed(this, failureMessageId);
        }
        // A null name means nothing to add, while an empty name is reported as a failure using
        // multimediaStringId.
        if (newFileName != null) {
            if (StringUtils.isNullOrEmpty(newFileName)) {
                MultimediaHelper.showToastOnResultFailed(this, multimediaStringId);
            } else {
                if (!multimediaItems.add(newFileName)) {
                    MultimediaHelper.showToastOnResultFailed(this, MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE);
                } else {
                    // Uses multimediaRequest, which is still set here because it is cleared only
                    // at the end of this callback.
                    multimediaRemover.addAddedFile(tableName, multimediaRequest.multimediaColumn, uuid, newFileName);
                    attributesModified = true;
                }
            }
        }
        refreshThumbnails();
        // Clearing the request ends the operation, so a later result without a new request is
        // reported as failed.
        multimediaRequest = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Resolves the tapped file using attributeName; createNew and addExisting set the request
        // column to the same value, so copied files land in this directory.
        File multimediaDir = MultimediaStorage.getInstance().getMultimediaDirForSurvey(tableName, attributeName, uuid);
        File multimediaFile = new File(multimediaDir, multimediaItems.get(position));
        MultimediaHelper.openFullItem(this, multimediaFile, multimediaType);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed, so read-only mode offers no removal.
        if (readOnlyMode) {
            return false;
        }
        showDialogOnItem(tableName, attributeName, uuid, multimediaItems.get(position));
        return true;
    }

    private void showConfirmationDialog(final String tableName, final String attributeName, final String uuid, final String fileName) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String confirmationMsg;
        // Chooses the confirmation text by media type; any other type gets the generic remove
        // text.
        switch (multimediaType) {
            case PHOTO:
                confirmationMsg = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_photo_confirm);
                break;
            case MOVIE:
                confirmationMsg = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_movie_confirm);
                break;
            case RECORD:
                confirmationMsg = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_record_confirm);
                break;
            default:
                confirmationMsg = getString(R.string.gps_measurment_save_layer_multimedia_tab_remove_item);
                break;
        }
        builder.setMessage(confirmationMsg)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Removal only updates the list and the remover records; the file stays in
                        // storage.
                        multimediaItems.remove(fileName);
                        multimediaRemover.addRemovedFile(tableName, attributeName, uuid, fileName);
                        // Calls the adapter directly instead of refreshThumbnails, so the grid and
                        // empty-view visibility are not updated here.
                        thumbnailsAdapter.updateFiles(multimediaItems);
                        attributesModified = true;
                    }
                }).setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    protected void showDialogOnItem(final String tableName, final String attributeName, final String uuid, final String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<ActionItem> actionItems = new ArrayList<>();
        actionItems.add(new ActionItem(R.drawable.ic_delete_grey, R.string.gps_measurment_save_layer_multimedia_tab_remove_item));
        // The only action is removal, so any selected row opens the confirmation dialog.
        builder.setAdapter(new ActionItemAdapter(this, actionItems, R.dimen.button_size_forced_small, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showConfirmationDialog(tableName, attributeName, uuid, fileName);
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }

    @Override
    public void onPickNewOrExisting(MultimediaType multimediaType, String tableName, boolean pickNew) {
        // Camera permission is requested only for capturing non-record media; storage permissions
        // are checked in every case.
        String[] requiredPermissions = determineRequiredPermissions(multimediaType, pickNew);
        // While a permission is missing, the request is sent with code 100 and neither capture nor
        // pick is started in this call.
        if (requiredPermissions != null && requiredPermissions.length > 0) {
            ActivityCompat.requestPermissions(this, requiredPermissions, 100);
        } else {
            // All permissions held: pickNew selects capture, otherwise an existing file is picked,
            // and both set multimediaRequest.
            if (pickNew) {
                createNew();
            } else {
                addExisting();
            }
        }
    }

    /**
     * Lists the permissions not yet granted for the chosen action. For example, a PHOTO capture
     * with only CAMERA missing yields just CAMERA.
     */
    private String[] determineRequiredPermissions(MultimediaType multimediaType, boolean capture) {
        boolean readPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean writePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean cameraPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        List<String> requiredPermissions = new ArrayList<>();
        if (!readPermissionGranted) {
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!writePermissionGranted) {
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // RECORD never needs the camera, even when capturing.
        if (!MultimediaType.RECORD.equals(multimediaType)) {
            if (!cameraPermissionGranted && capture) {
                requiredPermissions.add(Manifest.permission.CAMERA);
            }
        }
        // Returns null rather than an empty array when nothing is missing; the caller handles
        // both.
        return requiredPermissions.isEmpty() ? null : requiredPermissions.toArray(new String[0]);
    }

    @Override
    public void persistFileUri(Uri fileUri) {
        this.persistedFileUriDuringPermissionRequest = fileUri;
    }

    @Override
    public Uri getPersistedFileUri() {
        return persistedFileUriDuringPermissionRequest;
    }

    @Override
    public void clearPersistedFileUri() {
        this.persistedFileUriDuringPermissionRequest = null;
    }
}
