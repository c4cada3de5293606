/*
 * Asks the user to confirm removing map layers and then runs the removal off the main thread.
 * onCreateDialog reads saved state or, failing that, the fragment arguments to pick what to
 * remove: a single map layer by id and name, a preselected list of map layers, or every visible
 * layer of one type (vector by default) in the currently selected map. The radio pair chooses
 * between removing layers from the database or only from the map. On confirm, onClick hands these
 * settings to RemoveLayerTask, which needs the host activity to be a TaxusOrmLiteActivity for
 * database access and can report progress to it through DeleteVectorListener.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DeleteMapLayersDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener
{
  /**
   * Argument keys: a caller sets MAP_LAYER_ID together with MAP_LAYER_NAME to target one layer, or
   * ALL_VISIBLE_TYPE to target all visible layers of that type; IS_GEO_EXTERNAL is checked only
   * for presence, never for its value.
   */
  public static final String MAP_LAYER_NAME = "mapLayerName";
  public static final String MAP_LAYER_ID = "mapLayerId";
  public static final String ALL_VISIBLE_TYPE = "allVisibleType";
  public static final String IS_GEO_EXTERNAL = "isGeopackageExternalFile";


  /**
   * Id and name of the single targeted map layer; both stay null when the dialog targets a list or
   * all visible layers, and a null id makes RemoveLayerTask fall back to selectedItems or a query.
   */
  private String singleLayerName;
  private Integer singleLayerId;
  /**
   * Must be the exact name of a Layer.LayerType constant, because RemoveLayerTask passes it to
   * LayerType.valueOf.
   */
  private String allVisibleType;
  private RadioButton fromDbRadio;
  private RadioButton fromMapRadio;

  /**
   * Preselected map layers, restored only from this key; when non-null they take priority over
   * both the single id and the visible-type query in RemoveLayerTask.
   */
  private static final String SELECTED_ITEMS = "selectedItems";
  ArrayList<MapLayer> selectedItems = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The fragment's own title area is dropped; the AlertDialog built in onCreateDialog supplies
    // the title.
    setStyle(STYLE_NO_TITLE, 0);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete_vector, null);
    fromDbRadio = v.findViewById(R.id.radio_from_db);
    fromMapRadio = v.findViewById(R.id.radio_from_map);

    String title = getString(R.string.delete_vector_group);
    allVisibleType = Layer.LayerType.VECTOR.toString();
    // Saved state wins over the arguments so a recreated dialog keeps the target it had; the
    // arguments are read only when there is no saved state.
    Bundle bundle = savedInstanceState;
    if (bundle == null)
    {
      bundle = getArguments();
    }

    // Single-layer mode needs both keys, and with only one of them the code falls through to the
    // visible-type branch; a name such as "Roads" is formatted into the title template.
    if (null != bundle && bundle.containsKey(MAP_LAYER_ID) && bundle.containsKey(MAP_LAYER_NAME))
    {
      singleLayerId = bundle.getInt(MAP_LAYER_ID);
      singleLayerName = bundle.getString(MAP_LAYER_NAME);
      String titleTemplate = getString(R.string.delete_vector_template);
      title = String.format(Locale.getDefault(), titleTemplate, singleLayerName);
    } else if (null != bundle && bundle.containsKey(ALL_VISIBLE_TYPE))
    {
      // allVisibleType is also written in onSaveInstanceState, so it is kept after a restore.
      allVisibleType = bundle.getString(ALL_VISIBLE_TYPE);
    }

    // Presence of IS_GEO_EXTERNAL preselects removal from the map only; otherwise removal from the
    // database is preselected.
    if (bundle != null && bundle.containsKey(IS_GEO_EXTERNAL)){
      fromMapRadio.setChecked(true);
    }
    else {
      fromDbRadio.setChecked(true);
    }


    // If any preselected layer reports it cannot be deleted, the database option is disabled and
    // forced off so only removal from the map remains; an empty list is treated the same way.
    if (bundle != null && bundle.containsKey(SELECTED_ITEMS)) {
      selectedItems = bundle.getParcelableArrayList(SELECTED_ITEMS);
      if (!canAllLayersBeDeletedFromDb()) {
        fromDbRadio.setEnabled(false);
        fromDbRadio.setChecked(false);
        fromMapRadio.setChecked(true);
      }
    }

    // Both buttons route to onClick, which tells them apart by its which argument.
    return new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setView(v)
        .setPositiveButton(R.string.delete_vector_action, this)
        .setNegativeButton(R.string.cancel, this)
        .create();
  }

  /**
   * Only fields that are set are written, so the containsKey checks in onCreateDialog pick the
   * same mode after recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    if (singleLayerName != null)
    {
      outState.putString(MAP_LAYER_NAME, singleLayerName);
    }
    if (singleLayerId != null)
    {
      outState.putInt(MAP_LAYER_ID, singleLayerId);
    }
    if (selectedItems != null) {
      outState.putParcelableArrayList(SELECTED_ITEMS, selectedItems);
    }
    if (allVisibleType != null)
    {
      outState.putString(ALL_VISIBLE_TYPE, allVisibleType);
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * True only when the list holds at least one layer and every layer's Layer reports canBeDeleted;
   * null or empty gives false.
   */
  private boolean canAllLayersBeDeletedFromDb() {
    if (selectedItems == null || selectedItems.isEmpty()) {
      return false;
    }

    for (MapLayer mapLayer : selectedItems) {
      if (!mapLayer.getLayer().canBeDeleted()) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    //cancel button
    if (Dialog.BUTTON_NEGATIVE == which)
    {
      dismiss();
    }
    //ok button
    else if (Dialog.BUTTON_POSITIVE == which)
    {
      dismiss();

      // The dialog is already dismissed here, but the radio button is still held in the field, so
      // its checked state can be read.
      boolean removeFromBase = fromDbRadio.isChecked();

      DeleteVectorListener listener = null;
      // The listener is optional; a host that does not implement it still gets the deletion, only
      // without progress callbacks.
      if (getActivity() instanceof DeleteVectorListener)
      {
        listener = (DeleteVectorListener) getActivity();
      }
      if (getActivity() instanceof TaxusOrmLiteActivity)
      {
        TaxusOrmLiteActivity<MetaDatabaseHelper> tmpActivity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) getActivity();
        // singleLayerId is passed as the task parameter and may be null, in which case the task
        // uses selectedItems or the visible-type query.
        new RemoveLayerTask(tmpActivity, listener, allVisibleType, removeFromBase, selectedItems).execute(singleLayerId);
      }
      else
      {
        // Deletion needs the activity's database helper, so any other host is rejected.
        throw new IllegalStateException("Cannot perform delete while attached to non OrmLiteBaseActivity");
      }

    }
  }

  /**
   * onBeginDelete and onEndDelete are called on the main thread from onPreExecute and
   * onPostExecute, while onDeleteUpdate is called from doInBackground on the worker thread, once
   * per layer before it is removed.
   */
  public interface DeleteVectorListener
  {
    void onBeginDelete();

    void onDeleteUpdate(String status);

    void onEndDelete(boolean success);
  }


  /**
   * A static nested class, so it holds no reference to the dismissed fragment; every setting it
   * needs arrives through the constructor.
   */
  private static class RemoveLayerTask extends AsyncTask<Integer, Void, Boolean>
  {
    private final TaxusOrmLiteActivity<MetaDatabaseHelper> context;
    private final DeleteVectorListener listener;
    private final String allVisibleType;
    private final boolean removeFromDatabase;
    List<MapLayer> toRemove;

    private static final String TAG = RemoveLayerTask.class.getSimpleName();

    public RemoveLayerTask(TaxusOrmLiteActivity<MetaDatabaseHelper> context,
                           DeleteVectorListener listener, String allVisibleType,
                           boolean removeFromDatabase, List<MapLayer> toRemove)
    {
      this.listener = listener;
      this.context = context;
      this.allVisibleType = allVisibleType;
      this.removeFromDatabase = removeFromDatabase;
      this.toRemove = toRemove;
    }

    @Override
    protected void onPreExecute()
    {
      // Orientation stays locked until onPostExecute unlocks it, so a rotation does not recreate
      // the activity whose helper the task is using.
      ScreenOrientationHelper.lockScreenOrientation(context);
      if (listener != null)
      {
        listener.onBeginDelete();
      }

    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      ScreenOrientationHelper.unlockScreenOrientation(context);
      if (this.listener != null)
      {
        listener.onEndDelete(result);
      }

    }

    @Override
    protected Boolean doInBackground(Integer... params)
    {
      try
      {
        // Targets are resolved in this order: the preselected list, then the single id in
        // params[0], then every visible layer of allVisibleType in the map selected in
        // AppProperties.
        if (toRemove == null)
        {
          if (params.length == 1 && params[0] != null)
          {
            Integer mapLayerId = params[0];
            toRemove = Collections.singletonList(context.getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId));
          }
          else
          {
            toRemove = QueryHelper.getVisibleMapLayersByType(context.getHelper(), AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.valueOf(allVisibleType));
          }
        }

        // Before database removal, duplicates are dropped: entries with the same layer id, map id
        // and name ignoring case count as one, and the first seen is kept. Example: Roads on layer
        // A, roads on layer A and Roads on layer B, all in one map, leave Roads on A and Roads on
        // B.
        if (removeFromDatabase)
        {
          List<MapLayer> uniqueToRemove = new ArrayList<>();
          boolean isNameUnique;
          for (MapLayer mapLay : toRemove)
          {
            isNameUnique = true;
            for (MapLayer uniqueLay : uniqueToRemove)
            {
              if (uniqueLay.getLayer().getId() == mapLay.getLayer().getId() && uniqueLay.getMap().getId() == mapLay.getMap().getId() && uniqueLay.getName().equalsIgnoreCase(mapLay.getName()))
              {
                isNameUnique = false;
                break;
              }
            }
            if (isNameUnique)
            {
              uniqueToRemove.add(mapLay);
            }
          }
          toRemove = uniqueToRemove;
        }

        // Each layer goes to the LayerRemover method for its Layer type string; a type that is
        // none of RASTER, GP_RASTER, VECTOR or WMS is skipped without notice.
        for (MapLayer mapLayer : toRemove)
        {
          Layer mainLayer = mapLayer.getLayer();
          LayerRemover remover = new LayerRemover();

          if (listener != null)
          {
            String statusFormat = context.getString(R.string.removing_map);
            String status = String.format(Locale.getDefault(), statusFormat, mapLayer.getName());
            listener.onDeleteUpdate(status);
          }

          if (Layer.LayerType.RASTER.toString().equals(mainLayer.getType()))
          {
            remover.removeRasterLayer(context.getHelper(), mapLayer, removeFromDatabase);
          }
          else if (Layer.LayerType.GP_RASTER.toString().equals(mainLayer.getType()))
          {
            remover.removeGeoPackageRasterLayer(context.getHelper(), mapLayer, removeFromDatabase);
          }
          else if (Layer.LayerType.VECTOR.toString().equals(mainLayer.getType()))
          {
            // A vector layer that is not alterable is only taken off the map, even when database
            // removal was chosen.
            remover.removeVectorLayer(context.getHelper(), mapLayer, mapLayer.getLayer().isAlterable() ? removeFromDatabase : false);
          }
          else if (Layer.LayerType.WMS.toString().equals(mainLayer.getType()))
          {
            remover.removeWMSLayer(context.getHelper(), mapLayer, removeFromDatabase);
          }
        }
      }
      catch (SQLException e)
      {
        // An SQLException stops the loop at the failing layer, so layers handled before it stay
        // removed while the task reports false.
        Log.e(TAG, "Error performing remove layer task: " + e.getMessage());
        return false;
      }
      return true;
    }
  }
}
