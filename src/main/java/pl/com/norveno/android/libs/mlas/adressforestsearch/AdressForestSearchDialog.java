/*
 * Lets the user build a forest address level by level through three cascading spinners (forest
 * range, compartment, subarea), shows the joined address, and on the positive button runs a
 * background database query that turns the address into a record selection and zooms the map to
 * it. Choosing a forest range clears and reloads the compartment spinner, and choosing a
 * compartment clears and reloads the subarea spinner. Data-set observers enable each dependent
 * spinner only once its adapter holds rows. How deep the selection goes decides which table is
 * searched, and every search task hands its result on the main thread to one static handler that
 * updates the map selection or shows a toast. Screen orientation is locked while the dialog is
 * shown and unlocked on dismiss.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class AdressForestSearchDialog extends AppCompatDialogFragment {

    public final static String TAG = "AdressForestSearchDialog";
    private final static boolean DEBUG = false;

    /**
     * Passed as the CRS argument of every RecordSelectionInfo built below, so selections from all
     * three tables carry the same value.
     */
    private final static int DEFAULT_FOREST_CRS = 2180;
    /**
     * Table searched when only a forest range is chosen; rows match on the first 10 characters of
     * adr_les.
     */
    private static final String LES_POL_TABLE = "les_pol";
    private static final String ID_ADRES_COLUMN = "id_adres";
    /**
     * Compartment-level table, matched by address prefix; when its search yields a null selection,
     * the subarea table is tried instead.
     */
    private static final String ODDZ_POL_TABLE = "oddz_pol";
    private static final String WYDZ_POL_TABLE = "wydz_pol";

    private AlertDialog dialog;

    /**
     * Read-only view of the joined address; besides display, its text is the search key for
     * compartment and subarea searches.
     */
    private TextView adressForestValue;
    private Spinner forestRangeValue;
    private Spinner compartmentValue;
    private Spinner subareaValue;

    private ForestRangeDataAdapter forestRangeAdapter;
    private CompartmentAdressAdapter compartmentDataAdapter;
    private SubareaAdressAdapter subareaDataAdapter;

    /**
     * Cascade state. Compartment and subarea are reset to the empty string, not null, when their
     * parent changes; the search and address code treat null and empty alike as "not chosen".
     */
    private String selectedCompartment = null;
    private ForestRangeRecord selectedForestRange = null;
    private String selectedSubarea = null;

    /**
     * Task taken over from the activity's last non-configuration instance, kept only while it has
     * not finished.
     */
    private AsyncTaskConfigChange asyncTask = null;
    /**
     * Handles of the tasks started by the positive button; each start overwrites the matching
     * handle.
     */
    SearchForForestRangeGeometry searchForestRangeGeometryAsyncTask;
    GetRecordSelectionInfo searchRecordSelectionInfoAsyncTask;
    SearchForSubareaGeometry searchForSubareaGeometry;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adress_forest_search_dialog, null);

        adressForestValue = view.findViewById(R.id.adress_forest_search_adressForestValue);

        // A single listener serves all three spinners and tells them apart by reference.
        AdapterViewOnItemSelectedListener adapterViewOnItemSelectedListener = new AdapterViewOnItemSelectedListener();

        forestRangeAdapter = new ForestRangeDataAdapter();
        forestRangeValue = view.findViewById(R.id.adress_forest_search_forestRangeValue);
        forestRangeValue.setOnItemSelectedListener(adapterViewOnItemSelectedListener);
        forestRangeValue.setAdapter(forestRangeAdapter);

        compartmentDataAdapter = new CompartmentAdressAdapter(getActivity());
        compartmentValue = view.findViewById(R.id.adress_forest_search_compartmentValue);
        compartmentValue.setOnItemSelectedListener(adapterViewOnItemSelectedListener);
        compartmentValue.setAdapter(compartmentDataAdapter);
        // The observer re-runs the enable check whenever the compartment adapter's contents
        // change, including after each asynchronous reload.
        compartmentDataAdapter.registerDataSetObserver(new CompartmentDataSetObserver());

        subareaDataAdapter = new SubareaAdressAdapter(getActivity());
        subareaValue = view.findViewById(R.id.adress_forest_search_subareaValue);
        subareaValue.setOnItemSelectedListener(adapterViewOnItemSelectedListener);
        subareaValue.setAdapter(subareaDataAdapter);
        subareaDataAdapter.registerDataSetObserver(new SubareaDataSetObserver());

        ButtonOnClickListener buttonOnClickListener = new ButtonOnClickListener();
        builder.setPositiveButton(R.string.search, buttonOnClickListener);
        builder.setNegativeButton(R.string.cancel, buttonOnClickListener);

        // The adapters start empty, so these calls leave both dependent spinners disabled until
        // data arrives.
        updateAfterCompartmentDataAdapterChanged();
        updateAfterSubareaDataAdapterChanged();

        builder.setTitle(getString(R.string.adress_forest_search_title));

        builder.setCancelable(true);

        builder.setView(view);
        dialog = builder.create();
        // The positive button starts disabled and is enabled only by setSelectedForestRange
        // receiving a non-null range.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                AdressForestSearchDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                ScreenOrientationHelper.lockScreenOrientation(getActivity());
            }
        });
        // A task retained across a configuration change is re-bound to this new dialog if it is
        // still running; a finished task is dropped so nothing points at the old instance.
        Object asyncTaskConfigChange = getActivity().getLastNonConfigurationInstance();
        if(asyncTaskConfigChange!=null && asyncTaskConfigChange instanceof AsyncTaskConfigChange){
            asyncTask = (AsyncTaskConfigChange) asyncTaskConfigChange;
            if(asyncTask instanceof SearchForForestRangeGeometry){
                SearchForForestRangeGeometry searchForestRangeGeometry = (SearchForForestRangeGeometry) asyncTask;
                if(searchForestRangeGeometry.getStatus()== AsyncTask.Status.FINISHED){
                    asyncTask = null;
                } else {
                    asyncTask.setActivity(this);
                }
            } else if(asyncTask instanceof GetRecordSelectionInfo){
                GetRecordSelectionInfo getRecordSelectionInfo = (GetRecordSelectionInfo) asyncTask;
                if(getRecordSelectionInfo.getStatus()== AsyncTask.Status.FINISHED){
                    asyncTask = null;
                } else {
                    asyncTask.setActivity(this);
                }
            } else if(asyncTask instanceof SearchForSubareaGeometry){
                SearchForSubareaGeometry searchForSubareaGeometry = (SearchForSubareaGeometry) asyncTask;
                if(searchForSubareaGeometry.getStatus()== AsyncTask.Status.FINISHED){
                    asyncTask = null;
                } else {
                    asyncTask.setActivity(this);
                }
            }
        }
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Yields the empty string with no range chosen, which makes the compartment adapter clear
     * itself instead of querying.
     */
    private String getSelectedForestRangeAdress() {
        return selectedForestRange == null ? StringUtils.EMPTY : selectedForestRange.adress;
    }

    /**
     * When set, onResume dismisses the dialog at once instead of loading data.
     */
    private boolean wasDismissed = false;
    @Override
    public void onResume() {
        super.onResume();
        if(wasDismissed ) {
            dismiss();
            return;
        }
        // Forest ranges are loaded only into an empty adapter, so resuming does not reload a list
        // already filled.
        if(forestRangeAdapter.getCount()==0){
            forestRangeAdapter.fillWithData();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Releases the orientation lock taken in onShow.
        ScreenOrientationHelper.unlockScreenOrientation(getActivity());
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Every selection first updates the cascade state and then rebuilds the shown address, so the
     * address text stays in step with the spinners before a search reads it.
     */
    private class AdapterViewOnItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent == forestRangeValue) {
                setSelectedForestRange((ForestRangeRecord) forestRangeValue.getSelectedItem());
            } else if (parent == compartmentValue) {
                setSelectedCompartment((String) compartmentValue.getSelectedItem());
            } else if (parent == subareaValue) {
                setSelectedSubarea((String) subareaValue.getSelectedItem());
            }
            updateAdressForestValue();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class CompartmentDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            updateAfterCompartmentDataAdapterChanged();
        }
    }

    private class SubareaDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            updateAfterSubareaDataAdapterChanged();
        }
    }

    /**
     * Cancel only dismisses. Search broadcasts "forrest:removeSelection" in-process first, then
     * starts the background search and dismisses; the task keeps running and reports through the
     * static handleSearchResults.
     */
    private class ButtonOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_NEGATIVE == which) {
                dismiss();
            } else if (DialogInterface.BUTTON_POSITIVE == which) {
                LocalBroadcastManager
                        .getInstance(getActivity())
                        .sendBroadcast(new Intent("forrest:removeSelection"));
                startSearchForObjects();
                dismiss();
            }
        }
    }

    /**
     * A repeated value is ignored. A new compartment disables the subarea spinner, clears the
     * subarea, resets its spinner to the first row and reloads subareas for the current range and
     * compartment; the subarea observer re-enables the spinner when rows arrive.
     */
    private void setSelectedCompartment(String compartment) {
        if (StringUtils.equals(selectedCompartment, compartment)) {
            return;
        }
        selectedCompartment = compartment;
        boolean enabled = false;
        subareaValue.setEnabled(enabled);
        setSelectedSubarea(StringUtils.EMPTY);
        subareaValue.setSelection(0);
        subareaDataAdapter.fillDataForCompartment(getSelectedForestRangeAdress(), selectedCompartment);
    }

    /**
     * Compared by reference. A new range enables Search only when non-null, disables both
     * dependent spinners and clears the compartment through setSelectedCompartment, which in turn
     * clears the subarea. It then reloads compartments for the range's address. Example: switching
     * from range A to B leaves compartment and subarea empty and loads B's compartments.
     */
    private void setSelectedForestRange(ForestRangeRecord forestRange) {
        if (selectedForestRange == forestRange) {
            return;
        }
        selectedForestRange = forestRange;
        boolean enabled = selectedForestRange != null;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        enabled = false;
        compartmentValue.setEnabled(enabled);
        subareaValue.setEnabled(enabled);
        setSelectedCompartment(StringUtils.EMPTY);
        compartmentValue.setSelection(0);

        compartmentDataAdapter.fillDataWithForestRange(getSelectedForestRangeAdress());
    }

    private void setSelectedSubarea(String subarea) {
        if (StringUtils.equals(selectedSubarea, subarea)) {
            return;
        }
        selectedSubarea = subarea;
    }

    /**
     * Picks the search depth from the deepest filled level: no compartment searches the range
     * table by the range address alone; a compartment without subarea searches compartments by the
     * shown text (range-compartment); a subarea searches the subarea table by
     * range-compartment-subarea.
     */
    private void startSearchForObjects() {
        Log.i(TAG, "startSearchForObjects");
        if (StringUtils.isNullOrEmpty(selectedCompartment)) {
            startSearchForForestRangeGeometry(selectedForestRange.adress);
        }
        else if (StringUtils.isNullOrEmpty(selectedSubarea)) {
            startSearchForCompartmentGeometry(adressForestValue.getText().toString());
        }
        //wydzial AMOL
        else {
            startSearchForSubareaGeometry(adressForestValue.getText().toString());
        }
    }

    /**
     * Runs on the main thread from each task's onPostExecute. Callers always wrap the result, so
     * emptiness comes from a null RecordSelectionInfo; then the map selection is cleared and a
     * toast is shown. Otherwise the first selection id becomes the map selection, the map zooms to
     * its extent when that is present and non-empty, and GPS tracking is switched off if
     * localization is on.
     */
    private static void handleSearchResults(AdressSearchResult adressSearchResult) {
        MapComponent mapComponent = MapComponent.getInstance();
        if (adressSearchResult != null) {
            SelectionLayerManager selectionLayerManager = mapComponent.getSelectionLayerManager();
            if (adressSearchResult.isEmpty()) {
                selectionLayerManager.clearSelection();
            } else {
                selectionLayerManager.setRecordSelection(adressSearchResult.selectionInfo.selectionId[0]);
                if (!selectionLayerManager.isSelectionEmpty() && selectionLayerManager.getSelectionExtent() != null) {
                    mapComponent.setMapExtent(selectionLayerManager.getSelectionExtent(), -1.0);
                    if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
                        mapComponent.getGpsComponent().setTrackingEnabled(false);
                    }
                }
            }
            mapComponent.invalidateMapView();
        }
        if (adressSearchResult==null || adressSearchResult.isEmpty()) {
            Toast.makeText(mapComponent.getAppContext(), R.string.adress_forest_search_results_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Searches the forest-range table off the main thread. The host activity is captured on the
     * main thread at construction so the background query can read string resources; setActivity
     * only swaps the dialog reference after a configuration change.
     */
    private static class SearchForForestRangeGeometry extends AsyncTask<String, Void, RecordSelectionInfo> implements AsyncTaskConfigChange {
        private AdressForestSearchDialog activity;
        private final Activity hostActivity;

        public SearchForForestRangeGeometry(AdressForestSearchDialog activity) {
            this.activity = activity;
            this.hostActivity = activity.getActivity();
        }

        @Override
        protected RecordSelectionInfo doInBackground(String... params) {
            return createSelectionForForestRangeGeometry(params[0], hostActivity);
        }

        @Override
        protected void onPostExecute(RecordSelectionInfo recordSelectionInfo) {
            if (!isCancelled()) {
                AdressSearchResult adressSearchResult = new AdressSearchResult(recordSelectionInfo);
                handleSearchResults(adressSearchResult);
            }
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }

    /**
     * Compartment search: queries the compartment table first and, when that returns a null
     * selection, repeats the same prefix against the subarea table.
     */
    private static class GetRecordSelectionInfo extends AsyncTask<String, Void, RecordSelectionInfo> implements AsyncTaskConfigChange {
        private AdressForestSearchDialog activity;
        private final Activity hostActivity;

        public GetRecordSelectionInfo(AdressForestSearchDialog activity) {
            this.activity = activity;
            this.hostActivity = activity.getActivity();
        }

        @Override
        protected RecordSelectionInfo doInBackground(String... params) {
            RecordSelectionInfo selectionInfo = createSelectionForCompartmentGeometry(params[0], hostActivity);
            if(selectionInfo!=null){
                return selectionInfo;
            } else {
                return createSelectionForSubareaGeometry(params[0], hostActivity);
            }
        }

        @Override
        protected void onPostExecute(RecordSelectionInfo recordSelectionInfo) {
            if (!isCancelled()) {
                AdressSearchResult adressSearchResult = new AdressSearchResult(recordSelectionInfo);
                handleSearchResults(adressSearchResult);
            }
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }

    /**
     * Subarea search: a single prefix query against the subarea table.
     */
    private static class SearchForSubareaGeometry extends AsyncTask<String, Void, RecordSelectionInfo> implements AsyncTaskConfigChange {
        private AdressForestSearchDialog activity;
        private final Activity hostActivity;

        public SearchForSubareaGeometry(AdressForestSearchDialog activity) {
            this.activity = activity;
            this.hostActivity = activity.getActivity();
        }

        @Override
        protected RecordSelectionInfo doInBackground(String... params) {
            return createSelectionForSubareaGeometry(params[0], hostActivity);
        }

        @Override
        protected void onPostExecute(RecordSelectionInfo recordSelectionInfo) {
            if (!isCancelled()) {
                AdressSearchResult adressSearchResult = new AdressSearchResult(recordSelectionInfo);
                handleSearchResults(adressSearchResult);
            }
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }

    /**
     * The thread-pool executor lets this search run alongside the adapters' loading tasks instead
     * of queueing behind them on the default serial executor.
     */
    private void startSearchForForestRangeGeometry(String adressForest) {
        searchForestRangeGeometryAsyncTask = new SearchForForestRangeGeometry(this);
        searchForestRangeGeometryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{adressForest});
    }

    private void startSearchForCompartmentGeometry(String adressForest) {
        searchRecordSelectionInfoAsyncTask = new GetRecordSelectionInfo(this);
        searchRecordSelectionInfoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{adressForest});
    }

    private void startSearchForSubareaGeometry(String adressForest) {
        searchForSubareaGeometry = new SearchForSubareaGeometry(this);
        searchForSubareaGeometry.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{adressForest});
    }

    // Doubles single quotes so the value cannot leave the SQL string literal.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Matches the first 10 characters of adr_les exactly, clears the service's previous selection
     * and registers a new one named with the description string plus the address. The record count
     * is the number of ids found, and the return value is whatever addSelection gives back.
     * Example: an address containing O'K is sent as 'O''K'.
     */
    private static RecordSelectionInfo createSelectionForForestRangeGeometry(String adressForest, Activity activity) {
        //nadlesnictwo
        //SELECT id_adres FROM les_pol WHERE SUBSTR(adr_les, 1, 10) = '1234-5678-'

        String sql_tmpl = "SUBSTR(adr_les, 1, 10)='%s'";
        String sql_filter = String.format(sql_tmpl, escapeSqlLiteral(adressForest));

        AMLDatabase amlDatabase = AMLDatabase.getInstance();
        List<Long> recordIds = amlDatabase.getLongColumnValues(LES_POL_TABLE, ID_ADRES_COLUMN,
                sql_filter);
        String name = activity.getString(R.string.adress_forest_search_selection_description) + adressForest;
        RecordSelectionService selectionService = RecordSelectionServiceFactory.getInstance().getService();
        selectionService.clearSelection();

        int recordCount = recordIds.size();
        RecordSelectionInfo recordSelectionInfo =
                selectionService.addSelection(
                        new RecordSelectionInfo(
                                LES_POL_TABLE,
                                ID_ADRES_COLUMN,
                                DEFAULT_FOREST_CRS,
                                null,
                                name,
                                recordCount,
                                null,
                                null
                        ), recordIds
                );
        return recordSelectionInfo;
    }

    /**
     * In the template, %% becomes a literal %, so the address A-B turns into the filter adr_les
     * LIKE 'A-B%', matching every row whose address starts with A-B. The selection is then built
     * as for the range table, on oddz_pol.
     */
    private static RecordSelectionInfo createSelectionForCompartmentGeometry(String adressForest, Activity activity) {
        //oddzial AMOL
        //SELECT id_adres FROM oddz_pol WHERE adr_les LIKE '1234-5678-123-456%'

        String sql_tmpl = "adr_les LIKE '%s%%'";
        String sql = String.format(sql_tmpl, escapeSqlLiteral(adressForest));

        AMLDatabase amlDatabase = AMLDatabase.getInstance();
        List<Long> recordIds = amlDatabase.getLongColumnValues(
                ODDZ_POL_TABLE, ID_ADRES_COLUMN,
                sql);
        String name = activity.getString(R.string.adress_forest_search_selection_description) + adressForest;
        RecordSelectionService selectionService = RecordSelectionServiceFactory.getInstance().getService();
        selectionService.clearSelection();

        int recordCount = recordIds.size();
        RecordSelectionInfo recordSelectionInfo =
                selectionService.addSelection(
                        new RecordSelectionInfo(
                                ODDZ_POL_TABLE,
                                ID_ADRES_COLUMN,
                                DEFAULT_FOREST_CRS,
                                null,
                                name,
                                recordCount,
                                null,
                                null
                        ), recordIds
                );
        return recordSelectionInfo;
    }

    /**
     * Same prefix match and selection steps as the compartment search, applied to wydz_pol.
     */
    private static RecordSelectionInfo createSelectionForSubareaGeometry(String adressForest, Activity activity) {
        //wydzial AMOL
        //SELECT id_adres FROM wydz_pol WHERE adr_les LIKE '1234-5678-123-456%'

        String sql_tmpl = "adr_les LIKE '%s%%'";
        String sql = String.format(sql_tmpl, escapeSqlLiteral(adressForest));

        AMLDatabase amlDatabase = AMLDatabase.getInstance();
        List<Long> recordIds = amlDatabase.getLongColumnValues(
                WYDZ_POL_TABLE, ID_ADRES_COLUMN,
                sql);
        String name = activity.getString(R.string.adress_forest_search_selection_description) + adressForest;
        RecordSelectionService selectionService = RecordSelectionServiceFactory.getInstance().getService();
        selectionService.clearSelection();

        int recordCount = recordIds.size();
        RecordSelectionInfo recordSelectionInfo =
                selectionService.addSelection(
                        new RecordSelectionInfo(
                                WYDZ_POL_TABLE,
                                ID_ADRES_COLUMN,
                                DEFAULT_FOREST_CRS,
                                null,
                                name,
                                recordCount,
                                null,
                                null
                        ), recordIds
                );
        return recordSelectionInfo;
    }

    /**
     * Each level is appended only when every level above it is set. Example: range R, compartment
     * C and subarea S give R-C-S; range R with an empty compartment gives just R, even if a
     * subarea is still stored.
     */
    private void updateAdressForestValue() {
        StringBuilder result = new StringBuilder();
        if (selectedForestRange != null) {
            result.append(selectedForestRange.adress);
            if (!StringUtils.isNullOrEmpty(selectedCompartment)) {
                result.append('-');
                result.append(selectedCompartment);
                if (!StringUtils.isNullOrEmpty(selectedSubarea)) {
                    result.append('-');
                    result.append(selectedSubarea);
                }
            }
        }
        adressForestValue.setText(result.toString());
    }

    /**
     * Because setSelectedForestRange disables the spinner first, it stays disabled while
     * compartments load and re-enables here only if rows came back.
     */
    private void updateAfterCompartmentDataAdapterChanged() {
        boolean enabled = compartmentDataAdapter.getCount() > 0;
        compartmentValue.setEnabled(enabled);
    }

    private void updateAfterSubareaDataAdapterChanged() {
        boolean enabled = subareaDataAdapter.getCount() > 0;
        subareaValue.setEnabled(enabled);
    }

    /**
     * Lets a running search task be pointed at the dialog recreated after a configuration change.
     */
    public interface AsyncTaskConfigChange {
        void setActivity(AdressForestSearchDialog activity);
    }
}
