/*
 * Shows each SLD rule of a polygon layer as a list row, with a preview drawn from the rule's
 * polygon symbolizers and an options dialog to edit, copy, paste or delete the rule. Row 0 is the
 * catch-all "others" rule; deleting any other row rewrites row 0's filter so the deleted rule's
 * features fall back to it. Editing starts LayerStyleSinglePolygonLayout for result with request
 * code 1234, passing the symbolizers and row position. The copied rule and the last shown dialog
 * are adapter fields shared by all rows, and the context is cast to LayerStyleActivity and
 * AppCompatActivity, so it must be such an activity.
 */
package pl.com.norveno.android.libs.mlas.style.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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
import pl.com.norveno.android.libs.mlas.activities.LayerStyleSinglePolygonLayout;
import pl.com.norveno.android.libs.mlas.dialogs.StyleOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.style.views.FillStyle;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StylePolygonUniqueValuePreview;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

public class RulesPolygonsListAdapter extends ArrayAdapter<Rule> {

    /**
     * Intent extra keys: EDITED_RULE carries the symbolizer list and EDITED_RULE_POSITION the row
     * index; RULE_NAME is the dialog argument key for the rule title.
     */
    public static String EDITED_RULE = "edited_rule";
    public static String RULE_NAME = "rule_name";
    public static String EDITED_RULE_POSITION = "edited_rule_position";
    /**
     * Backing list shared with the caller and the superclass; getCount and getItem read it
     * directly, so removals and pastes here change the caller's rules.
     */
    ArrayList<Rule> list;
    /**
     * When true, the name prefix is hidden on every row except row 0, which hides it anyway.
     */
    boolean isUniqueStyle;
    Context context;
    /**
     * Rule picked by the copy option; one field for all rows, so copying on one row and pasting on
     * another works, and it stays null until the first copy.
     */
    private Rule copy = null;
    /**
     * Holds the dialog opened most recently from any row; each listener dismisses whatever dialog
     * this field holds when an option is chosen.
     */
    StyleOptionsDialogFragment layerOptionsFragment;

    class ViewHolder {
        StylePolygonUniqueValuePreview preview;
        TextView namePrefix;
        TextView name;

        ImageButton options;
    }

    public RulesPolygonsListAdapter(Context context, ArrayList<Rule> list, boolean isUniqueStyle) {
        super(context, R.layout.layer_style_poligon_unique_value, list);
        this.context = context;
        this.list = list;
        this.isUniqueStyle = isUniqueStyle;
    }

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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row view is inflated on each call without reusing convertView, so each row gets
        // its own holder and listeners.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layer_style_poligon_unique_value, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.preview = rowView.findViewById(R.id.style_unique_polygon_preview);
        viewHolder.namePrefix = rowView.findViewById(R.id.style_unique_poligon_title_prefix);
        viewHolder.name = rowView.findViewById(R.id.style_unique_polygon_name);
        viewHolder.options = rowView.findViewById(R.id.style_unique_poligon_options_button);
        rowView.setTag(viewHolder);
        // With one symbolizer it is drawn alone; otherwise index 0 is drawn as the underline and
        // index 1 as the main symbolizer, so the else branch expects at least two.
        if (list.get(position).getPolygonSymbolizers().size() == 1) {
            viewHolder.preview.setPolygonSymbolizer(list.get(position).getPolygonSymbolizers().get(0));
            // Fill style checks run in order: no fill wins over pattern fill, anything else is
            // solid.
            if (list.get(position).getPolygonSymbolizers().get(0).hasNoFill())
                viewHolder.preview.setFillStyle(FillStyle.NONE);
            else if (list.get(position).getPolygonSymbolizers().get(0).hasPatternFill())
                viewHolder.preview.setFillStyle(FillStyle.PATTERN);
            else
                viewHolder.preview.setFillStyle(FillStyle.SOLID);
            // Stroke style checks: no stroke, then solid, else dashed.
            if (list.get(position).getPolygonSymbolizers().get(0).hasNoStroke())
                viewHolder.preview.setStrokeStyle(LineStyle.NONE);
            else if (list.get(position).getPolygonSymbolizers().get(0).hasSolidStroke())
                viewHolder.preview.setStrokeStyle(LineStyle.SOLID);
            else
                viewHolder.preview.setStrokeStyle(LineStyle.DASHED);
        } else {
            viewHolder.preview.setPolygonUnderlineSymbolizer(list.get(position).getPolygonSymbolizers().get(0));
            viewHolder.preview.setPolygonSymbolizer(list.get(position).getPolygonSymbolizers().get(1));
            if (list.get(position).getPolygonSymbolizers().get(1).hasNoFill())
                viewHolder.preview.setFillStyle(FillStyle.NONE);
            else if (list.get(position).getPolygonSymbolizers().get(1).hasPatternFill())
                viewHolder.preview.setFillStyle(FillStyle.PATTERN);
            else
                viewHolder.preview.setFillStyle(FillStyle.SOLID);
            // Same checks on the main symbolizer, but the dashed fallback here is
            // DASHED_WITH_COLOR rather than DASHED.
            if (list.get(position).getPolygonSymbolizers().get(1).hasNoStroke())
                viewHolder.preview.setStrokeStyle(LineStyle.NONE);
            else if (list.get(position).getPolygonSymbolizers().get(1).hasSolidStroke())
                viewHolder.preview.setStrokeStyle(LineStyle.SOLID);
            else
                viewHolder.preview.setStrokeStyle(LineStyle.DASHED_WITH_COLOR);
        }
        // Row 0 is labelled with the fixed "others" string instead of its rule title.
        if (position == 0) {
            viewHolder.namePrefix.setVisibility(View.GONE);
            viewHolder.name.setText(getContext().getString(R.string.style_unique_values_others));
        } else {
            viewHolder.namePrefix.setVisibility(isUniqueStyle ? View.GONE : View.VISIBLE);
            viewHolder.name.setText(list.get(position).getTitle());
        }

