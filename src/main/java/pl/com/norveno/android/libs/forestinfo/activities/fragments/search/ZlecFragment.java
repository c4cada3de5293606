/*
 * Builds a search form whose drop-down lists are filled from the forest database and, on request,
 * starts ForestInfoSearchService with the chosen criteria. It works in zlec mode or zest mode
 * (mIsZest), which switches the queried rn_zlc_* or rn_zest_* tables, the title, the icon and the
 * preference name. Each list is loaded by its own AsyncTask that queries on a pool thread and
 * fills an ArrayAdapter on the UI thread, holding the activity's progress circle meanwhile.
 * Loading cascades: the lesn result or a lesn text change reloads zlec, wyk and group, and the
 * group result or a group text change reloads activity and, in zest mode, zest. Queries joining
 * f_object_measures add an offset from prepareIntNumBaseValue to plan_pos, and list loading and
 * searching both stop with an alert when f_arodes holds more than one distinct five-character
 * address prefix.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FForestRange;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZestOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcPozOdb;
import pl.com.norveno.android.libs.forestinfo.utils.ActivityHelper;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Fragment for the zlec/zest search screen; the overridden search and filter callbacks near the
 * end are the SearchFragment and FilterFragment.Filters hooks through which
 * ForestInfoSearchActivity drives it. setZest must be called before the view is created, because
 * onCreateView decides from mIsZest whether the zest widgets are shown and whether mZestAdapter is
 * created at all.
 */
public class ZlecFragment extends Fragment implements SearchFragment, FilterFragment.Filters{

    public static final String ZLEC_NUMBER = "zlecNumber";
    public static final String ZEST_NUMBER = "zestNumber";
    /**
     * Instance-state key for mIsZest, written in onSaveInstanceState and read back in onCreateView
     * so a recreated fragment keeps its mode without setZest being called again.
     */
    public static final String IS_ZEST_KEY = "isZestKey";

    private ForestInfoSearchActivity mForestInfoSearch;

    private DatePicker mDateFrom;
    private DatePicker mDateTo;
    /**
     * Each of these fields holds only the most recently started task of its kind; every request
     * method overwrites it, and onDestroy cancels whatever task each field holds at that moment.
     */
    LesnData lesnAsyncTask;
    ZlecData zlecAsyncTask;
    WykData wykAsyncTask;
    GroupData groupAsyncTask;
    ActivityData activityAsyncTask;
    ZestData zestAsyncTask;
    private ClearableInstantAutoComplete mLesn;

    private ArrayAdapter<String> mLesnAdapter;
    private ClearableInstantAutoComplete mZlec;
    private ArrayAdapter<String> mZlecAdapter;
    private InstantAutoComplete mZlecOperator;

    private ClearableInstantAutoComplete mWyk;
    private ArrayAdapter<String> mWykAdapter;
    private ClearableInstantAutoComplete mGroup;
    private ArrayAdapter<String> mGroupAdapter;
    private ClearableInstantAutoComplete mActivity;
    private ArrayAdapter<String> mActivityAdapter;
    private InstantAutoComplete mZestOperator;
    private ClearableInstantAutoComplete mZest;
    private ArrayAdapter<String> mZestAdapter;

    private ClearableInstantAutoComplete mNoteStatus;
    private ArrayAdapter<String> mNoteStatusAdapter;
    private RadioButton mStatusControlAll;
    private RadioButton mStatusControlControled;
    private RadioButton mStatusControlNotControled;
    private ScrollView mScrollView;

    /**
     * Mode switch read by every loader, by onResume for the icon and title, by
     * getSharedPreferencesName and by createSearchServiceBundle; true selects the rn_zest_odb
     * tables and the extra zest field.
     */
    private boolean mIsZest = false;

    /**
     * Loads the note status choices from NotesDatabase; started in onViewStateRestored and
     * cancelled in onDestroy.
     */
    private NoteStatusAsyncTask noteStatusAsyncTask;

    public ZlecFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is built, so none of the widget fields get assigned
        // in that case.
        if (container == null) {
            return null;
        }

        // Restores the mode before any widget is set up, since the zest widgets below depend on
        // it.
        if (savedInstanceState != null) {
            mIsZest = savedInstanceState.getBoolean(IS_ZEST_KEY, false);
        }

        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();

        View view = inflater.inflate(R.layout.forestinfo_search_ord, container, false);
        // One operators adapter is shared by the zlec and zest operator fields; each is preset to
        // its first entry so SearchHelper.prepareCondition always gets an operator even if the
        // user never opens the list.
        ArrayAdapter<CharSequence> operatorsAdapter = ArrayAdapter.createFromResource(mForestInfoSearch,
                R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

        mDateFrom = view.findViewById(R.id.forestinfo_search_ord_date_from);
        mDateTo = view.findViewById(R.id.forestinfo_search_ord_date_to);

        mLesn = view.findViewById(R.id.forestinfo_search_ord_lesn);
        mLesnAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                new ArrayList<String>());
        mLesn.setAdapter(mLesnAdapter);

