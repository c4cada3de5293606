/*
 * Builds the general tab of a storage filter screen, whose views mirror filter values held by the
 * owning StorageFilterActivity: a from/to date pair, a control state, and a three-level chain of
 * department, section and wydzielenia codes. onCreateView inflates the layout, copies the
 * activity's current values into the views and routes every tappable view to onClick. onClick acts
 * on the view id: dates open a picker, control opens a fixed two-item list, and each chain field
 * queries the activity's database for distinct codes that still match every other active filter,
 * then shows them in a single-choice dialog. Each pick or clear is written straight to the
 * activity. A chain level can only be picked once the level above it is set, and changing a higher
 * level clears the levels below it.
 */
package pl.com.zalneren;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.com.jalrovia.R;
import pl.com.norveno.android.libs.commons.dialogs.DatePickerFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;

/**
 * Acts as the single click listener for all of its own views, so onClick must recognise every id
 * registered in onCreateView. Any id it does not match is ignored.
 */
public class StorageFilterGeneralFragment extends Fragment implements View.OnClickListener {
    /**
     * Owning activity, cast once in onCreateView. It holds the real filter state: this fragment
     * only reads and writes it through getters and setters, and delegates save to it.
     */
    StorageFilterActivity storageFilterActivity;
    TextView tvDateFrom;
    TextView tvDateTo;
    TextView tvDepartment;
    TextView tvSection;
    TextView tvWydzielenia;
    TextView tvControl;
    /**
     * Rebuilt from a fresh query each time its dialog opens. Between openings it keeps the last
     * result, which the dialog's click listener uses to compare positions.
     */
    ArrayList<String> departmentValues;
    ArrayList<String> sectionValues;
    ArrayList<String> wydzieleniaValues;
    /**
     * Fixed list of the two localized control choices. The stored control value is matched back to
     * a dialog row by string equality through indexOf.
     */
    ArrayList<String> controlOptions;
    Button bSave;
    Button bCancel;
    ImageView bClearDateFrom;
    ImageView bClearDateTo;
    ImageView bClearDepartment;
    ImageView bClearSection;
    ImageView bClearWydzielenia;
    ImageView bClearControl;

