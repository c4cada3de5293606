/*
 * Lets the user pick a sort field and an ascending or descending direction, then reports both to
 * the hosting activity. onAttach casts the activity to the callback interface, and onCreateDialog
 * inflates the layout, reads the options and the initial choice from the arguments, and builds the
 * OK/Cancel dialog. Tapping either drop-down opens a nested single-choice list whose pick goes
 * through the setters, which store the value and update the shown text. OK hands the stored field
 * and direction flag to the callback.
 */
package pl.com.zalneren;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;

import pl.com.jalrovia.R;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;

public class SortOrderDialog extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Argument keys read in onCreateDialog; the options list must be present, since onClick looks
     * up the current field in it.
     */
    private static final String SORT_FIELD_OPTIONS = "sort_field_options";
    private static final String SORT_FIELD_SELECTED_OPTION = "sort_field_selected_option";
    private static final String SORT_ORDER_SELECTED_OPTION = "sort_order_selected_option";

    private DropDownInstantAutoComplete cetSelectField;
    private DropDownInstantAutoComplete cetSelectOrder;
    private String selectedField;
    /**
     * true means descending (OrderDesc text), false ascending.
     */
    private boolean selectedOrder;

    private OnSortSelectedListener mListener;

    private ArrayList<String> sortFieldValues;
    private ArrayList<String> orderValues;

    public Boolean getSelectedOrder() {
        return selectedOrder;
    }

    /**
     * Writes into cetSelectOrder, so it only works once onCreateDialog has bound the views.
     */
    public void setSelectedOrder(boolean selectedOrder) {
        this.selectedOrder = selectedOrder;
        cetSelectOrder.setText(getString(this.selectedOrder ? R.string.OrderDesc : R.string.OrderAcs));
    }

    public String getSelectedField() {
        return selectedField;
    }

    /**
     * Like setSelectedOrder, needs cetSelectField bound; the shown text is the raw field string.
     */
    public void setSelectedField(String selectedField) {
        this.selectedField = selectedField;
        cetSelectField.setText(selectedField);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSortSelectedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog dialog;

        final AlertDialog.Builder alertDialog;

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.sort_order_dialog, null);
        final Bundle args = getArguments();

        cetSelectField = (DropDownInstantAutoComplete) view.findViewById(R.id.iac_select_field);
        cetSelectField.setOnClickListener(this);
        cetSelectOrder = (DropDownInstantAutoComplete) view.findViewById(R.id.iac_select_order);
        cetSelectOrder.setOnClickListener(this);

        // The views are looked up before the setters below run, because both setters write into
        // those views; missing arguments fall back to the storage_list_order_option1 text and to
        // ascending.
        sortFieldValues = args.getStringArrayList(SORT_FIELD_OPTIONS);
        setSelectedField(args.getString(SORT_FIELD_SELECTED_OPTION, getString(R.string.storage_list_order_option1)));
        setSelectedOrder(args.getBoolean(SORT_ORDER_SELECTED_OPTION, false));

        // Index 0 must stay ascending and index 1 descending: onClick turns the picked position
        // into descending with position != 0 and finds the current one by its text here.
        orderValues = new ArrayList<>();
        orderValues.add(getString(R.string.OrderAcs));
        orderValues.add(getString(R.string.OrderDesc));

        alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(getString(R.string.orderByField));
        // OK reports the current selection; Cancel dismisses the fragment explicitly.
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mListener.onSortOptionSelected(getSelectedField(), getSelectedOrder());
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        dialog = alertDialog.create();
        // Touching outside does not close the dialog; only the buttons do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(view);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iac_select_field) {

            final ArrayAdapter<String> adapterSortField = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, sortFieldValues);

            // The checked row is the current field's index; a field missing from the list gives
            // -1, so no row is checked. No choice listener is passed, so picks arrive through the
            // item click listener set below.
            final AlertDialog sortField = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.orderByField))
                    .setSingleChoiceItems(adapterSortField, sortFieldValues.indexOf(getSelectedField()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            sortField.getListView().getCheckedItemIds();
            sortField.getListView().setItemsCanFocus(true);
            // One tap applies the field and closes the list, with no OK step.
            sortField.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setSelectedField(sortFieldValues.get(position));
                    sortField.dismiss();
                }
            });

            sortField.show();

        } else if (id == R.id.iac_select_order) {

            final ArrayAdapter<String> adapterOrder = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, orderValues);
            // Maps the flag back to its text to find its row: false gives OrderAcs at index 0,
            // true gives OrderDesc at index 1.
            final String selectedOrderText = getString(getSelectedOrder() ? R.string.OrderDesc : R.string.OrderAcs);

            final AlertDialog sortOrder = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.orderBy))
                    .setSingleChoiceItems(adapterOrder, orderValues.indexOf(selectedOrderText), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            sortOrder.getListView().getCheckedItemIds();
            sortOrder.getListView().setItemsCanFocus(true);
            sortOrder.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 yields false (ascending), position 1 true (descending).
                    setSelectedOrder(position != 0);
                    sortOrder.dismiss();
                }
            });
            sortOrder.show();

        }
    }

    /**
     * Receives the chosen field text and the direction flag, true meaning descending.
     */
    public interface OnSortSelectedListener {
        public void onSortOptionSelected(String field, boolean order);
    }
}
