/*
 * Extends the attribute table screen for survey layers. It chooses which actions a row's dialog
 * offers, carries out the chosen action, and runs a background checksum check of the table.
 * onCreate looks up the layer whose data table matches tableName and trims or extends the two
 * action arrays once. pickItemList then hands one of those arrays to the row dialog, and
 * prepareActionClickListener acts on the tapped item by its title resource, or by its title string
 * for the monitoring item. The hash task survives configuration changes as the non-configuration
 * instance and reports progress and its list of failing identifiers through HashCalcFeedback,
 * which ends in invalidHashUUID and a grid redraw.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.GenericAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlas.fragments.ObjectsShareDialogFragment;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.HashCalcTask;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyRemoveHelper;
import pl.com.norveno.android.libs.multimedia.MultimediaType;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.mapview.MapComponent;

public class ExtAttributeTableActivity extends AttributeTableActivity
        implements
          SurveyRemoveHelper.SurveyRemoveHelperFeedback,
          HashCalcTask.HashCalcFeedback {

  /**
   * Set from the layer's canBeEdited in onCreate; when true it hides the remove-objects filter and
   * the validation menu entries. It stays false if the layer lookup fails.
   */
  private boolean isSurveyLayerReadOnly = false;
  /**
   * Actions for rows with a multimedia attribute. onCreate may replace this array with a filtered
   * or extended copy, so the click listener matches entries by title, never by position.
   */
  private ActionItem[] actionItemsMeasureWithMultimedia = new ActionItem[]{
    new ActionItem(R.drawable.zoom_to_selection, R.string.attribute_table_show_gemeotry),
    new ActionItem(R.drawable.ic_action_share, R.string.object_share),
    new ActionItem(R.drawable.layer_measurement_take_photo, R.string.attribute_table_show_multimedia),
    new ActionItem(R.drawable.common_pencil, R.string.attribute_table_modify_gemeotry),
    new ActionItem(R.drawable.ic_delete_grey, R.string.attribute_table_remove_gemeotry)};

  /**
   * The same actions without the multimedia entry, used for rows with no multimedia attribute.
   */
  private ActionItem[] actionItemsMeasureWithoutMultimedia = new ActionItem[]{
    new ActionItem(R.drawable.zoom_to_selection, R.string.attribute_table_show_gemeotry),
    new ActionItem(R.drawable.ic_action_share, R.string.object_share),
    new ActionItem(R.drawable.common_pencil, R.string.attribute_table_modify_gemeotry),
    new ActionItem(R.drawable.ic_delete_grey, R.string.attribute_table_remove_gemeotry)};

  @Override
  protected void attachBaseContext(Context base) {
    // Wraps the base context so resources resolve in the language chosen through LocaleManager.
    super.attachBaseContext(LocaleManager.updateResources(base));
  }

  /**
   * The running validation task, held here so onRetainCustomNonConfigurationInstance can pass it
   * to the recreated activity.
   */
  private HashCalcTask hashCalcTask;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // This object comes back from getLastCustomNonConfigurationInstance in the next onCreate, so a
    // rotation keeps the running checksum task instead of losing it.
    return hashCalcTask;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Null on a fresh start; otherwise the retained task is pointed at this new instance so its
    // progress and finish callbacks reach a live activity.
    hashCalcTask = (HashCalcTask) getLastCustomNonConfigurationInstance();
    if (hashCalcTask != null) {
      hashCalcTask.updateActivity(this);
    }

    LayerVector layer = null;
    try {
      MetaDatabaseHelper helper = getHelper();
      // An empty result makes get(0) throw; the catch leaves layer null, so both action arrays
      // keep their defaults and the layer counts as editable.
      List<LayerVector> layers = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", tableName);
      layer = layers.get(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (layer != null) {
      isSurveyLayerReadOnly = !(layer.canBeEdited());
      // Read-only layers lose the modify and remove geometry actions from both arrays.
      if (!layer.canBeEdited()) {
        actionItemsMeasureWithMultimedia = rewriteWithoutEdits(actionItemsMeasureWithMultimedia);
        actionItemsMeasureWithoutMultimedia = rewriteWithoutEdits(actionItemsMeasureWithoutMultimedia);
      }
      // Only a layer with exactly one monitoring gets an extra monitoring entry from this call.
      if (layer.getMonitorings() != null) {
        if (layer.getMonitorings().size() == 1) {
          actionItemsMeasureWithMultimedia = rewriteWithMonitorings(actionItemsMeasureWithMultimedia, layer.getMonitorings());
          actionItemsMeasureWithoutMultimedia = rewriteWithMonitorings(actionItemsMeasureWithoutMultimedia, layer.getMonitorings());
        }
      }
    }
  }

  /**
   * Returns a new array with one monitoring action appended: a string-titled item for a single
   * monitoring, a resource-titled item for several, or the input array itself for none. For
   * example, the four-item array plus one monitoring becomes five items, the last identified by
   * its title string.
   */
  private ActionItem[] rewriteWithMonitorings(ActionItem[] actionItems, Collection<LayerVectorMonit> monitorings) {
    if (monitorings.size() == 0) {
      return actionItems;
    }

    List<ActionItem> items = new ArrayList<>();
    for (ActionItem i : actionItems) {
      items.add(i);
    }
    if (monitorings.size() == 1) {
      LayerVectorMonit singleMonit = monitorings.iterator().next();
      // Titled with the resolved string, not the resource id; the click listener finds this entry
      // by comparing titleString with the same string.
      items.add(new ActionItem(R.drawable.common_pencil, getString(R.string.attribute_table_modify_monit)));
    }

    if (monitorings.size() > 1) {
      items.add(new ActionItem(R.drawable.common_pencil, R.string.attribute_table_modify_monits));
    }

    return items.toArray(new ActionItem[ ] {});

  }

  /**
   * Drops the remove and modify geometry entries by title resource id and keeps the rest in order,
   * so the five-item multimedia list becomes show, share, multimedia. Each entry needs a non-null
   * titleResource, which holds because onCreate runs this before any string-titled item is added.
   */
  private ActionItem[] rewriteWithoutEdits(ActionItem[] actionItems) {
    List<ActionItem> items = new ArrayList<>();
    for (ActionItem i : actionItems) {
      if (i.titleResource.intValue() != R.string.attribute_table_remove_gemeotry &&
              i.titleResource.intValue() != R.string.attribute_table_modify_gemeotry) {
        items.add(i);
      }
    }
    return items.toArray(new ActionItem[0]);
  }

  @Override
  protected boolean isOptionMenuVisible() {
    // The options menu shows only when the survey layer attributes feature is ENABLED.
    return AppFeatures.getInstance().stateOfSurveyLayerAttributes().equals(AppFeatureState.ENABLED);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The superclass inflates the menu first; the items looked up below may be absent, hence the
    // null checks.
    boolean showMenu = super.onCreateOptionsMenu(menu);

    MenuItem filter = menu.findItem(R.id.attributeFilterRemoveObjects);
    if(filter != null)
      filter.setVisible(!isSurveyLayerReadOnly);

    MenuItem item = menu.findItem(R.id.attributeValidation);
    if(item != null) {
      // Validation needs both an editable layer and the validation feature switched on.
      boolean visible = !isSurveyLayerReadOnly &&
              AppFeatureState.ENABLED.equals(AppFeatures.getInstance().stateOfSurveyValidationInAttrTable());
      item.setVisible(visible);
    }

    return showMenu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Validation starts here, but the item still goes to the superclass, whose return value is
    // passed on.
    if(item.getItemId() == R.id.attributeValidation){
      validateHash();
    }
    return super.onOptionsItemSelected(item);
  }

  private void validateHash() {
    // Shows the progress dialog at 0 percent; onHashCalculationPercentUpdate rewrites the same
    // message as the task advances.
    ProgressInfoDialogFragment.showDialog(this, String.format(
      getString(R.string.attribute_table_hash_validation), String.valueOf(0)));
    // Replaces the field with a new task over the current table; its result arrives in
    // onHashCalculationFinished.
    hashCalcTask = new HashCalcTask(this);
    hashCalcTask.execute(tableName);
  }

  @Override
  protected DialogInterface.OnClickListener prepareActionClickListener(final AttributeTableItem attribute, final ActionItem[] actionItems) {
    return new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        LayerVector layer = null;
        try {
          MetaDatabaseHelper helper = getHelper();
          // The layer is looked up again on each tap; if the query throws, the tap does nothing.
          List<LayerVector> layers = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", tableName);
          layer = layers.get(0);
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }
        // String-titled items have no title resource, so they are tested first; every later branch
        // compares titleResource with a string resource id.
        if (actionItems[which].titleResource == null && layer != null && layer.getMonitorings().size() > 0) {

          // Only the first monitoring is used, matching the single-monitoring case in which this
          // action is added.
          LayerVectorMonit monit = layer.getMonitorings().iterator().next();
          if (actionItems[which].titleString.equals(getString(R.string.attribute_table_modify_monit))) {
            // Opens the monitoring table, passing its table name, its display name and, under
            // survey_guid, the GUID of the tapped row's geometry.
            Intent attributeTableIntent = new Intent(ExtAttributeTableActivity.this, MonitAttributeTableActivity.class);
            attributeTableIntent.putExtra("attr_table_name", monit.getMonitTableName());
            attributeTableIntent.putExtra("attr_table_title", monit.getName());
            attributeTableIntent.putExtra("survey_guid",
              AMLDatabase.getInstance().getGeometryGuid(layer.getDataTableName(), attribute.getColumnId()));
            startActivity(attributeTableIntent);
          }

        } else if (actionItems[which].titleResource.intValue() == R.string.attribute_table_modify_monits) {

        } else if (actionItems[which].titleResource.intValue() == R.string.attribute_table_show_gemeotry) {
          onResultItemClick(attribute);
        } else if (actionItems[which].titleResource.intValue() == R.string.attribute_table_show_multimedia) {

          // The sum of the counts in the row's multimedia columns; zero shows a toast instead of
          // opening a screen.
          int multimediaCount = shouldShowMultimedia(attribute);
          if (multimediaCount > 0) {
            showMultimedia(attribute.getTableName(), (int) attribute.getColumnId(), multimediaCount, false);
          } else {
            Toast.makeText(getApplicationContext(), R.string.attribute_table_show_multimedia_no_items, Toast.LENGTH_SHORT).show();
          }

        } else if (actionItems[which].titleResource.intValue() == R.string.attribute_table_remove_gemeotry) {

          if (ExtAttributeTableActivity.this.isMeasurementInProgress()) {
            Toast.makeText(ExtAttributeTableActivity.this,
              R.string.attribute_table_cannot_remove_gemeotry, Toast.LENGTH_SHORT)
              .show();
          } else {
            remogem(attribute.getTableName(), attribute.getColumnId());
          }
        } else if (actionItems[which].titleResource.intValue() == R.string.attribute_table_modify_gemeotry) {
          if (ExtAttributeTableActivity.this.isMeasurementInProgress()) {
            Toast.makeText(ExtAttributeTableActivity.this,
              R.string.attribute_table_cannot_modify_gemeotry, Toast.LENGTH_SHORT)
              .show();
          } else {
            // A local broadcast asks the map view to start editing this object's geometry, flagged
            // as not a recent survey; onResultItemClick then shows the object.
            Intent startLayerMeasurementIntent = new Intent("mapView:startLayerMeasurement");
            startLayerMeasurementIntent.putExtra("layerName", attribute.getTableName());
            startLayerMeasurementIntent.putExtra("pkuid", attribute.getColumnId());
            startLayerMeasurementIntent.putExtra("surveyIsRecnetSurvey", false);
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(startLayerMeasurementIntent);
            onResultItemClick(attribute);
          }
        } else if (actionItems[which].titleResource.intValue() == R.string.object_share) {
          openShareDialog(attribute.getTableName(), attribute.getColumnId());
        }

      }
    };
  }

  @Override
  protected void openShareDialog(String tableName, long columnId) {
    // The share dialog is added as a fragment tagged dialog in a new transaction that is committed
    // at once.
    ObjectsShareDialogFragment shareObjectsDialog = ObjectsShareDialogFragment.newInstance(tableName, columnId);

    FragmentManager fm = this.getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(shareObjectsDialog, "dialog");
    ft.commit();
  }

  private void remogem(String tableName, Long pkUid){

    // This activity is the helper's feedback target; onRemoveMeasurement reloads the records after
    // a removal.
    SurveyRemoveHelper surveyRemoveHelper = new SurveyRemoveHelper(this);
    surveyRemoveHelper.showRemoveGeometryDialog(this, getHelper(), tableName, pkUid);
  }

  @Override
  protected void removeMultimediaFiles(String tableName, String where) throws SQLException, dorvoza.Exception {
    // Removes multimedia of the rows of tableName that the where clause selects, using both the
    // AML database and the metadata helper.
    MultimediaRemover.removeMultimediaByWhere(AMLDatabase.getInstance(), getHelper(), tableName, where);
  }

  @Override
  protected ActionItem[] pickItemList(AttributeTableItem attribute) {
    boolean multimediaPresent = false;
    // A row has multimedia if any of its attribute types is flagged isMultimedia; the first match
    // ends the scan.
    for (LayerVectorAttributeType layerAttributeType : attribute.getTypes()) {
      if (layerAttributeType.isMultimedia) {
        multimediaPresent = true;
        break;
      }
    }
    // Returns the field arrays prepared in onCreate, not copies.
    return multimediaPresent ? actionItemsMeasureWithMultimedia : actionItemsMeasureWithoutMultimedia;
  }

  // A running measurement does not block editing from the attribute table.
  private boolean isMeasurementInProgress() {
    MapComponent mapComponent = MapComponent.getInstance();
    if (mapComponent != null) {
      mapComponent.isInitialized();
    }
    return false;
  }

  /**
   * Types and values are parallel lists, so values at index i is read for each multimedia type,
   * and each such value must parse as an integer. For example, types text, photo, video with
   * values a, 2, 1 give 3; a value that is not a number throws NumberFormatException.
   */
  protected int shouldShowMultimedia(AttributeTableItem attribute) {
    int count = 0;
    for (int i = 0; i < attribute.getTypes().size(); i++) {
      LayerVectorAttributeType type = attribute.getTypes().get(i);
      if (type.isMultimedia) {
        String value = attribute.getValues().get(i);
        count += Integer.valueOf(value);
      }
    }

    return count;
  }

  /**
   * Loads the one row identified by the geometry GUID of uid, then walks the monitoring or plain
   * layer attribute definitions, depending on showMonit, to collect values and the geometry mode.
   * It then opens either a single multimedia viewer or a read-only survey form.
   */
  protected void showMultimedia(String layerTable, int uid, int numOfMMs, boolean showMonit) {
    try {
      ArrayList<LayerAttributeValue> layerAttributesValues = new ArrayList<>();
      AMLDatabase db = AMLDatabase.getInstance();
      List<AttributeTableItem> item = db.getAttributeTableItems(getHelper(), layerTable, AMLDatabase.getInstance().getGeometryGuid(layerTable, uid), 0, null, showMonit);

      List<GenericAttribute> attributes = new ArrayList<GenericAttribute>(showMonit?QueryHelper.getAttributesForVectorMonitLayer(getHelper(), layerTable):QueryHelper.getAttributesForVectorLayer(getHelper(), layerTable));

      Intent intent;
      Bundle extras = new Bundle();
      // Counts distinct filled multimedia attributes. It starts at 1 and grows each time a filled
      // multimedia attribute differs in type or name from the previous filled one, so filled photo
      // then video gives 2, which selects the survey form.
      int mmAttributesCount = 1;
      GenericAttribute previous = null;
      GenericAttribute mmAttr = null;
      OperationMode surveyOperationMode = null;

      for (GenericAttribute attribute: attributes)
      {

        if (LayerVectorAttributeType.isMultimediaAttribute(attribute.getTypeEnum())) {

          String value = getValue(item.get(0), attribute.getName());
          // Null, empty and "0" values mean no multimedia for that attribute, so it neither counts
          // nor becomes mmAttr.
          if (value!=null && !value.isEmpty() && !"0".equals(value)) {

            if (previous != null) {
              if (!attribute.getType().equals(previous.getType()) || !attribute.getName().equals(previous.getName()) ) {
                mmAttributesCount++;
              }
            }

            mmAttr = attribute;
            previous = mmAttr;
          }
        }
        // Each attribute, multimedia or not, goes into the list for the survey form, with its
        // value looked up by name in the loaded row.
        layerAttributesValues.add(new LayerAttributeValue(attribute.getName(), attribute.getColumnName(), getValue(item.get(0), attribute.getName()), attribute.getLength(), attribute.getTypeEnum(), attribute.isRequired(), attribute.isVisible(), null));

        // The geometry column sets the survey mode: polygon types measure a polygon, point
        // measures a point, line types measure a line; other geometry types leave the mode
        // unchanged.
        if (LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
          switch (attribute.getTypeEnum()) {
            case POLYGON:
            case MULTIPOLYGON:
              surveyOperationMode = OperationMode.MEASURE_POLYGON;
              break;
            case POINT:
              surveyOperationMode = OperationMode.MEASURE_POINT;
              break;
            case LINESTRING:
            case MULTILINESTRING:
              surveyOperationMode = OperationMode.MEASURE_LINE;
          }
        }
      }

      if (mmAttributesCount == 1) {
        // With one distinct multimedia attribute, the viewer opens on mmAttr, the last filled one
        // found.
        intent = new Intent(ExtAttributeTableActivity.this, AttributeMultimediaActivity.class);
        extras.putBoolean("saveSurveyReadOnlyMode", true);

        GenericAttribute mmAttribute = attributes.get(0);

        extras.putString("tableName", layerTable);
        extras.putString("multimediaObjectUuid", AMLDatabase.getInstance().getGeometryGuid(layerTable, uid));
        extras.putString("multimediaAttrDescription", mmAttr.getName());
        extras.putString("multimediaAttrName", mmAttr.getColumnName());
        extras.putSerializable("multimediaType", MultimediaType.findType(mmAttr.getTypeEnum()));

      } else {
        // With several multimedia attributes, the read-only survey form opens, in its monitoring
        // or plain form by showMonit, with the collected values and operation mode.
        intent = new Intent(ExtAttributeTableActivity.this, showMonit?SaveMonitSurveyActivity.class:SaveSurveyActivity.class);

        extras.putBoolean("saveSurveyReadOnlyMode", true);
        extras.putString("surveyTableNameKey", layerTable);
        extras.putLong("surveyPkUidKey", uid);
        extras.putSerializable("surveyOperationModeKey", surveyOperationMode);
        extras.putParcelableArrayList("surveyLayerAttributesKey",
                layerAttributesValues);

      }
      intent.putExtras(extras);

      startActivity(intent);

    } catch (SQLException e) {
      e.printStackTrace();
    } catch (dorvoza.Exception e) {
      e.printStackTrace();
    }
  }

  private String getValue(AttributeTableItem item, String name) {

    // Searches the row's column names in order and returns the value at the same index, or null
    // when no column has that name.
    for (int i=0; i<item.getColumns().size(); i++) {
      if (item.getColumns().get(i).equals(name)) {
        return item.getValues().get(i);
      }
    }

    return null;
  }

  @Override
  public void onRemoveMeasurement() {
    // Reloads the table records after a geometry removal.
    loadRecords(0, "");
  }

  @Override
  public void onHashCalculationPercentUpdate(int percent) {
    // Rewrites the dialog text with the latest percentage.
    ProgressInfoDialogFragment.updateMessage(this, String.format(getString(R.string.attribute_table_hash_validation), String.valueOf(percent)));
  }

  @Override
  public void onHashCalculationFinished(List<String> result) {
    // The dialog closes first; an empty result list gives the valid message, any entry the invalid
    // one.
    ProgressInfoDialogFragment.hideDialog(this);

    if (result.isEmpty()) {
      // The list is stored even when empty, so marks from an earlier check are cleared.
      markInvalidChecksums(result);
      new AlertDialog.Builder(this).setMessage(R.string.attribute_table_hash_validation_valid)
          .setPositiveButton(R.string.ok, null).show();
    } else {
      markInvalidChecksums(result);
      new AlertDialog.Builder(this).setMessage(R.string.attribute_table_hash_validation_invalid)
          .setPositiveButton(R.string.ok, null).show();
    }
  }

  private void markInvalidChecksums(List<String> result) {
    // Copies the list into the inherited invalidHashUUID and redraws the grid so those rows can be
    // marked.
    invalidHashUUID = new ArrayList<>(result);
    reloadGrid();
  }
}