        mZlecOperator = view.findViewById(R.id.forestinfo_search_ord_zlec_operator);
        mZlecOperator.setAdapter(operatorsAdapter);
        mZlecOperator.setText(operatorsAdapter.getItem(0));

        mZlec = view.findViewById(R.id.forestinfo_search_ord_zlec);
        mZlecAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                new ArrayList<String>());
        mZlec.setAdapter(mZlecAdapter);

        mWyk = view.findViewById(R.id.forestinfo_search_ord_wyk);
        // The wyk list uses a multiline row with a text_view id because its entries join nazwa_1
        // and nazwa_2 into one string, which can be longer than the other list entries.
        mWykAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_multiline,
                R.id.text_view, new ArrayList<String>());
        mWyk.setAdapter(mWykAdapter);

        mGroup = view.findViewById(R.id.forestinfo_search_ord_group);
        mGroupAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                new ArrayList<String>());
        mGroup.setAdapter(mGroupAdapter);

        mActivity = view.findViewById(R.id.forestinfo_search_ord_activity);
        mActivityAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                new ArrayList<String>());
        mActivity.setAdapter(mActivityAdapter);

        TextView mZestLabel = view.findViewById(R.id.forestinfo_search_ord_zest_label);
        mZestOperator = view.findViewById(R.id.forestinfo_search_ord_zest_operator);
        mZestOperator.setAdapter(operatorsAdapter);
        mZestOperator.setText(operatorsAdapter.getItem(0));
        mZest = view.findViewById(R.id.forestinfo_search_ord_zest);
        // The zest adapter exists only in zest mode; ZestData, the only code that fills it, is
        // started only when mIsZest is true, so the hidden widgets in zlec mode never receive
        // data.
        if(mIsZest){
            mZestAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                    new ArrayList<String>());
            mZest.setAdapter(mZestAdapter);
        } else {
            mZestLabel.setVisibility(View.GONE);
            mZestOperator.setVisibility(View.GONE);
            mZest.setVisibility(View.GONE);
        }

        mScrollView = view.findViewById(R.id.scroll_view);
        //note status
        mNoteStatus = view.findViewById(R.id.forestinfo_search_note_status);
        mNoteStatusAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                new ArrayList<String>());
        mNoteStatus.setAdapter(mNoteStatusAdapter);

        mStatusControlAll = view.findViewById(R.id.forestinfo_search_ord_control_status_all);
        // The three control-status buttons are kept mutually exclusive by hand: each click checks
        // its own button and unchecks the other two. Only the "controlled" choice shows the row
        // holding the note status field; the other two make it INVISIBLE, so the layout keeps its
        // space.
        mStatusControlAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusControlAll.setChecked(true);
                mStatusControlControled.setChecked(false);
                mStatusControlNotControled.setChecked(false);
                ((ViewGroup)mNoteStatus.getParent()).setVisibility(View.INVISIBLE);
            }
        });
        mStatusControlControled = view.findViewById(R.id.forestinfo_search_ord_control_status_controlled);
        mStatusControlControled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusControlAll.setChecked(false);
                mStatusControlControled.setChecked(true);
                mStatusControlNotControled.setChecked(false);
                ((ViewGroup)mNoteStatus.getParent()).setVisibility(View.VISIBLE);
                //scroll

                mScrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posted to the scroll view so the scroll runs after the row has been made
                        // visible and laid out; read straight away, mNoteStatus.getBottom() could
                        // still reflect the hidden state.
                        mScrollView.smoothScrollTo(0, mNoteStatus.getBottom());
                    }
                });
            }
        });
        mStatusControlNotControled = view.findViewById(R.id.forestinfo_search_ord_control_status_not_controlled);
        mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusControlAll.setChecked(false);
                mStatusControlControled.setChecked(false);
                mStatusControlNotControled.setChecked(true);
                ((ViewGroup)mNoteStatus.getParent()).setVisibility(View.INVISIBLE);
            }
        });

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The note status list is loaded on every restore, before and independently of the address
        // check below, so it fills even when the other lists are refused.
        NotesDatabase notesDatabase = new NotesDatabase(mForestInfoSearch.getApplicationContext());
        noteStatusAsyncTask = new NoteStatusAsyncTask(notesDatabase, getString(R.string.forestinfo_search_note_without_status),
                new NoteStatusAsyncTask.OnNoteStatusLoaded() {
            @Override
            public void onLoaded(List<String> noteStatusList) {
                mNoteStatusAdapter.addAll(noteStatusList);
                mNoteStatusAdapter.notifyDataSetChanged();

                // The controlled button may already be checked from restored state, so the note
                // status row is shown again here once its entries arrive, and the drop-down
                // reopens if the field has focus.
                if(mStatusControlControled.isChecked()){
                    ((ViewGroup)mNoteStatus.getParent()).setVisibility(View.VISIBLE);
                    if(mNoteStatus.hasFocus())
                        mNoteStatus.showDropDown();
                }
            }
        });
        noteStatusAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Dao<FArodes, Integer> arOdesDao;
        try {
            arOdesDao =  mForestInfoSearch.getDataDb().getDao(FArodes.class);
            // Reads each distinct first five characters of adress_forest. With more than one
            // prefix the screen only shows an alert: no text listeners are added and no list
            // loading starts. One prefix (or none) lets loading go ahead.
            GenericRawResults<String[]> subArodesAddress = arOdesDao.queryRaw("SELECT DISTINCT SUBSTR(adress_forest,1,5) FROM f_arodes;");
            List<String[]> subArodesAddressList = subArodesAddress.getResults();
            // The alert text differs by mode but the outcome is the same in both: the form stays
            // empty.
            if (subArodesAddressList.size() > 1){
                if(mIsZest)
                    ActivityHelper.showAlert(getActivity(), getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_available_for_compilation).toString());
                else
                    ActivityHelper.showAlert(getActivity(), getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_available_for_order).toString());
            }
            else{
                //add events lesn
                mLesn.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Any edit of the lesn text, typed or set by LesnData, reloads the three
                        // lists that are filtered by forest_range_cd.
                        requestZlecData();
                        requestWykData();
                        requestGroupData();
                    }
                });

                mGroup.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Group text feeds the measure_cd filter of ActivityData and ZestData, so
                        // those two lists reload on each change; ZestData is requested only in
                        // zest mode because only then does mZestAdapter exist.
                        requestActivityData();
                        if(mIsZest)
                            requestZestData();
                    }
                });

                // Starts the cascade: LesnData's onPostExecute itself requests zlec, wyk and
                // group, and GroupData's result requests activity and zest.
                requestLesnData();//startSearch
                // Text restored into lesn or group is already present here, so the dependent lists
                // are also requested straight away without waiting for the lesn result.
                if (mLesn.getText().length() > 0) {
                    requestZlecData();
                    requestWykData();
                    requestGroupData();
                }
                if (mGroup.getText().length() > 0) {
                    requestActivityData();
                    if (mIsZest)
                        requestZestData();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IS_ZEST_KEY, mIsZest);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onResume() {
        super.onResume();
        ActionBar supportBar = mForestInfoSearch.getSupportActionBar();
        supportBar.setIcon(mIsZest ? R.drawable.forestinfo_icon_zest : R.drawable.forestinfo_icon_zlec);
        supportBar.setTitle(getString(mIsZest ? R.string.forestinfo_ord_zest_title : R.string.forestinfo_ord_zlec_title));
    }

    public void setZest(boolean isZest) {
        mIsZest = isZest;
    }

    /**
     * The task reference is kept so onDestroy can cancel it.
     */
    private void requestLesnData(){
        lesnAsyncTask = new LesnData();
        lesnAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // Each field is null until its first request, hence the null checks; cancel(true) also
        // asks the running pool thread to stop.
        if (lesnAsyncTask != null)
            lesnAsyncTask.cancel(true);
        if (zlecAsyncTask != null)
            zlecAsyncTask.cancel(true);
        if (wykAsyncTask !=null)
            wykAsyncTask.cancel(true);
        if (groupAsyncTask !=null)
            groupAsyncTask.cancel(true);
        if (activityAsyncTask !=null)
            activityAsyncTask.cancel(true);
        if (zestAsyncTask !=null)
            zestAsyncTask.cancel(true);

        if(noteStatusAsyncTask  != null)
            noteStatusAsyncTask.cancel(true);

        super.onDestroy();
    }

    /**
     * Loads the forest range codes for the lesn field and, once done, triggers the zlec, wyk and
     * group loaders.
     */
    private class LesnData extends AsyncTask<Void, Void, List<String[]>> {

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                QueryBuilder<FForestRange,Integer> lesnQueryBuilder = mForestInfoSearch.getDataDb().<Dao<FForestRange, Integer>, FForestRange>getDao(FForestRange.class).queryBuilder();
                // Selects forest_range_cd grouped by name and code, so one row comes back per
                // distinct name/code pair, sorted by code ascending.
                lesnQueryBuilder.selectColumns("forest_range_cd").orderBy("forest_range_cd", true)
                        .groupBy("forest_range_name")
                        .groupBy("forest_range_cd");
                Log.d(getClass().getName(), lesnQueryBuilder.prepareStatementString());

                // OrmLite's raw results give each row as a String[] in select order, so index 0
                // here is forest_range_cd.
                return lesnQueryBuilder.queryRaw().getResults();
            } catch (SQLException e) {
               // Query errors are rethrown unchecked from the pool thread, so a failure never
               // reaches onPostExecute.
               throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> lesnList) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (lesnList != null) {
                // No ranges: the field is cleared and locked, which leaves every later lesn filter
                // empty and therefore unapplied.
                if (lesnList.isEmpty()) {
                    mLesn.setEnabled(false);
                    mLesn.setText("");
                } else if(lesnList.size() == 1){
                    mLesn.setEnabled(false);
                    mLesn.setText(lesnList.get(0)[0]);
                }else {
                    mLesn.setEnabled(true);
                    for (String[] str : lesnList) {
                        if (str[0] != null)
                            mLesnAdapter.add(str[0]);
                    }
                }
                // If the user is in the field, focus moves to its parent and the drop-down is
                // opened again so it shows the new entries; the same pattern follows every loader
                // below.
                if (mLesn.hasFocus()) {
                    mLesn.clearFocus();
                    ((View) mLesn.getParent()).requestFocus();
                    mLesn.showDropDown();
                }
            }

            // Runs whatever the result, even when lesnList is null, so the dependent lists always
            // load once lesn has settled. Setting the text above also fires the lesn TextWatcher,
            // which requests the same three lists.
            requestZlecData();
            requestWykData();
            requestGroupData();
        }
    }

    /**
     * Loads the zlec numbers for the current lesn value; the lesn string is captured when the task
     * is built, so later edits start a new task rather than change this one.
     */
    private class ZlecData extends AsyncTask<Void, Void, List<String[]>> {

        String lesn;

        public ZlecData(String lesn) {
            this.lesn = lesn;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                // Computed on the pool thread before the query; an IllegalStateException from it
                // is not caught by the SQLException handler below.
                Long numBaseValue = prepareIntNumBaseValue();

                if(mIsZest){
                    // Zest mode lists rn_zest_odb.nr_zlc for positions whose offset plan_pos
                    // matches an f_object_measures row, tied to a WYDZIEL f_arodes row that is
                    // also referenced by the matching rn_zlc_poz_odb row. With a base of
                    // 12340000000000 and plan_pos 57, the join looks for
                    // f_object_measures.plan_pos 12340000000057.
                    String query = "SELECT rn_zest_odb.nr_zlc FROM rn_zest_odb " +
                            "INNER JOIN rn_zest_poz_odb " +
                            "ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst " +
                            "INNER JOIN f_object_measures " +
                            "ON (" + numBaseValue + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos " +
                            "INNER JOIN rn_zlc_poz_odb " +
                            "ON rn_zest_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc " +
                            "INNER JOIN f_arodes " +
                            "ON f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num " +
                            "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";

                    // The range filter is appended only for a non-empty lesn; an empty field lists
                    // rows of every range.
                    if(!StringUtils.isNullOrEmpty(lesn))
                        query += " AND rn_zest_odb.forest_range_cd=\"" + lesn + "\"";
                    // Grouping is by nr_zst but the selected value is nr_zlc, so one row comes
                    // back per zest entry and an nr_zlc shared by two of them appears twice, in
                    // nr_zlc order.
                    query += " GROUP BY rn_zest_odb.nr_zst " +
                            "ORDER BY rn_zest_odb.nr_zlc";

                    return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(query).getResults();
                } else {
                    // Zlec mode follows the same join chain from rn_zlc_odb through its own
                    // positions, without the rn_zest tables.
                    String query = "SELECT rn_zlc_odb.nr_zlc " +
                            "FROM rn_zlc_odb " +
                            "INNER JOIN rn_zlc_poz_odb " +
                            "ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc " +
                            "INNER JOIN f_object_measures " +
                            "ON (" + numBaseValue + "+rn_zlc_poz_odb.plan_pos)=f_object_measures.plan_pos " +
                            "INNER JOIN f_arodes " +
                            "ON f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num " +
                            "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";

                    if(!StringUtils.isNullOrEmpty(lesn))
                        query += " AND rn_zlc_odb.forest_range_cd=\"" + lesn + "\"";
                    // Grouping by nr_zlc gives one row per zlec number.
                    query += " GROUP BY rn_zlc_odb.nr_zlc";

                    return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(query).getResults();
                }
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> zlecList) {
            mForestInfoSearch.releaseProgressCircle(false);
            // Cleared first so each reload replaces the previous entries rather than appending to
            // them.
            mZlecAdapter.clear();
            if (zlecList != null) {
                // An empty result clears and disables the field, so a value left over from another
                // range is not sent with the search.
                if (zlecList.isEmpty()) {
                    mZlec.setText("");
                    mZlec.setEnabled(false);
                } else {
                    mZlec.setEnabled(true);
                    for (String[] str : zlecList) {
                        if (str[0] != null)
                            mZlecAdapter.add(str[0]);
                    }
                }
                if (mZlec.hasFocus()) {
                    mZlec.clearFocus();
                    ((View) mZlec.getParent()).requestFocus();
                    mZlec.showDropDown();
                }
            }

        }
    }

    /**
     * Loads the wyk names (nazwa_1 and nazwa_2) for the current lesn value, in the table set
     * chosen by mIsZest.
     */
    private class WykData extends AsyncTask<Void, Void, List<String[]>> {

        String lesn;

        public WykData(String lesn) {
            this.lesn = lesn;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Long numBaseValue = prepareIntNumBaseValue();

                if(mIsZest){
                    // Unlike ZlecData, this join reaches f_arodes only through f_object_measures,
                    // with no rn_zlc_poz_odb condition; grouping on both name columns yields one
                    // row per distinct pair.
                    String query = "SELECT rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2 FROM rn_zest_odb " +
                            "INNER JOIN rn_zest_poz_odb " +
                            "ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst " +
                            "INNER JOIN f_object_measures " +
                            "ON (" + numBaseValue + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos " +
                            "INNER JOIN f_arodes " +
                            "ON f_arodes.arodes_int_num=f_object_measures.object_ref " +
                            "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";

                    if(!StringUtils.isNullOrEmpty(lesn))
                        query += " AND rn_zest_odb.forest_range_cd=\"" + lesn + "\"";
                    query += " GROUP BY rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2";
                    return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(query).getResults();
                } else {
                    // Zlec-mode counterpart, grouped on the same two name columns of rn_zlc_odb.
                    String query = "SELECT rn_zlc_odb.nazwa_1, rn_zlc_odb.nazwa_2 FROM rn_zlc_odb " +
                            "INNER JOIN rn_zlc_poz_odb " +
                            "ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc " +
                            "INNER JOIN f_object_measures " +
                            "ON (" + numBaseValue + "+rn_zlc_poz_odb.plan_pos)=f_object_measures.plan_pos " +
                            "INNER JOIN f_arodes " +
                            "ON f_arodes.arodes_int_num=f_object_measures.object_ref " +
                            "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";

                    if(!StringUtils.isNullOrEmpty(lesn))
                        query += " AND rn_zlc_odb.forest_range_cd=\"" + lesn + "\"";
                    query += " GROUP BY rn_zlc_odb.nazwa_1, rn_zlc_odb.nazwa_2";
                    return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(query).getResults();
                }
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> wykList) {
            mForestInfoSearch.releaseProgressCircle(false);
            mWykAdapter.clear();
            if (wykList != null) {
                if (wykList.isEmpty()) {
                    mWyk.setText("");
                    mWyk.setEnabled(false);
                } else {
                    mWyk.setEnabled(true);
                    for (String[] str : wykList) {
                        // Rows without nazwa_1 are skipped; nazwa_2 is appended after a space when
                        // present, so ("A", "B") shows as "A B" and ("A", null) as "A".
                        // createSearchServiceBundle sends this combined text as it stands.
                        if (str[0] != null)
                            mWykAdapter.add(str[0] + (str[1]!=null ? " " + str[1] : ""));
                    }
                }
                if (mWyk.hasFocus()) {
                    mWyk.clearFocus();
                    ((View) mWyk.getParent()).requestFocus();
                    mWyk.showDropDown();
                }
            }

        }
    }

    /**
     * Loads the measure_cd values shown in the group field; the result then triggers the activity
     * loader and, in zest mode, the zest loader.
     */
    private class GroupData extends AsyncTask<Void, Void, List<String[]>> {

        String lesn;

        public GroupData(String lesn) {
            this.lesn = lesn;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Long numBaseValue = prepareIntNumBaseValue();
                List<String[]> groupList = null;
                if(mIsZest){
                    // getCount() > 1 means LesnData found several ranges, so the query joins the
                    // header table to be able to filter on forest_range_cd.
                    if (mLesnAdapter.getCount() > 1) {
                        String query = "SELECT measure_cd FROM rn_zest_odb " +
                                "INNER JOIN rn_zest_poz_odb " +
                                "ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst " +
                                "INNER JOIN f_object_measures " +
                                "ON (" + numBaseValue + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos " +
                                "INNER JOIN f_arodes " +
                                "ON f_arodes.arodes_int_num=f_object_measures.object_ref " +
                                "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
                        if(!StringUtils.isNullOrEmpty(lesn))
                            query += " AND rn_zest_odb.forest_range_cd=\"" + lesn + "\"";
                        query += " GROUP BY measure_cd";
                        groupList = mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(query).getResults();
                    } else {
                        // With at most one range no range filter is needed, so the query starts
                        // from rn_zest_poz_odb and omits the rn_zest_odb join.
                        String query = "SELECT measure_cd FROM rn_zest_poz_odb " +
                                "INNER JOIN f_object_measures " +
                                "ON (" + numBaseValue + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos " +
                                "INNER JOIN f_arodes " +
                                "ON f_arodes.arodes_int_num=f_object_measures.object_ref " +
                                "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL'  GROUP BY measure_cd";
                        groupList = mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(query).getResults();
                    }

                }else {
                    // Zlec mode with several ranges joins f_arodes directly through
                    // rn_zlc_poz_odb.arodes_int_num, not through f_object_measures, so the
                    // plan_pos offset plays no part here.
                    if (mLesnAdapter.getCount() > 1) {
                        String query = "SELECT measure_cd FROM rn_zlc_odb " +
                                "INNER JOIN rn_zlc_poz_odb " +
                                "ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc " +
                                "INNER JOIN f_arodes " +
                                "ON f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num " +
                                "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
                        if(!StringUtils.isNullOrEmpty(lesn))
                            query += " AND rn_zlc_odb.forest_range_cd=\"" + lesn + "\"";
                        query += " GROUP BY measure_cd";
                        groupList = mForestInfoSearch.getDataDb().getDao(RnZlcOdb.class).queryRaw(query).getResults();
                    } else {
                        // With at most one range, distinct measure_cd values are taken straight
                        // from rn_zlc_poz_odb through OrmLite's QueryBuilder, without the f_arodes
                        // join or the WYDZIEL condition of the branch above.
                        QueryBuilder<RnZlcPozOdb, Integer> groupQueryBuilder = mForestInfoSearch.getDataDb().<Dao<RnZlcPozOdb, Integer>, RnZlcPozOdb>getDao(RnZlcPozOdb.class).queryBuilder();
                        groupList = groupQueryBuilder.selectColumns("measure_cd")
                                .groupBy("measure_cd").queryRaw().getResults();
                    }
                }
                return groupList;
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> groupList) {
            mForestInfoSearch.releaseProgressCircle(false);
            mGroupAdapter.clear();
            if (groupList != null) {
                if (groupList.isEmpty()) {
                    mGroup.setText("");
                    mGroup.setEnabled(false);
                } else {
                    mGroup.setEnabled(true);
                    for (String[] str : groupList) {
                        if (str[0] != null)
                            mGroupAdapter.add(str[0]);
                    }
                }
                if (mGroup.hasFocus()) {
                    mGroup.clearFocus();
                    ((View) mGroup.getParent()).requestFocus();
                    mGroup.showDropDown();
                }
            }

            // Runs after the group list is rebuilt, so the activity and zest lists follow the
            // group text as it stands now.
            requestActivityData();
            if (mIsZest)
                requestZestData();
        }
    }

    /**
     * Loads activity_cd values, narrowed by range (only when several ranges exist) and by the
     * measure_cd typed in the group field.
     */
    private class ActivityData extends AsyncTask<Void, Void, List<String[]>> {

        String lesn;
        String measureCd;

        public ActivityData(String lesn, String measureCd) {
            this.lesn = lesn;
            this.measureCd = measureCd;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                List<String[]> activityList = null;

                if(mIsZest){
                    Long numBaseValue = prepareIntNumBaseValue();
                    String query = "SELECT activity_cd FROM rn_zest_odb " +
                            "INNER JOIN rn_zest_poz_odb " +
                            "ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst " +
                            "INNER JOIN f_object_measures " +
                            "ON (" + numBaseValue + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos " +
                            "INNER JOIN f_arodes " +
                            "ON f_arodes.arodes_int_num=f_object_measures.object_ref " +
                            "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";

                    // With a single range the lesn field holds that range's code but the adapter
                    // count is 0, so no range condition is added and every row of that one range
                    // is kept.
                    if (mLesnAdapter.getCount() > 1) {
                        if(!StringUtils.isNullOrEmpty(lesn))
                            query += " AND rn_zest_odb.forest_range_cd=\"" + lesn + "\"";
                    }

                    // measureCd comes from requestActivityData and is never null there, so only
                    // its length decides; an empty group field lists activities of every measure.
                    if (measureCd.length() > 0)
                        query += " AND f_object_measures.measure_cd=\"" + measureCd + "\"";

                    query += " GROUP BY activity_cd";
                    activityList = mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(query).getResults();
                }else {
                    String query = "SELECT activity_cd FROM rn_zlc_odb " +
                            "INNER JOIN rn_zlc_poz_odb " +
                            "ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc " +
                            "INNER JOIN f_arodes " +
                            "ON f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num " +
                            "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";


                    // When several ranges exist and lesn is set, the query is rebuilt whole with
                    // the range condition at its end; the result is the same as appending that
                    // condition to the base query above.
                    if (mLesnAdapter.getCount() > 1) {
                        if(!StringUtils.isNullOrEmpty(lesn))
                            query = "SELECT activity_cd FROM rn_zlc_odb " +
                                "INNER JOIN rn_zlc_poz_odb " +
                                "ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc " +
                                "INNER JOIN f_arodes " +
                                "ON f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num " +
                                "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' " +
                                " AND rn_zlc_odb.forest_range_cd=\"" + lesn + "\"";
                    }

                    // measure_cd is unqualified here; it resolves against the joined rn_zlc_odb,
                    // rn_zlc_poz_odb and f_arodes tables.
                    if (measureCd.length() > 0) {
                        query += " AND measure_cd=\"" + measureCd + "\"";
                    }

                    query += " GROUP BY activity_cd";

                    activityList = mForestInfoSearch.getDataDb().getDao(RnZlcOdb.class).queryRaw(query).getResults();
                }
                return activityList;
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> activityList) {
            mForestInfoSearch.releaseProgressCircle(false);
            mActivityAdapter.clear();
            if (activityList != null) {
                if (activityList.isEmpty()) {
                    mActivity.setText("");
                    mActivity.setEnabled(false);
                } else {
                    mActivity.setEnabled(true);
                    for (String[] str : activityList) {
                        if (str[0] != null)
                            mActivityAdapter.add(str[0]);
                    }
                }

                if (mActivity.hasFocus()) {
                    mActivity.clearFocus();
                    ((View) mActivity.getParent()).requestFocus();
                    mActivity.showDropDown();
                }
            }

        }
    }

    // Offset derived from the forest address, added to plan_pos when joining f_object_measures
    private Long prepareIntNumBaseValue() throws SQLException {
        // Groups f_arodes by characters 1–2 and 4–5 of adress_forest and turns each group into
        // ((first pair × 100) + second pair) × 10000000000. For example "12" and "34" give (1200 +
        // 34) × 10000000000 = 12340000000000. Ordering by COUNT(1) DESC puts the most frequent
        // group first.
        List<String[]> results = mForestInfoSearch.getDataDb().getDao(FArodes.class)
                .queryRaw("SELECT 10000000000 * ((SUBSTR(adress_forest, 1, 2)*100) + SUBSTR(adress_forest, 4, 2)) AS int_num_base FROM f_arodes GROUP BY SUBSTR(adress_forest, 1, 2), SUBSTR(adress_forest, 4, 2) ORDER BY COUNT(1) DESC;")
                .getResults();
        // Several groups have no single base, so the method refuses. The five-character prefix
        // check in onViewStateRestored and requestSearchResult covers these same positions, so it
        // lets loading run only when at most one group can exist.
        if (results.size() > 1) {
            throw new IllegalStateException("More than one result of INT_NUM base selection.");
        }
        if (results.size() == 1) {
            // SQLite returns the product as text in the String[] row, hence the parse back into a
            // Long.
            return Long.valueOf(results.get(0)[0]);
        }
        // An empty f_arodes yields a base of 1, so the joins compare against 1 + plan_pos.
        return 1L;
    }

    /**
     * Double quotes are removed because the loaders place lesn inside a double-quoted SQL literal;
     * ab"c is passed on as abc.
     */
    private void requestZlecData() {
        zlecAsyncTask = new ZlecData(mLesn.getText().toString().replace("\"", ""));
        zlecAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestWykData(){
        wykAsyncTask = new WykData(mLesn.getText().toString().replace("\"", ""));
        wykAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestGroupData(){
        groupAsyncTask = new GroupData(mLesn.getText().toString().replace("\"", ""));
        groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both the range and the group text are read on the UI thread here and handed to the task,
     * since the task's pool thread should not read the widgets.
     */
    private void requestActivityData(){
        String lesn = mLesn.getText().toString().replace("\"", "");
        String group = mGroup.getText().toString().replace("\"", "");

        activityAsyncTask = new ActivityData(lesn, group);
        activityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only called in zest mode, where mZestAdapter has been created for ZestData to fill.
     */
    private void requestZestData(){
        String lesn = mLesn.getText().toString().replace("\"", "");
        String group = mGroup.getText().toString().replace("\"", "");

        zestAsyncTask = new ZestData(lesn, group);
        zestAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the distinct nr_zst values for the zest field, narrowed like ActivityData by range and
     * measure_cd.
     */
    private class ZestData extends AsyncTask<Void, Void, List<String[]>> {

        String lesn;
        String measureCd;

        public ZestData(String lesn, String measureCd) {
            this.lesn = lesn;
            this.measureCd = measureCd;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                List<String[]> zestList = null;
                Long numBaseValue = prepareIntNumBaseValue();
                // Same join chain as the zest branch of ZlecData, but selecting distinct nr_zst
                // instead of grouping by it.
                String query = "SELECT DISTINCT rn_zest_odb.nr_zst FROM rn_zest_odb " +
                        "INNER JOIN rn_zest_poz_odb " +
                        "ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst " +
                        "INNER JOIN f_object_measures " +
                        "ON (" + numBaseValue + "+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos " +
                        "INNER JOIN rn_zlc_poz_odb " +
                        "ON rn_zest_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc " +
                        "INNER JOIN f_arodes " +
                        "ON f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num " +
                        "WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";

                // The range condition applies only when LesnData found several ranges and lesn is
                // non-empty; otherwise all ranges stay in.
                if (mLesnAdapter.getCount() > 1) {
                    if(!StringUtils.isNullOrEmpty(lesn))
                        query += " AND rn_zest_odb.forest_range_cd=\"" + lesn + "\"";
                }

                // The group text narrows the list to zest entries whose matched f_object_measures
                // row has that measure_cd.
                if (measureCd.length() > 0)
                    query += " AND f_object_measures.measure_cd=\"" + measureCd + "\"";

                // Sorted by nr_zst so the drop-down lists the numbers in order.
                query += " ORDER BY rn_zest_odb.nr_zst";
                zestList = mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(query).getResults();
                return zestList;
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> zestList) {
            mForestInfoSearch.releaseProgressCircle(false);
            // Cleared before refilling, as in the other loaders, so a reload replaces the previous
            // entries.
            mZestAdapter.clear();
            if (zestList != null) {
                if (zestList.isEmpty()) {
                    mZest.setText("");
                    mZest.setEnabled(false);
                } else {
                    mZest.setEnabled(true);
                    for (String[] str : zestList) {
                        if (str[0] != null)
                            mZestAdapter.add(str[0]);
                    }
                }

                if (mZest.hasFocus()) {
                    mZest.clearFocus();
                    ((View) mZest.getParent()).requestFocus();
                    mZest.showDropDown();
                }
            }

        }
    }


    /**
     * Starts the search service, either with a saved filter bundle or, when bundle is null, with
     * one built from the current form. The same address-prefix check as in onViewStateRestored
     * runs first, so a database with several prefixes only gets the alert.
     */
    @Override
    public void requestSearchResult(Bundle bundle) {
        Dao<FArodes, Integer> arOdesDao;

        try {
            arOdesDao =  mForestInfoSearch.getDataDb().getDao(FArodes.class);
            GenericRawResults<String[]> subArodesAddress = arOdesDao.queryRaw("SELECT DISTINCT SUBSTR(adress_forest,1,5) FROM f_arodes;");
            List<String[]> subArodesAddressList = subArodesAddress.getResults();
            // An SQLException from the check is only printed, and no search starts.
            if (subArodesAddressList.size() > 1){
                if(mIsZest)
                    ActivityHelper.showAlert(getActivity(), getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_available_for_compilation).toString());
                else
                    ActivityHelper.showAlert(getActivity(), getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_available_for_order).toString());
            }
            else {
                Intent interactIntent = new Intent(getActivity(), ForestInfoSearchService.class);
                // The search kind travels in the intent flags as
                // ForestInfoSearchService.SEARCH_ZLEC, in zest mode as well; the mode itself goes
                // in the bundle under "mIsZest".
                interactIntent.setFlags(ForestInfoSearchService.SEARCH_ZLEC);

                // A saved filter bundle is used as it was stored and replaces the current form
                // values entirely.
                interactIntent.putExtras(bundle != null ? bundle : createSearchServiceBundle());

                ((ForestInfoSearchActivity) getActivity()).serviceStarted();
                ((ForestInfoSearchActivity) getActivity()).startService(interactIntent);
                ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps saved filters of the two modes apart, so a zest filter is never offered on the zlec
     * screen or the other way round.
     */
    @Override
    public String getSharedPreferencesName() {
        return mIsZest ? "ZEST_SHARED_PREF" : "ZLEC_SHARED_PREF";
    }

    /**
     * Collects every form value into the bundle read by ForestInfoSearchService. lesn loses its
     * double quotes as in the loaders, and zlec and zest are combined with their operator fields
     * by SearchHelper.prepareCondition.
     */
    @Override
    public Bundle createSearchServiceBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("dbPath",((ForestInfoSearchActivity)getActivity()).getDbPath());
        bundle.putString("dateFrom", mDateFrom.getText().toString());
        bundle.putString("dateTo", mDateTo.getText().toString());
        bundle.putString("lesn", mLesn.getText().toString().replace("\"", ""));
        bundle.putString("zlec", SearchHelper.prepareCondition(mZlec, mZlecOperator));
        bundle.putString("wyk", mWyk.getText().toString());
        bundle.putString("group", SearchHelper.prepareCondition(mGroup));
        bundle.putString("activity", SearchHelper.prepareCondition(mActivity));
        bundle.putString("zest", SearchHelper.prepareCondition(mZest, mZestOperator));
        // The lesn adapter count goes along so the service can tell several ranges (count above 1)
        // from one or none, as the loaders do.
        bundle.putInt("mLesnAdapterCount", mLesnAdapter.getCount());
        bundle.putBoolean("mIsZest", mIsZest);

        // "C" is sent for controlled and "N" for not controlled; with "all" checked no
        // controlStatus key is written. NOTE_STATUS is added only in the controlled case and only
        // when the field is not empty.
        if(mStatusControlControled.isChecked()){
            bundle.putString("controlStatus", "C");
            if(!mNoteStatus.getText().toString().isEmpty()){
                bundle.putString("NOTE_STATUS", mNoteStatus.getText().toString());
            }
        } else if(mStatusControlNotControled.isChecked()){
            bundle.putString("controlStatus", "N");
        }

        // The activity's result option and last selection id are copied in as well, so a bundle
        // saved as a filter also carries them.
        bundle.putSerializable("forest_info_search_result",((ForestInfoSearchActivity)getActivity()).getSearchResultOption());
        bundle.putSerializable("key_last_selection_id",((ForestInfoSearchActivity)getActivity()).getLastSelectionId());

        return bundle;
    }

    /**
     * Opens the activity's filter dialog with this fragment as the callback, and only while the
     * fragment is attached.
     */
    @Override
    public void showFilters() {
        if(getActivity() != null)
            ((ForestInfoSearchActivity)getActivity()).showFiltersDialog(this, null);
    }

    @Override
    public void savedFilterPicked(Bundle bundle) {
        if(getActivity() != null){
            // Orientation is locked before the search starts, so no rotation recreates the
            // activity while the service is working.
            ScreenOrientationHelper.lockScreenOrientation(getActivity());
            requestSearchResult(bundle);
        }
    }

    /**
     * Has no effect in this fragment; picking a default filter starts nothing.
     */
    @Override
    public void defaultFilterPicked(Integer searchOption) {}

    /**
     * Always true, so the filter action stays available in both modes.
     */
    @Override
    public boolean filtersAvailable() {
        return true;
    }
}
