/*
 * Backs the goto object list with the adapter's own copy of the objects from
 * GotoObjectMapComponent. It draws one row per object with its description, creation time, type
 * icon, a visibility toggle and a more button, and each refresh replaces the whole copy and
 * notifies the list. The more button opens a menu of directions, share, KML and GPX export or
 * share, description edit and removal. Edit and removal go out as local broadcasts, the rest run
 * here, and every choice ends by asking the host, through GotoListAdapterFeedback, to close the
 * dialog. The row of the selected object, matched by type and id, gets a highlight background.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.directions.GotoDirectionsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.utils.ExportGeometry;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoObjectsListAdapter extends BaseAdapter {

    /**
     * Caches a row's child views in its tag, so recycled rows skip findViewById.
     */
    private class ViewHolder{
        public TextView title;
        public TextView date;
        public ImageButton visibility;
        public ImageButton overflow;
        public ImageView icon;
    }

    private AppCompatActivity activity;
    private List<MLasGotoObject> items;
    private LayoutInflater inflater;
    private SimpleDateFormat dateFormat;
    /**
     * Last object bound in getView; the click listeners capture their own object instead of
     * reading this field.
     */
    private MLasGotoObject object;
    private GotoObjectMapComponent gotoPointComponent;
    private GotoListAdapterFeedback feedback;
    /**
     * Object whose row is highlighted; it is seeded from the component's selection and cleared
     * when that object is hidden.
     */
    private MLasGotoObjectSelection selectedObject;
    private Drawable selectionDrawable;

    public void setSelectedObject(MLasGotoObjectSelection selectedObject) {
        this.selectedObject = selectedObject;
    }

    /**
     * One list shared by every overflow menu of this adapter. The menu index maps to an item by
     * this order, and enabling or disabling the share item changes it in place for later menus.
     */
    private List<ActionItem> gotoShareMenuItems = Arrays.asList(
            new ActionItem(R.drawable.ic_outline_directions, R.string.goto_point_list_item_directions),
            new ActionItem(R.drawable.ic_action_view_as_list_vctr, R.string.goto_point_list_item_share),
            new ActionItem(R.drawable.ic_goto_kml_export, R.string.goto_point_list_item_export_kml),
            new ActionItem(R.drawable.ic_goto_kml_share, R.string.goto_point_list_item_share_kml),
            new ActionItem(R.drawable.ic_goto_gpx_export, R.string.goto_point_list_item_export_gpx),
            new ActionItem(R.drawable.ic_goto_gpx_share, R.string.goto_point_list_item_share_gpx),
            new ActionItem(R.drawable.ic_common_pencil_vctr, R.string.goto_point_tool_point_option_change_description),
            new ActionItem(R.drawable.ic_action_discard_vctr, R.string.goto_point_list_item_remove));


    /**
     * Loads the object list at once, so rows exist as soon as the adapter is attached.
     */
    public GotoObjectsListAdapter(GotoObjectMapComponent gotoPointComponent, AppCompatActivity activity, GotoListAdapterFeedback feedback){
        super();
        this.activity = activity;
        this.gotoPointComponent = gotoPointComponent;
        inflater = activity.getLayoutInflater();
        items = new ArrayList<MLasGotoObject>();
        selectedObject = gotoPointComponent.getSelection();
        this.feedback = feedback;
        selectionDrawable = activity.getResources()
                .getDrawable(R.drawable.selected_background_colordrawable);

        // The timestamp pattern follows the device's 12/24-hour setting, read once here; a later
        // change of that setting does not reach this adapter.
        if (DateFormat.is24HourFormat(activity)) {
            dateFormat = new SimpleDateFormat(activity.getString(R.string.datetime_24h_format));
        } else {
            dateFormat = new SimpleDateFormat(activity.getString(R.string.datetime_12h_format));
        }
        refreshObjectsList();
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the passed list show
     * only after the next update.
     */
    public void updateItems(List<MLasGotoObject> items){
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; items are looked up by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        object = (MLasGotoObject) getItem(position);
        ViewHolder holder;
        // A new row is inflated and its holder stored as the tag; a recycled row reuses that
        // holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.goto_object_list_item, null);
            holder.title = convertView.findViewById(R.id.goto_object_list_item_title);
            holder.date =convertView.findViewById(R.id.goto_object_list_item_add_date);
            holder.icon = convertView.findViewById(R.id.goto_object_icon_type);
            holder.visibility = convertView.findViewById(R.id.goto_object_list_item_visibility);
            holder.overflow = convertView.findViewById(R.id.goto_object_list_item_more);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(object.description);
        holder.date.setText(dateFormat.format(object.createTimestamp));
        // An object of any other type keeps whatever icon the recycled row showed before.
        switch (object.type){
            case POINT:
                holder.icon.setImageResource(R.drawable.ic_layer_point);break;
            case MULTIPOLYGON:
                holder.icon.setImageResource(R.drawable.ic_layer_polygon);break;
            case MULTILINESTRING:
                holder.icon.setImageResource(R.drawable.ic_layer_line);
        }
        holder.visibility.setImageResource(object.visible
                ? R.drawable.ic_visibility_black
                : R.drawable.ic_visibility_off_black);

        // Listeners are replaced on every bind, so a recycled row never acts on the object it
        // showed earlier.
        holder.visibility.setOnClickListener(prepareOnClickListener(object));
        holder.overflow.setOnClickListener(prepareOnClickListener(object));

        // Focusable buttons inside a ListView row stop the row itself from receiving item clicks,
        // so both buttons are made non-focusable.
        holder.visibility.setFocusable(false);
        holder.visibility.setFocusableInTouchMode(false);
        holder.overflow.setFocusable(false);
        holder.overflow.setFocusableInTouchMode(false);

        // Marking the texts selected lets a marquee ellipsize scroll long text, if the layout uses
        // one.
        holder.date.setSelected(true);
        holder.title.setSelected(true);

        boolean selected;
        // Ids are compared as int values, so equal ids held in different boxed objects still
        // match; a POINT and a MULTIPOLYGON with the same id do not.
        selected = selectedObject != null
                && (object.type.equals(selectedObject.type)
                && object.gotoObjectId.intValue() == selectedObject.id.intValue());

        // Other rows get a null background, because a recycled view may still carry the highlight.
        convertView.setBackground(selected
                ? selectionDrawable : null);

        return convertView;
    }

    /**
     * One listener serves both row buttons and branches on the clicked view's id.
     */
    private View.OnClickListener prepareOnClickListener(final MLasGotoObject object){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.goto_object_list_item_visibility ){
                    // Sends the opposite of the current flag; object.visible still holds the old
                    // value in the check below.
                    gotoPointComponent.setObjectVisibility(
                            new MLasGotoObjectSelection(object.gotoObjectId, object.type),
                            !object.visible);

                    // If the object was visible, is now being hidden and is the highlighted one,
                    // the highlight is dropped. The feedback call then updates the all-visible
                    // icon and reloads the list.
                    if (selectedObject != null && object.visible && object.type.equals(selectedObject.type) && Objects.equals(object.gotoObjectId, selectedObject.id) ) {
                        setSelectedObject(null);
                    }
                    feedback.refreshAllVisibleButtonState();
                } else if (v.getId() == R.id.goto_object_list_item_more ) {

                    //uaktualnienie menu - bo "udostępnij" aktywne tylko dla point
                    for(ActionItem item : gotoShareMenuItems){
                        // Share is enabled only for POINT objects; the loop stops at the first
                        // share item.
                        if(R.string.goto_point_list_item_share == item.titleResource){
                            item.setEnabled(MLasGotoObjectType.POINT.equals(object.type));
                            break;
                        }
                    }

                    // The menu adapter is built from the same list, so which indexes
                    // gotoShareMenuItems directly.
                    ActionItemAdapter actionItemAdapter = new ActionItemAdapter(activity, gotoShareMenuItems, null,null);
                    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                    ad.setAdapter(actionItemAdapter, (dialog, which) -> {
                        ActionItem item = gotoShareMenuItems.get(which);
                        if (item.titleResource.equals(R.string.goto_point_list_item_share)) {
                            showShareDialog(object);
                        } else if (item.titleResource.equals(R.string.goto_point_list_item_remove)) {
                            // Removal is not done here; it goes out as a local broadcast with the
                            // id as pointId and the type as objectType, the same extras the edit
                            // broadcast uses.
                            Intent intent = new Intent("goto:showRemoveDialog");
                            intent.putExtra("pointId", object.gotoObjectId);
                            intent.putExtra("objectType", object.type);
                            MapComponent.getInstance().getLocalBroadcastManager()
                                    .sendBroadcast(intent);
                        } else if (item.titleResource.equals(R.string.goto_point_list_item_export_kml)) {
                            // export takes only the extension, while the open calls also pass the
                            // MIME type matching the extension for the file handed to another app.
                            ExportGeometry.export(".kml", object.description, "desc", object.geometry, activity);
                        } else if (item.titleResource.equals(R.string.goto_point_list_item_share_kml)) {
                            ExportGeometry.open("application/vnd.google-earth.kml+xml", ".kml", object.description, "desc", object.geometry, activity);
                        } else if (item.titleResource.equals(R.string.goto_point_list_item_export_gpx)) {
                            ExportGeometry.export(".gpx", object.description, "desc", object.geometry, activity);
                        } else if (item.titleResource.equals(R.string.goto_point_list_item_share_gpx)) {
                            ExportGeometry.open("application/gpx+xml", ".gpx", object.description, "desc", object.geometry, activity);
                        }else if (item.titleResource.equals(R.string.goto_point_tool_point_option_change_description)) {
                            Intent intent = new Intent("goto:showEditDialog");
                            intent.putExtra("pointId", object.gotoObjectId);
                            intent.putExtra("objectType", object.type);
                            MapComponent.getInstance().getLocalBroadcastManager()
                                    .sendBroadcast(intent);
                        } else if(item.titleResource.equals(R.string.goto_point_list_item_directions)){
                            showDirectionsActivity(object);
                        }
                        // Runs after every choice, so the list dialog closes whichever action was
                        // taken.
                        feedback.dismissGoToListDialog();
                    });
                    ad.show();
                }
            }
        };
    }
    /**
     * Starts the GPS component before launching the directions screen, which receives the object
     * under goto_object; with localization off, only a toast is shown.
     */
    private void showDirectionsActivity(MLasGotoObject object){
        if(MapComponent.getInstance().getGpsComponent().isLocalizationEnabled()){
            MapComponent.getInstance().getGpsComponent().startComponent(activity);
            Intent intent = new Intent(this.activity, GotoDirectionsActivity.class);
            intent.putExtra("goto_object", object);
            this.activity.startActivityForResult(intent, 65170);
        }else {
            Toast.makeText(
                    activity,
                    R.string.goto_point_list_warning_gps_location_is_disabled,
                    Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Reloads every object, with no search filter.
     */
    public void refreshObjectsList(){
        updateItems(this.gotoPointComponent.getAllObjects());
    }

    /**
     * Reloads only the objects matching text, as the search box passes it.
     */
    public void refreshObjectsList(String text){
        updateItems(this.gotoPointComponent.getAllObjects(text));
    }

    /**
     * Offers the share URL in a chooser that sends it as plain text. An ACTION_VIEW intent on the
     * same URL is added as an initial intent, so apps that can open it also appear. When the
     * component reports the object outside the allowed extent, a short toast replaces the chooser.
     */
    private void showShareDialog(MLasGotoObject gotoPoint) {
        if (gotoPointComponent != null) {
            try {
                String geoFragment = gotoPointComponent.prepareShareUrl(gotoPoint.gotoObjectId);
                final Intent constructedIntent = new Intent();
                constructedIntent.setAction(android.content.Intent.ACTION_VIEW);
                constructedIntent.setData(Uri.parse(geoFragment));

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, geoFragment);
                sharingIntent.setType("text/plain");
                Intent mapappIntent = Intent.createChooser(sharingIntent, null);
                Parcelable[] parcelableArray = new Parcelable[1];
                parcelableArray[0] = constructedIntent;
                mapappIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcelableArray);

                activity.startActivity(mapappIntent);
            } catch (GotoObjectMapComponent.GoToOutsideExtendException e) {
                Toast.makeText(activity, R.string.invalid_extent, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Implemented by the hosting dialog. refreshAllVisibleButtonState is called after a row
     * visibility toggle, and dismissGoToListDialog after any menu choice.
     */
    public interface GotoListAdapterFeedback{
        void refreshAllVisibleButtonState();
        void dismissGoToListDialog();
    }
}
