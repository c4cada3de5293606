/*
 * Lists line-style rules and shows each one as a row with a line preview, a title and an options
 * button. Position 0 is the catch-all rule, labelled "others". Its filter holds the negations or
 * ranges of the other rules. The options dialog can edit, copy, paste or delete a rule. Edit, like
 * tapping the preview, opens LayerStyleSingleLineLayout for a result with request code 1234.
 * Deleting a rule folds its conditions back into rule 0's filter. The rule list is shared with the
 * base adapter and changed in place, and each change is followed by notifyDataSetChanged.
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
import pl.com.norveno.android.libs.mlas.activities.LayerStyleSingleLineLayout;
import pl.com.norveno.android.libs.mlas.dialogs.StyleOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StyleLineUniqueValuePreview;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

public class RulesLinesListAdapter extends ArrayAdapter<Rule> {

  Context context;
  /**
   * Holds the most recently shown options dialog; the listener dismisses it after handling any
   * action.
   */
  StyleOptionsDialogFragment layerOptionsFragment;

  /**
   * RULE_NAME goes to the options dialog; the two edit keys carry the rule's symbolizers and
   * position to the single-line editor.
   */
  public static String RULE_NAME = "rule_name";
  public static String EDITED_RULE_POSITION = "edited_rule_position";
  public static String EDITED_RULE = "edited_rule";

  boolean isUniqueStyle;

  ArrayList<Rule> list;

  /**
   * The rule marked with copy. It is shared by every row and kept for the adapter's lifetime.
   */
  private Rule copy = null;

  public RulesLinesListAdapter(Context context, ArrayList<Rule> list,
      boolean isUniqueStyle) {
    super(context, R.layout.layer_style_line_unique_value, list);
    this.context = context;
    // getCount, getItem and the delete action all use this same list object, which is also passed
    // to the base adapter.
    this.list = list;
    this.isUniqueStyle = isUniqueStyle;
  }

  public void updateRuleList() {
    this.notifyDataSetChanged();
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
    LayoutInflater mInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // A new row is inflated on every call; convertView is not reused.
    View rowView = mInflater.inflate(R.layout.layer_style_line_unique_value, null);
    ViewHolder holder = new ViewHolder();
    holder.preview = rowView.findViewById(R.id.style_unique_line_preview);
    holder.name = rowView.findViewById(R.id.style_unique_line_name);
    holder.namePrefix = rowView.findViewById(R.id.style_unique_line_title_prefix);
    holder.options = rowView.findViewById(R.id.style_unique_line_options_button);
    rowView.setTag(holder);

    ///////PREVIEW
    if(list.get(position).getLineSymbolizers().size() > 1) {
      holder.preview.setUnderlaySymbolizer(list.get(position).getLineSymbolizers().get(0));
      holder.preview.setLineSymbolizer(list.get(position).getLineSymbolizers().get(1));
      holder.preview.setLineStyle(LineStyle.DASHED_WITH_COLOR);
    } else if(list.get(position).getLineSymbolizers().get(0) != null){
      holder.preview.setLineSymbolizer(list.get(position).getLineSymbolizers().get(0));
      LineSymbolizer style = list.get(position).getLineSymbolizers().get(0);
      if(style.getStroke().isSolidLine()){
        holder.preview.setLineStyle(LineStyle.SOLID);
      } else {
        holder.preview.setLineStyle(LineStyle.DASHED);
      }
    }

    holder.preview.invalidate();

    ////////NAME AND OPTIONS
    if (position == 0 ) {
      holder.namePrefix.setVisibility(View.GONE);
      holder.name.setText(getContext().getString(R.string.style_unique_values_others));
    } else {
      holder.namePrefix.setVisibility(isUniqueStyle ? View.GONE : View.VISIBLE);
      holder.name.setText(list.get(position).getTitle());
    }

    StyleOptionsDialogFragment.Listener listener = new StyleOptionsDialogFragment.Listener() {
      @Override
      public void returnData(int elementId) {
        if (elementId == R.id.style_options_edit) {
          Intent intent = new Intent(getContext(), LayerStyleSingleLineLayout.class);

          intent.putParcelableArrayListExtra(EDITED_RULE, (ArrayList) list.get(position).getLineSymbolizers());
          intent.putExtra(EDITED_RULE_POSITION, position);
          ((LayerStyleActivity) context)
              .startActivityForResult(intent, 1234);

        } else if (elementId == R.id.style_options_copy){
          // Only a reference is kept, so paste uses the source rule's symbolizers as they are when
          // paste is chosen.
          copy = list.get(position);
        } else if (elementId == R.id.style_options_paste){
          if(copy == null){
            Toast.makeText(context, R.string.style_unable_to_paste, Toast.LENGTH_LONG).show();
          } else if (copy != list.get(position)){
            if(copy.getLineSymbolizers() != null){
              list.get(position).clearLineSymbolizers();
              for(LineSymbolizer symbolizer : copy.getLineSymbolizers()){
                list.get(position).addLineSymbolizer(symbolizer);
              }
            }
            updateRuleList();
          }
        } else if  (elementId == R.id.style_options_delete){
          // The catch-all rule cannot be deleted.
          if(position == 0){
            Toast.makeText(context, R.string.style_unable_to_delete, Toast.LENGTH_LONG).show();
          } else {
            // A not-equal first expression means unique-value mode. Each not-equal in rule 0 that
            // matches an equal of the deleted rule on name and value is removed. For example, rule
            // 0 "A != x, A != y" minus rule "A = x" leaves "A != y". Matches are collected first
            // and removed afterwards.
            if(list.get(0).getFilter().getAnyExpressions().get(0) instanceof PropertyIsNotEqualTo) {
              ArrayList<BinaryComparisonOperator> toDelete = new ArrayList<>();
              for (BinaryComparisonOperator item : list.get(position).getFilter().getBinaryComparisonOperators()){
                if (item instanceof PropertyIsEqualTo){
                  for (BinaryComparisonOperator prinItem : list.get(0).getFilter().getAnyExpressions()){
                    if (prinItem instanceof PropertyIsNotEqualTo) {
                      if (item.getPropertyName().equals(prinItem.getPropertyName()) && item.getPropertyValue().equals(prinItem.getPropertyValue())) {
                        toDelete.add(prinItem);
                      }
                    }
                  }
                }
              }
              for(BinaryComparisonOperator delete : toDelete) {
                list.get(0).getFilter().getAnyExpressions().remove(delete);
              }
            }  else {
              // Range mode: an OR is added to rule 0, then the deleted rule's less-or-equal and
              // greater-than comparisons are moved in. A single comparison is appended directly.
              // Two or more are grouped under AND and added as one nested expression, e.g. (v > 10
              // AND v <= 20).
              FilterExpression ruleToChange = list.get(0).getFilter();
              ruleToChange.addBinaryLogicOperator(BinaryLogicOperator.OR);

              int numberOfOperatorsToMove = 0;
              for (BinaryComparisonOperator item : list.get(position).getFilter().getAnyExpressions()){
                if(item instanceof PropertyIsLessThanOrEqualTo || item instanceof PropertyIsGreaterThan){
                  numberOfOperatorsToMove++;
                }
              }
              FilterExpression filterToMove = new FilterExpression();

              for (BinaryComparisonOperator item : list.get(position).getFilter().getAnyExpressions()){
                if(item instanceof PropertyIsLessThanOrEqualTo || item instanceof PropertyIsGreaterThan){
                  if(numberOfOperatorsToMove > 1) {
                    filterToMove.addBinaryComparisonOperator(item);
                  } else {
                    ruleToChange.addBinaryComparisonOperator(item);
                  }
                }
              }
              if(numberOfOperatorsToMove > 1) {
                filterToMove.addBinaryLogicOperator(BinaryLogicOperator.AND);
                ruleToChange.addExpression(filterToMove);
              }

              list.get(0).setFilter(ruleToChange);
            }
            list.remove(position);
            // Once only rule 0 is left, its filter is cleared.
            if(list.size() == 1){
              list.get(0).setFilter(null);
            }
            updateRuleList();
          }
        }
        // The dialog closes after every action, including the ones that only show a toast.
        layerOptionsFragment.dismiss();
      }
    };

    // Each tap creates a new options dialog and stores it in the field, so the listener can
    // dismiss it.
    holder.options.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString(RULE_NAME, list.get(position).getTitle());
        layerOptionsFragment = new StyleOptionsDialogFragment();
        layerOptionsFragment.setListener(listener);
        layerOptionsFragment.setArguments(bundle);
        layerOptionsFragment
            .show(((AppCompatActivity) context).getSupportFragmentManager(), "dialog");
      }
    });
    // Tapping the preview opens the editor the same way as the Edit option.
    holder.preview.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), LayerStyleSingleLineLayout.class);

        intent.putParcelableArrayListExtra(EDITED_RULE, (ArrayList) list.get(position).getLineSymbolizers());
        intent.putExtra(EDITED_RULE_POSITION, position);
        ((LayerStyleActivity) context)
            .startActivityForResult(intent, 1234);
      }
    });


    return rowView;
  }
  class ViewHolder {
    StyleLineUniqueValuePreview preview;
    TextView name;
    TextView namePrefix;
    ImageButton options;
  }
}
