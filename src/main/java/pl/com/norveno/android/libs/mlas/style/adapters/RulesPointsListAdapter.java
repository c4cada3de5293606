/*
 * Fills a list of point-layer style rules, one row per Rule, each showing a symbol preview, a
 * title and an options button. Row 0 is handled as the catch-all rule: it is labelled with the
 * "others" string, cannot be deleted, and has its filter rewritten whenever another row is
 * deleted, so the deleted rule's values fall back to it. The options dialog reports a button id to
 * a per-row listener that edits, copies, pastes or deletes that row's rule, changing the shared
 * list in place and refreshing the adapter. Editing hands the row's point symbolizers and position
 * to LayerStyleSinglePointLayout through the hosting LayerStyleActivity.
 */
package pl.com.norveno.android.libs.mlas.style.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleSinglePointLayout;
import pl.com.norveno.android.libs.mlas.dialogs.StyleOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.style.views.StylePointUniqueValuePreview;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

/**
 * The context must be a LayerStyleActivity that is also an AppCompatActivity, because row clicks
 * cast it to start the editor and to reach the support fragment manager.
 */
public class RulesPointsListAdapter extends ArrayAdapter<Rule> {

    Context context;
    /**
     * The same list object is given to the superclass and edited in place by paste and delete;
     * getCount and getItem read it directly.
     */
    ArrayList<Rule> list;

    /**
     * Intent extra key under which the edited rule's point symbolizers are sent to the
     * single-point editor.
     */
    public static String EDITED_RULE = "edited_rule";
    public static String EDITED_RULE_POSITION = "edited_rule_position";
    /**
     * Bundle key for the rule title passed to the options dialog.
     */
    public static String RULE_NAME = "rule_name";
    /**
     * Shared by all rows and overwritten on each options click, so the listener dismisses
     * whichever dialog was opened last.
     */
    StyleOptionsDialogFragment layerOptionsFragment;

    /**
     * Shared by all rows: set by "copy" on one row and read by "paste" on another. It stores a
     * reference to the rule, so edits made to that rule after copying also show up in a later
     * paste.
     */
    private Rule copy = null;
    /**
     * When true, the title prefix is hidden on every row, not just on the catch-all row 0.
     */
    boolean isUniqueStyle;

    public RulesPointsListAdapter(Context context, ArrayList<Rule> list, boolean isUniqueStyle){
        super(context, R.layout.layer_style_point_unique_value, list);
        this.context = context;
        this.list = list;
        this.isUniqueStyle = isUniqueStyle;
    }

    /**
     * Refreshes the rows after the shared list or its rules were changed in place.
     */
    public void updateRuleList() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Rule getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and builds a new holder, ignoring convertView, so no
        // state carries over from a recycled row.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layer_style_point_unique_value, null);
        final ViewHolder holder = new ViewHolder();
        holder.preview = view.findViewById(R.id.style_unique_point_preview);
        holder.name = view.findViewById(R.id.style_unique_point_name);
        holder.namePrefix = view.findViewById(R.id.style_unique_point_title_prefix);
        holder.options = view.findViewById(R.id.style_unique_point_options_button);

        view.setTag(holder);
        // With two or more point symbolizers, the first is drawn as the halo behind the second,
        // and any further ones are not shown. With exactly one, it is drawn without a halo.
        if(list.get(position).getPointSymbolizers().size()>1){
            holder.preview.setHaloSymbolizer(list.get(position).getPointSymbolizers().get(0));
            holder.preview.setPointSymbolizer(list.get(position).getPointSymbolizers().get(1));
            holder.preview.setHalo(true);
        }
        else {
            if (list.get(position).getPointSymbolizers().get(0) != null){
                holder.preview.setPointSymbolizer(list.get(position).getPointSymbolizers().get(0));
                holder.preview.setHalo(false);
            }
        }

        // Row 0 always shows the "others" label instead of its own title.
        if (position == 0) {
            holder.namePrefix.setVisibility(View.GONE);
            holder.name.setText(getContext().getString(R.string.style_unique_values_others));
        }
        else
        {
            if(isUniqueStyle)
                holder.namePrefix.setVisibility(View.GONE);
            else
                holder.namePrefix.setVisibility(View.VISIBLE);
            holder.name.setText(list.get(position).getTitle());
        }

