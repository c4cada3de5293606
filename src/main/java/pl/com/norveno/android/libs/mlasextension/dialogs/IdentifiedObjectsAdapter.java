/*
 * Feeds an expandable list of identified map objects. Each group carries a layer name and primary
 * key, and its row holds action buttons for remove, edit, share and monitoring. Each child is one
 * attribute, shown as text, a photo, movie or audio strip, or a monitoring row. Rows are recycled
 * through view holders tagged on the views. Two values are shared across rows and settle after a
 * first binding pass followed by notifyDataSetChanged: labelsWidth aligns all title labels, and
 * textViewHeight, measured from the first text row, sizes the multimedia strips. Every action ends
 * by calling dismissDialog so the hosting dialog can close.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDictMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.fragments.ObjectsShareDialogFragment;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MonitAttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SaveMonitSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog.ChildItem;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog.GroupItem;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringTableActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyRemoveHelper;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.AudioRowView;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.MovieRowView;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.PhotoRowView;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.mapview.MapComponent;

public class IdentifiedObjectsAdapter extends BaseExpandableListAdapter
{
    /**
     * View type ids must stay within 0..getChildTypeCount()-1, because the list keeps one
     * recycling pool per id.
     */
    private static final int V_TYPE_TEXT = 0;
    private static final int V_TYPE_PHOTO = 1;
    private static final int V_TYPE_MOVIE = 2;
    private static final int V_TYPE_RECORD = 3;
    private static final int V_TYPE_MONIT = 4;
    /**
     * Exposed so subclasses overriding the layout hooks can inflate with the same inflater and
     * activity.
     */
    protected LayoutInflater inflater;
    protected AppCompatActivity context;
    private List<GroupItem> groupItems;
    /**
     * Rect reused by updateWidth on every measurement instead of allocating one per label.
     */
    private Rect lastLabelBounds;
    /**
     * Paint taken from the first title label measured, so every label's width is computed with
     * that label's font.
     */
    private Paint lastLabelPaint;
    /**
     * Widest title label seen so far plus side padding, in px; it only grows and is applied as the
     * minimum width of every title.
     */
    private int labelsWidth;
    /**
     * True while child rows should re-measure their labels; cleared after the last child of a
     * group binds, and set again when a group expands.
     */
    private boolean refreshWidth = true;
    private IdentifiedObjectsAdapterFeedback feedback;
    /**
     * Zero means no text row has been measured yet; calcTextItemHeight fills it once.
     */
    private int textViewHeight = 0;

    /**
     * Interface for IdentifiedObjectsInfoDialog dismissing event
     */
    public interface IdentifiedObjectsAdapterFeedback
    {
        void dismissDialog();
    }

    public IdentifiedObjectsAdapter(final AppCompatActivity context, IdentifiedObjectsAdapterFeedback feedback)
    {
        this.context = context;
        this.feedback = feedback;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the list reference as given and does not notify; it must be called before the list
     * asks for counts, since getGroupCount dereferences groupItems and would throw a
     * NullPointerException while it is still null.
     */
    public void addItems(List<GroupItem> groupItems)
    {
        this.groupItems = groupItems;
    }

    @Override
    public int getChildTypeCount()
    {
        // Must equal the number of V_TYPE constants so the convertView handed to getChildView
        // always comes from a row of the same type.
        return 5;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition)
    {
        // Maps the child's attribute type to a view type, and any type without a case falls back
        // to text, e.g. MONITORING gives 4 and every non-media, non-monitoring type gives 0.
        LayerVectorAttributeType attrType = groupItems.get(groupPosition).getItemList().get(childPosition).getAttrType();
        switch(attrType)
        {
            case PHOTO:
                return V_TYPE_PHOTO;
            case MOVIE:
                return V_TYPE_MOVIE;
            case RECORD:
                return V_TYPE_RECORD;
            case MONITORING:
                return V_TYPE_MONIT;
            default:
                return V_TYPE_TEXT;
        }
    }

    @Override
    public int getGroupCount()
    {
        return groupItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return groupItems.get(groupPosition).getItemList().size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groupItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return groupItems.get(groupPosition).getItemList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // All ids are 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition)
    {
        super.onGroupExpanded(groupPosition);
        // Makes the next child binding pass re-measure labels, so children of the newly expanded
        // group can widen labelsWidth; the width never shrinks.
        refreshWidth = true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup
            parent)
    {
        final GroupItem groupItem = (GroupItem)getGroup(groupPosition);

        final GroupViewHolder holder;
        if (convertView == null)
        {
            // Inflated with no parent, so the root's layout params from XML are not applied here.
            convertView = inflater.inflate(getGroupRowViewRes(), null);

            holder = new GroupViewHolder();
            holder.groupText = convertView.findViewById(R.id.identification_group_text);
            holder.editButton = convertView.findViewById(R.id.identification_group_edit);
            // Buttons inside a group row must not take focus; otherwise the row stops receiving
            // its own click and the group no longer expands or collapses.
            holder.editButton.setFocusable(false);
            holder.removeButton = convertView.findViewById(R.id.identification_group_remove);
            holder.removeButton.setFocusable(false);
            holder.monitoringButton = convertView.findViewById(R.id.identification_group_edit_m);
            holder.monitoringButton.setFocusable(false);
            holder.shareButton = convertView.findViewById(R.id.identification_group_share);
            holder.shareButton.setFocusable(false);
            convertView.setTag(holder);
        }
        else
            holder = (GroupViewHolder)convertView.getTag();

        // When titleExpanded is empty, the plain title is always shown. Otherwise an expanded
        // group shows the title and a collapsed one shows titleExpanded; e.g. titleExpanded "B"
        // with isExpanded false displays "B".
        holder.groupText.setText(StringUtils.isNullOrEmpty(groupItem.getTitleExpanded()) ? groupItem.getTitle() :
                (isExpanded ? groupItem.getTitle() : groupItem.getTitleExpanded()));
        // Selected state is what lets a TextView with marquee ellipsizing scroll, if the layout
        // sets it.
        holder.groupText.setSelected(true);
        // Listeners are reassigned on every bind so a recycled row acts on the group it now shows,
        // captured through the final groupItem.
        holder.removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Assumes the hosting activity is an MLasMainActivity; any other activity makes
                // this cast throw a ClassCastException.
                new SurveyRemoveHelper(null).showRemoveGeometryDialog((MLasMainActivity)context,
                        ((MLasMainActivity)context).getHelper(), groupItem.getLayerName(), groupItem.getPkUid());
                dismissDialog();
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Editing is requested by a local broadcast carrying the layer name and pkuid, not
                // by a direct call, so whatever registered for this action on MapComponent's
                // broadcast manager handles it.
                Intent startLayerMeasurementIntent = new Intent("mapView:startLayerMeasurement");
                startLayerMeasurementIntent.putExtra("layerName",
                        groupItem.getLayerName());
                startLayerMeasurementIntent.putExtra("pkuid",
                        groupItem.getPkUid());
                MapComponent.getInstance().getLocalBroadcastManager()
                        .sendBroadcast(startLayerMeasurementIntent);

                dismissDialog();
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ObjectsShareDialogFragment shareDialogFragment = ObjectsShareDialogFragment
                        .newInstance(groupItem.getLayerName(), groupItem.getPkUid());

                FragmentManager fragmentManager = context.getSupportFragmentManager();

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Added without a container under the tag "dialog", so the fragment shows itself
                // as a dialog; the info dialog is dismissed right after the commit.
                transaction.add(shareDialogFragment, "dialog");
                transaction.commit();
                dismissDialog();
            }
        });
        holder.monitoringButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Opens the monitoring table for this object's layer, passing the survey uuid
                // under the "guid" key.
                Intent intent = new Intent(context, MonitoringTableActivity.class);
                intent.putExtra("attr_table_name", groupItem.getLayerName());
                intent.putExtra("attr_table_title", groupItem.getTitle());
                intent.putExtra("guid", groupItem.getUuidIfSurvey());
                context.startActivity(intent);
                dismissDialog();
            }
        });

        // Monitoring needs both flags, while edit and remove need only the measurement-layer flag.
        // Share visibility is never changed here, so it keeps the state it was inflated with.
        holder.monitoringButton
                .setVisibility(groupItem.isMeasurementLayer() && groupItem.isMonitoringLayer() ? View.VISIBLE : View.GONE);
        holder.editButton.setVisibility(groupItem.isMeasurementLayer() ? View.VISIBLE : View.GONE);
        holder.removeButton.setVisibility(groupItem.isMeasurementLayer() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Overridable layout hook; a replacement layout must contain every id looked up in
     * getGroupView, or findViewById returns null and the setFocusable calls fail.
     */
    protected Integer getGroupRowViewRes()
    {
        return R.layout.identification_group_row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup
            parent)
    {
        final ChildViewHolder holder;
        final ChildItem childItem = (ChildItem)getChild(groupPosition, childPosition);
        final GroupItem groupItem = (GroupItem)getGroup(groupPosition);
        // The view type picks the layout, and because each type has its own recycling pool, a
        // non-null convertView already holds the matching holder.
        int vType = getChildType(groupPosition, childPosition);
        switch(vType)
        {
            case V_TYPE_TEXT:
            {
                if (convertView == null)
                {
                    convertView = inflater.inflate(getChildViewRes(), null);

                    holder = new ChildViewHolder();
                    holder.titleText = convertView.findViewById(R.id.identification_group_title);
                    holder.valueText = convertView.findViewById(R.id.identification_group_value);
                    holder.valueText.setSelected(true);
                    convertView.setTag(holder);
                }
                else
                    holder = (ChildViewHolder)convertView.getTag();

                holder.valueText.setText(childItem.getValue());
                // Only the first text row bound actually measures; later calls return immediately.
                calcTextItemHeight(convertView);
                break;
            }
            case V_TYPE_PHOTO:
            {
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.identification_photo_child_row, null);

                    holder = new ChildViewHolder();

                    holder.photoRow = convertView.findViewById(R.id.identification_group_photo);
                    holder.titleText = convertView.findViewById(R.id.identification_group_title);
                    convertView.setTag(holder);
                }
                else
                    holder = (ChildViewHolder)convertView.getTag();

                // Files are looked up synchronously on every bind, keyed by layer, attribute name
                // and the group's survey uuid.
                List<File> files = MultimediaStorage.getInstance()
                        .loadFilesFromStorageForSurvey(groupItem.getLayerName(), childItem.getAttrName(), groupItem
                                .getUuidIfSurvey());

                // If no text or monitoring row has been measured yet this is 0; the
                // notifyDataSetChanged in calcTextItemHeight rebinds this row later with the real
                // height.
                final int textViewHeight = getHeightOfTextView();
                holder.photoRow.loadItems(files, textViewHeight);
                break;
            }
            case V_TYPE_MOVIE:
            {
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.identification_movie_child_row, null);

                    holder = new ChildViewHolder();

                    holder.movieRow = convertView.findViewById(R.id.identification_group_movie);
                    holder.titleText = convertView.findViewById(R.id.identification_group_title);
                    convertView.setTag(holder);
                }
                else
                    holder = (ChildViewHolder)convertView.getTag();

                List<File> files = MultimediaStorage.getInstance()
                        .loadFilesFromStorageForSurvey(groupItem.getLayerName(), childItem.getAttrName(), groupItem
                                .getUuidIfSurvey());

                final int textViewHeight = getHeightOfTextView();
                holder.movieRow.loadItems(files, textViewHeight);
                break;
            }
            case V_TYPE_RECORD:
            {
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.identification_audio_child_row, null);

                    holder = new ChildViewHolder();

                    holder.audioRow = convertView.findViewById(R.id.identification_group_record);
                    holder.titleText = convertView.findViewById(R.id.identification_group_title);
                    convertView.setTag(holder);
                }
                else
                    holder = (ChildViewHolder)convertView.getTag();

                List<File> files = MultimediaStorage.getInstance()
                        .loadFilesFromStorageForSurvey(groupItem.getLayerName(), childItem.getAttrName(), groupItem
                                .getUuidIfSurvey());

                final int textViewHeight = getHeightOfTextView();
                holder.audioRow.loadItems(files, textViewHeight);
                break;
            }
            case V_TYPE_MONIT:
            {
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.identification_monit_child_row, null);

                    holder = new ChildViewHolder();
                    holder.titleText = convertView.findViewById(R.id.identification_group_title);
                    holder.valueText = convertView.findViewById(R.id.identification_group_value);
                    holder.monitButton = convertView.findViewById(R.id.identification_monit_button);
                    holder.monitAddButton = convertView.findViewById(R
                            .id.identification_add_monit_button);
                    holder.valueText.setSelected(true);
                    convertView.setTag(holder);
                }
                else
                    holder = (ChildViewHolder)convertView.getTag();

                // Set on every bind, so a recycled row calls back with the items it now shows.
                holder.monitButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(context, MonitAttributeTableActivity.class);
                        intent.putExtra("attr_table_name", childItem.getAttrName());
                        intent.putExtra("attr_table_title", childItem.getTitle());
                        intent.putExtra("survey_guid", groupItem.getUuidIfSurvey());
                        context.startActivity(intent);
                        dismissDialog();
                    }
                });
                holder.monitAddButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(context, SaveMonitSurveyActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("surveyTableNameKey", childItem.getAttrName());
                        extras.putString("surveyParentObjectUuidKey", groupItem.getUuidIfSurvey());
                        extras.putBoolean("surveyEditModeKey", false);
                        // The empty attribute list is built from the database at click time, not
                        // when the row is bound.
                        extras.putParcelableArrayList("surveyLayerAttributesKey",
                                getMonitLayerEmptyAttributes(childItem.getAttrName()));
                        intent.putExtras(extras);
                        context.startActivity(intent);
                        dismissDialog();
                    }
                });

                holder.valueText.setText(childItem.getValue());
                calcTextItemHeight(convertView);
                break;
            }
            default:
                // Unreachable while getChildType returns only the five V_TYPE values.
                throw new IllegalStateException("Unknown type view");
        }

        // Runs for every view type, since each case creates or recovers a holder with titleText
        // set.
        String title = setTitle(holder, childItem);

        // update minWidth only for first processing
        if (refreshWidth)
        {
            updateWidth(holder, title);

            // After the last child, all rows are rebound so earlier ones pick up the final width.
            // For labels measuring 80, 120 and 100 px, the first pass sets minimums of 80, 120 and
            // 120; the rebind sets 120 on all of them.
            if (isLastChild)
            {
                refreshWidth = false;
                notifyDataSetChanged();
            }
        }
        else
            holder.titleText.setMinWidth(labelsWidth);

        return convertView;
    }

    /**
     * Overridable layout for text children; it must provide the title and value ids used in the
     * V_TYPE_TEXT case.
     */
    protected Integer getChildViewRes()
    {
        return R.layout.identification_text_child_row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Children are not selectable; interaction happens only through the buttons inside
        // monitoring rows.
        return false;
    }

    /**
     * Get measured height of a text child item
     *
     * @return Height in [px]
     */
    public int getHeightOfTextView()
    {
        return textViewHeight;
    }

    public void calcTextItemHeight(View itemView)
    {
        // The guard stops the notifyDataSetChanged below from looping, since the rebind calls this
        // method again.
        if (textViewHeight > 0) return;

        // An UNSPECIFIED spec lets the row report its natural height regardless of the size value
        // of 0.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = widthMeasureSpec;
        itemView.measure(widthMeasureSpec, heightMeasureSpec);
        textViewHeight = itemView.getMeasuredHeight();
        // Rebinds all rows so multimedia strips bound before the measurement, with height 0, are
        // reloaded at the measured height.
        notifyDataSetChanged();
    }

    private String setTitle(ChildViewHolder holder, ChildItem childItem)
    {
        String title;

        // A null or empty title falls back to the string resource from getTitleRes.
        if (StringUtils.isNullOrEmpty(childItem.getTitle()))
            title = context.getString(childItem.getTitleRes());
        else
            title = childItem.getTitle();

        holder.titleText.setText(title);
        return title;
    }
    private void updateWidth(ChildViewHolder holder, String text)
    {
        if (lastLabelBounds == null)
        {
            lastLabelBounds = new Rect();
        }

        if (lastLabelPaint == null)
        {
            // Lazily taken from the first holder that reaches here and kept for the adapter's
            // lifetime.
            lastLabelPaint = holder.titleText.getPaint();
        }

        // Fills the reused Rect with the text's pixel bounds in that paint; its width is the
        // label's drawn width.
        lastLabelPaint.getTextBounds(text, 0, text.length(), lastLabelBounds);

        final int padding = 16;
        // Converts 16 dp to px for the current screen; at density 2.0 this is 32 px, so a 100 px
        // label yields a width of 132.
        int sidePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources()
                .getDisplayMetrics());

        int newWidth = lastLabelBounds.width() + sidePadding;

        // Only a wider label raises the shared width, which keeps labels aligned to the widest one
        // measured.
        if (labelsWidth < newWidth) labelsWidth = newWidth;
        holder.titleText.setMinWidth(labelsWidth);
    }

    /**
     * Dismiss info dialog
     */
    protected void dismissDialog()
    {
        // A null feedback is allowed; the action still runs, but nothing is told to close.
        if (feedback != null) feedback.dismissDialog();
    }

    /**
     * Builds one LayerAttributeValue per attribute of the monitoring table to prefill a new
     * survey. On SQLException the trace is printed and the list built so far, possibly empty, is
     * returned.
     */
    private ArrayList<LayerAttributeValue> getMonitLayerEmptyAttributes(String tableName)
    {
        final ArrayList<LayerAttributeValue> attributes = new ArrayList<>();
        try
        {
                List<LayerVectorAttributeMonit> attributeList = QueryHelper.getAttributesForVectorMonitLayer(
                        ((MLasMainActivity)context).getHelper(), tableName);

                for (LayerVectorAttributeMonit layer : attributeList)
                {
                    // Always a list, empty when the attribute has no dictionary, so the
                    // constructor never receives null for the dictionary values.
                    ArrayList<String> dictValues = new ArrayList<>();
                    if (layer.getDictionary() != null && layer.getDictionary().size() > 0)
                    {
                        for (LayerVectorAttributeDictMonit dict : layer.getDictionary())
                        {
                            dictValues.add(dict.getValue());
                        }
                    }
                    LayerAttributeValue attribute = new LayerAttributeValue(
                            layer.getName(),
                            layer.getColumnName(),
                            null,
                            Integer.valueOf(layer.getLength()),
                            layer.getTypeEnum(),
                            layer.isRequired(),
                            layer.isVisible(),
                            dictValues);
                    attributes.add(attribute);
                }

        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return attributes;
    }

    private class GroupViewHolder
    {

        public TextView groupText;
        public ImageButton editButton;
        public ImageButton shareButton;
        public ImageButton monitoringButton;
        public ImageButton removeButton;
    }

    /**
     * Only the fields for the row's own view type are filled; titleText is set for every type, and
     * the others stay null for rows of other types.
     */
    private class ChildViewHolder
    {

        public TextView titleText;
        public TextView valueText;
        public PhotoRowView photoRow;
        public MovieRowView movieRow;
        public AudioRowView audioRow;
        public ImageButton monitButton;
        public ImageButton monitAddButton;
    }
}
