/*
 * Handles the result of a subarea search. It reads the selection id from the activity result,
 * draws the current selection from the shared RecordSelectionService through the map's
 * SelectionLayerManager, and lists it in a ResultTableFragment. Tapping a list row opens a
 * two-option dialog that either zooms to the subarea's polygon in wydz_pol or opens
 * ForestInfoActivity with the search filters of that subarea's selections. The selection itself
 * stays in the service, while this handler holds only the current table fragment, the tab tag of
 * the last search and the last error dialog. The map view's search button is highlighted whenever
 * the service reports a last selection id.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pl.com.jalrovia.R;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ResultTableFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewMLasLite;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

/**
 * Handles subarea search results.
 * Activities lifecycle methods need to call ~Handler lifecycle methods to work correctly.
 *
 */
public class SubareaInfoSearchResultHandler {

    private static final boolean DEBUG = false;
    private static final String TAG = SubareaInfoSearchResultHandler.class.getSimpleName();

    private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6;
    private static final String WYDZ_POL_TABLE = "wydz_pol";
    private static final String ID_ADRES_COLUMN = "id_adres";

    /**
     * One tag serves both to add the result table and to find it again through the FragmentManager
     * after recreation.
     */
    private static final String SEARCH_RESULT_DIALOG_TAG = ResultTableFragment.class.getSimpleName();


    private final MapView mapView;
    private final RecordSelectionService selectionService;
    /**
     * Replaced by a new fragment each time results are shown, and set to null on dismiss and in
     * onDestroy.
     */
    private ResultTableFragment searchResultTable = null;
    /**
     * Set from the activity result extras and forwarded to ForestInfoActivity only when it is
     * non-empty.
     */
    private String searchedTabTag = null;
    /**
     * Only the no-selection error dialog is tracked here; setLastDialog dismisses whichever dialog
     * it replaces.
     */
    private AlertDialog lastDialog = null;

    /**
     * The same listener instance is attached to every table fragment and detached in onDestroy;
     * each row passes its arod id and forest address to the options dialog.
     */
    private ResultTableFragment.OnResultItemClickListener onResultItemClickListener = new ResultTableFragment.OnResultItemClickListener() {
        @Override
        public void onResultItemClick(final FSubarea item) {
            showSubareaOptionsDialog(item.getArodID(), item.getAddressForest());
        }
    };

    public SubareaInfoSearchResultHandler(MapView mapView) {
        this.mapView = mapView;
        selectionService = RecordSelectionServiceFactory.getInstance().getService();
    }