    /**
     * This method builds the tab and restores the view from the activity's current filter values.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.storage_filtr_general, container, false);
        // Assumes the host is always a StorageFilterActivity. Any other host makes this cast throw
        // ClassCastException.
        this.storageFilterActivity = (StorageFilterActivity)this.getActivity();
        this.tvDateFrom = rootView.findViewById(R.id.tvStorageFiltrAcquisitionFrom);
        this.tvDateFrom.setOnClickListener(this);
        this.tvDateTo = rootView.findViewById(R.id.tvStorageFiltrAcquisitionTo);
        this.tvDateTo.setOnClickListener(this);
        this.tvDepartment = rootView.findViewById(R.id.tvStorageFilterDepartment);
        this.tvDepartment.setOnClickListener(this);
        this.tvSection = rootView.findViewById(R.id.tvStorageFilterSection);
        this.tvSection.setOnClickListener(this);
        this.tvWydzielenia = rootView.findViewById(R.id.tvStorageFilterWydzielenia);
        this.tvWydzielenia.setOnClickListener(this);
        // Built before the control dialog can open, because onClick reads this list to fill that
        // dialog.
        this.controlOptions = new ArrayList<>();
        this.controlOptions.add(getResources().getString(R.string.StorageFiltrControlOption1));
        this.controlOptions.add(getResources().getString(R.string.StorageFiltrControlOption2));
        this.tvControl = rootView.findViewById(R.id.tvStorageFilterStateOfControl);
        this.tvControl.setOnClickListener(this);
        this.bClearDateFrom = rootView.findViewById(R.id.bClearStorageFiltrAcquisitionFrom);
        this.bClearDateFrom.setOnClickListener(this);
        // Shows the date-from clear button right away when a value is already stored. The watcher
        // below would also show it once the stored text is restored further down.
        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getDateFrom())) {
            this.bClearDateFrom.setVisibility(View.VISIBLE);
        }

        // Every text change, including the restore at the end of this method and any text the date
        // picker puts in the view, is written back to the activity. Because of this watcher, the
        // view is the only path by which a picked date reaches the filter.
        this.tvDateFrom.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Only shows the button and never hides it. Hiding is left to the clear handler in
                // onClick.
                if(!StringUtils.isNullOrEmpty(s.toString())) {
                    StorageFilterGeneralFragment.this.bClearDateFrom.setVisibility(View.VISIBLE);
                }

                StorageFilterGeneralFragment.this.storageFilterActivity.setDateFrom(s.toString());
            }
        });
        this.bClearDateTo = rootView.findViewById(R.id.bClearStorageFiltrAcquisitionTo);
        this.bClearDateTo.setOnClickListener(this);
        // Same write-back as for date-from. There is no separate initial visibility check for
        // date-to: restoring a non-empty stored value below fires this watcher, and the watcher
        // shows the clear button.
        this.tvDateTo.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if(!StringUtils.isNullOrEmpty(s.toString())) {
                    StorageFilterGeneralFragment.this.bClearDateTo.setVisibility(View.VISIBLE);
                }

                StorageFilterGeneralFragment.this.storageFilterActivity.setDateTo(s.toString());
            }
        });
        this.bClearDepartment = rootView.findViewById(R.id.bClearStorageFilterDepartment);
        this.bClearDepartment.setOnClickListener(this);
        this.bClearSection = rootView.findViewById(R.id.bClearStorageFilterSection);
        this.bClearSection.setOnClickListener(this);
        this.bClearWydzielenia = rootView.findViewById(R.id.bClearStorageFilterWydzielenia);
        this.bClearWydzielenia.setOnClickListener(this);
        this.bClearControl = rootView.findViewById(R.id.bClearStorageFilterStateOfControl);
        this.bClearControl.setOnClickListener(this);
        // Runs after both watchers are attached, so restoring a date also writes the same string
        // back to the activity and shows its clear button.
        if(this.storageFilterActivity.getDateFrom() != null) {
            this.tvDateFrom.setText(this.storageFilterActivity.getDateFrom());
        }

        if(this.storageFilterActivity.getDateTo() != null) {
            this.tvDateTo.setText(this.storageFilterActivity.getDateTo());
        }

        // The section field is enabled only when a department is stored, and wydzielenia only when
        // a section is stored. This keeps the rule that a level cannot be chosen before its
        // parent. The disabled starting state is not set here.
        if(this.storageFilterActivity.getDepartment() != null) {
            this.tvDepartment.setText(this.storageFilterActivity.getDepartment());
            this.tvSection.setEnabled(true);
            this.bClearDepartment.setVisibility(View.VISIBLE);
        }

        if(this.storageFilterActivity.getSection() != null) {
            this.tvSection.setText(this.storageFilterActivity.getSection());
            this.tvWydzielenia.setEnabled(true);
            this.bClearSection.setVisibility(View.VISIBLE);
        }

        if(this.storageFilterActivity.getWydzielenia() != null) {
            this.tvWydzielenia.setText(this.storageFilterActivity.getWydzielenia());
            this.bClearWydzielenia.setVisibility(View.VISIBLE);
        }

        if(this.storageFilterActivity.getControl() != null) {
            this.tvControl.setText(this.storageFilterActivity.getControl());
            this.bClearControl.setVisibility(View.VISIBLE);
        }

        // When the notes-exchange feature is in any state other than ENABLED, the whole control
        // row is removed from the layout. A control value that is already stored is still restored
        // into the hidden view.
        if(!isNotesExchangeAviable()) {
            rootView.findViewById(R.id.rlStorageFilterStateOfControl).setVisibility(View.GONE);
        }

        this.bSave = rootView.findViewById(R.id.bSaveStorageFiltrGeneral);
        this.bSave.setOnClickListener(this);
        this.bCancel = rootView.findViewById(R.id.bCancelStorageFiltrGeneral);
        this.bCancel.setOnClickListener(this);
        return rootView;
    }

    /**
     * Compares the feature state with ENABLED by equals, so any other state counts as unavailable.
     */
    private static boolean isNotesExchangeAviable() {
        return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
    }