        // The listener captures this row's position; a new one is made on each getView call.
        StyleOptionsDialogFragment.Listener listener = new StyleOptionsDialogFragment.Listener() {
            @Override
            public void returnData(int clickedViewId) {

                if (clickedViewId == R.id.style_options_edit) {

                    Intent editIntent = new Intent(getContext(), LayerStyleSinglePolygonLayout.class);
                    // The cast requires getPolygonSymbolizers to return an ArrayList of Parcelable
                    // symbolizers.
                    editIntent.putParcelableArrayListExtra(EDITED_RULE, (ArrayList<? extends Parcelable>) list.get(position).getPolygonSymbolizers());
                    editIntent.putExtra(EDITED_RULE_POSITION, position);
                    ((LayerStyleActivity) context).startActivityForResult(editIntent, 1234);
                } else if (clickedViewId == R.id.style_options_copy) {
                    // Only the reference is kept; paste later adds the same PolygonSymbolizer
                    // objects to the target, so both rules then share them.
                    copy = list.get(position);
                } else if (clickedViewId == R.id.style_options_paste) {
                    if (copy == null) {
                        Toast.makeText(context, R.string.style_unable_to_paste, Toast.LENGTH_LONG).show();
                    } else if (copy != list.get(position)) {
                        if (copy.getPolygonSymbolizers() != null) {
                            // The target's symbolizers are cleared, then refilled in the source's
                            // order.
                            list.get(position).clearPolygonSymbolizers();
                            for (PolygonSymbolizer s : copy.getPolygonSymbolizers()) {
                                list.get(position).addPolygonSymbolizer(s);
                            }

                        }
                        updateRuleList();
                    }

                } else if (clickedViewId == R.id.style_options_delete) {
                    // The "others" rule at row 0 cannot be deleted.
                    if (position == 0) {
                        Toast.makeText(context, R.string.style_unable_to_delete, Toast.LENGTH_LONG).show();
                    } else {
                        // The form of row 0's filter is judged by its first expression. If it is
                        // PropertyIsNotEqualTo, row 0 holds a list of exclusions, and each
                        // exclusion matching an equal-to test of the deleted rule by property name
                        // and value is dropped; for example deleting the rule type = A removes
                        // type != A, so those features now fall to "others".
                        if (list.get(0).getFilter().getAnyExpressions().get(0) instanceof PropertyIsNotEqualTo) {
                            ArrayList<BinaryComparisonOperator> toRemove = new ArrayList<>();
                            for (BinaryComparisonOperator expr : list.get(position).getFilter().getBinaryComparisonOperators()) {
                                if (expr instanceof PropertyIsEqualTo) {
                                    for (BinaryComparisonOperator baseRuleExpr : list.get(0).getFilter().getAnyExpressions()) {
                                        if (baseRuleExpr instanceof PropertyIsNotEqualTo &&
                                                expr.getPropertyName().equals(baseRuleExpr.getPropertyName()) &&
                                                expr.getPropertyValue().equals(baseRuleExpr.getPropertyValue())) {

                                            toRemove.add(baseRuleExpr);
                                        }
                                    }
                                }
                            }
                            // Removal runs after the scan so row 0's expression list is not
                            // changed while it is being iterated.
                            for (BinaryComparisonOperator elm : toRemove) {
                                list.get(0).getFilter().getAnyExpressions().remove(elm);
                            }
                        } else {
                            // Otherwise the filters are range comparisons: the deleted rule's
                            // comparisons are appended to row 0's filter after an OR.
                            FilterExpression expr = list.get(0).getFilter();
                            expr.addBinaryLogicOperator(BinaryLogicOperator.OR);

                            // Counts the deleted rule's range comparisons to decide between adding
                            // one directly and grouping several.
                            int comparisonOperatorCount = 0;
                            for (BinaryComparisonOperator selectedOper : list.get(position).getFilter().getAnyExpressions()) {
                                if (selectedOper instanceof PropertyIsLessThanOrEqualTo || selectedOper instanceof PropertyIsGreaterThan)
                                    comparisonOperatorCount++;
                            }

                            FilterExpression expression = new FilterExpression();
                            for (BinaryComparisonOperator selectedOper : list.get(position).getFilter().getAnyExpressions()) {
                                if (selectedOper instanceof PropertyIsLessThanOrEqualTo || selectedOper instanceof PropertyIsGreaterThan) {
                                    // For example value > 10 and value <= 20 gives a count of 2,
                                    // so both go into a nested expression joined by AND; a single
                                    // comparison is added straight to row 0's filter.
                                    if (comparisonOperatorCount > 1)
                                        expression.addBinaryComparisonOperator(selectedOper);
                                    else
                                        expr.addBinaryComparisonOperator(selectedOper);
                                }
                            }
                            if (comparisonOperatorCount > 1) {
                                expression.addBinaryLogicOperator(BinaryLogicOperator.AND);
                                expr.addExpression(expression);
                            }
                            // expr is row 0's own filter object, so this sets back the same
                            // instance after it was changed in place.
                            list.get(0).setFilter(expr);
                        }
                        // The rule is removed only after the filter update, because that update
                        // reads it through list.get(position).
                        list.remove(position);
                        // With only the "others" rule left, its filter is set to null.
                        if (list.size() == 1)
                            list.get(0).setFilter(null);
                        updateRuleList();
                    }
                }
                // Runs after every option, including a failed paste or delete, so the dialog
                // always closes.
                layerOptionsFragment.dismiss();
            }
        };

        viewHolder.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rule title is passed to the dialog under RULE_NAME.
                Bundle args = new Bundle();
                args.putString(RULE_NAME, list.get(position).getTitle());
                layerOptionsFragment = new StyleOptionsDialogFragment();
                layerOptionsFragment.setListener(listener);
                layerOptionsFragment.setArguments(args);
                layerOptionsFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "dialog");

            }
        });

        // Tapping the preview opens the editor directly, with the same extras and request code as
        // the edit option.
        viewHolder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editIntent = new Intent(getContext(), LayerStyleSinglePolygonLayout.class);
                editIntent.putParcelableArrayListExtra(EDITED_RULE, (ArrayList<? extends Parcelable>) list.get(position).getPolygonSymbolizers());
                editIntent.putExtra(EDITED_RULE_POSITION, position);
                ((LayerStyleActivity) context).startActivityForResult(editIntent, 1234);
            }
        });
        // The row is returned with its holder set as the tag.
        return rowView;
    }
}
