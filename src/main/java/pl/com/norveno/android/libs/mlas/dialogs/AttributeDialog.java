/*
 * Shows a multiple-choice dialog listing the values of one attribute column, where the user ticks
 * values and narrows the list by typing. The table and column names and any earlier selection come
 * from the fragment arguments on first creation, or from the saved state after recreation. The
 * values come from AMLDatabase, except for the HASH column, which gets two fixed localized labels.
 * The inner adapter edits the dialog's selected list in place, so Cancel restores it from a copy
 * taken at start, and OK joins it into a comma-separated string handed to AttributesFilter with an
 * Intent.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AttributesFilter;

public class AttributeDialog extends AppCompatDialogFragment {
    static final String TAG = "AttributeDialog";

    public static final String ATTRIBUTE_TABLE_NAME = "attr_table_name";
    public static final String ATTRIBUTE_COLUMN_NAME = "attr_column_name";
    public static final String ATTRIBUTE_LIST_SELECTED_ITEMS = "attr_list_selected_items";
    public static final String ATTRIBUTE_LIST_TEMPORARILY_SELECTED_ITEMS = "attr_list_temporarily_selected_items";
    public static final String ATTRIBUTE_ET_ENTERED_VALUE = "attr_edit_text_entered_value";

    /**
     * Debounce pause in milliseconds: the list is queried again only after typing has stopped for
     * this long.
     */
    private static final int CHECK_FILTER_CHANGE_DELAY = 1000;

    String tableName = "";
    String columnName = "";
    EditText editText;
    ArrayList<String> column;
    Bundle extras;
    /**
     * Working selection; the adapter receives this same list object and adds or removes ticked
     * values in it directly.
     */
    ArrayList<String> selected = new ArrayList<>();
    /**
     * Copy of the selection taken when the dialog first opens, used by Cancel to undo ticks made
     * since; it stays null when no selection was passed in.
     */
    ArrayList<String> tmpSelected;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        editText = new EditText(getActivity());
        ListView listView = new ListView(getActivity());
        editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        layout.addView(listView);

        builder.setView(layout);

        // A non-null state means the dialog is being recreated, so the names, both selection lists
        // and the typed filter come from the values written by onSaveInstanceState rather than
        // from the arguments.
        if (savedInstanceState != null) {
            tableName = savedInstanceState.getString(ATTRIBUTE_TABLE_NAME);
            columnName = savedInstanceState.getString(ATTRIBUTE_COLUMN_NAME);
            selected = savedInstanceState.getStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS);
            tmpSelected = savedInstanceState.getStringArrayList(ATTRIBUTE_LIST_TEMPORARILY_SELECTED_ITEMS);
            editText.setText(savedInstanceState.getString(ATTRIBUTE_ET_ENTERED_VALUE));

            if (columnName.equalsIgnoreCase(LayerVectorAttributeType.HASH.defaultName)) {
                String valid = getString(R.string.attribute_table_checksum_valid);
                String invalid = getString(R.string.attribute_table_checksum_invalid);
                column = new ArrayList<String>(
                        Arrays.asList(
                                valid,
                                invalid
                        )
                );
            } else {
                // The saved filter text is passed to the query so the restored list matches what
                // was typed before recreation.
                column = AMLDatabase.getInstance().getAttributesForColumn(columnName, tableName, savedInstanceState.getString(ATTRIBUTE_ET_ENTERED_VALUE));
            }

            // Arrays.asList accepts a null element, so removeAll drops both empty strings and null
            // entries.
            column.removeAll(Arrays.asList("", null)); // delete empty values
        } else {
            extras = getArguments();
            tableName = extras.getString(ATTRIBUTE_TABLE_NAME);
            columnName = extras.getString(ATTRIBUTE_COLUMN_NAME);

            // Without this key, selected keeps its empty initial list and tmpSelected stays null,
            // so Cancel then just clears the selection.
            if (extras.containsKey(ATTRIBUTE_LIST_SELECTED_ITEMS)) {
                selected = extras.getStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS);
                if (selected != null) {
                    tmpSelected = new ArrayList<>(selected);
                }
            }

            if (columnName.equalsIgnoreCase(LayerVectorAttributeType.HASH.defaultName)) {
                String valid = getString(R.string.attribute_table_checksum_valid);
                String invalid = getString(R.string.attribute_table_checksum_invalid);
                column = new ArrayList<String>(
                        Arrays.asList(
                                valid,
                                invalid
                        )
                );
            } else {
                column = AMLDatabase.getInstance().getAttributesForColumn(columnName, tableName);
            }

            column.removeAll(Arrays.asList("", null)); // delete empty values
        }

        // The adapter keeps references to column and selected, not copies, so changes made through
        // the adapter are seen by the dialog's fields.
        final AttributesFilterDialogAdapter columnAdapter = new AttributesFilterDialogAdapter(getActivity(), column, selected);
        listView.setAdapter(columnAdapter);

        editText.addTextChangedListener(new TextWatcher() {
            Timer filterChangeTimer;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending reload and schedules a new one, so typing
                // "abc" quickly triggers a single query about one second after the last character.
                if (filterChangeTimer != null) {
                    filterChangeTimer.cancel();
                }

                filterChangeTimer = new Timer();
                // Timer tasks run on a background thread; this Handler is created on the thread
                // calling onTextChanged, the UI thread, and posts the reload back there so the
                // adapter is touched only on that thread.
                final Handler handler = new Handler();

                // reload the values only once typing has paused
                filterChangeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The HASH column keeps its two localized checksum labels.
                                if (columnName.equalsIgnoreCase(LayerVectorAttributeType.HASH.defaultName)) {
                                    return;
                                }
                                // The same list object is refilled rather than replaced, because
                                // the adapter reads values directly.
                                columnAdapter.values.clear();
                                columnAdapter.values.addAll(
                                        AMLDatabase.getInstance().getAttributesForColumn(columnName, tableName, editText.getText().toString()));
                                // Rebuilds the check flags for the new rows from the shared
                                // selection, so values ticked before filtering show as ticked
                                // again when they reappear.
                                columnAdapter.selectedUpdate();
                                columnAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, CHECK_FILTER_CHANGE_DELAY);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            // Discards ticks made in this session by restoring the snapshot; the list is refilled
            // in place because the adapter holds the same object.
            selected.clear();
            if (tmpSelected != null) {
                selected.addAll(tmpSelected);
            }
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            String list = "";
            // Joins the selection with ", " between items: for ["a", "b", "c"], i goes 2, 1, 0, so
            // only "c" is appended without a separator, giving "a, b, c"; an empty selection gives
            // "".
            int i = selected.size();

            for (String s : selected) {
                if (--i == 0)
                    list = list + s;
                else
                    list = list + s + ", ";
            }

            // The Intent carries the selection list and is handed to AttributesFilter together
            // with the joined text and the column name.
            Intent startIntent = new Intent(getActivity(), AttributesFilter.class);
            startIntent.putStringArrayListExtra(ATTRIBUTE_LIST_SELECTED_ITEMS, selected);

            AttributesFilter.setEditTextValueFromList(columnName, list, startIntent);
            }
        }).create();

        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not dismiss it, so the buttons decide what happens to the
        // selection.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ATTRIBUTE_TABLE_NAME, tableName);
        outState.putString(ATTRIBUTE_COLUMN_NAME, columnName);
        outState.putStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS, selected);
        outState.putStringArrayList(ATTRIBUTE_LIST_TEMPORARILY_SELECTED_ITEMS, tmpSelected);
        // The typed filter is saved so recreation can rerun the same query and refill the search
        // box.
        outState.putString(ATTRIBUTE_ET_ENTERED_VALUE, editText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Binds the value list to checkable rows, keeping tick state in boolTab, a flag array that
     * matches values by position.
     */
    public class AttributesFilterDialogAdapter extends BaseAdapter {
        Context context;
        ArrayList<String> values;
        /**
         * Holds the dialog's selected list itself, despite its name, so every tick changes the
         * dialog's selection.
         */
        ArrayList<String> tmpSelected = null;
        boolean[] boolTab = null;

        public AttributesFilterDialogAdapter(Context context, ArrayList<String> values, ArrayList<String> selected) {
            this.context = context;
            this.values = values;

            // Flags start from the selection passed in; for example, values ["x", "y"] with
            // selection ["y"] give {false, true}.
            boolTab = new boolean[values.size()];

            for (int i = 0; i < this.values.size(); i++) {
                if (selected.contains(this.values.get(i))) {
                    boolTab[i] = true;
                } else {
                    boolTab[i] = false;
                }
            }

            this.tmpSelected = selected;
        }

        public void selectedUpdate() {
            // Must run after values changes size, since getView indexes boolTab by position and
            // the old array may be shorter.
            boolTab = new boolean[values.size()];

            for (int i = 0; i < values.size(); i++) {
                if (tmpSelected.contains(values.get(i))) {
                    boolTab[i] = true;
                } else {
                    boolTab[i] = false;
                }
            }
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns no item; rows are built from values by position in getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call rather than reusing convertView, so the click
            // listener and check state always belong to this position.
            convertView = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);

            final CheckedTextView checkText = convertView.findViewById(android.R.id.text1);
            checkText.setText(values.get(position));
            checkText.setChecked(boolTab[position]);
            checkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // The click toggles the row itself, then copies the new state into boolTab
                        // and adds or removes the row's text in the shared selection.
                        checkText.setChecked(!checkText.isChecked());
                        boolTab[position] = checkText.isChecked();

                        if (checkText.isChecked()) {
                            tmpSelected.add(checkText.getText().toString());
                        } else {
                            tmpSelected.remove(checkText.getText().toString());
                        }
                    }
                });

            return convertView;
        }
    }
}
