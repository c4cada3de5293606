/*
 * A fragment tab lets the user choose which data groups to import and the year range for the
 * import, and hands both to the hosting import activity as a WebGisImportConfig. The inner adapter
 * owns the selected set. Checkbox clicks add or remove groups, dependency rules add required
 * groups, and the years field is enabled only while a selected group needs dates. Ticking the
 * update box puts the activity into update mode. A background task then counts rows in the local
 * database for the configured region and preselects each group that already has data. The public
 * getters rely on onCreateView having run, since the views and the adapter are created there.
 */
package pl.com.norveno.android.amldata.webgis;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.silp.SilpImportOptions;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.WebgisImportActivity;
import pl.com.norveno.android.libs.mlas.dialogs.SilpYearsPickerDialog;
import pl.com.norveno.android.libs.mlas.fragments.DataScopeItem;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Implements the years-picker callback so the dialog can report a chosen range back, and listens
 * to its own update checkbox.
 */
public class WebGisDataTab extends Fragment implements SilpYearsPickerDialog.YearsPicked,
        CompoundButton.OnCheckedChangeListener {

    private ListView optionsList;
    private OptionsAdapter optionsAdapter;
    /**
     * Read-only display of the year range. Tapping it opens the picker, and it is enabled only
     * while a selected group needs dates.
     */
    private EditText yearsEdit;

    /**
     * Year range sent with the import. It is set in onCreateView and replaced by the picker
     * callback, and getDataRange reads it even while the years field is disabled.
     */
    private int yearFrom;
    private int yearTo;
    /**
     * Update checkbox, disabled until the host calls setEnabledIsUpdate.
     */
    private CheckBox isUpdate;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The default range spans the current year and the next, so with current year Y the field
        // shows "Y - Y+1".
        Calendar cal = Calendar.getInstance();
        this.yearFrom = cal.get(Calendar.YEAR);
        this.yearTo = cal.get(Calendar.YEAR) + 1;
        // Inflated without a parent; the fragment manager attaches the returned root.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.silp_data_tab, null);
        this.isUpdate = root.findViewById(R.id.silp_data_tab_update);
        this.isUpdate.setOnCheckedChangeListener(this);
        this.isUpdate.setEnabled(false);
        this.optionsList = root.findViewById(R.id.silp_data_tab_import_range_list);
        this.yearsEdit = root.findViewById(R.id.silp_data_tab_range_years);
        this.yearsEdit.setEnabled(false);
        // TYPE_NULL keeps the soft keyboard from opening, so a tap only opens the picker dialog.
        this.yearsEdit.setInputType(InputType.TYPE_NULL);
        this.yearsEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SilpYearsPickerDialog d = new SilpYearsPickerDialog();
                d.setYearsPickedFeedback(WebGisDataTab.this);
                // Passing the current range lets the dialog start on what the field shows; the
                // result comes back through onYearsPicked.
                d.setPreviouslyPickedYears(WebGisDataTab.this.yearFrom, WebGisDataTab.this.yearTo);
                d.show(getActivity().getSupportFragmentManager(), "years_picker");
            }
        });
        this.yearsEdit.setText(this.buildYearRangeString(this.yearFrom, this.yearTo));
        // The adapter is created after the views because its constructor needs the attached
        // activity and its refreshDataPickers writes to yearsEdit.
        this.optionsAdapter = new OptionsAdapter();
        this.optionsList.setAdapter(this.optionsAdapter);

        return root;
    }

    /**
     * Returns the adapter's own set, not a copy. A caller that changes it changes the selection
     * the list shows and the one getDataRange reads.
     */
    public Set<SilpImportOptions> getSelectedOptions() {
        return this.optionsAdapter.getSelected();
    }

    /**
     * Filters the selection by each option's visible flag into a fresh TreeSet, kept in the enum's
     * declared order. The returned set is independent of the adapter.
     */
    public Set<SilpImportOptions> getSelectedAndVisibleOptions() {
        Set<SilpImportOptions> result = new TreeSet<SilpImportOptions>();
        for (SilpImportOptions o : getSelectedOptions()) {
            if (o.visible) {
                result.add(o);
            }
        }
        return result;
    }

    public boolean isUpdateChecked() {
        return this.isUpdate.isChecked();
    }

    public void setEnabledIsUpdate(boolean isEnabled) {
        this.isUpdate.setEnabled(isEnabled);
    }

    /**
     * Fills the table code array in the selected set's iteration order, so codes follow the enum's
     * declared order; an empty selection gives an empty array. The update flag is read from the
     * checkbox at call time.
     */
    public WebGisImportConfig getDataRange() {
        Set<SilpImportOptions> options = getSelectedOptions();
        String[] tables = new String[options.size()];
        int i = 0;
        for (SilpImportOptions option : options) {
            tables[i] = option.code;
            ++i;
        }

        WebGisImportConfig config = new WebGisImportConfig(tables, this.yearFrom, this.yearTo, false);
        config.setUpdate(isUpdateChecked());
        return config;
    }

    /**
     * The activity holds the update flag, and the adapter's mode is read back from it after
     * setting, so the two agree. Ticking starts the background preselection. Unticking only leaves
     * update mode and keeps whatever selection is there. The notify at the end redraws enabled
     * states at once; preselected groups appear later, when the task's onPostExecute notifies
     * again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        
        if(isChecked){
            ((WebgisImportActivity)getActivity()).setUpdate(true);
            optionsAdapter.setInUpdateMode(((WebgisImportActivity)getActivity()).isUpdate());
            optionsAdapter.selectUpdateOptions();
        }else{
            ((WebgisImportActivity)getActivity()).setUpdate(false);
            optionsAdapter.setInUpdateMode(((WebgisImportActivity)getActivity()).isUpdate());
        }
        
        optionsAdapter.notifyDataSetChanged();
    }

    /**
     * Null-checked because it is also reached from the background task's completion, which may run
     * after the fragment has left its activity.
     */
    private void invalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Called by the picker dialog; stores the range for getDataRange and refreshes the field text.
     */
    @Override
    public void onYearsPicked(int yearFrom, int yearTo) {
        this.yearFrom = yearFrom;
        this.yearTo = yearTo;
        this.yearsEdit.setText(buildYearRangeString(yearFrom, yearTo));
    }

    private String buildYearRangeString(int yearFrom, int yearTo) {
        return yearFrom + " - " + yearTo;
    }

    /**
     * Binds the visible import groups to checkbox rows and keeps the selected set that the
     * fragment reads back.
     */
    private class OptionsAdapter extends BaseAdapter {
        private boolean inUpdateMode = false;

        private LayoutInflater inflater;
        /**
         * Rows in display order; getCount and getView index into this list.
         */
        private ArrayList<SilpImportOptions> visibleOptions;

        private Set<SilpImportOptions> selectedOptions;

        /**
         * Written on the background query thread and read in onPostExecute on the UI thread. Being
         * volatile makes the newly assigned set visible across those threads.
         */
        private volatile Set<SilpImportOptions> foundOptions = new TreeSet<SilpImportOptions>();

        /**
         * Starts from the default selection, added into a new TreeSet so later edits here change
         * only this adapter's set. Needs an attached activity for the inflater.
         */
        public OptionsAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.visibleOptions = SilpImportOptions.getVisible();
            this.selectedOptions = new TreeSet<SilpImportOptions>();
            this.selectedOptions.addAll(SilpImportOptions.getSelected());
        }

        public Set<SilpImportOptions> getSelected() {
            return this.selectedOptions;
        }

        public void setInUpdateMode(boolean inUpdateMode) {
            this.inUpdateMode = inUpdateMode;
        }

        /**
         * Entering update mode replaces the current selection with groups that already have local
         * data. The set is cleared first, and it is refilled on the UI thread from the groups the
         * background query found. The list and
         * options menu are refreshed only after the query finishes.
         */
        public void selectUpdateOptions() {
            this.visibleOptions = SilpImportOptions.getVisible();
            selectedOptions.clear();
            new AsyncTask<Void, Void, ArrayList<DataScopeItem>>() {

                @Override
                protected ArrayList<DataScopeItem> doInBackground(Void... params) {
                    // With no address configured nothing is queried. foundOptions is reset to
                    // empty, so update mode ends with no groups selected rather than with results
                    // from an earlier run.
                    SilpConfiguration silpConfig = getSilpConfigFromPrefs();
                    if (silpConfig == null) {
                        foundOptions = new TreeSet<SilpImportOptions>();
                        return new ArrayList<DataScopeItem>();
                    }
                    // Both parts are padded to two characters to build the address prefix. For
                    // example, region "3" and inspectorate 5 give "03-05", and the queries then
                    // match addresses LIKE "03-05%". Values two or more characters long are used
                    // unchanged.
                    String dbNrInspectorate = String.valueOf(silpConfig.getDbNrInspectorate());
                    String matcher = dbNrInspectorate.length() < 2 ? "0" + dbNrInspectorate : dbNrInspectorate;
                    
                    String dbNrRdlp = silpConfig.getDbNrRdlp();
                    dbNrRdlp = dbNrRdlp.length() < 2 ? "0" + dbNrRdlp : dbNrRdlp;

                    matcher = dbNrRdlp + "-" + matcher;
                    return loadDataScopeItems(matcher);
                }

                @Override
                protected void onPostExecute(ArrayList<DataScopeItem> result) {
                    // Runs after doInBackground has assigned foundOptions, so the set added here
                    // is the one that query built.
                    selectedOptions.addAll(foundOptions);
                    refreshDataPickers();
                    notifyDataSetChanged();
                    invalidateOptionsMenu();
                }
            }.execute();
        }

        /**
         * Returns null when no address is stored. Without a database name, the configuration is
         * built from region and inspectorate, and the inspectorate string goes through
         * Integer.valueOf, so a non-numeric value throws NumberFormatException. With a database
         * name, that form is used instead.
         */
        private SilpConfiguration getSilpConfigFromPrefs() {
            AppProperties prefs = AppProperties.getInstance();
            SilpConfiguration c = null;

            if (StringUtils.isNullOrEmpty(prefs.getSilpAddress())) {
                return null;
            } else {
                if (StringUtils.isNullOrEmpty(prefs.getSilpDbName())) {
                    c = new SilpConfiguration(prefs.getSilpAddress(), prefs.getSilpPort(), prefs.getSilpLogin(),
                            prefs.getSilpRdlp(), Integer.valueOf(prefs.getSilpInspectorate()));
                } else {
                    c = new SilpConfiguration(prefs.getSilpAddress(), prefs.getSilpPort(), prefs.getSilpLogin(),
                            prefs.getSilpDbName());
                }
            }

            return c;
        }

        /**
         * Builds resources for the pl-PL locale from a copy of the current configuration. The
         * labels resolved in loadDataScopeItems are therefore Polish strings whatever the device
         * language, and the activity's own configuration is left unchanged.
         */
        Resources getLocalizedResources() {
            Context context = getActivity();
            Locale locale = new Locale("pl", "PL");
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            Configuration newConf = new Configuration(conf);
            newConf.setLocale(locale);
            Context localizedContext = context.createConfigurationContext(newConf);
            Resources localizedResources = localizedContext.getResources();
            
            return localizedResources;
        }

        /**
         * Runs one count query per data group against the local database, scoped to forest
         * addresses under the given prefix. Each group with at least one matching row is collected
         * into foundOptions, so the pre-selection reflects data already present. An SQLException
         * ends the queries; the groups found before it are kept.
         */
        private ArrayList<DataScopeItem> loadDataScopeItems(String rdlpMatcher) {
            ArrayList<DataScopeItem> itemList = new ArrayList<DataScopeItem>();
            // Local set, handed to the UI thread through foundOptions.
            Set<SilpImportOptions> selectedOptions = new TreeSet<SilpImportOptions>();
            Resources resources = getLocalizedResources();
            // The trailing % makes every query match forest addresses that start with the
            // region-inspectorate prefix.
            String likePattern = rdlpMatcher + "%";

            try {
                // Every query goes through the Layer DAO of this one helper; queryRaw returns rows
                // as String arrays.
                DatabaseOpenHelper helper = new DatabaseOpenHelper(
                        AMLDatabase.getDbPathDefault(), 17);
                String query = "SELECT COUNT(*) FROM f_arodes WHERE adress_forest LIKE ?";
                // getFirstResult gives the single aggregate row. Index 0 is the count as text,
                // parsed with Integer.valueOf, and any count above zero marks the group as
                // present.
                String[] result = (String[]) helper.getDao(Layer.class).queryRaw(query, likePattern).getFirstResult();
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_taksacyjny), Integer
                        .valueOf(result[0]) > 0));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.TAKSACYJNY);
                }

                // Counts only stands linked through both land-use tables to a parcel with matching
                // shape numbers, so stands without that whole chain are not counted.
                query = "SELECT Count(*) FROM f_arodes, f_arod_land_use, f_parcel_land_use, f_parcel "
                        + "WHERE f_arodes.arodes_int_num=f_arod_land_use.arodes_int_num AND "
                        + " f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num AND "
                        + " f_arod_land_use.shape_nr=f_parcel_land_use.shape_nr AND "
                        + " f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num AND "
                        + "f_arodes.adress_forest LIKE ?";
                result = (String[]) helper.getDao(Layer.class).queryRaw(query, likePattern).getFirstResult();
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_ewidencja), Integer
                        .valueOf(result[0]) > 0));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.EWIDENCJA);
                }

                query = "SELECT COUNT(*),min(plan_year),max(plan_year) FROM f_object_measures JOIN f_arodes "
                        + "ON f_object_measures.object_ref=f_arodes.arodes_int_num " + "WHERE f_arodes.adress_forest LIKE ?";
                result = (String[]) helper.getDao(Layer.class).queryRaw(query, likePattern).getFirstResult();
                // The range text stays "-" when min or max is null, as happens with no matching
                // rows. Equal values give one value; otherwise min A and max B show "A - B".
                String dateRange = "-";
                if (result[1] != null && result[2] != null) {
                    dateRange = result[1].equals(result[2]) ? result[1] : result[1] + " - " + result[2];
                }
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_plany), Integer
                        .valueOf(result[0]) > 0, dateRange));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.PLANY);
                }

                // Returns five columns: the count, then the min and max of the document date and
                // of the wood date. The second pair is read further down.
                query = "SELECT COUNT(*),min(orig_document_dat),max(orig_document_dat),min(wood_dat),max(wood_dat) FROM c_wood_head "
                        + "JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos "
                        + "JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num "
                        + "WHERE f_arodes.adress_forest LIKE ?";
                result = (String[]) helper.getDao(Layer.class).queryRaw(query, likePattern).getFirstResult();
                dateRange = "-";
                if (result[1] != null && result[2] != null) {
                    dateRange = result[1].equals(result[2]) ? result[1] : result[1] + " - " + result[2];
                }
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_pozyskanie), Integer
                        .valueOf(result[0]) > 0, dateRange));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.POZYSKANIE);
                }
                // magazyn
                dateRange = "-";
                // The MAGAZYN row reuses this query's count and its wood-date range at indices 3
                // and 4, so it is present exactly when POZYSKANIE is.
                if (result[3] != null && result[4] != null) {
                    dateRange = result[3].equals(result[4]) ? result[3] : result[3] + " - " + result[4];
                }
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_magazyn), Integer
                        .valueOf(result[0]) > 0, dateRange));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.MAGAZYN);
                }

                query = "SELECT COUNT(*),min(upd_dat),max(upd_dat) FROM fc_object_measures JOIN f_arodes "
                        + "ON fc_object_measures.object_ref=f_arodes.arodes_int_num " + "WHERE f_arodes.adress_forest LIKE ?";
                result = (String[]) helper.getDao(Layer.class).queryRaw(query, likePattern).getFirstResult();
                dateRange = "-";
                if (result[1] != null && result[2] != null) {
                    dateRange = result[1].equals(result[2]) ? result[1] : result[1] + " - " + result[2];
                }
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_planyproj), Integer
                        .valueOf(result[0]) > 0, dateRange));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.PLANYPROJ);
                }

                query = "SELECT COUNT(*),min(booking_dat),max(booking_dat) FROM a_cost_entry "
                        + "JOIN f_arodes ON a_cost_entry.arodes_int_num=f_arodes.arodes_int_num "
                        + "WHERE f_arodes.adress_forest LIKE ?";
                result = (String[]) helper.getDao(Layer.class).queryRaw(query, likePattern).getFirstResult();
                dateRange = "-";
                if (result[1] != null && result[2] != null) {
                    dateRange = result[1].equals(result[2]) ? result[1] : result[1] + " - " + result[2];
                }
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_czynnosci), Integer
                        .valueOf(result[0]) > 0, dateRange));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.CZYNNOSCI);
                }

                // ZLECENIA and ZESTAWIENIA both reach stands through rn_zlc_poz_odb, joined on the
                // order number, and differ only in the head table and its insert date.
                query = "SELECT COUNT(*),min(ins_dat),max(ins_dat) FROM rn_zlc_odb "
                        + "JOIN rn_zlc_poz_odb ON rn_zlc_poz_odb.nr_zlc=rn_zlc_odb.nr_zlc "
                        + "JOIN f_arodes ON rn_zlc_poz_odb.arodes_int_num=f_arodes.arodes_int_num where adress_forest LIKE ?";
                result = (String[]) helper.getDao(Layer.class).queryRaw(query, likePattern).getFirstResult();
                dateRange = "-";
                if (result[1] != null && result[2] != null) {
                    dateRange = result[1].equals(result[2]) ? result[1] : result[1] + " - " + result[2];
                }
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_zlecenia), Integer
                        .valueOf(result[0]) > 0, dateRange));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.ZLECENIA);
                }

                query = "SELECT COUNT(*),min(rn_zest_odb.ins_dat),max(rn_zest_odb.ins_dat) FROM rn_zest_odb "
                        + "JOIN rn_zlc_poz_odb ON rn_zlc_poz_odb.nr_zlc=rn_zest_odb.nr_zlc "
                        + "JOIN f_arodes ON rn_zlc_poz_odb.arodes_int_num=f_arodes.arodes_int_num where adress_forest LIKE ?";
                result = (String[]) helper.getDao(Layer.class).queryRaw(query, likePattern).getFirstResult();
                dateRange = "-";
                if (result[1] != null && result[2] != null) {
                    dateRange = result[1].equals(result[2]) ? result[1] : result[1] + " - " + result[2];
                }
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_zestawienia), Integer
                        .valueOf(result[0]) > 0, dateRange));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.ZESTAWIENIA);
                }

                query = "SELECT COUNT(*),min(rok),max(rok) FROM ac_lok " + "JOIN f_arodes on f_arodes.arodes_int_num=ac_lok.object_ref "
                        + "WHERE adress_forest LIKE ?";
                result = (String[]) helper.getDao(Layer.class).queryRaw(query, likePattern).getFirstResult();
                dateRange = "-";
                if (result[1] != null && result[2] != null) {
                    dateRange = result[1].equals(result[2]) ? result[1] : result[1] + " - " + result[2];
                }
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_szacunki), Integer
                        .valueOf(result[0]) > 0, dateRange));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.SZACUNKI);
                }
                query = "select count(*), min(insert_date), max(insert_date) from g_forest_sketch gfs join "
                        + "f_arodes fa on fa.arodes_int_num = gfs.arodes_int_num where fa.adress_forest like ?";
                result = (String[]) helper.getDao(Layer.class).queryRaw(query, likePattern).getFirstResult();
                dateRange = "-";
                if (result[1] != null && result[2] != null) {
                    dateRange = result[1].equals(result[2]) ? result[1] : result[1] + " - " + result[2];
                }
                itemList.add(new DataScopeItem(resources.getString(R.string.silpimportoptions_szkicelesne), Integer
                        .valueOf(result[0]) > 0, dateRange));
                if (Integer.valueOf(result[0]) > 0) {
                    selectedOptions.add(SilpImportOptions.SZKICELESNE);
                }

            } catch (SQLException e) {
                // doInBackground cannot declare SQLException, so a failed query (e.g. a missing
                // table) ends the queries and only the groups found so far are handed on.
                e.printStackTrace();
            }

            // Publishes the found groups in one assignment after the queries, so the UI thread
            // sees either the full set or the part gathered before an exception.
            foundOptions = selectedOptions;
            return itemList;
        }

        @Override
        public int getCount() {
            return this.visibleOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are recycled through the ViewHolder tag, so each bind resets text, enabled state,
         * listener and checked state for the current item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final SilpImportOptions item = visibleOptions.get(position);
            ViewHolder holder;

            if (rowView == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.silp_import_list_item, null);
                holder.option = rowView.findViewById(R.id.silp_import_item_checkBox);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.option.setText(getEnumNameFromResources(this.visibleOptions.get(position)));

            // True only in update mode for an option whose availableInUpdate is false; those rows
            // are locked and all others are unlocked.
            if (inUpdateMode && (!inUpdateMode || !item.availableInUpdate)) {
                holder.option.setEnabled(false);
                holder.option.setClickable(false);
            } else {
                holder.option.setEnabled(true);
                holder.option.setClickable(true);
            }

            // An option with its selected flag set is always locked, even outside update mode,
            // overriding the step above.
            if (item.selected) {
                holder.option.setChecked(true);
                holder.option.setSelected(true);
                holder.option.setEnabled(false);
                holder.option.setClickable(false);
            } else {
                holder.option.setSelected(false);
            }

            // The listener is replaced on each bind so a recycled row acts on its current item. It
            // reacts to clicks only, so the setChecked call below does not trigger it.
            holder.option.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    if (cb.isChecked()) {
                        OptionsAdapter.this.selectedOptions.add(item);
                    } else {
                        OptionsAdapter.this.selectedOptions.remove(item);
                    }

                    refreshDataPickers();
                    // checkRules may add groups that are not yet drawn as checked, so the list is
                    // redrawn only in that case. The menu is invalidated every time because the
                    // selection changed.
                    if (checkRules()) {
                        optionsAdapter.notifyDataSetChanged();
                    }
                    invalidateOptionsMenu();
                }
            });

            // The checked state shown comes from selectedOptions, which overrides the earlier
            // setChecked(true) for a selected-flag option that is not in the set.
            holder.option.setChecked(this.selectedOptions.contains(item));
            return rowView;
        }

        /**
         * Uses the string resource for the enum constant when ResourcesHelper finds one, else the
         * constant's name.
         */
        private String getEnumNameFromResources(Enum<?> o) {
            String res = ResourcesHelper.getStringForEnum(WebGisDataTab.this.getActivity(), o);
            if (res != null) {
                return res;
            }
            return o.name();
        }

        /**
         * Enforces two dependencies by adding, never removing: POZYSKANIE needs MAGAZYN, and
         * ZLECENIA or ZESTAWIENIA need PLANY. If MAGAZYN is unticked while POZYSKANIE stays
         * selected, the click removes it, this adds it back and returns true, and the row shows
         * checked again. Returns true when either rule added a group.
         */
        private boolean checkRules() {
            boolean recheck = false;

            if (selectedOptions.contains(SilpImportOptions.POZYSKANIE) && !selectedOptions.contains(SilpImportOptions.MAGAZYN)) {
                this.selectedOptions.add(SilpImportOptions.MAGAZYN);
                recheck = true;
            }

            if ((selectedOptions.contains(SilpImportOptions.ZLECENIA) || selectedOptions.contains(SilpImportOptions.ZESTAWIENIA))
                    && !selectedOptions.contains(SilpImportOptions.PLANY)) {
                this.selectedOptions.add(SilpImportOptions.PLANY);
                recheck = true;
            }

            return recheck;
        }

        /**
         * Enables the years field when any selected group has dateNeeded set; an empty selection
         * disables it. The stored years are kept when it is disabled.
         */
        private void refreshDataPickers() {
            boolean isDateNeeded = false;

            for (SilpImportOptions o : selectedOptions) {
                if (o.dateNeeded) {
                    isDateNeeded = true;
                    break;
                }
            }

            yearsEdit.setEnabled(isDateNeeded);
        }
    }

    /**
     * Keeps the row's checkbox in the view tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public CheckBox option;
    }
}
