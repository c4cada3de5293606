/*
 * Builds a dialog in which the user picks measurement layers to export, optionally narrowed to a
 * date range, and hands the choice to the hosting activity. The activity must implement
 * ExportMeasurementDialogFeedback, which onAttach checks; it supplies the database helper and
 * receives the selection. The range spinner, date labels and filter icons in the title view all
 * write into the shared params object and then call loadLayers. loadLayers runs
 * LoadLayersAsyncTask off the main thread to count geometries per layer under that filter. The
 * task's result fills MeasurementExportAdapter, and the export button sends its selected table
 * names, both checkbox states and params to the activity.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.views.ViewColorHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementExportDialog extends AppCompatDialogFragment implements DatePickerFragment.DateSetupCallback, View.OnClickListener {
    public static final String TAG = MeasurementExportDialog.class.getSimpleName();
    private static final String DIALOG_PICKER_TAG = "DatePicker";
    /**
     * Request code sent with the storage permission request; the grant result goes to the hosting
     * activity's permission callback, not to this dialog.
     */
    public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12350;

    protected TextView title;
    protected TextView measurementExportDialogEncodingInfo;
    protected CheckBox attachMultimediaCheckBox;
    protected CheckBox attachMetaCheckBox;
    private ExportMeasurementDialogFeedback feedback;
    protected MeasurementExportAdapter measurementExportAdapter;
    /**
     * Shared filter state: the presets, the date pickers and clearDateFilter write its bounds,
     * loadLayers passes it to the count query, and this same instance is handed to the activity on
     * export.
     */
    protected ExportFilterParameters params = new ExportFilterParameters();
    private TextView dateFromButton;
    private TextView dateToButton;
    private ImageView exportFilter;
    private ImageView exportFilterOff;
    private ProgressBar loadingProgressBar;

    private Spinner dateRange;

    /**
     * Suffixes appended to yyyy-MM-dd dates so that a preset covers whole days; e.g. the 7-day
     * preset gives a from bound at 00:00:00 seven days back and a to bound at 23:59:59 today.
     */
    private static final String START_OF_DAY = " 00:00:00";
    private static final String END_OF_DAY = " 23:59:59";

    /**
     * Called by DatePickerFragment with a dashed date. Picking either bound switches the title
     * icons to the filter-off state and reloads the list with the updated params. The FROM bound
     * is stored exactly as picked, with no start-of-day suffix.
     */
    @Override
    public void onDatePicked(DateRange point, String date) {
        exportFilterOff.setVisibility(View.VISIBLE);
        exportFilter.setVisibility(View.INVISIBLE);
        if (point == DateRange.TO) {
            // The label shows slashes, but params keeps the dashed "yyyy-MM-dd" form (with the
            // end-of-day suffix presets use), which getDateFrom and getCurrentDateOrDateTo parse
            // later.
            this.dateToButton.setText(date.replace('-', '/'));
            params.setDateTo(date + END_OF_DAY);
        } else {
            this.dateFromButton.setText(date.replace('-', '/'));
            params.setDateFrom(date);
        }
        loadLayers(params);
    }

    /**
     * The filter-off reset, also run when the custom range is chosen.
     */
    private void clearDateFilter() {
        this.dateToButton.setText(R.string.no_date);
        this.dateFromButton.setText(R.string.no_date);
        this.params.setDateTo(null);
        this.params.setDateFrom(null);
        // Reloads with a null filter rather than with the emptied params object.
        loadLayers(null);
    }

    /**
     * Shared listener for the filter-off icon and both date labels. Any view other than the
     * filter-off icon and dateToButton opens the FROM picker.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.measurement_export_filter_off) {
            view.setVisibility(View.INVISIBLE);
            exportFilter.setVisibility(View.VISIBLE);
            clearDateFilter();
        } else {
            DialogFragment datePickerFragment = null;

            FragmentManager ft = getActivity().getSupportFragmentManager();

            if (view.getId() == R.id.dateToButton) {
                final Calendar c = Calendar.getInstance();
                Date currentDate = c.getTime();

                // The TO picker receives today and the current from bound, which is null when none
                // is set or it cannot be parsed.
                datePickerFragment = new DatePickerFragment(this, DateRange.TO, currentDate, getDateFrom());
            } else {
                // The FROM picker receives the current to bound, or today when there is none.
                datePickerFragment = new DatePickerFragment(this, DateRange.FROM, getCurrentDateOrDateTo());
            }

            datePickerFragment.show(ft, DIALOG_PICKER_TAG);
        }
    }

    /**
     * Parses the leading yyyy-MM-dd part of the stored from bound. SimpleDateFormat.parse stops
     * after the pattern, so a trailing " 00:00:00" left by a preset is ignored. Returns null when
     * the bound is null, empty or unparsable.
     */
    private Date getDateFrom() {
        Calendar calendar = Calendar.getInstance();
        if (params.getDateFrom() != null && !params.getDateFrom().isEmpty()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", new Locale("pl"));
            try {
                calendar.setTime(formatter.parse((params.getDateFrom())));
                return calendar.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Parses the to bound the same way, so the END_OF_DAY suffix is dropped and the time becomes
     * midnight. Falls back to now when the bound is unset. On a parse failure the calendar is left
     * untouched, so now is returned in that case too.
     */
    private Date getCurrentDateOrDateTo() {
        Calendar c = Calendar.getInstance();
        Date currentDate = c.getTime();

        if (params.getDateTo() != null && !params.getDateTo().isEmpty()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", new Locale("pl"));
            try {
                c.setTime(formatter.parse((params.getDateTo())));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            currentDate = c.getTime();
        }

        return currentDate;
    }

    /**
     * Builds a content view and a separate title view and stacks them in a vertical LinearLayout.
     * The list, checkboxes and progress bar are bound only when storage permission is already
     * granted; otherwise dismiss() is called and construction of the dialog carries on.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.measurement_export_dialog, null);
        // Created before the permission check, so the adapter exists even when the list view is
        // not bound.
        measurementExportAdapter = new MeasurementExportAdapter();
        if (isStoragePermissionGranted(getActivity())) {
            ListView layersList = view.findViewById(R.id.measurement_export_dialog_layersList);
            attachMultimediaCheckBox = view.findViewById(R.id.measurement_export_attach_checkBox);
            attachMetaCheckBox = view.findViewById(R.id.measurement_export_attach_metadata);
            loadingProgressBar = view.findViewById(R.id.measurement_export_dialog_layers_loading);
            layersList.setAdapter(measurementExportAdapter);
        } else {
            dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View titleView = inflater.inflate(R.layout.measurement_export_dialog_title, null, false);
        exportFilter = titleView.findViewById(R.id.measurement_export_filter);
        exportFilterOff = titleView.findViewById(R.id.measurement_export_filter_off);
        exportFilterOff.setOnClickListener(this);
        dateFromButton = titleView.findViewById(R.id.dateFromButton);
        dateFromButton.setOnClickListener(this);
        dateToButton = titleView.findViewById(R.id.dateToButton);
        dateToButton.setOnClickListener(this);
        title = titleView.findViewById(R.id.title);
        measurementExportDialogEncodingInfo = view.findViewById(R.id.measurement_export_dialog_encodingInfo);
        // Shows the measurement charset from AppProperties inside the encoding info text.
        measurementExportDialogEncodingInfo.setText(String.format(getString(R.string.measurement_export_settings_encoding_info), AppProperties.getInstance().getMeasurementCharset()));

        // Spinner labels. The selection listener switches on positions 0 to 5, so this order must
        // match its branches.
        String[] reports = new String[]{
                "ostatni tydzień",
                "ostatnie 2 tygodnie",
                "ostatni miesiąc",
                "ostatnie 2 miesiące",
                "cały okres",
                "wybrany okres"};

        dateRange = titleView.findViewById(R.id.date_range);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, reports);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateRange.setAdapter(adapter);

        // The spinner reports its initial selection to this listener, so the first layer load
        // comes from here, with position 0, and not from onCreateDialog itself.
        dateRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Date date = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                // Positions 0 to 3 move the calendar back 7, 14, 30 and 60 days. In each case the
                // to bound is today at 23:59:59 and the from bound is that earlier day at
                // 00:00:00, and the list is then reloaded with params.
                if (position == 0) {
                    cal.add(Calendar.DATE, -7);
                    params.setDateTo(formatter.format(date) + END_OF_DAY);
                    params.setDateFrom(formatter.format(cal.getTime()) + START_OF_DAY);
                    loadLayers(params);
                } else if (position == 1) {
                    cal.add(Calendar.DATE, -14);
                    params.setDateTo(formatter.format(date) + END_OF_DAY);
                    params.setDateFrom(formatter.format(cal.getTime()) + START_OF_DAY);
                    loadLayers(params);
                } else if (position == 2) {
                    cal.add(Calendar.DATE, -30);
                    params.setDateTo(formatter.format(date) + END_OF_DAY);
                    params.setDateFrom(formatter.format(cal.getTime()) + START_OF_DAY);
                    loadLayers(params);
                } else if (position == 3) {
                    cal.add(Calendar.DATE, -60);
                    params.setDateTo(formatter.format(date) + END_OF_DAY);
                    params.setDateFrom(formatter.format(cal.getTime()) + START_OF_DAY);
                    loadLayers(params);
                } else if (position == 4) {
                    // Whole period: both bounds are cleared and the list is reloaded with a null
                    // filter.
                    params.setDateTo(null);
                    params.setDateFrom(null);
                    loadLayers(null);
                } else if (position == 5) {
                    // Custom range: the date buttons and filter icons are shown. Bounds left by a
                    // preset are cleared, and the list is reloaded unfiltered until a date is
                    // picked.
                    clearDateFilter();
                    dateFromButton.setVisibility(View.VISIBLE);
                    dateToButton.setVisibility(View.VISIBLE);
                    exportFilterOff.setVisibility(View.VISIBLE);
                    exportFilter.setVisibility(View.VISIBLE);
                    return;
                }

                // Positions 0 to 4 hide the date labels and filter icons; only the custom range
                // shows them.
                dateFromButton.setVisibility(View.GONE);
                dateToButton.setVisibility(View.GONE);
                exportFilterOff.setVisibility(View.GONE);
                exportFilter.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The title view becomes the first child of the dialog body, so the range controls sit
        // above the list.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleView);
        layout.addView(view);

        builder.setView(layout);

        setPositiveButton(builder);
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /**
     * Overridable hook that lets subclasses replace the export button, while onClickPositive keeps
     * the selection logic.
     */
    protected void setPositiveButton(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.measurement_export_settings_export, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickPositive();

            }
        });
    }

    /**
     * Sends the export only when at least one table name is selected; otherwise it shows a toast.
     * In both cases the dialog closes afterwards, because AlertDialog buttons dismiss the dialog
     * once their listener returns.
     */
    protected void onClickPositive() {
        if (measurementExportAdapter.getSelectedItems().length > 0) {

            // inform caller about export parameters
            feedback.onExportLayersPicked(
                    measurementExportAdapter.getSelectedItems(),
                    attachMultimediaCheckBox.isChecked(),
                    attachMetaCheckBox.isChecked(),
                    params);
        } else {
            Toast.makeText(getActivity(), R.string.measurement_export_settings_nothing_to_export, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the feedback callback. An activity without ExportMeasurementDialogFeedback makes
     * attach fail with IllegalStateException. The callback is used later by the export button and
     * by LoadLayersAsyncTask, which gets the database helper from it.
     */
    @Override
    public void onAttach(Activity activity) {
        if ((activity instanceof ExportMeasurementDialogFeedback)) {
            feedback = (ExportMeasurementDialogFeedback) activity;
        } else {
            throw new IllegalStateException("Measure management activity not found");
        }
        super.onAttach(activity);
    }

    /**
     * On API 23 and above, checks WRITE_EXTERNAL_STORAGE at runtime; when it is missing, requests
     * it and returns false at once. On earlier APIs the permission counts as granted.
     */
    public boolean isStoragePermissionGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {
                Log.v(TAG, "Permission is revoked");
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }

    }

    /**
     * Each call starts a new task on the shared thread pool. A null filter is passed on unchanged
     * to the geometry count. When several tasks are in flight, the adapter ends up holding the
     * result of whichever finishes last.
     */
    protected void loadLayers(ExportFilterParameters params) {
        new LoadLayersAsyncTask(params, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the multimedia checkbox that onCreateDialog binds.
     */
    protected boolean attachMultimedia() {
        return attachMultimediaCheckBox.isChecked();
    }

    /**
     * Contract for the host activity: it receives the selected table names, both checkbox states
     * and the filter, and it supplies the helper used for the layer queries.
     */
    public interface ExportMeasurementDialogFeedback {
        void onExportLayersPicked(String[] layersToExport, boolean attachMultimedia, boolean copyMetaInfo, ExportFilterParameters parameters);

        MetaDatabaseHelper getHelper();
    }

    /**
     * List adapter over MeasurementExportItem rows that also tracks the selection as a list of
     * table names. The checkbox state of each row, including a recycled one, is derived from that
     * list.
     */
    protected class MeasurementExportAdapter extends BaseAdapter {

        private List<MeasurementExportItem> itemsList = new ArrayList<>();
        private List<String> selectedItems = new ArrayList<>();
        private LayoutInflater mInflater;

        public MeasurementExportAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the rows and resets the selection to rows that have at least one object under
         * the filter and whose write mode allows export; e.g. a layer with 0 geometries, or one in
         * a non-exportable mode, starts unchecked.
         */
        public void setExportItemsList(List<MeasurementExportItem> itemsList) {
            selectedItems.clear();
            this.itemsList = itemsList;
            for (MeasurementExportItem item : itemsList) {
                if (item.objectsCounter > 0 && LayerVector.canBeExported(item.writeMode)) {
                    selectedItems.add(item.getTableName());
                }
            }
        }

        /**
         * Replaces the rows and selects every one of them, whatever their object count or write
         * mode.
         */
        public void selectAllItems(List<MeasurementExportItem> itemsList) {
            selectedItems.clear();
            this.itemsList = itemsList;
            for (MeasurementExportItem item : itemsList) {
                selectedItems.add(item.getTableName());
            }
        }

        /**
         * Returns a new array on each call.
         */
        public String[] getSelectedItems() {
            return selectedItems.toArray(new String[selectedItems.size()]);
        }

        @Override
        public int getCount() {
            return itemsList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when there is no view to recycle; otherwise it reuses the holder
         * stored in the view's tag. Both paths rebind the text, colours and checkbox from the
         * item, because a recycled row may have shown another layer. Text colour follows
         * canBeEdited, while the checkbox's enabled state follows canBeExported.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = null;

            MeasurementExportItem item = itemsList.get(i);
            if (convertView == null) {
                holder = new ViewHolder();
                rowView = mInflater.inflate(R.layout.measurement_export_list_row, null);

                holder.layerName = rowView.findViewById(R.id.measurement_export_row_layer_name);
                prepareCheckBox(i, holder, item);

                holder.objectsCounter = rowView.findViewById(R.id.measurement_export_row_items_counter);
                holder.layerName.setText(itemsList.get(i).getTableDescription());
                holder.layerName.setTextColor(LayerVector.canBeEdited(item.writeMode) ? ViewColorHelper.determineEnabledColour(holder.layerName) : ViewColorHelper.determineDisabledColour(holder.layerName));
                holder.objectsCounter.setText(prepareObjectCounterString(i));
                holder.objectsCounter.setTextColor(LayerVector.canBeEdited(item.writeMode) ? ViewColorHelper.determineEnabledColour(holder.objectsCounter) : ViewColorHelper.determineDisabledColour(holder.objectsCounter));
                rowView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
                holder.layerName.setText(itemsList.get(i).getTableDescription());
                holder.layerName.setTextColor(LayerVector.canBeEdited(item.writeMode) ? ViewColorHelper.determineEnabledColour(holder.layerName) : ViewColorHelper.determineDisabledColour(holder.layerName));
                holder.objectsCounter.setText(prepareObjectCounterString(i));
                holder.objectsCounter.setTextColor(LayerVector.canBeEdited(item.writeMode) ? ViewColorHelper.determineEnabledColour(holder.objectsCounter) : ViewColorHelper.determineDisabledColour(holder.objectsCounter));
                prepareCheckBox(i, holder, item);
                rowView = convertView;
            }


            // The click listener is set again on each bind so that it captures this position's
            // item. A CheckBox has already toggled when onClick runs, so its new state decides
            // whether the table is added or removed.
            holder.layerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        addSelectedItem(item.getTableName());
                    } else {
                        removeSelectedItem(item.getTableName());
                    }

                }
            });


            return rowView;
        }

        /**
         * Layers that cannot be exported show the read-only label instead of their count.
         */
        private String prepareObjectCounterString(int i) {
            MeasurementExportItem item = itemsList.get(i);
            if (!LayerVector.canBeExported(item.writeMode)) {
                return getString(R.string.measurement_export_dialog_read_only);
            }
            return String.valueOf(item.getObjectsCounter());
        }

        /**
         * A row is checked only if its table name is selected and its mode allows export, so a
         * layer that selectAllItems selected but that cannot be exported still shows unchecked.
         */
        private void prepareCheckBox(int i, ViewHolder holder, MeasurementExportItem item) {
            holder.layerName.setEnabled(LayerVector.canBeExported(item.writeMode));
            if (selectedItems.contains(item.getTableName()) && LayerVector.canBeExported(item.writeMode)) {
                holder.layerName.setChecked(true);
            } else {
                holder.layerName.setChecked(false);
            }
        }

        /**
         * Checking for the name first keeps a re-checked row from adding its table twice.
         */
        private void addSelectedItem(String tableName) {
            if (selectedItems.indexOf(tableName) == -1) {
                selectedItems.add(tableName);
            }
        }

        private void removeSelectedItem(String tableName) {
            if (selectedItems.indexOf(tableName) != -1) {
                selectedItems.remove(tableName);
            }
        }


        /**
         * Cached row views; layerName is the row's checkbox, and its text is the layer's display
         * name.
         */
        private class ViewHolder {
            public TextView objectsCounter;
            public CheckBox layerName;

        }

    }

    /**
     * One row of the list: the data table name, used as the selection and export key; the layer's
     * display name; the geometry count under the filter; and the write mode that decides whether
     * the layer can be edited and exported.
     */
    private class MeasurementExportItem {
        private final String tableName;
        private final String tableDescription;
        private final int objectsCounter;
        private final LayerVector.SurveyWriteMode writeMode;

        public String getTableName() {
            return tableName;
        }

        public String getTableDescription() {
            return tableDescription;
        }

        public int getObjectsCounter() {
            return objectsCounter;
        }

        public MeasurementExportItem(String tableName, String tableDiscription, int objectsCounter, LayerVector.SurveyWriteMode writeMode) {
            this.tableName = tableName;
            this.tableDescription = tableDiscription;
            this.objectsCounter = objectsCounter;
            this.writeMode = writeMode;
        }

    }

    /**
     * Loads measurement layers and counts their geometries off the main thread. With
     * useOnlyDefaultLayers it queries only the non-alterable layers and selects all of them;
     * otherwise it queries all measurement layers and lets the adapter preselect.
     */
    protected class LoadLayersAsyncTask extends AsyncTask<Void, Void, List<MeasurementExportItem>> {
        ExportFilterParameters filter;
        boolean useOnlyDefaultLayers;


        public LoadLayersAsyncTask(ExportFilterParameters filter, boolean useOnlyDefaultLayers) {
            this.filter = filter;
            this.useOnlyDefaultLayers = useOnlyDefaultLayers;
        }

        @Override
        protected List<MeasurementExportItem> doInBackground(Void... params) {
            List<MeasurementExportItem> exportItemsList = new ArrayList<MeasurementExportItem>();
            List<MeasurementExportItem> notEdittedItems = new ArrayList<>();
            try {
                List<Layer> measurementLayers = useOnlyDefaultLayers
                        ? QueryHelper.getNotAlterableMeasurementLayersWithData(feedback.getHelper())
                        : QueryHelper.getMeasurementLayersWithData(feedback.getHelper());
                for (Layer l : measurementLayers) {
                    // Each layer's data table is counted with the same filter, so the number on
                    // each row reflects the chosen date range.
                    int numberOfGeometries = AMLDatabase.getInstance().getNumberOfGeometries(((LayerVector) l.getData()).getDataTableName(), filter);
                    MeasurementExportItem exportItem = new MeasurementExportItem(((LayerVector) l.getData()).getDataTableName(),
                            l.getName(),
                            numberOfGeometries,
                            ((LayerVector) l.getData()).getSurveyWriteMode()
                    );
                    // Editable layers are listed first and the rest are appended after the loop;
                    // e.g. layers in the order read-only, editable, editable come out as the two
                    // editable ones followed by the read-only one.
                    if (((LayerVector) l.getData()).canBeEdited()) {
                        exportItemsList.add(exportItem);
                    } else {
                        notEdittedItems.add(exportItem);
                    }
                }
            } catch (SQLException e) {
                Log.w(TAG, "Cannot retrieve measurement layers: " + e.getMessage() + ", skipping");
            }
            exportItemsList.addAll(notEdittedItems);
            return exportItemsList;
        }

        @Override
        protected void onPostExecute(List<MeasurementExportItem> layers) {
            // The loading indicator is hidden whatever the result.
            loadingProgressBar.setVisibility(View.GONE);
            if (layers != null && layers.size() != 0) {
                if (useOnlyDefaultLayers) {
                    measurementExportAdapter.selectAllItems(layers);
                } else {
                    measurementExportAdapter.setExportItemsList(layers);
                }
                measurementExportAdapter.notifyDataSetChanged();
            } else {
                // An empty result closes the dialog with state loss allowed, because the task can
                // finish after the fragment's state has been saved.
                Toast.makeText(getActivity(), R.string.measurement_export_settings_no_measurement_layers, Toast.LENGTH_SHORT).show();
                dismissAllowingStateLoss();
            }
        }
    }
}
