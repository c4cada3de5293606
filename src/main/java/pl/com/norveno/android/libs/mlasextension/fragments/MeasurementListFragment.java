/*
 * Shows the measurement layers in an expandable list and starts the flows that create, import,
 * synchronise, edit, restyle, reorder and delete them. loadLayers reads the measurement map layers
 * and their optional group names from the database. It hands them to the inner
 * DrawerLayerListAdapter, which shows ungrouped layers as top-level rows and each named group as a
 * header with its layers as children. The state field records which flow opened the file picker,
 * so onFilePicked knows whether to import the file or run a sync. Long tasks run through a
 * MeasureMngTasksHelper that exists only between onAttach and onDetach and reports back through
 * onTaskProgressChange and onTaskFinish, which drive a single progress dialog.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.ViewColorHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlas.activities.CopyMeasurementActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.fragments.DynamicListViewMeasurements;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngCommonTask;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTasksHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExtAttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.DeleteMeasurementLayerFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.SurveyMonitoringSyncDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.SurveySyncDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorGroup;
import pl.com.norveno.android.libs.mlasextension.mapview.MeasurementAwareActivity;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Acts as the feedback target of the task helper, and as a long-click listener that shows a
 * button's content description as a toast. The activity field used throughout comes from the base
 * class.
 */