    /**
     * This method dispatches every click by view id. Save delegates to the activity. Cancel
     * finishes with RESULT_CANCELED and no data.
     */
    public void onClick(View v) {
        // The ids fall into three groups: save and cancel, the two date fields, and everything
        // else. The last group splits again into the control dialog, the clear buttons, and the
        // three database-backed chain dialogs.
        int id = v.getId();
        if(id == R.id.bSaveStorageFiltrGeneral) {
            // Closing the screen and returning a result are up to the activity. This tab only
            // triggers the save.
            this.storageFilterActivity.save();
        } else if(id == R.id.bCancelStorageFiltrGeneral) {
            // Filter changes were already pushed to the activity as they happened, so cancelling
            // relies on the result code alone to tell the caller to ignore them.
            this.getActivity().setResult(Activity.RESULT_CANCELED, null);
            this.getActivity().finish();
        } else if(id == R.id.tvStorageFiltrAcquisitionFrom) {
            // The picker is given the tapped TextView. Any text it sets there reaches the activity
            // through the watcher registered in onCreateView.
            DatePickerFragment frame = new DatePickerFragment(v);
            frame.show(this.getFragmentManager(), "DatePicker");
        } else if(id == R.id.tvStorageFiltrAcquisitionTo) {
            DatePickerFragment frame = new DatePickerFragment(v);
            frame.show(this.getFragmentManager(), "DatePicker");
        } else {
            Dao dao;
            if(id == R.id.tvStorageFilterStateOfControl) {
                // The single-choice row layout shows a radio button for each option.
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_list_item_single_choice, this.controlOptions);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
                // The checked row is the index of the stored control in controlOptions. When
                // nothing is stored, or the text matches neither option, indexOf gives -1 and no
                // row starts checked. The builder's item listener is null because selection is
                // handled by the list listener below.
                final AlertDialog dialog = dialogBuilder.setTitle(this.getResources().getString(R.string.tvStorageFilterStateOfControl)).setSingleChoiceItems(adapter, this.controlOptions.indexOf(this.storageFilterActivity.getControl()), null).setNegativeButton(this.getResources().getString(android.R.string.cancel), null).create();
                dialog.getListView().getCheckedItemIds();
                dialog.getListView().setItemsCanFocus(true);
                // This list listener handles taps directly, so one tap stores the option, shows
                // its clear button and closes the dialog without any confirm button.
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        StorageFilterGeneralFragment.this.tvControl.setText(adapter.getItem(position));
                        StorageFilterGeneralFragment.this.storageFilterActivity.setControl(adapter.getItem(position));
                        StorageFilterGeneralFragment.this.bClearControl.setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else if(id == R.id.bClearStorageFiltrAcquisitionFrom) {
                // Order matters: setText("") fires the watcher, which stores an empty string in
                // the activity. The next line then overwrites that with null, so a cleared date
                // ends as null, not "".
                this.tvDateFrom.setText("");
                this.storageFilterActivity.setDateFrom(null);
                this.bClearDateFrom.setVisibility(View.GONE);
            } else if(id == R.id.bClearStorageFiltrAcquisitionTo) {
                this.tvDateTo.setText("");
                this.storageFilterActivity.setDateTo(null);
                this.bClearDateTo.setVisibility(View.GONE);
            } else if(id == R.id.bClearStorageFilterStateOfControl) {
                this.tvControl.setText("");
                this.storageFilterActivity.setControl(null);
                this.bClearControl.setVisibility(View.GONE);
            } else if(id == R.id.bClearStorageFilterDepartment) {
                // Clearing the department also clears and disables both levels below it. This
                // keeps the rule that section and wydzielenia are never set without their parent.
                this.tvDepartment.setText("");
                this.storageFilterActivity.setDepartment(null);
                this.bClearDepartment.setVisibility(View.GONE);
                this.tvSection.setText("");
                this.storageFilterActivity.setSection(null);
                this.bClearSection.setVisibility(View.GONE);
                this.tvSection.setEnabled(false);
                this.tvWydzielenia.setText("");
                this.storageFilterActivity.setWydzielenia(null);
                this.bClearWydzielenia.setVisibility(View.GONE);
                this.tvWydzielenia.setEnabled(false);
            } else if(id == R.id.bClearStorageFilterSection) {
                // Clearing the section clears and disables wydzielenia but leaves the section
                // field enabled, since its parent department is still set.
                this.tvSection.setText("");
                this.storageFilterActivity.setSection(null);
                this.bClearSection.setVisibility(View.GONE);
                this.tvWydzielenia.setText("");
                this.storageFilterActivity.setWydzielenia(null);
                this.bClearWydzielenia.setVisibility(View.GONE);
                this.tvWydzielenia.setEnabled(false);
            } else if(id == R.id.bClearStorageFilterWydzielenia) {
                // Wydzielenia has no level below it, so only its own value and button are reset.
                this.tvWydzielenia.setText("");
                this.storageFilterActivity.setWydzielenia(null);
                this.bClearWydzielenia.setVisibility(View.GONE);
            } else {
                List res;
                Iterator iterator;
                if(id == R.id.tvStorageFilterDepartment) {
                    try {
                        // Each dialog opening builds a new helper on the activity's database path
                        // and closes it after reading the results.
                        DatabaseOpenHelper helper = new DatabaseOpenHelper(this.storageFilterActivity.getDbPath(), 17);
                        dao = helper.getDao(CWoodPos.class);
                        // filter values are bound as query arguments
                        List<String> args = new ArrayList<>();
                        // The base query takes characters 1 to 10 of adress_forest as the
                        // department code, and keeps only stock rows with quantity above zero. It
                        // joins the arodes table through either the wood head or its object
                        // measure, so a code reachable by both paths still appears once because of
                        // DISTINCT.
                        String query = "SELECT DISTINCT substr(f_arodes.adress_forest,1,10) FROM c_wood_head JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos JOIN f_arodes ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num OR f_arodes.arodes_int_num=f_object_measures.object_ref WHERE stock_qty > 0 ";
                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getSection())) {
                            // A stored section narrows the departments to those containing that
                            // section, characters 12 to 17. The query is restated from the base
                            // here rather than appended to, which has the same effect because no
                            // clause precedes it.
                            query = "SELECT DISTINCT substr(f_arodes.adress_forest,1,10) FROM c_wood_head JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos JOIN f_arodes ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num OR f_arodes.arodes_int_num=f_object_measures.object_ref WHERE stock_qty > 0 " + " AND " + "substr(adress_forest,12,6)" + " =?";
                            args.add(this.storageFilterActivity.getSection());
                        }

                        // Each optional clause is appended together with its argument, so the
                        // order of placeholders always matches the order of args, whichever
                        // filters are set.
                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getWydzielenia())) {
                            query = query + " AND " + "substr(adress_forest,19,7)" + " =?";
                            args.add(this.storageFilterActivity.getWydzielenia());
                        }

                        // Species, assortment, article, sub-stock year and measure are filter
                        // values held by the activity that this tab never edits. They still narrow
                        // the list so that only codes with matching stock are offered.
                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getSpecies())) {
                            query = query + " AND species_cd=?";
                            args.add(this.storageFilterActivity.getSpecies());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getAssort())) {
                            query = query + " AND assort_cd=?";
                            args.add(this.storageFilterActivity.getAssort());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getArticle())) {
                            query = query + " AND art_nr=?";
                            args.add(this.storageFilterActivity.getArticle());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getSubStockYear())) {
                            query = query + " AND sub_stock_nr LIKE ?";
                            // The year is used as a prefix: for example, a stored value "19"
                            // becomes the pattern "19%", which matches any sub_stock_nr that
                            // starts with 19.
                            args.add(this.storageFilterActivity.getSubStockYear() + "%");
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getMeasureCd())) {
                            query = query + " AND measure_cd=?";
                            args.add(this.storageFilterActivity.getMeasureCd());
                        }

                        query = query + " ORDER BY substr(f_arodes.adress_forest,1,10)";
                        // Filter values go in as bound arguments, not as text in the SQL string.
                        // An empty args list gives a query with no placeholders.
                        GenericRawResults rawResults = dao.queryRaw(query, args.toArray(new String[0]));
                        res = rawResults.getResults();
                        this.departmentValues = new ArrayList<>();
                        iterator = res.iterator();

                        while(iterator.hasNext()) {
                            // Each raw row is a String array with one entry per selected column.
                            // Only one column is selected, so index 0 is the code.
                            String value = ((String[])iterator.next())[0];
                            this.departmentValues.add(value);
                        }

                        helper.close();
                    } catch (SQLException ex) {
                        // A query failure is rethrown unchecked, so the dialog is never shown with
                        // a partly filled list.
                        throw new RuntimeException("Database query error", ex);
                    }

                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_list_item_single_choice, this.departmentValues);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
                    // The stored department is looked up in the fresh result to pre-check its row.
                    // If it is no longer returned, or none is stored, indexOf gives -1 and no row
                    // is checked.
                    final AlertDialog dialog = dialogBuilder.setTitle(this.getResources().getString(R.string.tvStorageFilterDepartment)).setSingleChoiceItems(adapter, this.departmentValues.indexOf(this.storageFilterActivity.getDepartment()), null).setNegativeButton(this.getResources().getString(android.R.string.cancel), null).create();
                    dialog.getListView().getCheckedItemIds();
                    dialog.getListView().setItemsCanFocus(true);
                    dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                            // Compares the tapped row with the stored department's position before
                            // overwriting it. If none is stored, the index is -1, so every tap
                            // counts as a change. For example, stored at index 2 and tapping 2
                            // keeps section and wydzielenia, while tapping 0 clears and disables
                            // both.
                            if(StorageFilterGeneralFragment.this.departmentValues.indexOf(StorageFilterGeneralFragment.this.storageFilterActivity.getDepartment()) != position) {
                                StorageFilterGeneralFragment.this.tvSection.setText("");
                                StorageFilterGeneralFragment.this.storageFilterActivity.setSection(null);
                                StorageFilterGeneralFragment.this.tvSection.setEnabled(false);
                                StorageFilterGeneralFragment.this.bClearSection.setVisibility(View.GONE);
                                StorageFilterGeneralFragment.this.tvWydzielenia.setText("");
                                StorageFilterGeneralFragment.this.storageFilterActivity.setWydzielenia(null);
                                StorageFilterGeneralFragment.this.tvWydzielenia.setEnabled(false);
                                StorageFilterGeneralFragment.this.bClearWydzielenia.setVisibility(View.GONE);
                            }

                            StorageFilterGeneralFragment.this.tvDepartment.setText(adapter.getItem(position));
                            StorageFilterGeneralFragment.this.storageFilterActivity.setDepartment(adapter.getItem(position));
                            // Enabled even when the department did not change, which is harmless
                            // because it was already enabled.
                            StorageFilterGeneralFragment.this.tvSection.setEnabled(true);
                            StorageFilterGeneralFragment.this.bClearDepartment.setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if(id == R.id.tvStorageFilterSection) {
                    try {
                        DatabaseOpenHelper helper = new DatabaseOpenHelper(this.storageFilterActivity.getDbPath(), 17);
                        dao = helper.getDao(CWoodPos.class);
                        // filter values are bound as query arguments
                        List<String> args = new ArrayList<>();
                        // Same join and stock condition as the department query, but it selects
                        // characters 12 to 17 of adress_forest as the section code. Note that this
                        // base string has no trailing space.
                        String query = "SELECT DISTINCT substr(f_arodes.adress_forest,12,6) FROM c_wood_head JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos JOIN f_arodes ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num OR f_arodes.arodes_int_num=f_object_measures.object_ref WHERE stock_qty > 0";
                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getDepartment())) {
                            // The restated query adds its own leading space before AND, since this
                            // base string lacks one. A stored department limits sections to that
                            // department.
                            query = "SELECT DISTINCT substr(f_arodes.adress_forest,12,6) FROM c_wood_head JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos JOIN f_arodes ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num OR f_arodes.arodes_int_num=f_object_measures.object_ref WHERE stock_qty > 0 " + "AND substr(adress_forest,1,10)" + " =?";
                            args.add(this.storageFilterActivity.getDepartment());
                        }

                        // A stored wydzielenia also narrows the sections, so the list offers only
                        // sections that contain it.
                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getWydzielenia())) {
                            query = query + " AND substr(adress_forest,19,7) =?";
                            args.add(this.storageFilterActivity.getWydzielenia());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getSpecies())) {
                            query = query + " AND species_cd=?";
                            args.add(this.storageFilterActivity.getSpecies());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getAssort())) {
                            query = query + " AND assort_cd=?";
                            args.add(this.storageFilterActivity.getAssort());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getArticle())) {
                            query = query + " AND art_nr=?";
                            args.add(this.storageFilterActivity.getArticle());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getSubStockYear())) {
                            query = query + " AND sub_stock_nr LIKE ?";
                            args.add(this.storageFilterActivity.getSubStockYear() + "%");
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getMeasureCd())) {
                            query = query + " AND measure_cd=?";
                            args.add(this.storageFilterActivity.getMeasureCd());
                        }

                        // Multiplying by 1 makes SQLite compare the codes as numbers, so for
                        // example 9 sorts before 10, which plain text ordering would reverse.
                        query = query + " ORDER BY substr(f_arodes.adress_forest,12,6)*1";
                        GenericRawResults rawResults = dao.queryRaw(query, args.toArray(new String[0]));
                        res = rawResults.getResults();
                        this.sectionValues = new ArrayList<>();
                        iterator = res.iterator();

                        while(iterator.hasNext()) {
                            String value = ((String[])iterator.next())[0];
                            this.sectionValues.add(value);
                        }

                        helper.close();
                    } catch (SQLException ex) {
                        throw new RuntimeException("Database query error", ex);
                    }

                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_list_item_single_choice, this.sectionValues);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
                    // Pre-checks the stored section's row, or none (-1) when it is absent from the
                    // new result.
                    final AlertDialog dialog = dialogBuilder.setTitle(this.getResources().getString(R.string.tvStorageFilterSection)).setSingleChoiceItems(adapter, this.sectionValues.indexOf(this.storageFilterActivity.getSection()), null).setNegativeButton(this.getResources().getString(android.R.string.cancel), null).create();
                    dialog.getListView().getCheckedItemIds();
                    dialog.getListView().setItemsCanFocus(true);
                    dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                            // A different section, or a first pick (stored index -1), clears and
                            // disables wydzielenia because it may not exist under the new section.
                            // Tapping the already stored row keeps it.
                            if(StorageFilterGeneralFragment.this.sectionValues.indexOf(StorageFilterGeneralFragment.this.storageFilterActivity.getSection()) != position) {
                                StorageFilterGeneralFragment.this.tvWydzielenia.setText("");
                                StorageFilterGeneralFragment.this.storageFilterActivity.setWydzielenia(null);
                                StorageFilterGeneralFragment.this.tvWydzielenia.setEnabled(false);
                                StorageFilterGeneralFragment.this.bClearWydzielenia.setVisibility(View.GONE);
                            }

                            StorageFilterGeneralFragment.this.tvSection.setText(adapter.getItem(position));
                            StorageFilterGeneralFragment.this.storageFilterActivity.setSection(adapter.getItem(position));
                            // Picking any section makes the wydzielenia field tappable.
                            StorageFilterGeneralFragment.this.tvWydzielenia.setEnabled(true);
                            StorageFilterGeneralFragment.this.bClearSection.setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if(id == R.id.tvStorageFilterWydzielenia) {
                    try {
                        DatabaseOpenHelper helper = new DatabaseOpenHelper(this.storageFilterActivity.getDbPath(), 17);
                        dao = helper.getDao(CWoodPos.class);
                        // filter values are bound as query arguments
                        List<String> args = new ArrayList<>();
                        // Selects characters 19 to 25 of adress_forest as the wydzielenia code,
                        // under the same joins and stock condition as the other chain queries.
                        String query = "SELECT DISTINCT substr(f_arodes.adress_forest,19,7) FROM c_wood_head JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos JOIN f_arodes ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num OR f_arodes.arodes_int_num=f_object_measures.object_ref WHERE stock_qty > 0";
                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getDepartment())) {
                            // A stored department limits the list to wydzielenia codes within it.
                            query = "SELECT DISTINCT substr(f_arodes.adress_forest,19,7) FROM c_wood_head JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos JOIN f_arodes ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num OR f_arodes.arodes_int_num=f_object_measures.object_ref WHERE stock_qty > 0" + " AND " + "substr(adress_forest,1,10)" + " =?";
                            args.add(this.storageFilterActivity.getDepartment());
                        }

                        // Appended after the department clause so that the section's argument
                        // follows the department's in args.
                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getSection())) {
                            query = query + " AND " + "substr(adress_forest,12,6)" + " =?";
                            args.add(this.storageFilterActivity.getSection());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getSpecies())) {
                            query = query + " AND species_cd=?";
                            args.add(this.storageFilterActivity.getSpecies());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getAssort())) {
                            query = query + " AND assort_cd=?";
                            args.add(this.storageFilterActivity.getAssort());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getArticle())) {
                            query = query + " AND art_nr=?";
                            args.add(this.storageFilterActivity.getArticle());
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getSubStockYear())) {
                            query = query + " AND sub_stock_nr LIKE ?";
                            args.add(this.storageFilterActivity.getSubStockYear() + "%");
                        }

                        if(!StringUtils.isNullOrEmpty(this.storageFilterActivity.getMeasureCd())) {
                            query = query + " AND measure_cd=?";
                            args.add(this.storageFilterActivity.getMeasureCd());
                        }

                        // Sorted as plain text, unlike the numeric ordering used for sections.
                        query = query + " ORDER BY substr(f_arodes.adress_forest,19,7)";
                        GenericRawResults rawResults = dao.queryRaw(query, args.toArray(new String[0]));
                        res = rawResults.getResults();
                        this.wydzieleniaValues = new ArrayList<>();
                        iterator = res.iterator();

                        while(iterator.hasNext()) {
                            String value = ((String[])iterator.next())[0];
                            this.wydzieleniaValues.add(value);
                        }

                        helper.close();
                    } catch (SQLException ex) {
                        throw new RuntimeException("Database query error", ex);
                    }

                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_list_item_single_choice, this.wydzieleniaValues);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
                    // Pre-checks the stored wydzielenia when it is in the new result, otherwise
                    // leaves all rows unchecked.
                    final AlertDialog dialog = dialogBuilder.setTitle(this.getResources().getString(R.string.tvStorageFilterWydzielenia)).setSingleChoiceItems(adapter, this.wydzieleniaValues.indexOf(this.storageFilterActivity.getWydzielenia()), null).setNegativeButton(this.getResources().getString(android.R.string.cancel), null).create();
                    dialog.getListView().getCheckedItemIds();
                    dialog.getListView().setItemsCanFocus(true);
                    dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // As the lowest level of the chain, a pick only stores its own value and
                        // clears nothing below it.
                        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                            StorageFilterGeneralFragment.this.tvWydzielenia.setText(adapter.getItem(position));
                            StorageFilterGeneralFragment.this.storageFilterActivity.setWydzielenia(adapter.getItem(position));
                            StorageFilterGeneralFragment.this.bClearWydzielenia.setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        }

    }
}
