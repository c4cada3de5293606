/*
 * Starts configuring a new map: the user names it and picks either a stored TMS or WMTS layer as
 * basemap or, with no basemap, a coordinate system from an EPSG list. Two background tasks fill
 * the two drop-downs. One queries layers through the host activity's database helper and puts a
 * "no TMS" entry first. The other reads EPSG definitions from assets and preselects the last
 * picked code. The host activity must implement the nested listener interface, because onAttach
 * casts it and both the database access and the final choice go through it.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.commons.epsg.EPSGFileReader;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Acts as its own click handler for the next button; entry 0 of the basemap list means "no
 * basemap", and any other entry supplies its own CRS and locks the coordinate list.
 */
public class MapLayerConfigTmsWmtsFragment extends Fragment implements View.OnClickListener
{
    private static final String TAG = MapLayerConfigTmsWmtsFragment.class.getSimpleName();

    /**
     * Bundle key for the basemap selection; onSaveInstanceState writes it and onCreateView reads
     * it back, so both must use this constant.
     */
    private static final String SELECTED_BASEMAP_POSITION = " selected_basemap_position";

    /**
     * Set in onAttach and null before it; onCreateView and the layer task call getHelper() on it,
     * so they rely on attachment having happened first.
     */
    private MapLayerConfigTmsSelectedListener listener;

    // Adapter of the list with predefined basemap
    TmsWmtsListAdapter mBaseMapAdapter;

    // Adapter of the list with defined EPSG
    EPSGListAdapter mCoordinateAdapter;

    // Holds active basemap position
    int selectedBaseMapPosition = 0;

    /**
     * Task handles are kept so the request methods do not start a second copy while one is
     * running, and so onDestroy can cancel them.
     */
    GetTmsAndWmtsLayersTask basemapAsyncTask;
    LoadEPSGTask coordinateAsynckTask;
    private EditText mapName;

    DropDownInstantAutoComplete mBaseMap;
    DropDownInstantAutoComplete mCoordinate;

    private class GetTmsAndWmtsLayersTask extends AsyncTask<Void, Void, List<Layer>>
    {

        @Override
        protected List<Layer> doInBackground(Void... params)
        {
            try
            {
                // Runs on a worker thread; any SQLException from the DAO or the query falls
                // through to the null return below.
                final Dao<Layer, Integer> layerDao = listener.getHelper().getDaoFor(Layer.class);
                List<Layer> layers = new ArrayList<>();
                // A layer carrying only a name acts as the "no basemap" choice; being added first
                // is what makes position 0 mean no basemap everywhere else.
                Layer noTms = new Layer();
                noTms.setName(getString(R.string.no_tms));
                layers.add(noTms);
                // Keeps rows whose type is TMS or WMTS, sorted by name ascending; e.g. B (TMS), A
                // (WMTS), C (other type) gives [no TMS, A, B].
                layers.addAll(layerDao.queryBuilder().orderBy("name", true).where().eq("type", Layer.LayerType.TMS.toString()).or().eq("type", Layer.LayerType.WMTS.toString()).query());
                return layers;
            }
            catch (SQLException e)
            {
                Log.e(TAG, "Cannot retrieve TMS and WMTS list: " + e.getMessage());
            }
            // Null signals a failed query; onPostExecute then leaves the drop-down without an
            // adapter.
            return null;
        }

        @Override
        protected void onPostExecute(List<Layer> result)
        {
            super.onPostExecute(result);
            if (result != null)
            {
                // The fragment may have detached while the query ran, in which case getActivity()
                // is null and nothing is shown.
                if (getActivity() != null)
                {
                    mBaseMapAdapter = new TmsWmtsListAdapter(getActivity(), result);
                    mBaseMap.setAdapter(mBaseMapAdapter);
                    // Restores the text of the saved selection only if that index still exists;
                    // e.g. a saved position 3 with two layers plus the placeholder (3 items)
                    // leaves the text unset.
                    if (!result.isEmpty() && mBaseMapAdapter.getCount() > selectedBaseMapPosition)
                    {
                        mBaseMap.setText(mBaseMapAdapter.getItem(selectedBaseMapPosition).getName());
                    }
                }
            }
        }
    }

    private class LoadEPSGTask extends AsyncTask<String, Void, EpsgLoaderResult>
    {

        /**
         * Read on the UI thread in onPreExecute so that doInBackground can compare against it.
         */
        private String lastEpsg;

        @Override
        protected void onPreExecute()
        {
            lastEpsg = EPSGLastChoicePersister.getLastPickedEPSGCodeForMap(getActivity());
            // With no stored choice, the default EPSG code from resources becomes the one to
            // preselect.
            if (StringUtils.isNullOrEmpty(lastEpsg))
            {
                lastEpsg = getString(R.string.default_epsg);
            }
            super.onPreExecute();
        }