    /**
     * Runs only on recreation, when saved state exists: it looks up the table fragment by tag and
     * reattaches this handler's row click listener to it.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = mapView.getFragmentManager();
            searchResultTable = (ResultTableFragment) fragmentManager.findFragmentByTag(SEARCH_RESULT_DIALOG_TAG);
            if (searchResultTable!=null){
                searchResultTable.setOnResultItemClickListener(onResultItemClickListener);
            }
        }
    }

    /**
     * Detaches the listener so the fragment no longer calls into this handler, and dismisses any
     * tracked error dialog through setLastDialog(null).
     */
    public void onDestroy() {
        if (searchResultTable !=null){
            searchResultTable.setOnResultItemClickListener(null);
            searchResultTable = null;
        }
        setLastDialog(null);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Handles only RESULT_OK. getLong gives 0 when the key is missing, so a missing id follows the
     * 0 branch and shows the error dialog; the search tab tag is updated only when the extra is
     * present.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                Bundle extras = data.getExtras();
                Long selectionId = extras.getLong("key_selection_result_search_id");
                if (selectionId != null && selectionId != 0) {
                    if (extras.containsKey("key_forest_info")) {
                        searchedTabTag = extras.getString("key_forest_info");
                    }

                    // The id only gates this call; the geometries and grid rows come from the
                    // service's current selection and the default database.
                    showLastSubareaSearchResults(selectionId);
                    updateForestSearchButtonSelection();
                } else {
                    showNoSelectionInfoError();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the service's last selection id, so nothing is shown when there has been no search.
     */
    public void showLastSubareaSearchResults() {
        Long searchSelectionId = getLastSearchSelectionId();
        showLastSubareaSearchResults(searchSelectionId);
    }

    /**
     * Always zooms to the selection, unlike showLasSubareaSearchOnMap, and then rebuilds the
     * result table.
     */
    public void showLastSubareaSearchResults(Long selectionId) {
        if (selectionId == null) {
            Log.w(TAG, "showLastSubareaSearchResults(): selectionId==null");
            return;
        }
        boolean showOnMap = true;
        showSelectedGeometries(showOnMap);
        showSelectedDataInGrid();
    }

    /**
     * Returns whether a last selection exists. Without one it also clears the service selection
     * and removes the button highlight.
     */
    public boolean showLasSubareaSearchOnMap(boolean zoomToData) {
        Long lastSearchSelectionId = getLastSearchSelectionId();
        if (lastSearchSelectionId != null) {
            showSelectedGeometries(zoomToData);
            return true;
        } else {
            clearLastSearchSelection();
            return false;
        }
    }

    /**
     * Hands the current selection to the layer manager without drawing it. It does nothing when
     * there is no last selection id or the map component is not available yet.
     */
    public void prepareSelectionData() {
        Long lastSearchSelectionId = getLastSearchSelectionId();
        if (lastSearchSelectionId != null) {
            MapComponent mapComponent = mapView.getMapComponent();
            if (mapComponent != null) {
                RecordSelectionInfo selection = selectionService.getSelection();
                SelectionLayerManager selectionLayerManager = mapComponent.getSelectionLayerManager();
                boolean showOnMap = false;
                selectionLayerManager.setSelection(selection, showOnMap);
            }
        }
    }

    /**
     * Removes any existing table and adds a fresh one in a single transaction.
     * commitAllowingStateLoss lets this run after state was saved, but such a commit can be lost
     * if the activity is then recreated.
     */
    private void showSelectedDataInGrid() {
        if (mapView != null) {
            FragmentManager fragmentManager = mapView.getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            if (searchResultTable != null) {
                ft.remove(searchResultTable);
                searchResultTable = null;
            }
            searchResultTable = new ResultTableFragment();
            searchResultTable.setDataDbPath(AMLDatabase.getDbPathDefault());
            searchResultTable.setOnResultItemClickListener(onResultItemClickListener);
            ft.add(searchResultTable, SEARCH_RESULT_DIALOG_TAG);

            ft.commitAllowingStateLoss();
        } else {
            throw new IllegalStateException("MapView cannot be a null reference.");
        }
    }

    private void dismissSearchResultDialog() {
        if (searchResultTable != null) {
            searchResultTable.dismiss();
            searchResultTable = null;
        }
    }

    /**
     * The click handler matches the chosen item by its title resource rather than by position, so
     * reordering the array keeps each action bound to its option. The dialog title is the subarea
     * address.
     */
    private void showSubareaOptionsDialog(final int poddzialId, String subareaAddress) {
        final Context context = mapView.getContext();
        final ActionItem[] actionItems = new ActionItem[]{
                new ActionItem(
                        R.drawable.zoom_to_selection,
                        pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_subarea_option_show_on_map
                ),
                new ActionItem(
                        pl.com.norveno.android.libs.mlasextension.R.drawable.forest_info_tool,
                        pl.com.norveno.android.libs.mlasextension.R.string.forestinfosearchactivity_searchtype_search_subarea
                ),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ActionItemAdapter actionItemAdapter = new ActionItemAdapter(context, Arrays.asList(actionItems), pl.com.jaldetra.pdfprint.R.dimen.map_button_size_forced_small, null);

        builder.setAdapter(actionItemAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (actionItems[which].titleResource == pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_subarea_option_show_on_map) {
                    showSubareaOnMap(poddzialId);
                } else if (actionItems[which].titleResource == pl.com.norveno.android.libs.mlasextension.R.string.forestinfosearchactivity_searchtype_search_subarea) {
                    showForestInfoData(AMLDatabase.getInstance().getDbPath(), poddzialId);
                }

            }
        });
        builder.setTitle(subareaAddress);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Collects searchFilters from every selection the service lists for this subarea id, in list
     * order. The list must be non-empty, because its last element supplies the search type.
     */
    private void showForestInfoData(String dbPath, int poddzialId) {
        Context context = mapView.getContext();

        List<RecordSelectionInfo> selectionList = new ArrayList<>(selectionService.getSelectionList(poddzialId));
        String searchType = selectionList.get(selectionList.size() - 1).searchType;
        ArrayList<String> searchFilters = new ArrayList<>();
        for (RecordSelectionInfo recordSelectionInfo : selectionList) {
            searchFilters.add(recordSelectionInfo.searchFilters);
        }

        Intent intent = new Intent(context, ForestInfoActivity.class);
        intent.putExtra("key_arod_id", poddzialId);
        intent.putExtra("key_db_path", dbPath);
        intent.putExtra("key_app_type", ForestInfoActivity.AppType.LITE.toString());
        intent.putStringArrayListExtra("key_search_filters", searchFilters);
        intent.putExtra("key_search_type", searchType);
        if (!StringUtils.isNullOrEmpty(searchedTabTag)) {
            intent.putExtra("key_forest_info", searchedTabTag);
        }
        context.startActivity(intent);
        // The result table is dismissed only after the activity has been started.
        dismissSearchResultDialog();
    }

    /**
     * Passing the dialog already held does nothing; any other value, null included, dismisses the
     * held dialog before replacing it.
     */
    private void setLastDialog(AlertDialog dialog) {
        if (lastDialog != dialog) {
            if (lastDialog != null) {
                lastDialog.dismiss();
            }
            lastDialog = dialog;
        }
    }

    /**
     * Looks up PK_UID values in wydz_pol whose id_adres equals the subarea id, so id 1234 gives
     * the filter "id_adres=1234", and Locale.ENGLISH keeps the digits ASCII. Only the first match
     * is used, with its extent converted from the layer CRS to the selected map CRS.
     */
    private void showSubareaOnMap(int poddzial_ID) {
        AMLDatabase amlDatabase = AMLDatabase.getInstance();
        List<Long> idWydzPol = amlDatabase.getLongColumnValues(WYDZ_POL_TABLE, "PK_UID", String.format(Locale.ENGLISH, "%s=%d", ID_ADRES_COLUMN, poddzial_ID));
        // With no polygon found the table stays open and a toast explains why; with a match the
        // table is dismissed even when the extent is null.
        if (idWydzPol.isEmpty()) {
            showInfoToast(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_on_result_item_click_no_subarea);
        } else {
            MapExtent itemExtent = amlDatabase.getGeometryExtent(WYDZ_POL_TABLE, idWydzPol.get(0), amlDatabase.getLayerCrs(WYDZ_POL_TABLE), AppProperties.getInstance().getSelectedMapCrs());
            if (itemExtent != null) {
                mapView.getMapComponent().setMapExtent(itemExtent, -1d);
            }
            dismissSearchResultDialog();
        }
    }

    private void showInfoToast(int textResId) {
        Toast.makeText(mapView.getContext(), textResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the map and shows a toast for an empty selection; otherwise it loads the selection
     * into the layer manager and, if asked, zooms to its extent. The map is invalidated in every
     * branch.
     */
    private void showSelectedGeometries(boolean zoomToExtent) {
        RecordSelectionInfo selection = selectionService.getSelection();
        MapComponent mapComponent = mapView.getMapComponent();
        final SelectionLayerManager selectionLayerManager = mapComponent.getSelectionLayerManager();
        // Null, a null count and a count of 0 all count as empty, so itemsCount 0 clears the map
        // rather than setting a selection.
        final boolean emptySelection = selection == null || selection.itemsCount == null || selection.itemsCount == 0;
        if (emptySelection) {
            selectionLayerManager.clearSelection();
            showInfoToast(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_selection_result_empty);
        } else {
            selectionLayerManager.setSelection(selection);
            MapExtent selectionExtent;
            if (!selectionLayerManager.isSelectionEmpty()) {
                selectionExtent = selectionLayerManager.getSelectionExtent();
                boolean extentExists = !(selectionExtent == null);
                if (extentExists) {
                    if (zoomToExtent) {
                        mapComponent.setMapExtent(selectionLayerManager.getSelectionExtent(), -1d);
                        // After the zoom, GPS tracking is switched off when localization is
                        // enabled.
                        boolean localizationEnabled = mapComponent.getGpsComponent().isLocalizationEnabled();
                        if (localizationEnabled) {
                            mapComponent.getGpsComponent().setTrackingEnabled(false);
                        }
                    }
                }
            } else {
                // Records were found but none of them has geometry in the layer manager, so there
                // is nothing to zoom to.
                showInfoToast(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_selection_result_with_no_geometry);
            }
        }

        mapComponent.invalidateMapView();

    }

    /**
     * The dialog is shown first and then handed to setLastDialog, which dismisses any earlier
     * error dialog still open.
     */
    private void showNoSelectionInfoError() {
        AlertDialog errorDialog = new AlertDialog.Builder(mapView.getContext())
                .setTitle(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_toolbar_title)
                .setMessage(pl.com.norveno.android.libs.mlasextension.R.string.subarea_info_search_result_error_no_selection)
                .setIcon(pl.com.jaldetra.pdfprint.R.drawable.ic_action_warning)
                .setNeutralButton(pl.com.norveno.android.libs.R.string.close, null).create();
        errorDialog.setCanceledOnTouchOutside(true);
        errorDialog.show();
        setLastDialog(errorDialog);
    }

    public Long getLastSearchSelectionId() {
        return selectionService.getLastSelectionId();
    }

    /**
     * Clears the selection in the service and refreshes the button so its highlight matches.
     */
    public void clearLastSearchSelection() {
        selectionService.clearSelection();
        updateForestSearchButtonSelection();
    }


    /**
     * Highlights the forest search button when the service has a last selection id and removes the
     * highlight otherwise; only map views that are MapViewExtended are affected.
     */
    public void updateForestSearchButtonSelection() {
        if (mapView != null) {
            if (mapView instanceof MapViewExtended) {
                MapViewMLasLite mapView = (MapViewMLasLite) this.mapView;
                if (getLastSearchSelectionId() != null) {
                    mapView.setForestInfoSearchButtonSelection(true);
                } else {
                    mapView.setForestInfoSearchButtonSelection(false);
                }
            }
        }
    }
}
