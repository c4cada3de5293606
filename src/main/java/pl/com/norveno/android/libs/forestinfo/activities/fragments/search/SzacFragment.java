/*
 * Provides a search form that filters records by lesn, year (with a comparison operator), type,
 * group and control status, and starts a background search with the chosen values. onCreateView
 * inflates the form, fills fixed adapters from resources and wires the three status radio buttons.
 * onViewStateRestored starts background loads of note statuses, lesn values and years, then
 * attaches text watchers so that edits to lesn, year, operator or type rerun the group query and
 * refill the group list. requestSearchResult packs the form, or a saved filter, into a Bundle and
 * hands it to ForestInfoSearchService through the host activity, which must be a
 * ForestInfoSearchActivity because the code casts to it throughout.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Serves both as the search form for the host activity and as the receiver of filter picks from
 * the filters dialog opened in showFilters.
 */
public class SzacFragment extends Fragment implements SearchFragment,
        FilterFragment.Filters {

    private static final String TAG = "SzacFragment";

    private ClearableInstantAutoComplete mType;
    private ClearableInstantAutoComplete mLesn;
    private ClearableInstantAutoComplete mYear;
    private InstantAutoComplete mYearOperator;
    private ClearableInstantAutoComplete mGroup;
    private ArrayAdapter<String> mLesnAdapter;
    private ArrayAdapter<String> mYearAdapter;
    private ArrayAdapter<CharSequence> mTypeAdapter;
    private ArrayAdapter<String> mGroupAdapter;
    /**
     * Points at the most recently started group query; each requestGroupData call replaces it, so
     * onDestroy can cancel only that latest one.
     */
    GroupDataAsyncTask groupAsyncTask;

    private ForestInfoSearchActivity mForestInfoSearch;
    /**
     * Maps each displayed type label to the one-letter code used by the group query and the search
     * bundle; a typed label that is not a key yields "" in requestGroupData and null in
     * createSearchServiceBundle.
     */
    private HashMap<String, String> mSzacTypes = new HashMap<String, String>();

    /**
     * These three buttons are kept mutually exclusive by their own click handlers below, each
     * checking itself and unchecking the other two.
     */
    private RadioButton mStatusControlControled;
    private RadioButton mStatusControlNotControled;
    private RadioButton mStatusControlAll;
    /**
     * Shown only while the controlled status is selected, and read into the bundle only in that
     * case.
     */
    private ClearableInstantAutoComplete mNoteStatus;
    private ArrayAdapter<String> mNoteStatusAdapter;
    private ScrollView mScrollView;
    private NoteStatusAsyncTask noteStatusAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A null container means the fragment has no place in the layout, so no view is created
        // and the other fields stay unset.
        if (container == null) {
            return null;
        }
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
        // Cleared and refilled on every view creation, so the table always holds exactly these
        // three labels.
        mSzacTypes.clear();
        mSzacTypes.put("Sztuki", "S");
        mSzacTypes.put("Masy", "M");
        mSzacTypes.put("Porów.", "Z");


        View szacView = inflater.inflate(R.layout.forestinfo_search_szac,
                container, false);
        // The same operator resource array is what isListedOperator accepts later, so the dropdown
        // entries always pass that check.
        ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter
                .createFromResource(mForestInfoSearch,
                        R.array.forestinfo_search_operators,
                        R.layout.forestinfo_dropdown_item_operators);
        mLesn = (ClearableInstantAutoComplete) szacView
                .findViewById(R.id.forestinfo_search_szac_lesn);
        // Starts empty; requestLesnData appends the loaded values later. The year, group and note
        // status adapters follow the same pattern.
        mLesnAdapter = new ArrayAdapter<String>(mForestInfoSearch,
                R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mLesn.setAdapter(mLesnAdapter);
        mYearOperator = (InstantAutoComplete) szacView
                .findViewById(R.id.forestinfo_search_szac_year_operator);
        mYearOperator.setAdapter(operatorAdapter);
        // The first operator becomes the default. Text watchers are attached only in
        // onViewStateRestored, so this assignment does not start a group query.
        mYearOperator.setText(operatorAdapter.getItem(0));
        mYear = (ClearableInstantAutoComplete) szacView
                .findViewById(R.id.forestinfo_search_szac_year);
        mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch,
                R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mYear.setAdapter(mYearAdapter);
        mType = (ClearableInstantAutoComplete) szacView
                .findViewById(R.id.forestinfo_search_szac_type);
        mTypeAdapter = ArrayAdapter.createFromResource(mForestInfoSearch,
                R.array.forestinfo_search_szac_types,
                R.layout.forestinfo_dropdown_item);
        mType.setAdapter(mTypeAdapter);
        mGroup = (ClearableInstantAutoComplete) szacView
                .findViewById(R.id.forestinfo_search_szac_group);
        mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch,
                R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mGroup.setAdapter(mGroupAdapter);
        mScrollView = szacView.findViewById(R.id.scroll_view);
        mNoteStatus = szacView.findViewById(R.id.forestinfo_search_note_status);
        mNoteStatusAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mNoteStatus.setAdapter(mNoteStatusAdapter);

        mStatusControlAll = szacView.findViewById(R.id.forestinfo_search_szac_control_status_all);
        // Choosing all hides the note status row with INVISIBLE, which keeps its space in the
        // layout.
        mStatusControlAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusControlAll.setChecked(true);
                mStatusControlControled.setChecked(false);
                mStatusControlNotControled.setChecked(false);
                ((ViewGroup)mNoteStatus.getParent()).setVisibility(View.INVISIBLE);
            }
        });
        mStatusControlControled = szacView.findViewById(R.id.forestinfo_search_szac_control_status_controlled);
        mStatusControlControled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusControlAll.setChecked(false);
                mStatusControlControled.setChecked(true);
                mStatusControlNotControled.setChecked(false);
                ((ViewGroup)mNoteStatus.getParent()).setVisibility(View.VISIBLE);
                // Posted so the scroll runs after the row that has just been made visible has been
                // laid out and has a real bottom position.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.smoothScrollTo(0, mNoteStatus.getBottom());
                    }
                });
            }
        });
        mStatusControlNotControled = szacView.findViewById(R.id.forestinfo_search_szac_control_status_not_controlled);
        mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusControlAll.setChecked(false);
                mStatusControlControled.setChecked(false);
                mStatusControlNotControled.setChecked(true);
                ((ViewGroup) mNoteStatus.getParent()).setVisibility(View.INVISIBLE);
            }
        });

        return szacView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Loads note statuses off the UI thread; the "without status" string is handed to the
        // task, which may include it among the entries passed to onLoaded. New entries are
        // appended to what the adapter already holds.
        noteStatusAsyncTask = new NoteStatusAsyncTask(new NotesDatabase(mForestInfoSearch.getApplicationContext()),
                getString(R.string.forestinfo_search_note_without_status),
                new NoteStatusAsyncTask.OnNoteStatusLoaded() {
                    @Override
                    public void onLoaded(List<String> list) {
                        mNoteStatusAdapter.addAll(list);
                        mNoteStatusAdapter.notifyDataSetChanged();
                        // The row is revealed only when the controlled button is checked, which
                        // also covers a restored state where that button was already selected
                        // before the list arrived.
                        if (mStatusControlControled.isChecked()) {
                            ((ViewGroup)mNoteStatus.getParent()).setVisibility(View.VISIBLE);
                            // If the user is already in the field, focus is moved to its parent
                            // and the dropdown is opened so the freshly loaded entries appear at
                            // once.
                            if (mNoteStatus.hasFocus()) {
                                mNoteStatus.clearFocus();
                                ((View) mNoteStatus.getParent()).requestFocus();
                                mNoteStatus.showDropDown();
                            }
                        }
                    }
                });
        noteStatusAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        // Watchers are attached here rather than in onCreateView; from now on every character
        // typed or cleared in lesn, year, operator or type starts a new GroupDataAsyncTask.
        mLesn.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                requestGroupData();
            }
        });

        mYear.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                requestGroupData();
            }
        });

        mYearOperator.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                requestGroupData();
            }
        });

        mType.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                requestGroupData();
            }
        });

        // Both lists load concurrently on the thread pool; requestYearData also refreshes the
        // group list when its results arrive.
        requestLesnData();
        requestYearData();

        // Text restored from saved state is already in the fields here, so a group query is
        // started at once when lesn or year hold a value.
        if (!mLesn.getText().toString().isEmpty() || !mYear.getText().toString().isEmpty()) {
            requestGroupData();
        }

        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar bar = mForestInfoSearch.getSupportActionBar();
        bar.setIcon(R.drawable.forestinfo_icon_szac);
        bar.setTitle(getString(R.string.forestinfo_szac_title));
    }

    @Override
    public void onDestroy() {
        // Only tasks kept in fields are cancelled; with cancel(true) AsyncTask runs onCancelled
        // instead of onPostExecute, so the cancelled tasks no longer touch views.
        if (groupAsyncTask != null) {
            groupAsyncTask.cancel(true);
        }
        if (noteStatusAsyncTask != null) {
            noteStatusAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Loads the distinct lesn values: the adress_forest column of FArodes rows whose arodes_typ_cd
     * is L-CTWO, ascending, each reduced by getLesn to its fourth dash-separated piece.
     */
    private void requestLesnData() {
        AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute() {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    Dao<FArodes, Integer> dao = mForestInfoSearch.getDataDb()
                            .getDao(FArodes.class);
                    List<String[]> result = dao.queryBuilder()
                            .selectColumns("adress_forest")
                            .orderBy("adress_forest", true).where()
                            .eq("arodes_typ_cd", "L-CTWO").queryRaw()
                            .getResults();
                    List<String[]> data = new ArrayList<String[]>();
                    for (String[] row : result) {
                        data.add(new String[] { getLesn(row[0]) });
                    }
                    return data;
                } catch (SQLException e) {
                    // The checked SQL error is rethrown unchecked, so the task fails instead of
                    // returning and onPostExecute is never reached.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                mForestInfoSearch.releaseProgressCircle(true);
                // An empty list clears and disables the field; clearing the text fires its
                // watcher, which starts a group query. Otherwise the field is enabled and non-null
                // values, which getLesn yields for short addresses, are skipped.
                if (result != null) {
                    if (result.isEmpty()) {
                        mLesn.setText("");
                        mLesn.setEnabled(false);
                    } else {
                        mLesn.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mLesnAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mLesn.hasFocus()) {
                        mLesn.clearFocus();
                        ((View) mLesn.getParent()).requestFocus();
                        mLesn.showDropDown();
                    }
                }
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestYearData() {
        AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute() {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    Dao<AcLok, Integer> dao = mForestInfoSearch.getDataDb()
                            .getDao(AcLok.class);
                    // selectRaw lets DISTINCT precede the column, giving one row per year with
                    // years sorted newest first; each row has a single column at index 0.
                    List<String[]> result = dao.queryBuilder()
                            .selectRaw("DISTINCT rok").orderBy("rok", false)
                            .queryRaw().getResults();
                    return result;
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if (result != null) {
                    if (result.isEmpty()) {
                        mYear.setText("");
                        mYear.setEnabled(false);
                    } else {
                        mYear.setEnabled(true);
                        for (String[] row : result) {
                            if (row[0] != null) {
                                mYearAdapter.add(row[0]);
                            }
                        }
                    }
                    if (mYear.hasFocus()) {
                        mYear.clearFocus();
                        ((View) mYear.getParent()).requestFocus();
                        mYear.showDropDown();
                    }
                }
                // Runs whether or not years were found, so the group list follows the year field's
                // final state.
                requestGroupData();
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Field text is read here on the UI thread and passed to the task, so its background work
     * never touches views. An operator not in the list becomes "" and drops the year condition;
     * the type label is turned into its code, e.g. "Masy" becomes "M", while unknown text becomes
     * "".
     */
    private void requestGroupData() {
        groupAsyncTask = new GroupDataAsyncTask(mLesn.getText().toString(), mYear.getText().toString(),
                 isListedOperator(mYearOperator.getText().toString()) ? mYearOperator.getText().toString() : "",
                 mSzacTypes.containsKey(mType.getText().toString()) ? mSzacTypes.get(mType.getText().toString()) : "");
        groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true when the text equals one entry of forestinfo_search_operators, compared with
     * TextUtils.equals; empty or free text returns false.
     */
    private boolean isListedOperator(String operator) {
        // The characters ≥ and ≤, which GroupDataAsyncTask maps to >= and <=, are taken too.
        if (operator.equals("\u2265") || operator.equals("\u2264")) return true;
        for (CharSequence item : mForestInfoSearch.getResources().getTextArray(R.array.forestinfo_search_operators)) {
            if (TextUtils.equals(item, operator)) return true;
        }
        return false;
    }

    /**
     * Builds and runs SELECT DISTINCT gr_czynn FROM ac_lok, adding one WHERE condition per
     * non-empty filter, and replaces the group dropdown with the result.
     */
    private class GroupDataAsyncTask extends AsyncTask<Void, Void, List<String[]>> {
        String forestry;
        String year;
        String yearOperator;
        String type;
        public GroupDataAsyncTask(String forestry, String year, String yearOperator, String type) {
            this.forestry = forestry;
            this.year = year;
            this.yearOperator = yearOperator;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {

                StringBuilder sql = new StringBuilder();
                List<String> args = new ArrayList<String>();

                sql.append("SELECT DISTINCT gr_czynn FROM ac_lok");

                // filter by forestry (2 digits of adres), szac type
                // and
                // year operator rok

                if (this.forestry.length() > 0 || (this.year.length() > 0 && this.yearOperator.length() > 0) || this.type.length() > 0) {
                    // WHERE is written only if at least one condition follows; the year condition
                    // needs both a year and an operator, so a year without an operator adds
                    // nothing.
                    sql.append(" WHERE ");

                    if (this.forestry.length() > 0) {
                        // SQLite substr is 1-based, so this compares characters 9 and 10 of adres;
                        // for adres "ABCDEFGH12XY" the compared value is "12".
                        sql.append("substr(adres,9,2) = ?");
                        args.add(this.forestry);
                    }

                    if (this.type.length() > 0 ) {
                        // AND is written only when an earlier condition is already in the clause,
                        // so the conditions are joined without a leading or doubled AND.
                        if (this.forestry.length() > 0) sql.append(" AND ");
                        sql.append("typ_szac = ?");
                        args.add(this.type);

                    }

                    if (this.year.length() > 0 && this.yearOperator.length() > 0) {
                        if (this.type.length() > 0 || this.forestry.length() > 0 ) sql.append(" AND ");
                        String operator;
                        operator = this.yearOperator;
                        // The ≥ and ≤ characters are turned into SQL operators; any other accepted
                        // operator is inserted as typed. The year itself is always bound as a
                        // parameter.
                        if (this.yearOperator.equals("\u2265")) operator = new String(">=");
                        if (this.yearOperator.equals("\u2264")) operator = new String("<=");
                        // With forestry "05", type "S", year "7" and operator "≥" the clause
                        // becomes substr(adres,9,2) = ? AND typ_szac = ? AND rok>=? with arguments
                        // 05, S, 7, in that order.
                        sql.append("rok").append(operator).append("?");
                        args.add(this.year);
                    }
                }

                Log.d(TAG, sql.toString());

                Dao<AcLok, Integer> dao = mForestInfoSearch.getDataDb().getDao(
                        AcLok.class);

                List<String[]> result = dao.queryRaw(sql.toString(), args.toArray(new String[0]))
                        .getResults();
                return result;
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> result) {
            mForestInfoSearch.releaseProgressCircle(true);
            // Cleared before refilling, so each finished query replaces the group entries; with
            // several queries running, the one that finishes last decides the list.
            mGroupAdapter.clear();
            if (result != null) {
                if (result.isEmpty()) {
                    // The group field has no text watcher, so clearing it here starts no further
                    // query.
                    mGroup.setText("");
                    mGroup.setEnabled(false);
                } else {
                    mGroup.setEnabled(true);
                    for (String[] row : result) {
                        if (row[0] != null) {
                            mGroupAdapter.add(row[0]);
                        }
                    }
                }
                if (mGroup.hasFocus()) {
                    mGroup.clearFocus();
                    ((View) mGroup.getParent()).requestFocus();
                    mGroup.showDropDown();
                }
            }
        }

    }

    /**
     * Returns the fourth '-' separated piece of the address, or null when it has fewer than four
     * pieces. For "a-b-c-d-e" it returns "d"; for "a-b-c" it returns null; "a--c-d" gives "d"
     * because empty pieces still count.
     */
    private String getLesn(String forestNumber) {
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');
        splitter.setString(forestNumber);
        if (splitter.hasNext()) {
            splitter.next();
            if (splitter.hasNext()) {
                splitter.next();
                if (splitter.hasNext()) {
                    splitter.next();
                    if (splitter.hasNext()) {
                        return splitter.next();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void requestSearchResult(Bundle savedArguments) {

        Intent intent = new Intent(getActivity(),
                ForestInfoSearchService.class);
        intent.setFlags(ForestInfoSearchService.SEARCH_SZAC);
        intent.putExtras((savedArguments != null) ? savedArguments
                : createSearchServiceBundle());

        ((ForestInfoSearchActivity) getActivity()).serviceStarted();

        ((ForestInfoSearchActivity) getActivity()).startService(intent);
        ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
    }

    @Override
    public Bundle createSearchServiceBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("dbPath",
                ((ForestInfoSearchActivity) getActivity()).getDbPath());
        bundle.putString("lesn", mLesn.getText().toString());
        bundle.putString("year", mYear.getText().toString());
        bundle.putString("type", mSzacTypes.get(mType.getText().toString()));
        bundle.putString("group", mGroup.getText().toString());
        bundle.putString("mYearOperator", mYearOperator.getText().toString());

        // The note status is stored only for the controlled choice, and only when non-empty,
        // matching when its row is visible.
        if (mStatusControlControled.isChecked()) {
            bundle.putString("controlStatus", "C");
            if (!mNoteStatus.getText().toString().isEmpty()) {
                bundle.putString("NOTE_STATUS", mNoteStatus.getText().toString());
            }
        }
        else if (mStatusControlNotControled.isChecked()) {
            bundle.putString("controlStatus", "N");
        }

        // The activity's current result option and last selection id travel with the query, so a
        // Bundle saved as a filter also carries them.
        bundle.putSerializable("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
        bundle.putSerializable("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
        return bundle;
    }

    @Override
    public void showFilters() {
        // The activity may be gone if the fragment is detached; in that case the dialog is not
        // opened.
        if (getActivity() != null)
            ((ForestInfoSearchActivity) getActivity()).showFiltersDialog(this, null);
    }

    @Override
    public void defaultFilterPicked(Integer filterNr) {

    }

    @Override
    public void savedFilterPicked(Bundle savedFilter) {
        if (getActivity() != null) {
            // Orientation is locked before the saved Bundle is passed straight to
            // requestSearchResult, which then skips reading the form.
            ScreenOrientationHelper.lockScreenOrientation(getActivity());
            requestSearchResult(savedFilter);
        }
    }

    @Override
    public boolean filtersAvailable() {
        // Always true, so the filters dialog is always offered for this form.
        return true;
    }

    @Override
    public String getSharedPreferencesName() {
        return "SZAC_SHARED_PREF";
    }
}