        @Override
        protected EpsgLoaderResult doInBackground(String... params)
        {
            EPSGFileReader reader;
            // requestCoordinateData passes no parameters, so there the reader is built with its
            // no-argument constructor.
            if (params.length != 0 && params[0] != null)
            {
                reader = new EPSGFileReader(params[0]);
            }
            else
            {
                reader = new EPSGFileReader();
            }
            List<EPSGDefinition> points = reader.getEPSGDefinitionsFromAssets(getActivity());
            int selectedIndex = 0;
            if (points != null)
            {
                for (int i = 0; i < points.size(); i++)
                {
                    EPSGDefinition pt = points.get(i);
                    // Case-insensitive and first match wins; e.g. a stored "epsg:2180" matching
                    // "EPSG:2180" at index 5 yields 5, and no match keeps index 0.
                    if (pt.getCode().equalsIgnoreCase(lastEpsg))
                    {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            return new EpsgLoaderResult(points, selectedIndex);
        }

        @Override
        protected void onPostExecute(EpsgLoaderResult result)
        {
            super.onPostExecute(result);
            if (result.epsgs != null)
            {
                // The adapter receives its own copy of the list along with the preselected index.
                mCoordinateAdapter = new EPSGListAdapter(getActivity(), new ArrayList<EPSGDefinition>(result.epsgs), result.selectedEpsg);
                mCoordinate.setAdapter(mCoordinateAdapter);
                // Shows the preselected entry's SRID as the field's text once the list has loaded.
                if (!result.epsgs.isEmpty() && mCoordinateAdapter.getCount() >= result.selectedEpsg)
                {
                    mCoordinate.setText(getString(R.string.current_epsg_prefix) + " " + mCoordinateAdapter.getSelectedSrid());
                }
            }
        }
    }

    /**
     * Lets doInBackground hand both the list and the preselected index to onPostExecute as one
     * return value.
     */
    private class EpsgLoaderResult
    {
        public final List<EPSGDefinition> epsgs;
        public final int selectedEpsg;

        public EpsgLoaderResult(List<EPSGDefinition> epsgs, int selectedEpsg)
        {
            this.epsgs = epsgs;
            this.selectedEpsg = selectedEpsg;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the position is saved; both lists are reloaded by the tasks when the view is
        // recreated.
        outState.putInt(SELECTED_BASEMAP_POSITION, selectedBaseMapPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_map_layer_config_tms, container, false);
        v.findViewById(R.id.next).setOnClickListener(this);
        getActivity().setTitle(R.string.new_map_layer_config);

        mapName = (EditText) v.findViewById(R.id.map_name);
        mapName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Clears the error that onClick sets for an empty name as soon as text is entered
                // again.
                if (!mapName.getText().toString().isEmpty())
                {
                    mapName.setError(null);
                }

            }
        });

        // Prefills the name with the next default from the database and puts the cursor at its
        // end.
        String newName = QueryHelper.getNextDefaultMapName(listener.getHelper(), getResources());
        mapName.setText(newName);
        mapName.setSelection(newName.length());

        mBaseMap = v.findViewById(R.id.basemap);
        mCoordinate = v.findViewById(R.id.coordinate);

        mBaseMap.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //Save selected item position and set it's name to textview
                selectedBaseMapPosition = position;
                // Overwrites the auto-complete text with the layer name, since the adapter's own
                // text would be the item's toString.
                mBaseMap.setText(mBaseMapAdapter.getItem(selectedBaseMapPosition).getName());
                //Check if selected item is the no-basemap entry
                if (position != 0)
                {
                    //If TMS is selected set coordinate system text to source coordinate system from selected TMS
                    mCoordinate.setEnabled(false);

                    Layer selectedItem = mBaseMapAdapter.getItem(selectedBaseMapPosition);
                    try
                    {
                        if (getActivity() != null)
                        {
                            // Loads the layer's type-specific data from the database into
                            // selectedItem on the UI thread, so getData() below can be cast to the
                            // TMS or WMTS model.
                            QueryHelper.getLayerData(listener.getHelper(), selectedItem);
                        }
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                    // The stored type string is compared with the enum names, matching how the
                    // layer query filtered rows.
                    if (Layer.LayerType.TMS.toString().equals(selectedItem.getType()))
                    {
                        LayerTms tmsData = (LayerTms) selectedItem.getData();
                        mCoordinate.setText(getString(R.string.current_epsg_prefix) + " " + tmsData.getCrs());
                    }
                    else if (Layer.LayerType.WMTS.toString().equals(selectedItem.getType()))
                    {
                        LayerWmts wmtsData = (LayerWmts) selectedItem.getData();
                        mCoordinate.setText(getString(R.string.current_epsg_prefix) + " " + wmtsData.getCrs());
                    }
                    else
                    {
                        throw new IllegalStateException("Selected base layer is neither TMS not WMTS");
                    }
                }
                else
                {
                    //If No-TMS is selected for base layer, enable the coordinate system list and select its first entry
                    mCoordinate.setEnabled(true);
                    // The EPSG task may not have finished yet; then the adapter is null and the
                    // coordinate text stays as it was.
                    if (mCoordinateAdapter != null)
                    {
                        // Position is always 0 in this branch, so the basemap index doubles as the
                        // EPSG index and selects the list's first entry.
                        mCoordinateAdapter.setSelectedEPSGPosition(position);
                        mCoordinate.setText(getString(R.string.current_epsg_prefix) + " " + mCoordinateAdapter.getSelectedSrid());
                    }
                }
            }
        });

