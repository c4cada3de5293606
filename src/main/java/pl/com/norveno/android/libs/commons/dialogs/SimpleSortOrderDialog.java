/*
 * Dialog fragment for choosing a sort field and an ascending or descending order, then reporting
 * both to the host activity. The field list, preselected field and order flag come from the
 * arguments bundle read in onCreateDialog. Tapping either drop-down view opens a nested
 * single-choice AlertDialog whose pick updates the stored value and that view's text. OK passes
 * the current selection to the OnSortSelectedListener taken from the activity in onAttach, and
 * Cancel closes the dialog without calling it.
 */
package pl.com.norveno.android.libs.commons.dialogs;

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

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;

public class SimpleSortOrderDialog extends AppCompatDialogFragment implements View.OnClickListener {
    public static final String SORT_FIELD_OPTIONS = "sort_field_options";
    /**
     * Argument key for the field shown as selected when the dialog opens; onClick also uses it to
     * check the matching row in the field picker.
     */
    public static final String SORT_FIELD_SELECTED_OPTION = "sort_field_selected_option";

    // FALSE - ASC - Default
    // TRUE - DESC
    public static final String SORT_ORDER_SELECTED_OPTION = "sort_order_selected_option";

    private DropDownInstantAutoComplete cetSelectField;
    private DropDownInstantAutoComplete cetSelectOrder;
    private ArrayList<String> sortFieldValues;
    private ArrayList<String> orderValues;

    /**
     * False means ascending and true descending, matching SORT_ORDER_SELECTED_OPTION.
     */
    private boolean selectedOrder;
    private String selectedField;

    private OnSortSelectedListener mListener;

    /**
     * Receives the chosen field name and the order flag, true for descending, when OK is pressed.
     */
    public interface OnSortSelectedListener {
        void onSortOptionSelected(String sortField, boolean sortType);
    }

    public Boolean getSelectedOrder() {
        return selectedOrder;
    }

    /**
     * Keeps the flag and the view text in step; it needs cetSelectOrder, so it works only after
     * onCreateDialog has looked the view up, and setSelectedField has the same requirement for
     * cetSelectField.
     */
    public void setSelectedOrder(boolean selectedOrder) {
        this.selectedOrder = selectedOrder;
        cetSelectOrder.setText(getString(this.selectedOrder ? R.string.OrderDesc : R.string.OrderAcs));
    }

    public String getSelectedField() {
        return selectedField;
    }

    public void setSelectedField(String selectedField) {
        this.selectedField = selectedField;
        this.cetSelectField.setText(selectedField);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement the listener; any other activity fails here with a
            // ClassCastException that names it.
            mListener = (OnSortSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View sortOrderDialogLayout = LayoutInflater.from(getActivity())
                .inflate(R.layout.sort_order_dialog, null);

        Bundle arguments = getArguments();

        cetSelectField = sortOrderDialogLayout.findViewById(R.id.iac_select_field);
        cetSelectField.setOnClickListener(this);
        cetSelectOrder = sortOrderDialogLayout.findViewById(R.id.iac_select_order);
        cetSelectOrder.setOnClickListener(this);

        // Arguments must be set and must hold SORT_FIELD_OPTIONS, because the field picker builds
        // its adapter and looks up positions in this list.
        sortFieldValues = arguments.getStringArrayList(SORT_FIELD_OPTIONS);
        setSelectedField(arguments.getString(SORT_FIELD_SELECTED_OPTION, ""));
        setSelectedOrder(arguments.getBoolean(SORT_ORDER_SELECTED_OPTION, false));

        // Index 0 is ascending and 1 descending; onClick relies on this order when it maps a
        // picked position back to the flag.
        orderValues = new ArrayList<>();
        orderValues.add(getString(R.string.OrderAcs));
        orderValues.add(getString(R.string.OrderDesc));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getString(R.string.orderByField));

        dialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the stored selection; the AlertDialog closes itself after a
                        // button click, so this handler does not dismiss it.
                        mListener.onSortOptionSelected(getSelectedField(), getSelectedOrder());
                    }
                });

        dialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        AlertDialog dialog = dialogBuilder.create();
        // prevent dismissing dialog when clicked outside
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(sortOrderDialogLayout);

        return dialog;
    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        if (viewId == R.id.iac_select_field) {
            final ArrayAdapter<String> fieldArrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_single_choice,
                    sortFieldValues);
            // indexOf returns -1 when the current field is not in the list, so the picker then
            // opens with no row checked.
            int selectedItem = sortFieldValues.indexOf(getSelectedField());

            final AlertDialog sortField = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.orderByField))
                    .setSingleChoiceItems(fieldArrayAdapter, selectedItem, null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            sortField.getListView().getCheckedItemIds();
            sortField.getListView().setItemsCanFocus(true);
            // Choosing a row applies it at once and closes only the picker; the outer dialog stays
            // open until OK or Cancel.
            sortField.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setSelectedField(sortFieldValues.get(position));
                    sortField.dismiss();
                }
            });
            sortField.show();
        } else if (viewId == R.id.iac_select_order) {
            final ArrayAdapter<String> OrderArrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_single_choice,
                    orderValues);
            // Maps the flag back to its label to find the row to check: false gives position 0,
            // true gives position 1.
            int selectedItemPosition = orderValues.indexOf(
                    getString(getSelectedOrder() ? R.string.OrderDesc : R.string.OrderAcs));
            final AlertDialog sortOrder = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.orderBy))
                    .setSingleChoiceItems(OrderArrayAdapter, selectedItemPosition, null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            sortOrder.getListView().getCheckedItemIds();
            sortOrder.getListView().setItemsCanFocus(true);
            sortOrder.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is ascending, so any other position sets the descending flag.
                    setSelectedOrder(position != 0);
                    sortOrder.dismiss();
                }
            });
            sortOrder.show();
        }
    }
}
