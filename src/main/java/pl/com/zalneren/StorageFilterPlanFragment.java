/*
 * Third filter page, used to choose a measure code; it also carries the save and cancel buttons of
 * the whole filter screen. It reads and writes filter values through the hosting
 * StorageFilterActivity, which it casts in onCreateView. Tapping the measure code field queries
 * the database at the activity's path for the distinct measure codes of stock with a positive
 * quantity. That query is narrowed by the location, species, assortment, article and year criteria
 * already set on other pages, and the codes are shown in a single-choice dialog. Picking an entry
 * stores it in the activity, and the clear button removes it.
 */
package pl.com.zalneren;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.jalrovia.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;

/**
 * All clicks of its views go through one onClick that dispatches on the view id.
 */
public class StorageFilterPlanFragment extends Fragment implements View.OnClickListener {

    StorageFilterActivity storageFilterActivity;

    TextView tvMeasureCd;
    ImageView bClearMeasureCd;

    Button bSave;
    Button bCancel;

    /**
     * Codes from the last query, in the order shown in the dialog; rebuilt each time the measure
     * code field is tapped.
     */
    ArrayList<String> measureCdValues;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        storageFilterActivity = (StorageFilterActivity) this.getActivity();
        View rootView = inflater.inflate(R.layout.storage_filtr_plan, container, false);
        
        this.tvMeasureCd = rootView.findViewById(R.id.tvStorageFiltrPlanMeasureCd);
        this.tvMeasureCd.setOnClickListener(this);
        this.bClearMeasureCd = rootView.findViewById(R.id.bClearStorageFiltrPlanMeasureCd);
        this.bClearMeasureCd.setOnClickListener(this);
        
        // Restores the shown value and the clear button when the activity already holds a measure
        // code, for example after the pager or the activity recreates this page.
        if (storageFilterActivity.getMeasureCd() != null) {
            this.tvMeasureCd.setText(storageFilterActivity.getMeasureCd());
            this.bClearMeasureCd.setVisibility(View.VISIBLE);
        }
        
        this.bSave = rootView.findViewById(R.id.bSaveStorageFiltrPlan);
        this.bSave.setOnClickListener(this);
        this.bCancel = rootView.findViewById(R.id.bCancelStorageFiltrPlan);
        this.bCancel.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clearing removes the key from the activity's filter map, not just the shown text.
        if (id == R.id.bClearStorageFiltrPlanMeasureCd) {
            this.tvMeasureCd.setText("");
            storageFilterActivity.setMeasureCd(null);
            this.bClearMeasureCd.setVisibility(View.GONE);
        } else if (id == R.id.bCancelStorageFiltrPlan) {
            // Leaves the caller's filter unchanged, unlike save, which returns the map with result
            // code 2.
            this.getActivity().setResult(Activity.RESULT_CANCELED, null);
            this.getActivity().finish();
        } else if (id == R.id.bSaveStorageFiltrPlan) {
            storageFilterActivity.save();
        } else if (id == R.id.tvStorageFiltrPlanMeasureCd) {
            DatabaseOpenHelper databaseOpenHelper = null;
            try {
                // Opens the database at the activity's path on each tap; the helper is closed once
                // the results are read.
                databaseOpenHelper = new DatabaseOpenHelper(storageFilterActivity
                        .getDbPath(), 17);
                Dao<CWoodPos, String> dao = databaseOpenHelper.getDao(CWoodPos.class);
                List<String> args = new ArrayList<String>();
                // Base query: distinct measure codes joined through stock head and stock
                // positions, for rows with a positive stock quantity. Every later condition is
                // appended with AND after this WHERE clause.
                String query = "SELECT DISTINCT measure_cd FROM f_arodes "
                        + "JOIN c_wood_head ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num "
                        + "JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr "
                        + "JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos WHERE stock_qty > 0";

                if (!StringUtils.isNullOrEmpty(storageFilterActivity.getDepartment())) {
                    // With a department set, the base query is replaced by the same text plus a
                    // condition on the first ten characters of adress_forest. This step must come
                    // first because it is the only branch that replaces the query rather than
                    // appending to it.
                    query = "SELECT DISTINCT measure_cd FROM f_arodes "
                            + "JOIN c_wood_head ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num "
                            + "JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr "
                            + "JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos "
                            + "WHERE stock_qty > 0 AND substr(adress_forest,1,10) = ?";
                    // Placeholders and args are added in the same order, so each ? matches its
                    // value; for example, with department and species set, args is [department,
                    // species].
                    args.add(storageFilterActivity.getDepartment());
                }
                
                if (!StringUtils.isNullOrEmpty(storageFilterActivity.getSection())) {
                    // Section compares characters 12 to 17 of adress_forest, and wydzielenia
                    // compares characters 19 to 25.
                    query += " AND substr(adress_forest,12,6) = ?";
                    args.add(storageFilterActivity.getSection());
                }
                
                if (!StringUtils.isNullOrEmpty(storageFilterActivity.getWydzielenia())) {
                    query += " AND substr(adress_forest,19,7) = ?";
                    args.add(storageFilterActivity.getWydzielenia());
                }
                
                if (!StringUtils.isNullOrEmpty(storageFilterActivity.getSpecies())) {
                    query += " AND species_cd = ?";
                    args.add(storageFilterActivity.getSpecies());
                }
                
                if (!StringUtils.isNullOrEmpty(storageFilterActivity.getAssort())) {
                    query += " AND assort_cd = ?";
                    args.add(storageFilterActivity.getAssort());
                }

                if (!StringUtils.isNullOrEmpty(storageFilterActivity.getArticle())) {
                    query += " AND art_nr = ?";
                    args.add(storageFilterActivity.getArticle());
                }
                
                if (!StringUtils.isNullOrEmpty(storageFilterActivity.getSubStockYear())) {
                    // Year is matched as a prefix: the bound value is concatenated with '%', so a
                    // bound "12" matches a sub_stock_nr of "12345".
                    query += " AND sub_stock_nr LIKE ? || '%'";
                    args.add(storageFilterActivity.getSubStockYear());
                }

                query += " ORDER BY measure_cd";

                // Each raw result row has a single column, the measure code.
                List<String[]> results = dao.queryRaw(query, args.toArray(new String[0])).getResults();

                measureCdValues = new ArrayList<String>();
                for (String[] result : results) {
                    measureCdValues.add(result[0]);
                }

                databaseOpenHelper.close();

            } catch (SQLException e) {
                // Any query failure ends in an unchecked exception.
                throw new RuntimeException("Database query error", e);
            }

            final ArrayAdapter measureCd = new ArrayAdapter(this.getActivity(),
                    android.R.layout.simple_list_item_single_choice, measureCdValues);
            // The preselected index comes from indexOf, so -1 leaves nothing checked when no code
            // is set or the stored code is not in the new list. The dialog has no positive button;
            // the choice is taken from the item click listener below.
            final AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                    .setTitle(this.getResources().getString(R.string.tvStorageFilterMeasureCd))
                    .setSingleChoiceItems(measureCd, measureCdValues.indexOf(storageFilterActivity.getMeasureCd()), null)
                    .setNegativeButton(this.getResources().getString(android.R.string.cancel), null).create();

            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            // Replaces the null choice listener: a tap stores the code at once, shows the clear
            // button and closes the dialog.
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    tvMeasureCd.setText((String) measureCd.getItem(position));
                    storageFilterActivity.setMeasureCd((String) measureCd.getItem(position));
                    bClearMeasureCd.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