        mCoordinate.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //Set coordinate system selected by the user and save it's code
                mCoordinateAdapter.setSelectedEPSGPosition(position);
                mCoordinate.setText(getString(R.string.current_epsg_prefix) + " " + mCoordinateAdapter.getSelectedSrid());
                // Persists the code so the next LoadEPSGTask preselects it in onPreExecute.
                EPSGLastChoicePersister.setLastPickedCodeForMap(getActivity(), mCoordinateAdapter.getSelectedSrid());
            }
        });

        if (savedInstanceState != null)
        {
            // Restores the basemap choice; the coordinate list stays editable only when the choice
            // is the no-basemap entry.
            selectedBaseMapPosition = savedInstanceState.getInt(SELECTED_BASEMAP_POSITION);
            mCoordinate.setEnabled(selectedBaseMapPosition == 0);
        }

        // Both loads run concurrently on the thread pool executor, so neither can count on the
        // other having finished.
        requestBaseMapData();
        requestCoordinateData();

        return v;
    }

    private void requestBaseMapData()
    {

        // A task that is pending or running is reused; a new one starts only when none exists or
        // the last one finished.
        if (basemapAsyncTask == null || basemapAsyncTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            basemapAsyncTask = new GetTmsAndWmtsLayersTask();
            basemapAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void requestCoordinateData()
    {
        if (coordinateAsynckTask == null || coordinateAsynckTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            coordinateAsynckTask = new LoadEPSGTask();
            coordinateAsynckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class TmsWmtsListAdapter extends ArrayAdapter<Layer>
    {

        public TmsWmtsListAdapter(Context context, List<Layer> listOfLayers)
        {
            super(context, R.layout.list_item_tms, R.id.tms_name);
            addAll(listOfLayers);
        }

        @Override
        public int getCount()
        {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a fresh row on every call instead of reusing convertView, so each row's
            // background reflects the current selection.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tms, parent, false);
            TextView tv = v.findViewById(R.id.tms_name);
            Layer item = getItem(position);

            tv.setText(item.getName());
            // Set background color to advertise last picked item
            if (selectedBaseMapPosition == position)
            {
                // Highlights the row matching selectedBaseMapPosition; every other row gets a
                // transparent background.
                v.setBackgroundColor(getContext().getResources().getColor(R.color.last_picked_item_background));
            }
            else
            {
                v.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
            }
            return v;
        }

        // whether all items in the list are enabled
        @Override
        public boolean isEnabled(int position)
        {
            // Every row is clickable, including the no-basemap placeholder.
            return true;
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host that does not implement the interface fails here with an
            // IllegalStateException naming the activity, rather than later on first use.
            listener = (MapLayerConfigTmsSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new IllegalStateException(activity.toString() + " must implement MapLayerConfigTmsSelectedListener");
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancelled tasks skip onPostExecute, so late results never touch the views of a destroyed
        // fragment.
        if (basemapAsyncTask != null)
            basemapAsyncTask.cancel(true);
        if (coordinateAsynckTask != null)
            coordinateAsynckTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.next)
        {
            // Checks run in order: basemap selection first, then a non-empty name, and only then
            // is the listener called.
            if (selectedBaseMapPosition == -1)
            {
                Toast.makeText(getActivity(), getString(R.string.error_select_tms), Toast.LENGTH_SHORT).show();
            }
            else if (mapName.getText().toString().isEmpty())
            {
                mapName.setError(getString(R.string.map_name_error));
            }
            else
            {
                // Sets the title for the next configuration step before handing the choice to the
                // host.
                getActivity().setTitle(R.string.map_layer_config);
                if (selectedBaseMapPosition == 0)
                {
                    // Until the EPSG task has finished mCoordinateAdapter is null and next does
                    // nothing. The SRID text must parse as an integer, or valueOf throws.
                    if (mCoordinateAdapter != null)
                    {
                        listener.onNoTmsSelected(Integer.valueOf(mCoordinateAdapter.getSelectedSrid()), mapName.getText().toString());
                    }
                }
                else if (mBaseMapAdapter != null)
                {
                    // Any position other than 0 is a stored layer, passed to the host together
                    // with the entered name.
                    Layer layer = mBaseMapAdapter.getItem(selectedBaseMapPosition);
                    listener.onTmsOrWmtsSelected(layer, mapName.getText().toString());
                }
            }
        }
    }

    /**
     * The host supplies the database helper and receives the result: an integer SRID when no
     * basemap is chosen, or the chosen Layer otherwise.
     */
    public interface MapLayerConfigTmsSelectedListener
    {
        MetaDatabaseHelper getHelper();

        void onNoTmsSelected(int srid, String mapName);

        void onTmsOrWmtsSelected(Layer selectedItem, String mapName);
    }
}
