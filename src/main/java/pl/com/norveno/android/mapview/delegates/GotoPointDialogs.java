/*
 * Static helpers that open dialogs for goto objects shown on a map view. The add and edit flows
 * create a GotoObjectEditDescriptionDialog, configure it through one of its setup methods, and add
 * it through the given FragmentManager with commitAllowingStateLoss. showPointOptionsDialog builds
 * a four-item menu whose item positions map to actions in its click listener, and two of those
 * actions open the edit and remove dialogs defined here. The options dialog is kept in a static
 * field so a second one does not open while it is still showing. Removal asks for confirmation
 * first, then removes the object and sends a refresh broadcast through the map component's local
 * broadcast manager.
 */
package pl.com.norveno.android.mapview.delegates;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.gotoobjects.GotoObjectEditDescriptionDialog;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoPointDialogs {
    private final static boolean DEBUG = false;
    private final static String TAG = "GotoPointDialogs";

    /**
     * The options dialog created last, checked by showPointOptionsDialog so that it does not open
     * a second one on top of it.
     */
    private static AlertDialog dialog;

    /**
     * Returns false and opens nothing when no goto object matches both the id and the type.
     * Otherwise it opens the editor prefilled with the object's current description.
     */
    public static boolean showEditObjectDescriptionDialog(
            GotoObjectMapComponent gotoObjectMapComponent,
            FragmentManager fragmentManager,
            MLasGotoObjectType objectType,
            int objectId) {
        MLasGotoObject gotoObject = gotoObjectMapComponent.findGotoObject(
                new MLasGotoObjectSelection(objectId, objectType));
        if (gotoObject == null)
            return false;
        GotoObjectEditDescriptionDialog gotoObjectEditDescription
                = new GotoObjectEditDescriptionDialog();

        gotoObjectEditDescription.setUpdateParams(
                objectType,
                objectId,
                gotoObject.description);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(gotoObjectEditDescription, GotoObjectEditDescriptionDialog.TAG);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, but the transaction can then be lost if that state is restored.
        ft.commitAllowingStateLoss();
        return true;
    }

    /**
     * Opens the editor for adding a new point at the given position in the given SRID. It does no
     * lookup and always opens.
     */
    public static void showNewPointDialog(
            FragmentManager fragmentManager,
            MapPoint point,
            int srid,
            boolean hidePointId) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        GotoObjectEditDescriptionDialog editDescriptionDialog = new GotoObjectEditDescriptionDialog();

        editDescriptionDialog.setupAddNewPoint(point, srid, hidePointId);

        ft.add(editDescriptionDialog, GotoObjectEditDescriptionDialog.TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Opens the editor for adding an object that refers to an existing database row, identified by
     * ref_id and dbRowId.
     */
    public static void showNewObjectDialogFromDb(
            FragmentManager fragmentManager,
            MLasGotoObjectType objectType,
            String ref_id,
            long dbRowId,
            boolean hideDescription) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        GotoObjectEditDescriptionDialog editDescriptionDialog = new GotoObjectEditDescriptionDialog();

        editDescriptionDialog.setupAddNewObjectFromDb(
                objectType,
                ref_id,
                dbRowId,
                hideDescription);

        ft.add(editDescriptionDialog, GotoObjectEditDescriptionDialog.TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Opens the editor for adding an object built from a JTS geometry. The flags are passed to
     * setupAddNewObject unchanged.
     */
    public static void showNewObjectDialog(
            FragmentManager fragmentManager,
            MLasGotoObjectType objectType,
            Geometry geoJTSgeometry,
            boolean addCoordinatesToMemoryLayer,
            boolean hidePointId) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        GotoObjectEditDescriptionDialog editDescriptionDialog = new GotoObjectEditDescriptionDialog();

        editDescriptionDialog.setupAddNewObject(objectType, geoJTSgeometry, addCoordinatesToMemoryLayer, hidePointId);
        ft.add(editDescriptionDialog, GotoObjectEditDescriptionDialog.TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * The object must exist, because its description is read to build the question. The method
     * always returns true once the dialog is shown.
     */
    public static boolean showRemovePointDialog(
            final GotoObjectMapComponent gotoPointComponent,
            MapView mapView,
            int pointId,
            MLasGotoObjectType gotoObjectType) {
        MLasGotoObject gotoObject = gotoPointComponent.findGotoObject(
                new MLasGotoObjectSelection(pointId, gotoObjectType));

        final Context context = mapView.getContext();

        // The description is inserted into a localized format string, and the result is rendered
        // by Html.fromHtml, so markup in the format is shown as styled text.
        String questionForRemove = String.format(
                context.getString(R.string.goto_point_tool_question_remove_point_format),
                gotoObject.description);
        // Final copies so the anonymous click listener below can capture them.
        final int pointIdToRemove = pointId;
        final MLasGotoObjectType gotoObjectTypeToRemove = gotoObjectType;
        final MapView mapViewLockVariable = mapView;

        // The negative button has no listener, so it only dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.goto_point_tool_question_remove_title)
                .setMessage(Html.fromHtml(questionForRemove))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MLasGotoObjectSelection selectorForRemove = new MLasGotoObjectSelection(
                                pointIdToRemove, gotoObjectTypeToRemove);

                        gotoPointComponent.removeObject(selectorForRemove);

                        // After removal, local receivers registered for this action are told to
                        // refresh their goto lists.
                        mapViewLockVariable.getMapComponent().getLocalBroadcastManager().sendBroadcast(
                                new Intent("goto:refreshGotoList"));
                    }
                })
                .create();

        // A touch outside the dialog cancels it without removing anything.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        return true;
    }

    public static void showPointOptionsDialog(
            final GotoObjectMapComponent gotoPointComponent,
            final MapView mapView,
            final int pointId,
            final MLasGotoObjectType objectType) {
        // Opens nothing while an earlier options dialog is still showing.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        final Context context = mapView.getContext();

        boolean isPointSelected;
        {
            MLasGotoObjectSelection selection = gotoPointComponent.getSelection();

            // The object counts as selected only when the current selection matches both the id
            // and the type; a null selection means not selected.
            isPointSelected = selection != null
                    && NumberUtils.equals(selection.id, pointId)
                    && selection.type.equals(objectType);
        }
        // The object must exist, because its description becomes the dialog title.
        MLasGotoObject gotoObject = gotoPointComponent.findGotoObject(
                new MLasGotoObjectSelection(pointId, objectType));

        // Menu order matters: the click listener maps positions 0 to 3 to toggle navigation,
        // change description, hide and remove. Inserting or reordering items requires the same
        // change in onClick.
        List<ActionItem> menuOptions = new ArrayList<ActionItem>();
        {
            if (isPointSelected) {
                Drawable srcDrawable = context.getResources().getDrawable(R.drawable.ic_navigation_black_off);
                // These icons get the default icon opacity from resources, whereas the rename and
                // discard items below are passed as resource ids.
                srcDrawable.setAlpha(context.getResources().getInteger(R.integer.default_icon_opacity));

                menuOptions.add(new ActionItem(
                        srcDrawable,
                        context.getString(R.string.goto_point_tool_point_option_deactivate_goto)));
            } else {
                Drawable srcDrawable = context.getResources().getDrawable(R.drawable.ic_navigation_black);
                srcDrawable.setAlpha(context.getResources().getInteger(R.integer.default_icon_opacity));

                menuOptions.add(new ActionItem(
                        srcDrawable,
                        context.getString(R.string.goto_point_tool_point_option_set_selected)));
            }
        }

        menuOptions.add(new ActionItem(
                R.drawable.ic_rename,
                context.getString(R.string.goto_point_tool_point_option_change_description)));

        {
            Drawable srcDrawable = context.getResources().getDrawable(R.drawable.ic_visibility_off_black);
            srcDrawable.setAlpha(context.getResources().getInteger(R.integer.default_icon_opacity));

            menuOptions.add(new ActionItem(
                    srcDrawable,
                    context.getString(R.string.goto_point_tool_point_option_hide)));
        }

        {
            menuOptions.add(new ActionItem(
                    R.drawable.ic_action_discard,
                    context.getString(R.string.goto_point_tool_point_option_remove)));
        }

        final MapView mapViewLockVariable = mapView;
        final boolean isPointSelectedLockVariable = isPointSelected;

        ActionItemAdapter menuOptionsAdapter = new ActionItemAdapter(
                context, menuOptions, null, null);

        dialog = new AlertDialog.Builder(context)
                .setTitle(gotoObject.description)
                .setAdapter(menuOptionsAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Toggles navigation using the selected state captured when the menu was
                        // built: if the object was not selected it becomes the selection,
                        // otherwise the selection is cleared.
                        if (which == 0) {
                            if (!isPointSelectedLockVariable) {
                                gotoPointComponent.setSelection(
                        new MLasGotoObjectSelection(pointId, objectType));

                            } else {
                                gotoPointComponent.setSelection(null);
                            }
                        } else if (which == 1) {
                            GotoPointDialogs.showEditObjectDescriptionDialog(
                                    gotoPointComponent,
                                    mapViewLockVariable.getFragmentManager(),
                                    objectType,
                                    pointId);
                        } else if (which == 2) {
                            // Hides the object by setting its visibility to false; this menu
                            // offers no way to show it again.
                            gotoPointComponent.setObjectVisibility(
                    new MLasGotoObjectSelection(pointId, objectType), false);
                        } else if (which == 3) {
                            // Removal is not done here; this opens the confirmation dialog, which
                            // performs it.
                            GotoPointDialogs.showRemovePointDialog(
                                    gotoPointComponent,
                                    mapViewLockVariable,
                                    pointId,
                                    objectType);
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
