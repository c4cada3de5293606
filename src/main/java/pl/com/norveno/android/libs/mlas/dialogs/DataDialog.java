/*
 * Shows a "data" options dialog whose rows are chosen by overridable visibility hooks and
 * dispatched by item id. `onCreateDialog` creates the adapter, lets `loadItems` fill it, and binds
 * the click listener. The listener maps a tapped row's id to a `show...` action: opening project
 * properties, a configuration dialog, or the import activity. If a project URI was set through
 * `setProjectUri` beforehand, creating the dialog immediately starts the import activity for that
 * project and dismisses itself. Subclasses can change the rows and actions by overriding the
 * hooks, `loadItems`, `getOnclickListener` and the `show...` methods.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.activities.ProjectPropertiesActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowSilpConfigurationDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowWebGisConfigurationDialogCommand;

public class DataDialog extends AppCompatDialogFragment {
    /**
     * Request code for ImportDataActivity. The activity is started from the host activity, so the
     * result arrives in the host's `onActivityResult`, not in this fragment.
     */
    public static final int IMPORT_DATA_TASK_CODE = 31339;
    private static final String ZIP_FILE_EXT = "zip";
    public static final String TAG = "DataDialog";
    private static final String DIALOG_TAG = "dialog";

    /**
     * One option row. `itemId` is one of the `DataDialogAdapterItemId` constants and selects the
     * action on click, independent of the row's position.
     */
    protected class Item {
        private final int itemId;
        private final String title;
        private final String description;

        public int getItemId() {
            return itemId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Item(int itemId, String title, String description) {
            super();
            this.itemId = itemId;
            this.title = title;
            this.description = description;
        }
    }

    private class ViewHolder {
        public TextView title;
        public TextView description;
    }

    private class DataOptionsAdapter extends BaseAdapter {
        private List<Item> items = new ArrayList<Item>();
        private LayoutInflater mInflater;

        public DataOptionsAdapter() {
            super();
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(Item item) {
            items.add(item);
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
            // Returns the position, so the id that ListView passes on click is not the item id.
            // The listener reads `getItemId()` from the `Item` instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Item item = items.get(position);

            // New rows are inflated against the parent without attaching and are given a holder;
            // recycled rows reuse their holder. Both paths set title and description, so a reused
            // row never shows stale text.
            if (convertView == null) {
                final ViewHolder holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.data_dialog_list_row, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.data_dialog_list_row_title);
                holder.description = (TextView) convertView.findViewById(R.id.data_dialog_list_row_description);

                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());

                convertView.setTag(holder);
            } else {
                final ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());
            }
            return convertView;
        }
    }

    /**
     * Item ids for rows. Only IMPORT_DATA, SILP_CONFIG, PROJECT_PROPRETIES and
     * IMPORT_DATA_FROM_WEBGIS have cases in the click listener, so a row with any other id does
     * nothing when tapped.
     */
    protected static class DataDialogAdapterItemId {
        public static final int IMPORT_DATA = 0;
        public static final int SILP_CONFIG = 1;
        public static final int TRANSFER_PROJECTS = 2;
        public static final int MEASURE_IMPORT = 3;
        public static final int PROJECT_PROPRETIES = 4;
        public static final int IMPORT_DATA_FROM_SERVER = 6;
        public static final int IMPORT_DATA_FROM_WEBGIS = 7;
    }

    /**
     * Created anew in each `onCreateDialog`; it is null before the first call.
     */
    private DataOptionsAdapter dataOptionsAdapter;
    private boolean isUpdate = false;
    /**
     * When non-empty at dialog creation, this triggers the direct import; `isUpdate` is passed
     * along as the `onlyUpdate` extra.
     */
    private String projectUri;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.data);
        // The adapter must exist before `loadItems` runs, because `loadItems` adds rows to it.
        dataOptionsAdapter = new DataOptionsAdapter();
        loadItems();
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.data_dialog, null);
        ListView list = view.findViewById(R.id.data_dialog_list);
        list.setOnItemClickListener(getOnclickListener());
        list.setAdapter(dataOptionsAdapter);
        builder.setView(view);
        builder.setNeutralButton(R.string.close, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // Starts the import and dismisses this dialog from within `onCreateDialog`, so the options
        // list is not used in this case.
        if(!StringUtils.isNullOrEmpty(projectUri)) {
            this.showImportDialogWithProject(this.projectUri, this.isUpdate);
        }

        return dialog;
    }

    /**
     * Only valid after `onCreateDialog` has created the adapter; `position` must be within the
     * current row count.
     */
    public Item getItemDataOptionsAdapter(int position) {
        return (Item) dataOptionsAdapter.getItem(position);
    }

    public void addItemDataOptionsAdapter(Item item) {
        dataOptionsAdapter.addItem(item);
    }

    /**
     * Must be called before the dialog is shown, because the value is only checked in
     * `onCreateDialog`.
     */
    public void setProjectUri(String projectUri, boolean update) {
        this.projectUri = projectUri;
        this.isUpdate = update;
    }

    /**
     * Visibility hooks that `loadItems` consults. By default only the project-properties row is
     * shown; export and remove-measurements have hooks but `loadItems` adds no rows for them.
     */
    protected boolean isExportOptionVisible() {
        return false;
    }

    protected boolean isImportOptionVisible() {
        return false;
    }

    protected boolean isRemoveMeasurementsVisible() {
        return false;
    }

    protected boolean isProjectPropertiesVisible() {
        return true;
    }

    protected boolean isSilpConfigVisible() {
        return false;
    }

    protected boolean isWebgisConfigVisible() {
        return false;
    }

    /**
     * Rows appear in the order they are added: import, SILP, WebGIS, project properties, with each
     * included only if its hook returns true.
     */
    protected void loadItems() {
        if (isImportOptionVisible()) {
            dataOptionsAdapter.addItem(new Item(
                    DataDialogAdapterItemId.IMPORT_DATA,
                    getResources().getString(R.string.data_import_title),
                    getResources().getString(R.string.data_import_description)));
        }

        if (isSilpConfigVisible()) {
            dataOptionsAdapter.addItem(new Item(
                    DataDialogAdapterItemId.SILP_CONFIG,
                    getResources().getString(R.string.silp_config_dialog_title),
                    getResources().getString(R.string.silp_config_dialog_description)));
        }

        if (isWebgisConfigVisible()) {
            dataOptionsAdapter.addItem(new Item(
                    DataDialogAdapterItemId.IMPORT_DATA_FROM_WEBGIS,
                    getString(R.string.webgis_config_dialog_title),
                    getString(R.string.webgis_config_dialog_description)));
        }

        if (isProjectPropertiesVisible()) {
            dataOptionsAdapter.addItem(new Item(
                    DataDialogAdapterItemId.PROJECT_PROPRETIES,
                    getString(R.string.project_properties),
                    getString(R.string.project_properties_details)));
        }
    }

    protected AdapterView.OnItemClickListener getOnclickListener() {
        return clickListener;
    }

    /**
     * Project properties, SILP and WebGIS dismiss the dialog after starting their action. Import
     * does not dismiss here because `showImportDataDialog` dismisses the dialog itself.
     */
    protected AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            switch (((Item) dataOptionsAdapter.getItem(position)).getItemId()) {
                case DataDialogAdapterItemId.IMPORT_DATA:
                    showImportDataDialog();
                    break;
                case DataDialogAdapterItemId.SILP_CONFIG:
                    showSilpConfigDialog();
                    getDialog().dismiss();
                    break;
                case DataDialogAdapterItemId.PROJECT_PROPRETIES:
                    showProjectProperties();
                    getDialog().dismiss();
                    break;
                case DataDialogAdapterItemId.IMPORT_DATA_FROM_WEBGIS:
                    showWebgisConfigDialog();
                    getDialog().dismiss();
                    break;
            }
        }
    };

    protected void showExportDataDialog() {
    }
    protected void showProjectProperties() {
        // Stays 0 if the query fails, which leads to the "no project" toast.
        int forestRangeNumber = 0;
        final DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(
                AMLDatabase.getDbPathDefault(),
                17);

        try {
            GenericRawResults<String[]> rawResults =
                    dbHelper.getDao(Layer.class).queryRaw("SELECT COUNT(*) FROM f_forest_range;");
            // A COUNT(*) query returns one row with one column, so the first result's first
            // element is the row count, parsed from its string form.
            forestRangeNumber = Integer.parseInt(rawResults.getFirstResult()[0]);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Opens project properties only when at least one forest range row exists. The start goes
        // through a cast to SettingsActivity, so the host activity must be a SettingsActivity.
        if (forestRangeNumber > 0) {
            Intent intent = new Intent(getActivity(), ProjectPropertiesActivity.class);
            ((SettingsActivity) getActivity()).startActivity(intent);
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.project_properties_no_project),
                    Toast.LENGTH_LONG).show();
        }
    }

    protected void showSilpConfigDialog() {
        new ShowSilpConfigurationDialogCommand(getActivity().getSupportFragmentManager())
                .executeCommand();
    }

    protected void showWebgisConfigDialog() {
        new ShowWebGisConfigurationDialogCommand(this.getActivity().getSupportFragmentManager())
                .executeCommand();
    }

    /**
     * Launches the import activity with no preselected file and closes this dialog.
     */
    protected void showImportDataDialog() {
        final Intent intent = new Intent(getActivity(), ImportDataActivity.class);
        getActivity().startActivityForResult(intent, IMPORT_DATA_TASK_CODE);
        getDialog().dismiss();
    }

    protected void showRemoveMeasurementsDialog() {
    }

    /**
     * Passes the chosen file and the update flag as the `selectedFile` and `onlyUpdate` extras,
     * then closes this dialog.
     */
    protected void showImportDialogWithProject(String projectUri, boolean isUpdate) {
        final Intent intent = new Intent(getActivity(), ImportDataActivity.class);
        intent.putExtra("onlyUpdate", isUpdate);
        intent.putExtra("selectedFile", projectUri);
        getActivity().startActivityForResult(intent, IMPORT_DATA_TASK_CODE);
        this.dismiss();
    }
}
