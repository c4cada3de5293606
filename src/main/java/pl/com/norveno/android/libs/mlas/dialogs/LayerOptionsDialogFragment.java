/*
 * Shows an options menu for one map layer and carries out the chosen action. onCreate takes the
 * layer id from the arguments or from saved state. onCreateDialog loads the MapLayer row, and
 * every click handler reads that row afterwards, so clicks rely on onCreateDialog having run.
 * Which buttons show, and the style button's label, depend on the layer type, its visibility, the
 * alterable flags and the styling feature state. Reordering swaps order keys in the database and
 * reports through the host's onLayerListUpdated, zooming reports through onZoomToLayer, and the
 * other actions open further dialogs or activities; each action then dismisses this dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerDetailsActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

public class LayerOptionsDialogFragment extends AppCompatDialogFragment
    implements View.OnClickListener {

    /**
     * Listener contract for list changes: onLayerListUpdated takes a layer type string and
     * onZoomToLayer takes an extent to show.
     */
    public interface LayerListChangedListener {
        void onLayerListUpdated(String layerType);
        void onZoomToLayer(MapExtent mapExtent);
    }

    /**
     * Key for the map layer id in the arguments and saved state; it is also passed as an intent
     * extra to the style and details activities and as the argument key of the rename dialog.
     */
    public static final String MAP_LAYER_ID_PARAM = "mapLayerId";

    private static final String TAG = "LayerOptionsDialogFragment";
    /**
     * Database id of the shown MapLayer; it is set in onCreate and written back in
     * onSaveInstanceState so it survives recreation.
     */
    private int mapLayerId;
    /**
     * Loaded in onCreateDialog and null until then; isStylerAvailable and every click path
     * dereference it.
     */
    private MapLayer mapLayer;

    /**
     * Host activity, cast in onAttach; it supplies the database helper and receives the reorder
     * and zoom callbacks.
     */
    private MapLayerConfigActivity mapLayerConfigActivity;
    private static final String DIALOG_TAG = "dialog";
    /**
     * Intent extra keys read by the WMS activities started below: the server id, and for
     * AddWMSActivity the LayerWms object itself.
     */
    private static final String SELECTED_WMS_ID_KEY = "selectedWmsId";
    private static final String SELECTED_WMS_LAYERS = "selectedWmsLayers";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a MapLayerConfigActivity fails at attach time with
        // IllegalStateException, not later with a ClassCastException.
        try {
            mapLayerConfigActivity = (MapLayerConfigActivity) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString() + " must implement LayerListChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the id must come from the arguments, and a missing argument bundle is
        // rejected; a bundle without the key still gives getInt's default of 0. After recreation
        // the id is read from the saved bundle.
        if (savedInstanceState == null) {
            if (getArguments() == null) {
                throw new IllegalStateException("Map layer id must be provided for this fragment");
            }
            mapLayerId = getArguments().getInt(MAP_LAYER_ID_PARAM);

        } else {
            mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM);
        }
    }

    /**
     * Picks the feature flag that governs styling. A map layer with no map (a survey layer) uses
     * the survey-styles state; VECTOR, WMS, GP_RASTER and RASTER layers use the map-layer-styles
     * state; any other type is ENABLED.
     */
    private AppFeatureState isStylerAvailable() {
        if (mapLayer.getMap() == null) {
            return AppFeatures.getInstance().stateOfSurveyLayerStyles();
        }
        if(Layer.LayerType.valueOf(mapLayer.getLayer().getType()).equals(Layer.LayerType.VECTOR) ||
                Layer.LayerType.valueOf(mapLayer.getLayer().getType()).equals(Layer.LayerType.WMS) ||
                Layer.LayerType.valueOf(mapLayer.getLayer().getType()).equals(Layer.LayerType.GP_RASTER) ||
                Layer.LayerType.valueOf(mapLayer.getLayer().getType()).equals(Layer.LayerType.RASTER))
            return AppFeatures.getInstance().stateOfMapLayersStyles();
        return AppFeatureState.ENABLED;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the dialog from a custom layout and routes every listed button to onClick; the
        // rest of the method hides or relabels buttons for the loaded layer.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_layer_options, null, false);

        layout.findViewById(R.id.move_layer_up_btn).setOnClickListener(this);
        layout.findViewById(R.id.move_layer_down_btn).setOnClickListener(this);
        layout.findViewById(R.id.zoom_to_layer_btn).setOnClickListener(this);
        layout.findViewById(R.id.edit_name_btn).setOnClickListener(this);
        layout.findViewById(R.id.edit_style_btn).setOnClickListener(this);
        layout.findViewById(R.id.delete_layer_btn).setOnClickListener(this);
        layout.findViewById(R.id.edit_details_btn).setOnClickListener(this);

        // The row is loaded here because the database helper comes from the attached activity; a
        // database error aborts dialog creation with IllegalStateException.
        try {
            MetaDatabaseHelper dbHelper = mapLayerConfigActivity.getHelper();
            Dao<MapLayer, Integer> dao = dbHelper.getDaoFor(MapLayer.class);
            mapLayer = dao.queryForId(mapLayerId);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot retrieve map layer with id " + mapLayerId + ": " + e.getMessage());
            throw new IllegalStateException("Cannot initialize dialog without map layer");
        }


        // Only WMS layers get the server and layer buttons shown and wired here; for other types
        // these buttons keep the layout's own visibility and have no click listener.
        if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
            layout.findViewById(R.id.edit_wms_server_btn).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.edit_wms_layers_btn).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.edit_wms_server_btn).setOnClickListener(this);
            layout.findViewById(R.id.edit_wms_layers_btn).setOnClickListener(this);
        }
        // WMS and RASTER layers never show details; for WMS, RASTER and GP_RASTER, zoom is offered
        // only while the layer is visible.
        if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
            layout.findViewById(R.id.edit_details_btn).setVisibility(View.GONE);
            if (!mapLayer.isVisible())
                layout.findViewById(R.id.zoom_to_layer_btn).setVisibility(View.GONE);
        }
        if (Layer.LayerType.RASTER.toString().equals(mapLayer.getLayer().getType())) {
            layout.findViewById(R.id.edit_details_btn).setVisibility(View.GONE);
            if (!mapLayer.isVisible())
                layout.findViewById(R.id.zoom_to_layer_btn).setVisibility(View.GONE);
        }
        if (Layer.LayerType.GP_RASTER.toString().equals(mapLayer.getLayer().getType())) {
            if(!mapLayer.isVisible())
                layout.findViewById(R.id.zoom_to_layer_btn).setVisibility(View.GONE);
        }

        Button editStyleBtn = layout.findViewById(R.id.edit_style_btn);

        // Style is hidden when the map layer is not alterable or the governing feature is
        // DISABLED. Otherwise non-vector types first get the opacity label, and the four styled
        // types then get the style label, so opacity stays only for other types. VECTOR layers
        // also lose the details button here.
        if(!mapLayer.isAlterable() || isStylerAvailable().equals(AppFeatureState.DISABLED)) {
            editStyleBtn.setVisibility(View.GONE);
        } else {
            if (Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())) {
                layout.findViewById(R.id.edit_details_btn).setVisibility(View.GONE);
            } else {
                editStyleBtn.setText(R.string.edit_layer_opacity);
            }

            if (Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType()) ||
                    Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType()) ||
                    Layer.LayerType.GP_RASTER.toString().equals(mapLayer.getLayer().getType()) ||
                    Layer.LayerType.RASTER.toString().equals(mapLayer.getLayer().getType())) {
                editStyleBtn.setText(R.string.edit_layer_style);
            }
        }

        // Delete and rename follow the underlying Layer's alterable flag, not the MapLayer flag
        // checked above.
        if (!mapLayer.getLayer().isAlterable()) {
            layout.findViewById(R.id.delete_layer_btn).setVisibility(View.GONE);
        }

        if (!mapLayer.getLayer().isAlterable()) {
            layout.findViewById(R.id.edit_name_btn).setVisibility(View.GONE);
        }

        builder.setView(layout);
        // The only dialog button is cancel, with no listener, so it just closes the dialog.
        builder.setNeutralButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onClick(View view) {

        // Each action runs before dismiss; mapLayer is still usable because onCreateDialog loaded
        // it.
        if (view.getId() == R.id.move_layer_up_btn) {
            moveLayerUp();
            dismiss();
        } else if (view.getId() == R.id.move_layer_down_btn) {
            moveLayerDown();
            dismiss();
        } else if (view.getId() == R.id.zoom_to_layer_btn) {
            zoomToLayer();
            dismiss();
        } else if (view.getId() == R.id.edit_name_btn) {
            showEditLayerNameDialog();
            dismiss();
        } else if (view.getId() == R.id.delete_layer_btn) {
            // Deletion is confirmed in a separate dialog on the activity's fragment manager,
            // because this dialog closes right after showing it.
            DeleteMapLayersDialog deleteMapLayersDialog = new DeleteMapLayersDialog();
            Bundle args = new Bundle(2);
            args.putString("mapLayerName", mapLayer.getName());
            args.putInt("mapLayerId", mapLayer.getId());
            // Only GP_RASTER layers whose GeoPackage is external get the extra flag; for every
            // other layer the key is absent.
            if (mapLayer.getLayer().getType().equalsIgnoreCase(Layer.LayerType.GP_RASTER.toString()))
                if (isGeoPackageExternal(mapLayer.getLayer()))
                    args.putBoolean("isGeopackageExternalFile", true);
            deleteMapLayersDialog.setArguments(args);
            deleteMapLayersDialog.show(getActivity().getSupportFragmentManager(), DIALOG_TAG);
            dismiss();
        } else if (view.getId() == R.id.edit_style_btn) {
            showStylerDialog();
            dismiss();
        } else if (view.getId() == R.id.edit_details_btn) {
            showLayerDetails();
            dismiss();
        } else if (view.getId() == R.id.edit_wms_server_btn) {
            // A database error while loading WMS data is only printed, and the dialog still
            // closes.
            try {
                showWMSServerSettings();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            dismiss();
        } else if (view.getId() == R.id.edit_wms_layers_btn) {
            try {
                showWMSLayersSettings();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            dismiss();
        }
    }

    private boolean isGeoPackageExternal(Layer layer) {
        return QueryHelper.isGeoPackageExternal(mapLayerConfigActivity.getHelper(), layer);
    }

    /**
     * QueryHelper.getLayerData runs before getData is cast to LayerWms. The server id and the
     * LayerWms object are then passed to AddWMSActivity.
     */
    private void showWMSLayersSettings() throws SQLException {
        Intent intent = new Intent(getActivity(), AddWMSActivity.class);
        QueryHelper.getLayerData(mapLayerConfigActivity.getHelper(), mapLayer.getLayer());
        intent.putExtra(SELECTED_WMS_ID_KEY,
                ((LayerWms) mapLayer.getLayer().getData()).getWmsServer().getId());
        intent.putExtra(SELECTED_WMS_LAYERS,
                ((LayerWms) mapLayer.getLayer().getData()));
        startActivityForResult(intent, Activity.RESULT_OK);
    }

    /**
     * Read-only WMS servers are refused with a long toast and no activity starts; otherwise
     * WMSServerSettingActivity receives the server id.
     */
    private void showWMSServerSettings() throws SQLException {
        Intent intent = new Intent(getActivity(), WMSServerSettingActivity.class);
        QueryHelper.getLayerData(mapLayerConfigActivity.getHelper(), mapLayer.getLayer());
        if (((LayerWms) mapLayer.getLayer().getData()).getWmsServer().isReadOnly()) {
            Toast.makeText(getActivity(), getString(R.string.wms_serwer_predefined),
                    Toast.LENGTH_LONG).show();
            return;
        }

        intent.putExtra(SELECTED_WMS_ID_KEY,
                ((LayerWms) mapLayer.getLayer().getData()).getWmsServer().getId());
        startActivityForResult(intent, Activity.RESULT_OK);
    }

    /**
     * Starts LayerStyleActivity only for the four styled types, passing the id and the state from
     * isStylerAvailable; for any other type the click only dismisses. The activity starts it, so
     * the result goes to the activity, not to this fragment.
     */
    private void showStylerDialog() {
        if (Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType()) ||
                Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType()) ||
                Layer.LayerType.GP_RASTER.toString().equals(mapLayer.getLayer().getType()) ||
                Layer.LayerType.RASTER.toString().equals(mapLayer.getLayer().getType())) {
            Intent intent = new Intent(getActivity(), LayerStyleActivity.class);
            intent.putExtra(MAP_LAYER_ID_PARAM, mapLayerId);
            intent.putExtra("stylerState", isStylerAvailable());
            getActivity().startActivityForResult(intent, 48235);
        }
    }

    /**
     * Rename is handed to ChangeMapLayerNameDialog, which receives only the id; it is shown on the
     * host's fragment manager so it outlives this dialog.
     */
    private void showEditLayerNameDialog() {
        final AppCompatDialogFragment changeNameDialog = new ChangeMapLayerNameDialog();
        Bundle args = new Bundle();
        args.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
        changeNameDialog.setArguments(args);
        changeNameDialog.show(mapLayerConfigActivity.getSupportFragmentManager(), DIALOG_TAG);
    }

    private void showLayerDetails() {
        Intent intent = new Intent(getActivity(), LayerDetailsActivity.class);
        intent.putExtra(MAP_LAYER_ID_PARAM, mapLayerId);
        getActivity().startActivityForResult(intent, LayerDetailsActivity.LAYER_DETAILS_ACTIVITY_REQUEST);
    }

    /**
     * There are four outcomes. A null or all-zero extent shows the empty toast, an invalid extent
     * shows the invalid toast, and any other extent goes to the host to zoom to; a database error
     * shows an error toast.
     */
    private void zoomToLayer() {
        try {
            MapExtent layerExtent = LayerUtils.getLayerExtent(mapLayerConfigActivity.getHelper(), mapLayer);
            if (layerExtent == null || layerExtent.isEqualZero()) {
                Toast.makeText(getActivity(), R.string.empty_extent, Toast.LENGTH_SHORT).show();
            } else {
                if (layerExtent.isInvalid()) {
                    Toast.makeText(getActivity(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
                } else {
                    mapLayerConfigActivity.onZoomToLayer(layerExtent);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
            Toast.makeText(getActivity(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves the layer one step up among layers of the same type on the same map by swapping order
     * keys with its nearest predecessor. The join on the Layer query limits candidates to rows
     * whose Layer has the same type string.
     */
    private void moveLayerUp() {
        try {
            MetaDatabaseHelper dbHelper = mapLayerConfigActivity.getHelper();
            final String layerType = mapLayer.getLayer().getType();

            QueryBuilder<Layer, Integer> layerQueryBuilder =
                    dbHelper.getDaoFor(Layer.class).queryBuilder();
            layerQueryBuilder.where().eq("type", layerType);

            Dao<MapLayer, Integer> mapLayerDao = dbHelper.getDaoFor(MapLayer.class);
            // Layers without a map (survey layers) have no map order to change.
            if (mapLayer.getMap() == null) {
                return;
            }
            // The predecessor is the row with the highest order_key below this one, skipping keys
            // of 0 or less. Example: keys 3, 4 and 5 with this layer at 5 give predecessor 4,
            // which becomes 5 while this layer becomes 4.
            @SuppressWarnings("ConstantConditions")
            MapLayer previousMapLayer = mapLayerDao
                    .queryBuilder()
                    .join(layerQueryBuilder)
                    .orderBy("order_key", false)
                    .where().eq("map_id", mapLayer.getMap().getId())
                    .and()
                    .lt("order_key", mapLayer.getOrderKey())
                    .and()
                    .gt("order_key", 0)
                    .queryForFirst();

            // With no predecessor, because the layer is already first, nothing changes and no
            // callback is sent. Both rows are saved before the host refreshes the list for that
            // type.
            if (previousMapLayer != null) {
                previousMapLayer.setOrderKey(mapLayer.getOrderKey());
                mapLayer.setOrderKey(mapLayer.getOrderKey() - 1);

                mapLayerDao.update(previousMapLayer);
                mapLayerDao.update(mapLayer);

                mapLayerConfigActivity.onLayerListUpdated(layerType);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot move layer up due to error: " + e.getMessage());
        }
    }

    /**
     * Mirror of moveLayerUp: swaps keys with the row that has the lowest order_key above this one,
     * with no lower-bound filter. Example: this layer at 4 and the next at 5, so the next becomes
     * 4 and this layer becomes 5.
     */
    private void moveLayerDown() {
        try {
            MetaDatabaseHelper dbHelper = mapLayerConfigActivity.getHelper();
            final String layerType = mapLayer.getLayer().getType();

            QueryBuilder<Layer, Integer> layerQueryBuilder =
                    dbHelper.getDaoFor(Layer.class).queryBuilder();
            layerQueryBuilder.where().eq("type", layerType);

            Dao<MapLayer, Integer> mapLayerDao = dbHelper.getDaoFor(MapLayer.class);
            // Survey layers without a map are left unchanged.
            if (mapLayer.getMap() == null) {
                return;
            }
            @SuppressWarnings("ConstantConditions")
            MapLayer nextMapLayer = mapLayerDao
                    .queryBuilder()
                    .join(layerQueryBuilder)
                    .orderBy("order_key", true)
                    .where().eq("map_id", mapLayer.getMap().getId())
                    .and()
                    .gt("order_key", mapLayer.getOrderKey())
                    .queryForFirst();

            // At the bottom no successor is found, so no row is updated and the host is not
            // notified.
            if (nextMapLayer != null) {
                nextMapLayer.setOrderKey(mapLayer.getOrderKey());
                mapLayer.setOrderKey(mapLayer.getOrderKey() + 1);

                mapLayerDao.update(nextMapLayer);
                mapLayerDao.update(mapLayer);

                mapLayerConfigActivity.onLayerListUpdated(layerType);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot move layer down due to error: " + e.getMessage());
        }
    }
}