public class MeasurementListFragment extends BaseMeasurementListFragment implements MeasureMngTaskFeedback,
        View.OnLongClickListener {
    /**
     * Request code handed to the file picker in showFilePicker; it is public, so code outside this
     * class can match picker results against it.
     */
    public static final Integer DOWNLOAD_FILE_REQUEST_CODE = 5545;
    private static final String TAG = "MeasurementListFragment";
    private static final boolean DEBUG = false;
    /**
     * Bundle key under which state survives recreation, so a file picked after a configuration
     * change still reaches the right branch of onFilePicked.
     */
    private static final String SURVEY_TASK_STATE_KEY = "surveyStateTaskKey";
    /**
     * Null until a flow starts; set to NEW or NEW_READ_ONLY by addSurveyLayerFromFile and to SYNC
     * by showSurveySyncDialog, then read by onFilePicked.
     */
    protected SurveyManageState state;
    private static final String SHP_FILE_EXT = "shp";
    private static final String ZIP_FILE_EXT = "zip";
    private DynamicListViewMeasurements mMeasuresListView;
    private ImageButton mMeasuresAdd;
    private DrawerLayerListAdapter mMeasuresAdapter;
    /**
     * Initial backing collections shared with the adapter and the list view; loadLayers later
     * makes the adapter point at freshly built collections, while the list view keeps the
     * reference given in onCreateView.
     */
    ArrayList<MapLayer> mapMeasuresLayers = new ArrayList<>();
    LinkedHashMap<String, List<MapLayer>> mGroupLayers = new LinkedHashMap<>();
    private static final String SELECTED_FILE_NAME = "selected_File_Name";
    /**
     * Created lazily by the first progress message and reset to null on dismissal, so each task
     * run gets a new dialog.
     */
    private ProgressInfoDialogFragment progressInfoDialog;
    /**
     * Non-null only while attached; exportMeasurement and clearMeasurement use it without a check,
     * so they must only be called while the fragment is attached.
     */
    private MeasureMngTasksHelper measureManagementHelper;

    /**
     * Restores the saved flow state before wiring views, builds the adapter over the still-empty
     * collections and connects the three action buttons to one shared click listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_measurement_list, container, false);
        if (savedInstanceState != null && savedInstanceState.containsKey(SURVEY_TASK_STATE_KEY)) {
            state = (SurveyManageState) savedInstanceState.getSerializable(SURVEY_TASK_STATE_KEY);
        }
        mMeasuresAdapter = new DrawerLayerListAdapter(mapMeasuresLayers, mGroupLayers);
        mMeasuresListView = v.findViewById(R.id.measuresList);
        // The list view receives the same ungrouped list object that the adapter starts with.
        mMeasuresListView.setMapLayerList(mapMeasuresLayers);
        mMeasuresListView.setAdapter(mMeasuresAdapter);
        mMeasuresListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mMeasuresListView.updateMovingState();
        View.OnClickListener listner = prepareButtonsClickListener();
        // This local shadows the state field; the field keeps the value restored from the bundle
        // above.
        AppFeatureState state = AppFeatures.getInstance().stateOfSurveys();
        mMeasuresAdd = v.findViewById(R.id.measuresAdd);
        // The add button works only when surveys are fully ENABLED; in every other feature state
        // it is removed from the layout, while the file and sync buttons are always wired.
        if (state.equals(AppFeatureState.ENABLED)) {
            mMeasuresAdd.setOnClickListener(listner);
            mMeasuresAdd.setOnLongClickListener(this);
        } else {
            mMeasuresAdd.setVisibility(View.GONE);
        }
        ImageButton cutMesures = v.findViewById(R.id.measuresAddFromFile);
        cutMesures.setOnClickListener(listner);
        cutMesures.setOnLongClickListener(this);
        ImageButton syncMasures = v.findViewById(R.id.measuresSync);
        syncMasures.setOnClickListener(listner);
        syncMasures.setOnLongClickListener(this);
        return v;
    }

    /**
     * The host is cast to AppCompatActivity, so attaching to any other activity type throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        measureManagementHelper = new MeasureMngTasksHelper((AppCompatActivity) activity, this);
    }

    @Override
    public void onDetach() {
        // Dropping the helper here makes getCurrentTask and setCurrentTask no-ops after detach.
        measureManagementHelper = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when no flow has started, so a restore finds no key and leaves state
        // null.
        if (state != null) {
            outState.putSerializable(SURVEY_TASK_STATE_KEY, state);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * One listener serves all three buttons and dispatches on view id; while a measurement is
     * running, every button shows the same warning instead of acting.
     */
    protected View.OnClickListener prepareButtonsClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMeasurementInProgress()) {
                    if (v.getId() == R.id.measuresAdd) {
                        createNewSurveyLayer();
                    } else if (v.getId() == R.id.measuresAddFromFile) {
                        addSurveyLayerFromFile();
                    } else if (v.getId() == R.id.measuresSync) {
                        showSurveySyncDialog();
                    }
                } else {
                    showDuringSurveyDialog();
                }
            }

        };
    }

    /**
     * Setting SYNC first makes a file chosen from the sync dialog go to the sync branch of
     * onFilePicked.
     */
    protected void showSurveySyncDialog() {
        state = SurveyManageState.SYNC;

        // The monitoring dialog replaces the regular one only when monitoring surveys are ENABLED.
        if (AppFeatures.getInstance().stateOfMoniotoringSurveys().equals(AppFeatureState.ENABLED)) {
            showMonitoringSurveySyncDialog();
        } else {
            showRegularSurveys();
        }
    }

    private void showRegularSurveys() {
        // Both sync dialogs are added under the same tag through a plain add transaction.
        getFragmentManager().beginTransaction().add(new SurveySyncDialog(), "dialogFragment").commit();
    }

    protected void showMonitoringSurveySyncDialog() {
        DialogFragment surveyDialog = new SurveyMonitoringSyncDialog();
        getFragmentManager().beginTransaction().add(surveyDialog, "dialogFragment").commit();
    }

    /**
     * Opens the layer editor with no extras, which it treats as create mode; editLayerDefinition
     * uses the same request code but adds the edit flag and layer id.
     */
    protected void createNewSurveyLayer() {
        Intent intent = new Intent(getActivity(), LayerEditorActivity.class);
        startActivityForResult(intent, 456);
    }

    /**
     * Metoda odpowiedzialna za tworzenie nowej warstwy pomiarowej na podstawie
     * pliku.
     */
    protected void addSurveyLayerFromFile() {
        // NEW is set before the choice is shown; only picking the read-only entry switches it to
        // NEW_READ_ONLY, and closing the dialog leaves NEW in place.
        state = SurveyManageState.NEW;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.map_menu_measures);
        builder.setNeutralButton(R.string.close, null);
        final ArrayList<ActionItem> elements = new ArrayList<>();
        elements.add(new ActionItem(R.drawable.ic_action_collection, R.string.measurement_drawer_add_new_from_file));
        // The read-only import entry is offered only when the release version is not MLAS_LITE, so
        // the list can hold one or two entries.
        if (!AppRelease.getVersion().toString().equals("MLAS_LITE")) {
            elements.add(new ActionItem(R.drawable.ic_action_collection,
                    R.string.measurement_drawer_add_new_from_file_read_only));
        }

        ActionItemAdapter adapter = new ActionItemAdapter(getActivity(), elements,
                R.dimen.map_button_size_forced_small, null);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dispatch uses the entry's title resource, not its position, because the entry
                // list varies in length between releases.
                int id = elements.get(which).titleResource;
                if (id == R.string.measurement_drawer_add_new_from_file) {
                    showFilePicker(false);
                } else if (id == R.string.measurement_drawer_add_new_from_file_read_only) {
                    state = SurveyManageState.NEW_READ_ONLY;
                    showFilePicker(true);
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the picker restricted to ZIP files under DOWNLOAD_FILE_REQUEST_CODE; the import mode
     * has already been recorded in state by the caller.
     */
    protected void showFilePicker(boolean viewMode) {

        FilePickerHelper.selectFileToAutoDownload(activity, FilePickerTypes.ZIP, DOWNLOAD_FILE_REQUEST_CODE);
    }

    /**
     * Started through the activity, so the result goes to the activity's onActivityResult rather
     * than this fragment's.
     */
    protected void showProjectPicker() {
        Intent intent = new Intent(getActivity(), CopyMeasurementActivity.class);
        getActivity().startActivityForResult(intent, 8765);
    }

    protected void showDuringSurveyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.warning)
                .setMessage(R.string.layermeasurementtool_can_not_create_new_measure_layer)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    /**
     * Returns false when the host cannot report on the measurement tool, so actions are then never
     * blocked.
     */
    protected boolean isMeasurementInProgress() {
        boolean result = false;
        if (activity instanceof MeasurementAwareActivity) {
            result = ((MeasurementAwareActivity) activity).isMeasurementToolExecuting();
        }
        return result;
    }

    /**
     * Rebuilds the list from the database: each measurement map layer is looked up in the group
     * table by its vector data id and placed either in the ungrouped list or under its group name.
     * For example, A without a group, B and C in group X and D in group Y give ungrouped [A] and
     * groups {X: [B, C], Y: [D]}, shown as rows A, X, Y. Group order follows first appearance
     * because a LinkedHashMap is used.
     */
    @Override
    public void loadLayers() {
        try {
            // Clearing first means that when a query fails, the adapter stays empty instead of
            // showing stale rows.
            mMeasuresAdapter.clear();
            List<MapLayer> measuresLayer = QueryHelper.getMeasurementMapLayers(activity.getHelper(),
                    false, true);
            QueryBuilder<LayerVectorGroup, Integer> layerGropsQuery = activity.getHelper()
                    .getDaoFor(LayerVectorGroup.class).queryBuilder();
            ArrayList<MapLayer> layersNoGroups = new ArrayList<>();
            LinkedHashMap<String, List<MapLayer>> layersGroups = new LinkedHashMap<>();
            List<MapLayer> layersPerGroup;
            for (MapLayer mapLayer : measuresLayer) {
                // Each pass builds a fresh condition on the shared builder, so only the first
                // group row for this layer's vector data is taken.
                Where<LayerVectorGroup, Integer> groupQuery = layerGropsQuery.where()
                        .eq("layer_vector_id", mapLayer.getLayer().getData().getId());
                LayerVectorGroup layerVectorGroup = groupQuery.queryForFirst();
                String groupName = layerVectorGroup != null ? layerVectorGroup.getName() : null;
                // A missing group row and a group with a null or empty name are treated alike, so
                // the layer goes to the top level.
                if (StringUtils.isNullOrEmpty(groupName)) {
                    layersNoGroups.add(mapLayer);
                    continue;
                }
                if (layersGroups.containsKey(groupName)) {
                    layersPerGroup = layersGroups.get(groupName);
                    layersPerGroup.add(mapLayer);
                    layersGroups.put(groupName, layersPerGroup);
                    continue;
                }
                layersPerGroup = new ArrayList<>();
                layersPerGroup.add(mapLayer);
                layersGroups.put(groupName, layersPerGroup);
            }
            // The adapter takes the new collections by reference and rebuilds its group-name index
            // from them.
            mMeasuresAdapter.setLayers(layersNoGroups, layersGroups);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to load layers: " + e.getMessage());
        }

    }

    /**
     * The adapter exists only after onCreateView, so a call before that is ignored.
     */
    @Override
    public void setSelectedLayerId(Integer selectedLayerId) {
        if (mMeasuresAdapter != null) {
            mMeasuresAdapter.setSelectedLayerId(selectedLayerId);
        }
    }

    /**
     * Method responsible for creating Layer Editor Activity and passing params
     * (id of layer, edit mode) to activity.
     */
    protected void editLayerDefinition(Integer layerId) {
        // The extras switch the editor into edit mode for the given layer; the request code
        // matches the one used for creating a layer.
        Intent intent = new Intent(getActivity(), LayerEditorActivity.class);
        intent.putExtra("layerEditModeKey", true);
        intent.putExtra("layerId", layerId);
        startActivityForResult(intent, 456);
    }

    /**
     * Group header rows fill only text and iv; layer rows fill the checkbox, text, both buttons
     * and the two colours, which are read once from the text view's default styling.
     */
    private class ViewHolder {
        public CheckBox chk;
        public TextView text;
        public ImageView iv;
        public ImageButton optionsButton;
        public ImageButton editButton;
        public int disabledColor;
        public int enabledColor;
    }

    /**
     * Returns false when there is no description, so the long click is not consumed and normal
     * handling continues.
     */
    @Override
    public boolean onLongClick(View v) {
        if (!StringUtils.isNullOrEmpty(v.getContentDescription())) {
            Toast.makeText(getActivity(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The progress dialog is created lazily on the first message. Any dialog left under the same
     * tag, for example after recreation, is removed first so only one is shown. A task may report
     * while the screen is in the background, after its state was saved, so both allow state loss.
     */
    private void updateMeasureMngProgressDialog(String progressInfo) {
        // Each message after the first only updates the text of the existing dialog.
        if (progressInfoDialog == null) {
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragmentx");
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            progressInfoDialog = new ProgressInfoDialogFragment();
            progressInfoDialog.setCancelable(false);
            getFragmentManager().beginTransaction().add(progressInfoDialog, ProgressInfoDialogFragment.TAG + "fragmentx")
                    .commitAllowingStateLoss();
        }
        progressInfoDialog.setProgressInfo(progressInfo);
    }

    /**
     * Looks the dialog up by tag instead of using the field, so a dialog left over from an earlier
     * instance of this fragment is removed too.
     */
    private void dismissMeasureMngProgressDialog() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragmentx");
        if (fragment != null) {
            // A task may end while the screen is in the background, after its state was saved.
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();

        }
        // Resetting the field makes the next progress message create a new dialog.
        progressInfoDialog = null;
    }

    /**
     * Returns null while detached, because the helper exists only between onAttach and onDetach.
     */
    public MeasureMngCommonTask getCurrentTask() {
        if (measureManagementHelper != null) {
            return measureManagementHelper.getCurrentTask();
        }
        return null;
    }

    /**
     * Hands an existing task to the helper; the call is dropped when the fragment is detached.
     */
    public void setCurrentTask(MeasureMngCommonTask currentTask) {
        if (measureManagementHelper != null) {
            measureManagementHelper.setRecoveredTask(currentTask);
        }
    }

    /**
     * Pure delegation to the helper; progress and the final result come back through
     * onTaskProgressChange and onTaskFinish.
     */
    public void exportMeasurement(String[] layerIds, boolean coordinateSystemDefault, boolean areAttributesExported, ExportFilterParameters filteringCfg) {
        measureManagementHelper.exportMeasurement(layerIds, coordinateSystemDefault, areAttributesExported, filteringCfg);
    }

    public void clearMeasurement(List<String> sourceids) {
        measureManagementHelper.clearMeasurement(sourceids);
    }

    /**
     * Every progress message goes to the single progress dialog, creating it on the first one.
     */
    @Override
    public void onTaskProgressChange(String message) {
        updateMeasureMngProgressDialog(message);
    }

    /**
     * Branches on the recorded flow. In NEW and NEW_READ_ONLY the file path goes to the import
     * activity, with isReadOnly true only in the read-only flow. In SYNC the package is checked
     * against all current layers before syncing. When state is null the file is ignored.
     */
    public void onFilePicked(File selectedFile) {
        if (SurveyManageState.NEW.equals(state) || SurveyManageState.NEW_READ_ONLY.equals(state)) {
            Intent intent = new Intent(getActivity(), AddVectorFromFileActivity.class);
            intent.putExtra(SELECTED_FILE_NAME, selectedFile.getAbsolutePath());
            intent.putExtra("isEditable", true);
            intent.putExtra("isReadOnly", SurveyManageState.NEW_READ_ONLY.equals(state));
            // Started through the activity, so the result is delivered to the activity, not to
            // this fragment.
            getActivity().startActivityForResult(intent, 1339);
        } else if (SurveyManageState.SYNC.equals(state)) {
            // Ungrouped and grouped layers are merged so the package check sees every measurement
            // layer currently listed, whatever its group.
            List<MapLayer> allLayers = new ArrayList<>(mMeasuresAdapter.getLayersList());
            for (List<MapLayer> groupLayers : mMeasuresAdapter.mGroupLayers.values()) {
                allLayers.addAll(groupLayers);
            }
            // The cache flag tells the sync whether the file is a local copy in the app cache.
            if (MeasureMngTasksHelper.isValidSyncPackage(selectedFile, allLayers)) {
                measureManagementHelper.syncMeasurement(selectedFile,
                        FileHelper.isThisFileInCache(getContext(), selectedFile));
            } else {
                showErrorMessage(getString(R.string.measurement_export_settings_no_measurement_layers));
                // Only a copy in the app cache is deleted after a rejected package; a file outside
                // the cache is left untouched.
                if (FileHelper.isThisFileInCache(getContext(), selectedFile)) {
                    FileHelper.justDeleteItProperly(selectedFile);
                }
            }
        }
    }

    /**
     * On success, a finished unzip chains directly into a sync, with message holding the extracted
     * file's path. It returns before the dialog is dismissed, so the same progress dialog carries
     * on into the sync. Other successful tasks show a non-empty message, refresh the map unless
     * the task was an export, and close the dialog. A failure closes the dialog and shows message
     * as an error.
     */
    @Override
    public void onTaskFinish(MeasureMngTaskTag tag, boolean isSuccess, String message) {
        if (isSuccess) {
            if (MeasureMngTaskTag.UNZIP_TASK.equals(tag)) {
                measureManagementHelper.syncMeasurement(new File(message),
                        FileHelper.isThisFileInCache(getContext(), new File(message)));
                return;
            } else if (MeasureMngTaskTag.CLEAR_LAYER_TASK.equals(tag)) {
                // After layers are cleared, an open removal dialog is told to reload so it stops
                // listing the cleared data.
                RemoveMeasurementsDialog details = (RemoveMeasurementsDialog) getFragmentManager().findFragmentByTag(RemoveMeasurementsDialog.TAG);
                if (details != null) {
                    details.reLoadLayers();
                }
            }
            if (!StringUtils.isNullOrEmpty(message)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(message).setPositiveButton(R.string.ok, null).show();
            }
            if (!MeasureMngTaskTag.EXPORT_TASK.equals(tag)) {
                refreshMap();
            }
            dismissMeasureMngProgressDialog();
        } else {
            dismissMeasureMngProgressDialog();
            showErrorMessage(message);
        }
    }

    private void showErrorMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.warning)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    /**
     * Acts only when the host is the main map activity and its map is initialised: both caches are
     * cleared before the refresh broadcast, so the redraw reads fresh data.
     */
    private void refreshMap() {
        if (activity instanceof MLasMainActivity) {
            MapComponent map = activity.getMapComponent();
            if (map.isInitialized()) {
                map.clearMeasurementCache(true);
                map.clearMemoryCache(true);
                map.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:refreshView"));
            }
        }
    }

    /**
     * Which flow the next picked file belongs to: import as editable, import as read-only, or
     * sync.
     */
    public enum SurveyManageState {
        NEW,
        NEW_READ_ONLY,
        SYNC,;
    }

    /**
     * Flattens two collections into group positions: positions below mLayers.size() are ungrouped
     * layers, and later positions index into groups offset by that size. With two ungrouped layers
     * and groups [X, Y], positions 0 and 1 are layers, 2 is X and 3 is Y, for a count of four.
     */
    public class DrawerLayerListAdapter extends BaseExpandableListAdapter {
        final int INVALID_ID = -1;
        private final int NO_GROUP = 0;
        private final int GROUP = 1;
        private LayoutInflater mInflater;
        private List<MapLayer> mLayers;
        private LinkedHashMap<String, List<MapLayer>> mGroupLayers;
        /**
         * Snapshot of the group keys in map order, used to turn a position into a key; it is
         * rebuilt whenever mGroupLayers is replaced, and add and clear touch only mLayers, so it
         * stays aligned.
         */
        private String[] groups;
        /**
         * Null means no row is highlighted.
         */
        private Integer selectedLayerId = null;

        public DrawerLayerListAdapter(ArrayList<MapLayer> layers, LinkedHashMap<String, List<MapLayer>> mGroupLayers) {
            mLayers = layers;
            this.mGroupLayers = mGroupLayers;
            groups = mGroupLayers.keySet().toArray(new String[this.mGroupLayers.keySet().size()]);
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Notifies the list so the highlight is redrawn at once.
         */
        public void setSelectedLayerId(Integer layerId) {
            this.selectedLayerId = layerId;
            notifyDataSetChanged();
        }

        public void add(MapLayer item) {
            mLayers.add(item);
            notifyDataSetChanged();
        }

        /**
         * Clears the current ungrouped list in place; on the first call this is the fragment's own
         * mapMeasuresLayers.
         */
        public void clear() {
            mLayers.clear();
            notifyDataSetChanged();
        }

        public List<MapLayer> getLayersList() {
            return mLayers;
        }

        /**
         * Ungrouped layers plus one header per group; group children are not counted here.
         */
        @Override
        public int getGroupCount() {
            return mLayers.size() + mGroupLayers.size();
        }

        /**
         * Ungrouped layer rows never have children; a group header reports the size of its layer
         * list.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (hasNoGroup(groupPosition)) {
                return 0;
            } else {
                return (mGroupLayers.get(groups[groupPosition - mLayers.size()])).size();
            }
        }

        private boolean hasNoGroup(int groupPosition) {
            return groupPosition < mLayers.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (hasNoGroup(groupPosition)) {
                return mLayers.get(groupPosition);
            } else {
                return mGroupLayers.get(groups[groupPosition - mLayers.size()]);
            }
        }

        /**
         * Valid only for group header positions; ungrouped rows report zero children, so the list
         * never asks for a child of one.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mGroupLayers.get(groups[groupPosition - mLayers.size()]).get(childPosition);
        }

        /**
         * Every id is 0 and hasStableIds is false, so the list cannot rely on ids to track rows
         * across changes.
         */
        @Override
        public long getGroupId(int position) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Two view types keep recycling within one layout; a recycled header handed to a layer row
         * would leave its checkbox and buttons null in the holder.
         */
        @Override
        public int getGroupType(int groupPosition) {
            return hasNoGroup(groupPosition) ? NO_GROUP : GROUP;
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }

        /**
         * A recycled view brings its holder through the tag; a new view is inflated for its type
         * and its holder filled with that layout's views before binding.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            int groupType = getGroupType(groupPosition);
            View rowView = null;
            ViewHolder viewHolder;
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            } else {
                viewHolder = new ViewHolder();
                switch (groupType) {
                    case NO_GROUP:
                        rowView = mInflater.inflate(R.layout.layer_list_editor_row_item, parent, false);
                        viewHolder.chk = rowView.findViewById(R.id.layers_row_isSelected);
                        viewHolder.text = rowView.findViewById(R.id.layers_row_isSelected_text);
                        viewHolder.optionsButton = rowView.findViewById(R.id.layers_row_options_button);
                        viewHolder.editButton = rowView.findViewById(R.id.layers_row_attributes_button);
                        viewHolder.disabledColor = ViewColorHelper.determineDisabledColour(viewHolder.text);
                        viewHolder.enabledColor = ViewColorHelper.determineEnabledColour(viewHolder.text);
                        break;
                    case GROUP:
                        rowView = mInflater.inflate(R.layout.layer_list_editor_group_row_item, parent, false);
                        viewHolder.text = rowView.findViewById(R.id.layers_group_row_title);
                        viewHolder.iv = rowView.findViewById(R.id.layers_group_row_expand);
                        break;
                }
                rowView.setTag(viewHolder);
            }

            switch (groupType) {
                case NO_GROUP:
                    prepareLayerItem(parent, viewHolder, groupPosition, null);
                    break;
                case GROUP:
                    prepareGroupItem(viewHolder, isExpanded, groupPosition);
                    break;
            }

            return rowView;
        }

        /**
         * Children are always layer rows, so there is one layout and no type switch.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View rowView = null;
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            } else {
                viewHolder = new ViewHolder();
                rowView = mInflater.inflate(R.layout.layer_list_editor_row_item, parent, false);
                viewHolder.chk = rowView.findViewById(R.id.layers_row_isSelected);
                viewHolder.text = rowView.findViewById(R.id.layers_row_isSelected_text);
                viewHolder.optionsButton = rowView.findViewById(R.id.layers_row_options_button);
                viewHolder.editButton = rowView.findViewById(R.id.layers_row_attributes_button);
                viewHolder.disabledColor = ViewColorHelper.determineDisabledColour(viewHolder.text);
                viewHolder.enabledColor = ViewColorHelper.determineEnabledColour(viewHolder.text);
                rowView.setTag(viewHolder);

            }
            prepareLayerItem(parent, viewHolder, groupPosition, childPosition);
            return rowView;
        }

        /**
         * The expand icon is shown only when the group has layers, and it shows collapse while the
         * group is expanded.
         */
        private void prepareGroupItem(ViewHolder viewHolder, boolean isExpanded, int groupPosition) {
            viewHolder.text.setText(groups[groupPosition - mLayers.size()]);
            if (getChildrenCount(groupPosition) > 0) {
                viewHolder.iv.setVisibility(View.VISIBLE);
                viewHolder.iv.setImageResource(isExpanded ? R.drawable.ic_action_collapse
                        : R.drawable.ic_action_expand);
            } else {
                viewHolder.iv.setVisibility(View.GONE);
            }

        }

        /**
         * A null childPosition means an ungrouped top-level layer; otherwise the layer is taken
         * from the group. Every listener is bound again on each call, because recycled views would
         * otherwise act on the layer they showed before.
         */
        private void prepareLayerItem(ViewGroup parent, ViewHolder viewHolder, int groupPosition,
                                      Integer childPosition) {
            MapLayer item;
            if (childPosition != null) {
                item = (MapLayer) getChild(groupPosition, childPosition);
            } else {
                item = (MapLayer) getGroup(groupPosition);
            }

            final MapLayer mapLayer = item;
            // The cast expects measurement layers to carry vector data; the title colour shows
            // whether the layer's survey write mode allows editing.
            LayerVector layer = (LayerVector) (item.getLayer().getData());
            if (LayerVector.canBeEdited(layer.getSurveyWriteMode())) {
                viewHolder.text.setTextColor(viewHolder.enabledColor);
            } else {
                viewHolder.text.setTextColor(viewHolder.disabledColor);
            }
            // The layer id stored on the options button is read back as layerId when the menu is
            // opened.
            viewHolder.optionsButton.setTag(item.getId());
            viewHolder.text.setText(item.getName());
            viewHolder.chk.setChecked(item.isVisible());
            viewHolder.chk.setOnClickListener(new View.OnClickListener() {
                // The in-memory flag is set before the database update; if the update fails only
                // the error is logged, and the map is not reloaded.
                @Override
                public void onClick(View view) {
                    CheckBox checkbox = (CheckBox) view;
                    mapLayer.setVisible(checkbox.isChecked());
                    try {
                        MeasurementListFragment.this.activity.getHelper().getDaoFor(
                                MapLayer.class).update(mapLayer);
                        reloadMap();
                    } catch (SQLException ex) {
                        Log.e(TAG, "Cannot update layer visibility in the database: " + ex.getMessage());
                    }
                }
            });

            // The popup's entries are filtered by feature state and layer abilities before it is
            // shown.
            viewHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.layer_menu, popup.getMenu());
                    prepareMeasureWhileInMeasureMode(mapLayer, popup.getMenu());
                    final Integer layerId = (Integer) view.getTag();
                    try {
                        //REFLEKSJA
                        Field[] fields = popup.getClass().getDeclaredFields();
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popup);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                        .getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod(
                                        "setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        // Style opens the style screen with the layer id and the style feature
                        // state. Zoom fetches the layer extent and reports an empty extent, an
                        // invalid extent or a database error as a toast. Delete and edit are
                        // refused while a measurement is running. Up and down move only within
                        // bounds, then reload the map and rebuild the list. Only the style and
                        // zoom branches report the click as consumed.
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.layer_menu_style) {
                                Intent subActivity = new Intent(getActivity(), LayerStyleActivity.class);
                                subActivity.putExtra("mapLayerId", layerId);
                                subActivity.putExtra("stylerState", AppFeatures.getInstance().stateOfSurveyLayerStyles());
                                startActivityForResult(subActivity, 48235);
                                return true;
                            } else if (item.getItemId() == R.id.layer_menu_zoom) {
                                try {
                                    MapExtent extent = LayerUtils.getLayerExtent(
                                            MeasurementListFragment.this.activity.getHelper(), mapLayer);
                                    if (extent == null) {
                                        Toast.makeText(getActivity(),
                                                R.string.empty_extent,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        // Zooming casts the host to MLasMainActivity, so this
                                        // branch expects the fragment to live in the main map
                                        // activity.
                                        try {
                                            ((MLasMainActivity) getActivity()).getMapComponent().zoomToExtent(
                                                    extent);
                                        } catch (InvalidExtentException ex) {
                                            Toast.makeText(getActivity(),
                                                    getString(R.string.invalid_extent),
                                                    Toast.LENGTH_SHORT).show();
                                            return true;
                                        }
                                    }
                                } catch (SQLException e) {
                                    Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
                                    Toast.makeText(getActivity(),
                                            R.string.error_retrieving_extent, Toast.LENGTH_SHORT)
                                            .show();
                                }
                                return true;
                            } else if (item.getItemId() == R.id.layer_menu_delete) {
                                if (isMeasurementInProgress()) {
                                    Toast.makeText(getActivity(),
                                            R.string.attribute_table_cannot_remove_gemeotry,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // The delete dialog receives the map layer id and cannot be
                                    // cancelled by tapping outside, so it closes only through its
                                    // own buttons.
                                    Bundle args = new Bundle();
                                    args.putInt("mapLayerId", mapLayer.getId());
                                    DialogFragment dialog = new DeleteMeasurementLayerFragment();
                                    dialog.setArguments(args);
                                    dialog.setCancelable(false);
                                    dialog.show(getFragmentManager(), "deleteMeasurementFragment");
                                }
                            } else if (item.getItemId() == R.id.layer_menu_edit) {
                                if (isMeasurementInProgress()) {
                                    Toast.makeText(getActivity(),
                                            R.string.attribute_table_cannot_modify_definition,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    editLayerDefinition(layerId);
                                }
                            } else if (item.getItemId() == R.id.layer_menu_up) {
                                // Both moves change order keys in the database; reloadMap redraws
                                // in the new order and loadLayers rebuilds the list from the
                                // stored rows.
                                if (!isFirst(mapLayer)) {
                                    moveLayerUp(mapLayer);
                                    reloadMap();
                                    loadLayers();
                                }
                            } else if (item.getItemId() == R.id.layer_menu_down) {
                                if (!isLast(mapLayer)) {
                                    moveLayerDown(mapLayer);
                                    reloadMap();
                                    loadLayers();
                                }
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            // When attributes are disabled the button is hidden; otherwise it opens the attribute
            // table with the layer name as title and the vector's data table name.
            if (AppFeatures.getInstance().stateOfSurveyLayerAttributes().equals(AppFeatureState.DISABLED)) {
                viewHolder.editButton.setVisibility(View.GONE);
            }else {
                viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent subActivity = new Intent(getActivity(),
                                ExtAttributeTableActivity.class);
                        subActivity.putExtra(
                                "attr_table_title",
                                mapLayer.getLayer()
                                        .getName());
                        subActivity.putExtra(
                                "attr_table_name",
                                ((LayerVector) mapLayer.getLayer().getData())
                                        .getDataTableName());
                        // CLEAR_TOP makes an attribute table already on the task stack come to the
                        // front instead of being stacked again.
                        subActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivityForResult(
                                subActivity,
                                10258);
                    }
                });
            }
            Drawable selectedColor;
            // The id is unboxed for the comparison; the matching layer gets the selected drawable
            // and any other layer clears it, always on the parent view passed in.
            if (selectedLayerId != null && item.getId().intValue() == selectedLayerId) {
                selectedColor = getResources().getDrawable(R.drawable.selected_background_colordrawable);
            } else {
                selectedColor = null;
            }
            parent.setBackground(selectedColor);
        }

        /**
         * Replaces both collections by reference, rebuilds the key snapshot and redraws; callers
         * must not change the maps afterwards without calling this again.
         */
        public void setLayers(List<MapLayer> layersNoGroups, LinkedHashMap<String, List<MapLayer>> layersGroups) {
            this.mLayers = layersNoGroups;
            this.mGroupLayers = layersGroups;
            groups = mGroupLayers.keySet().toArray(new String[this.mGroupLayers.keySet().size()]);
            notifyDataSetChanged();
        }


        /**
         * Order key 1 is the top position, so that layer cannot move up.
         */
        private boolean isFirst(MapLayer layer) {
            return layer.getOrderKey() == 1;
        }

        /**
         * A layer counts as last when its order key equals the number of top-level rows, ungrouped
         * layers plus group headers.
         */
        private boolean isLast(MapLayer layer) {
            return layer.getOrderKey() == getGroupCount();
        }

        /**
         * Swaps positions with the nearest layer above of the same layer type that has no map id,
         * found as the highest order key below this one. With keys 2 and 3, the neighbour gets 3
         * and this layer 2; with a gap, for example neighbour 1 and layer 3, the neighbour gets 3
         * and this layer 2.
         */
        private void moveLayerUp(MapLayer layer) {
            if (layer.getOrderKey() > 1) {
                String layerType = layer.getLayer().getType();
                try {
                    QueryBuilder<Layer, Integer> layerQuery = MeasurementListFragment.this.activity.getHelper().getDaoFor(Layer.class).queryBuilder();
                    layerQuery.where().eq("type", layerType);

                    Dao<MapLayer, Integer> mapLayerDao = MeasurementListFragment.this.activity.getHelper().getDaoFor(MapLayer.class);
                    MapLayer upLayer = mapLayerDao.queryBuilder()
                            .join(layerQuery).orderBy("order_key", false).where()
                            .isNull("map_id").and()
                            .lt("order_key", layer.getOrderKey()).queryForFirst();
                    upLayer.setOrderKey(layer.getOrderKey());
                    layer.setOrderKey(layer.getOrderKey() - 1);
                    // Both rows are written, so the swap is stored even if the list is not
                    // reloaded.
                    mapLayerDao.update(upLayer);
                    mapLayerDao.update(layer);
                } catch (SQLException ex) {
                    Log.e(TAG, "Cannot move layer up due to error: " + ex.getMessage());
                }

            }
        }

        /**
         * Moves only when the key is below the next free key minus one, i.e. not already the
         * highest of this type. With a next key of 5, key 3 moves down and key 4 does not. The
         * nearest higher key of the same type without a map id is swapped in the same way as
         * moveLayerUp.
         */
        private void moveLayerDown(MapLayer layer) {
            try {
                String layerType = layer.getLayer().getType();
                int nextOrderKey = QueryHelper.getNextOrderKey(MeasurementListFragment.this.activity.getHelper(), null, layerType);

                if (layer.getOrderKey() < nextOrderKey - 1) {

                    QueryBuilder<Layer, Integer> layerQuery = MeasurementListFragment.this.activity.getHelper().getDaoFor(Layer.class).queryBuilder();
                    layerQuery.where().eq("type", layerType);

                    Dao<MapLayer, Integer> mapLayerDao = MeasurementListFragment.this.activity.getHelper().getDaoFor(MapLayer.class);

                    MapLayer downLayer = mapLayerDao.queryBuilder()
                            .join(layerQuery).orderBy("order_key", true).where()
                            .isNull("map_id").and()
                            .gt("order_key", layer.getOrderKey()).queryForFirst();
                    downLayer.setOrderKey(layer.getOrderKey());
                    layer.setOrderKey(layer.getOrderKey() + 1);
                    mapLayerDao.update(downLayer);
                    mapLayerDao.update(layer);
                }
            } catch (SQLException e) {
                Log.e(TAG, "Cannot move layer up due to error: " + e.getMessage());
            }
        }

        /**
         * Delete is shown when the layer is deletable and surveys are not DISABLED. Edit needs an
         * alterable, exportable vector layer and surveys fully ENABLED. Style is hidden only when
         * layer styles are DISABLED.
         */
        private void prepareMeasureWhileInMeasureMode(MapLayer mapLayer, Menu menu) {

            AppFeatureState state = AppFeatures.getInstance().stateOfSurveys();
            menu.findItem(R.id.layer_menu_delete)
                    .setVisible(
                            mapLayer.getLayer().canBeDeleted() && !state.equals(AppFeatureState.DISABLED));
            menu.findItem(R.id.layer_menu_edit)
                    .setVisible(mapLayer.getLayer().isAlterable()
                            && ((LayerVector) mapLayer.getLayer().getData())
                            .canBeExported() && state.equals(AppFeatureState.ENABLED));
            menu.findItem(R.id.layer_menu_style).setVisible(
                    !AppFeatures.getInstance().stateOfSurveyLayerStyles().equals(AppFeatureState.DISABLED));
        }

        /**
         * Child rows never take list selection; they respond only through their own checkbox and
         * buttons.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

}