        // Each row gets its own listener, which captures that row's position; every branch ends by
        // dismissing the dialog.
        StyleOptionsDialogFragment.Listener listener = new StyleOptionsDialogFragment.Listener() {
            @Override
            public void returnData(int selectedButton) {
                if(selectedButton == R.id.style_options_edit) {
                    Intent intent = new Intent(getContext(), LayerStyleSinglePointLayout.class);
                    intent.putParcelableArrayListExtra(EDITED_RULE, (ArrayList)list.get(position).getPointSymbolizers());
                    intent.putExtra(EDITED_RULE_POSITION, position);
                    ((LayerStyleActivity)context).startActivityForResult(intent, 1234);
                }
                else if(selectedButton == R.id.style_options_copy){
                    // Only a reference is kept; nothing is changed until a paste.
                    copy = list.get(position);
                }
                else if(selectedButton == R.id.style_options_paste){
                    // Pasting before any copy only shows a message.
                    if(copy == null){
                        Toast toast = Toast.makeText(context, R.string.style_unable_to_paste, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if(copy != list.get(position)) {
                        if (copy.getLineSymbolizers() != null) {
                            list.get(position).clearLineSymbolizers();
                            for (LineSymbolizer symbolizer : copy.getLineSymbolizers()) {
                                list.get(position).addLineSymbolizer(symbolizer);
                            }
                        }
                        if (copy.getPointSymbolizers() != null) {
                            list.get(position).clearPointSymbolizers();
                            for (PointSymbolizer symbolizer : copy.getPointSymbolizers()) {
                                list.get(position).addPointSymbolizer(symbolizer);
                            }
                        }
                        if (copy.getPolygonSymbolizers() != null) {
                            list.get(position).clearPolygonSymbolizers();
                            for (PolygonSymbolizer symbolizer : copy.getPolygonSymbolizers()) {
                                list.get(position).addPolygonSymbolizer(symbolizer);
                            }
                        }
                        updateRuleList();
                    }
                }
                else if(selectedButton == R.id.style_options_delete){
                    // The catch-all rule at row 0 can never be removed.
                    if(position==0){
                        Toast toast = Toast.makeText(context, R.string.style_unable_to_delete, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        // The first expression of the catch-all filter picks the mode. A not-equal
                        // test means unique values: for example, with others holding
                        // NotEqualTo(type,A) and NotEqualTo(type,B), deleting the rule whose
                        // EqualTo is (type,A) removes only NotEqualTo(type,A).
                        if(list.get(0).getFilter().getAnyExpressions().get(0) instanceof PropertyIsNotEqualTo){
                            // Matches are gathered first and removed after the loop, so the list
                            // being iterated is not changed while it is being walked.
                            ArrayList<BinaryComparisonOperator> listToRemove = new ArrayList<>();

                            for(BinaryComparisonOperator binaryComparisonOperator : list.get(position).getFilter().getBinaryComparisonOperators()){
                                if(binaryComparisonOperator instanceof PropertyIsEqualTo){
                                    for(BinaryComparisonOperator notEquals : list.get(0).getFilter().getAnyExpressions()){
                                        if(notEquals instanceof PropertyIsNotEqualTo){
                                            if(binaryComparisonOperator.getPropertyName().equals(notEquals.getPropertyName())&&
                                                    binaryComparisonOperator.getPropertyValue().equals(notEquals.getPropertyValue())){
                                                listToRemove.add(notEquals);
                                            }
                                        }
                                    }
                                }
                            }

                            for(BinaryComparisonOperator removeItem: listToRemove){
                                list.get(0).getFilter().getAnyExpressions().remove(removeItem);
                            }


                        }
                        else {
                            // Otherwise the rule uses range comparisons. The catch-all filter is
                            // edited in place, and an OR is appended before the deleted rule's
                            // comparisons are added.
                            FilterExpression filterExpressionToAdd = list.get(0).getFilter();
                            filterExpressionToAdd.addBinaryLogicOperator(BinaryLogicOperator.OR);
                            // Counts the deleted rule's range comparisons to decide whether they
                            // need grouping.
                            int listSize = 0;
                            for(BinaryComparisonOperator binaryComparisonOperator : list.get(position).getFilter().getAnyExpressions()) {
                                if(binaryComparisonOperator instanceof PropertyIsLessThanOrEqualTo || binaryComparisonOperator instanceof PropertyIsGreaterThan || binaryComparisonOperator instanceof PropertyIsLessThanOrEqualTo){
                                    listSize++;
                                }
                            }

                            // With more than one comparison, for example GreaterThan(v,10) and
                            // LessThanOrEqualTo(v,20), both go into this nested expression joined
                            // by AND. A single comparison is appended directly after the OR.
                            FilterExpression filterExpression = new FilterExpression();

                            for(BinaryComparisonOperator binaryComparisonOperator : list.get(position).getFilter().getAnyExpressions()){
                                if(binaryComparisonOperator instanceof PropertyIsLessThanOrEqualTo || binaryComparisonOperator instanceof PropertyIsGreaterThan || binaryComparisonOperator instanceof PropertyIsLessThanOrEqualTo){
                                    if(listSize>1){
                                        filterExpression.addBinaryComparisonOperator(binaryComparisonOperator);
                                    }
                                    else
                                        filterExpressionToAdd.addBinaryComparisonOperator(binaryComparisonOperator);
                                }
                            }
                            if(listSize>1){
                                filterExpression.addBinaryLogicOperator(BinaryLogicOperator.AND);
                                filterExpressionToAdd.addExpression(filterExpression);
                            }
                            list.get(0).setFilter(filterExpressionToAdd);
                        }
                        // The rule is removed only after the catch-all filter has been updated,
                        // because the code above still reads list.get(position).
                        list.remove(position);
                        // If only the catch-all rule is left, its filter is set to null.
                        if(list.size()==1){
                            list.get(0).setFilter(null);
                        }
                        updateRuleList();
                    }
                }
                layerOptionsFragment.dismiss();
            }
        };

        // Opens the options dialog titled with this row's rule and wires it to this row's
        // listener.
        holder.options.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString(RULE_NAME, list.get(position).getTitle());

                layerOptionsFragment = new StyleOptionsDialogFragment();
                layerOptionsFragment.setListener(listener);
                layerOptionsFragment.setArguments(args);
                layerOptionsFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "dialog");
            }
        });

        // Tapping the preview opens the editor directly, with the same extras and request code as
        // the dialog's edit button.
        holder.preview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LayerStyleSinglePointLayout.class);
                intent.putParcelableArrayListExtra(EDITED_RULE, (ArrayList)list.get(position).getPointSymbolizers());
                intent.putExtra(EDITED_RULE_POSITION, position);
                ((LayerStyleActivity)context).startActivityForResult(intent, 1234);
            }
        });

        return view;
    }

    /**
     * Holds the row's views. It is set as the row's tag but never read back, because getView
     * always inflates a new row.
     */
    class ViewHolder {
        StylePointUniqueValuePreview preview;
        TextView name;
        TextView namePrefix;
        ImageButton options;
    }
}
