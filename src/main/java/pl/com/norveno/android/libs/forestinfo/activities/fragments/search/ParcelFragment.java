/*
 * Builds the parcel search form: five location code fields (county, district, municipality,
 * community, parcel number), where each choice narrows the suggestions for the next, plus area,
 * register and land-use criteria. Suggestions come from AsyncTasks that read distinct column
 * values from the host activity's database on a worker thread and fill the matching adapter on the
 * UI thread. Each task requests the activity's progress circle before it runs and releases it when
 * it finishes. Text watchers installed in onViewStateRestored empty the lower fields whenever a
 * higher one changes and start the next query, so onCreateView must have run first to assign the
 * fields. A search turns the field values into conditions in a Bundle for a search service, and a
 * saved filter Bundle reaches the same service path.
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
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcel;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcelLandUse;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * The two interfaces supply the search entry points and the filter callbacks implemented at the
 * end of the class.
 */
public class ParcelFragment extends Fragment implements SearchFragment, FilterFragment.Filters {
    private static final String TAG = ParcelFragment.class.getSimpleName();

    /**
     * Each flag is set to false around the programmatic clearing of its field and set back to true
     * straight after, inside the watchers below.
     */
    private boolean mTriggerDistrictChanged = true;
    private boolean mTriggerMunicipalityChanged = true;
    private boolean mTriggerCommunityChanged = true;
    private boolean mTriggerParcelChanged = true;

    /**
     * Location cascade widgets, each paired with an adapter that holds its suggestions; the
     * adapters start empty and only the query tasks add to them.
     */
    private InstantAutoComplete mCountyCd;
    private ArrayAdapter<String> mCountyAdapter;
    private InstantAutoComplete mDistrictCd;
    private ArrayAdapter<String> mDistrictAdapter;
    private InstantAutoComplete mMunicipalityCd;
    private ArrayAdapter<String> mMunicipalityAdapter;
    private InstantAutoComplete mCommunityCd;
    private ArrayAdapter<String> mCommunityAdapter;
    private InstantAutoComplete mParcelNr;
    private ArrayAdapter<String> mParcelAdapter;
    /**
     * Operator and unit pickers for the parcel area comparison; they start on the first entry of
     * their resource arrays.
     */
    private InstantAutoComplete mParcelAreaOperator;
    private EditText mParcelArea;
    private InstantAutoComplete mParcelAreaUnit;
    private EditText mDistCourtRegNr;
    private EditText mRegisterNr;

    /**
     * Land-use criteria do not depend on the location cascade; their suggestion lists are loaded
     * once, when the view is created.
     */
    private ClearableInstantAutoComplete mAreaUseCd;
    private ArrayAdapter<String> mAreaUseCdAdapter;
    private ClearableInstantAutoComplete mQualityCd;
    private ArrayAdapter<String> mQualityCdAdapter;
    private InstantAutoComplete mLandUseAreaOperator;
    private EditText mLandUseArea;
    private InstantAutoComplete mLandUseAreaUnit;



    /**
     * Set in onCreateView; the tasks, onResume and the search methods all call through it, so they
     * must not run before that.
     */
    private ForestInfoSearchActivity mForestInfoSearch;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built, the fields stay null and none of the tasks are
        // started.
        if (container == null) return null;
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
        
        View view = inflater.inflate(R.layout.forestinfo_search_parcel, container, false);
        // These two adapters are shared by the parcel-area and land-use-area pickers, so both
        // offer the same operators and units.
        ArrayAdapter<CharSequence> arrayAdapterOperators = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators,
                R.layout.forestinfo_dropdown_item_operators);
        ArrayAdapter<CharSequence> arrayAdapterUnits = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_area_units,
                R.layout.forestinfo_dropdown_item_units);

        mCountyCd = view.findViewById(R.id.forestinfo_search_parcel_county_cd);
        mCountyAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mCountyCd.setAdapter(mCountyAdapter);
        mDistrictCd = view.findViewById(R.id.forestinfo_search_parcel_district_cd);
        mDistrictAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mDistrictCd.setAdapter(mDistrictAdapter);
        mMunicipalityCd = view.findViewById(R.id.forestinfo_search_parcel_municipality_cd);
        mMunicipalityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mMunicipalityCd.setAdapter(mMunicipalityAdapter);
        mCommunityCd = view.findViewById(R.id.forestinfo_search_parcel_community_cd);
        mCommunityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mCommunityCd.setAdapter(mCommunityAdapter);
        mParcelNr = view.findViewById(R.id.forestinfo_search_parcel_parcel_nr);
        mParcelAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mParcelNr.setAdapter(mParcelAdapter);
        mParcelAreaOperator = view.findViewById(R.id.forestinfo_search_parcel_area_operator);
        mParcelAreaOperator.setAdapter(arrayAdapterOperators);
        // Writing the first item as text gives the field a default operator without the user
        // opening the drop-down.
        mParcelAreaOperator.setText(arrayAdapterOperators.getItem(0));
        mParcelArea = view.findViewById(R.id.forestinfo_search_parcel_area);
        mParcelAreaUnit = view.findViewById(R.id.forestinfo_search_parcel_area_unit);
        mParcelAreaUnit.setAdapter(arrayAdapterUnits);
        mParcelAreaUnit.setText(arrayAdapterUnits.getItem(0));
        mDistCourtRegNr = view.findViewById(R.id.forestinfo_search_parcel_dist_court_reg_nr);
        mRegisterNr = view.findViewById(R.id.forestinfo_search_parcel_register_nr);


        mAreaUseCd = view.findViewById(R.id.forestinfo_search_parcel_land_use_area_use_cd);
        mAreaUseCdAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mAreaUseCd.setAdapter(mAreaUseCdAdapter);
        // The land-use lists are requested at once because they need no other field, while the
        // location cascade waits for onViewStateRestored so restored text can drive its queries.
        requestAreaUseCdData();

        mQualityCd = view.findViewById(R.id.forestinfo_search_parcel_land_use_quality_cd);
        mQualityCdAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mQualityCd.setAdapter(mQualityCdAdapter);
        requestQualityCdData();

        mLandUseAreaOperator = view.findViewById(R.id.forestinfo_search_parcel_land_use_area_operator);
        mLandUseAreaOperator.setAdapter(arrayAdapterOperators);
        mLandUseAreaOperator.setText(arrayAdapterOperators.getItem(0));
        mLandUseArea = view.findViewById(R.id.forestinfo_search_parcel_land_use_area);
        mLandUseAreaUnit = view.findViewById(R.id.forestinfo_search_parcel_land_use_area_unit);
        mLandUseAreaUnit.setAdapter(arrayAdapterUnits);
        mLandUseAreaUnit.setText(arrayAdapterUnits.getItem(0));

        return view;
    }
    
    /**
     * The task is kept in a field so onDestroy can cancel it; a later call replaces the reference,
     * so only the latest task of each kind is cancelled.
     */
    private void requestCountyData() {
        countryAsyncTask = new CountyData();
        countryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Latest task of each query kind, read only by onDestroy.
     */
    CountyData countryAsyncTask;
    DistrictData districtAsyncTask;
    MunicipalityData municipalityAsyncTask;
    CommunityData communityAsyncTask;
    ParcelData parcelAsyncTask;
    AreaUseCdData areaAsyncTask;
    QualityCdData qualityAsyncTask;

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so no adapter or widget of a destroyed fragment is touched.
        if (countryAsyncTask != null) countryAsyncTask.cancel(true);
        if (districtAsyncTask != null) districtAsyncTask.cancel(true);
        if (municipalityAsyncTask != null) municipalityAsyncTask.cancel(true);
        if (communityAsyncTask != null) communityAsyncTask.cancel(true);
        if (parcelAsyncTask != null) parcelAsyncTask.cancel(true);
        if (areaAsyncTask != null) areaAsyncTask.cancel(true);
        if (qualityAsyncTask != null) qualityAsyncTask.cancel(true);
        super.onDestroy();
    }

    /**
     * First cascade stage: every distinct county code, with no filter.
     */
    private class CountyData extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the progress circle appears before the query;
            // onPostExecute releases it.
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                // queryRaw returns each row as a String array; only one column is selected, so
                // index 0 holds the code, and distinct() removes repeated codes.
                return mForestInfoSearch.getDataDb().getDao(FParcel.class).queryBuilder().distinct().
                        selectColumns("county_cd").queryRaw().getResults();
            } catch (SQLException e) {
                // The exception is thrown on the worker thread, so onPostExecute does not run for
                // this task.
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // With exactly one county, e.g. a database with a single county code, an empty
                // field is filled with it; a programmatic setText also reaches the county watcher,
                // which clears the lower fields and starts the district query, so single choices
                // chain downward.
                if (results.size() == 1) {
                    if (mCountyCd.getText().length() == 0) {
                        mCountyCd.setText(results.get(0)[0]);
                    }
                    // A null code is kept out of the adapter, though it may already have been
                    // written into the field above.
                    if (results.get(0)[0] != null)
                        mCountyAdapter.add(results.get(0)[0]);
                } else {
                    // Zero or several results land here: the field is enabled and every non-null
                    // code is offered, so with no results it is enabled with an empty list.
                    mCountyCd.setEnabled(true);
                    for (String[] cd : results) {
                        if (cd[0] != null)
                            mCountyAdapter.add(cd[0]);
                    }
                }
                // Only when the user is in this field does focus move to the parent view and the
                // drop-down open with the fresh suggestions.
                if (mCountyCd.hasFocus()) {
                    mCountyCd.clearFocus();
                    ((View)mCountyCd.getParent()).requestFocus();
                    mCountyCd.showDropDown();
                }
            }

        }
    }

    /**
     * Same pattern as the county request, for the second stage.
     */
    private void requestDistrictData() {
        districtAsyncTask = new DistrictData();
        districtAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Second stage: distinct district codes within the county currently typed in the county field.
     */
    private class DistrictData extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                // The county text is read when the worker runs, not when the task was created, so
                // it reflects the field at that moment.
                return mForestInfoSearch.getDataDb().getDao(FParcel.class).queryBuilder().distinct().
                        selectColumns("district_cd").
                        where().eq("county_cd", mCountyCd.getText().toString()).
                        queryRaw().getResults();

            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // Same one-result rule as the county stage: an empty district field is filled
                // automatically, which in turn starts the municipality query through its watcher.
                if (results.size() == 1) {
                    if (mDistrictCd.getText().length() == 0) {
                        mDistrictCd.setText(results.get(0)[0]);
                    }
                    if (results.get(0)[0] != null)
                        mDistrictAdapter.add(results.get(0)[0]);
                } else {
                    // Several or zero districts enable the field and offer each non-null code.
                    mDistrictCd.setEnabled(true);
                    for (String[] cd : results) {
                        if (cd[0] != null)
                            mDistrictAdapter.add(cd[0]);
                    }
                }
                // Opens the new suggestions only if the district field has focus.
                if (mDistrictCd.hasFocus()) {
                    mDistrictCd.clearFocus();
                    ((View)mDistrictCd.getParent()).requestFocus();
                    mDistrictCd.showDropDown();
                }
            }
        }
    }

    private void requestMunicipalityData() {
        municipalityAsyncTask = new MunicipalityData();
        municipalityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Third stage: distinct municipality codes matching both the county and district texts.
     */
    private class MunicipalityData extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                // All filter values are exact-equality matches on the typed text, so a partly
                // typed code yields no rows.
                return mForestInfoSearch.getDataDb().getDao(FParcel.class).queryBuilder().distinct().
                        selectColumns("municipality_cd").
                        where().eq("county_cd", mCountyCd.getText().toString()).
                        and().eq("district_cd", mDistrictCd.getText().toString()).
                        queryRaw().getResults();

            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // One municipality fills an empty field and so triggers the community query.
                if (results.size() == 1) {
                    if (mMunicipalityCd.getText().length() == 0) {
                        mMunicipalityCd.setText(results.get(0)[0]);
                    }
                    if (results.get(0)[0] != null)
                        mMunicipalityAdapter.add(results.get(0)[0]);
                } else {
                    mMunicipalityCd.setEnabled(true);
                    for (String[] cd : results) {
                        if (cd[0] != null)
                            mMunicipalityAdapter.add(cd[0]);
                    }
                }
                // Opens the refreshed drop-down only for the focused field.
                if (mMunicipalityCd.hasFocus()) {
                    mMunicipalityCd.clearFocus();
                    ((View)mMunicipalityCd.getParent()).requestFocus();
                    mMunicipalityCd.showDropDown();
                }
            }
        }
    }

    private void requestCommunityData() {
        communityAsyncTask = new CommunityData();
        communityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fourth stage: distinct community codes matching county, district and municipality.
     */
    private class CommunityData extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                return mForestInfoSearch.getDataDb().getDao(FParcel.class).queryBuilder().distinct().
                        selectColumns("community_cd").
                        where().eq("county_cd", mCountyCd.getText().toString()).
                        and().eq("district_cd", mDistrictCd.getText().toString()).
                        and().eq("municipality_cd", mMunicipalityCd.getText().toString()).
                        queryRaw().getResults();

            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // A single community fills an empty field, which starts the parcel-number query
                // through the community watcher.
                if (results.size() == 1) {
                    if (mCommunityCd.getText().length() == 0) {
                        mCommunityCd.setText(results.get(0)[0]);
                    }
                    if (results.get(0)[0] != null)
                        mCommunityAdapter.add(results.get(0)[0]);
                } else {
                    mCommunityCd.setEnabled(true);
                    for (String[] cd : results) {
                        if (cd[0] != null)
                            mCommunityAdapter.add(cd[0]);
                    }
                }
                // Shows the drop-down only if the community field has focus.
                if (mCommunityCd.hasFocus()) {
                    mCommunityCd.clearFocus();
                    ((View)mCommunityCd.getParent()).requestFocus();
                    mCommunityCd.showDropDown();
                }
            }
        }
    }

    private void requestParcelData() {
        parcelAsyncTask = new ParcelData();
        parcelAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Last stage: distinct parcel numbers matching all four higher codes; no watcher is placed on
     * the parcel field, so filling it starts nothing further.
     */
    private class ParcelData extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                // Four equality conditions joined by and(); an empty higher field matches only
                // rows whose code equals the empty string.
                return mForestInfoSearch.getDataDb().getDao(FParcel.class).queryBuilder().distinct().
                        selectColumns("parcel_nr").
                        where().eq("county_cd", mCountyCd.getText().toString()).
                        and().eq("district_cd", mDistrictCd.getText().toString()).
                        and().eq("municipality_cd", mMunicipalityCd.getText().toString()).
                        and().eq("community_cd", mCommunityCd.getText().toString()).
                        queryRaw().getResults();

            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // One parcel number fills an empty field; several are offered as suggestions.
                if (results.size() == 1) {
                    if (mParcelNr.getText().length() == 0) {
                        mParcelNr.setText(results.get(0)[0]);
                    }
                    if (results.get(0)[0] != null)
                        mParcelAdapter.add(results.get(0)[0]);
                } else {
                    mParcelNr.setEnabled(true);
                    for (String[] cd : results) {
                        if (cd[0] != null)
                            mParcelAdapter.add(cd[0]);
                    }
                }
                // Opens the parcel suggestions only when that field has focus.
                if (mParcelNr.hasFocus()) {
                    mParcelNr.clearFocus();
                    ((View)mParcelNr.getParent()).requestFocus();
                    mParcelNr.showDropDown();
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The view hierarchy has already restored its text when this runs, so adding the watchers
        // here keeps that restore from wiping the lower fields. Any change to the county, typed or
        // set in code, empties district, municipality, community and parcel and their suggestion
        // lists, top to bottom, then queries districts for the new county.
        mCountyCd.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the district field also reaches the district watcher, which clears and
                // queries the levels below it, so each lower level's query is started as well as
                // the district query.
                mTriggerDistrictChanged = false;
                mDistrictCd.setText("");
                mDistrictAdapter.clear();
                mTriggerDistrictChanged = true;
                mTriggerMunicipalityChanged = false;
                mMunicipalityCd.setText("");
                mMunicipalityAdapter.clear();
                mTriggerMunicipalityChanged = true;
                mTriggerCommunityChanged = false;
                mCommunityCd.setText("");
                mCommunityAdapter.clear();
                mTriggerCommunityChanged = true;
                mTriggerParcelChanged = false;
                mParcelNr.setText("");
                mParcelAdapter.clear();
                mTriggerParcelChanged = true;
                requestDistrictData();
            }
        });
        // A district change empties the three lower levels and queries municipalities; the county
        // field and its suggestions stay as they are.
        mDistrictCd.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mTriggerMunicipalityChanged = false;
                mMunicipalityCd.setText("");
                mMunicipalityAdapter.clear();
                mTriggerMunicipalityChanged = true;
                mTriggerCommunityChanged = false;
                mCommunityCd.setText("");
                mCommunityAdapter.clear();
                mTriggerCommunityChanged = true;
                mTriggerParcelChanged = false;
                mParcelNr.setText("");
                mParcelAdapter.clear();
                mTriggerParcelChanged = true;
                // The flag was set back to true just above, so the municipality query starts on
                // every district change.
                if (mTriggerMunicipalityChanged)
                    requestMunicipalityData();
            }
        });
        // A municipality change empties community and parcel, then queries communities.
        mMunicipalityCd.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mTriggerCommunityChanged = false;
                mCommunityCd.setText("");
                mCommunityAdapter.clear();
                mTriggerCommunityChanged = true;
                mTriggerParcelChanged = false;
                mParcelNr.setText("");
                mParcelAdapter.clear();
                mTriggerParcelChanged = true;
                if (mTriggerCommunityChanged)
                    requestCommunityData();
            }
        });
        // A community change empties only the parcel field and its list, then queries parcel
        // numbers.
        mCommunityCd.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mTriggerParcelChanged = false;
                mParcelNr.setText("");
                mParcelAdapter.clear();
                mTriggerParcelChanged = true;
                if (mTriggerParcelChanged)
                    requestParcelData();
            }
        });
        // The watchers are already in place, so a single-county result that auto-fills the field
        // chains downward. A lower list is loaded only when the field above it has restored text;
        // e.g. with county and district restored, districts and municipalities load while
        // communities and parcels wait.
        requestCountyData();
        if (mCountyCd.getText().length() > 0)
            requestDistrictData();
        if(mDistrictCd.getText().length() > 0)
            requestMunicipalityData();
        if(mMunicipalityCd.getText().length() > 0)
            requestCommunityData();
        if(mCommunityCd.getText().length() > 0 )
            requestParcelData();
        // The parent call comes after the requests; the fields' restored text was already in place
        // before this method began.
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Icon and title are set on every resume, so they come back after another screen has
        // changed them.
        ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_inventory);
        actionBar.setTitle(getString(R.string.forestinfo_inventory_parcel_title));
    }

    private void requestAreaUseCdData() {
        areaAsyncTask = new AreaUseCdData();
        areaAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Land-use purpose codes from FParcelLandUse; grouping by the column gives one row per code,
     * and the ordering sorts them ascending.
     */
    private class AreaUseCdData extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                return mForestInfoSearch.getDataDb().getDao(FParcelLandUse.class).queryBuilder().
                        selectColumns("area_use_cd").selectColumns("area_use_cd").orderBy("area_use_cd", true).groupBy("area_use_cd").queryRaw().getResults();

            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // Unlike the location stages, an empty table clears and disables this field, so no
                // purpose code can be entered.
                if (results.isEmpty()) {
                    mAreaUseCd.setText("");
                    mAreaUseCd.setEnabled(false);
                } else {
                    // Any non-empty result enables the field and offers each non-null code in
                    // query order.
                    mAreaUseCd.setEnabled(true);
                    for (String[] cd : results) {
                        if (cd[0] != null)
                            mAreaUseCdAdapter.add(cd[0]);
                    }
                }
                // Opens the suggestions only if this field has focus.
                if (mAreaUseCd.hasFocus()) {
                    mAreaUseCd.clearFocus();
                    ((View)mAreaUseCd.getParent()).requestFocus();
                    mAreaUseCd.showDropDown();
                }
            }
        }
    }


    private void requestQualityCdData() {
        qualityAsyncTask = new QualityCdData();
        qualityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Soil-quality codes, one row per code and sorted ascending, loaded once like the purpose
     * codes.
     */
    private class QualityCdData extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                return mForestInfoSearch.getDataDb().getDao(FParcelLandUse.class).queryBuilder().
                        selectColumns("soil_quality_cd").orderBy("soil_quality_cd", true).groupBy("soil_quality_cd").queryRaw().getResults();

            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> results) {
            mForestInfoSearch.releaseProgressCircle(false);
            if (results != null) {
                // No quality codes means the field is cleared and disabled; otherwise it is
                // enabled and filled.
                if (results.isEmpty()) {
                    mQualityCd.setText("");
                    mQualityCd.setEnabled(false);
                } else {
                    mQualityCd.setEnabled(true);
                    for (String[] cd : results) {
                        if (cd[0] != null)
                            mQualityCdAdapter.add(cd[0]);
                    }
                }
            }
            // This focus check sits outside the null-results test, so it runs even when no list
            // was returned.
            if (mQualityCd.hasFocus()) {
                mQualityCd.clearFocus();
                ((View)mQualityCd.getParent()).requestFocus();
                mQualityCd.showDropDown();
            }
        }
    }

    /**
     * A null bundle means the current form is read; a non-null bundle, such as a saved filter, is
     * sent unchanged, without reading the form.
     */
    @Override
    public void requestSearchResult(Bundle bundle) {
        Intent intent = new Intent(getActivity(), ForestInfoSearchService.class);
        if(bundle == null) {
            bundle = createSearchServiceBundle();
        }
        intent.putExtras(bundle);
        // The SEARCH_PARCEL value is added to the intent's flags alongside the extras.
        intent.addFlags(ForestInfoSearchService.SEARCH_PARCEL);
        ((ForestInfoSearchActivity) getActivity()).serviceStarted();
        ((ForestInfoSearchActivity) getActivity()).startService(intent);
        ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
        // The activity is told a service started, the service is started, then the progress dialog
        // is shown, in that order.
        Log.i(TAG, "Searching service started");
    }

    /**
     * Each text criterion is turned into a condition string by SearchHelper; area criteria join
     * the value with its operator and unit, so the parcel area and land-use area each become one
     * entry.
     */
    @Override
    public Bundle createSearchServiceBundle() {
        Bundle bundle = new Bundle();
        // The database path and the activity's result settings travel in the bundle, so the
        // service gets them from the intent, not from this fragment.
        bundle.putString("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
        bundle.putString("countyCd", SearchHelper.prepareCondition(mCountyCd));
        bundle.putString("districtCd", SearchHelper.prepareCondition(mDistrictCd));
        bundle.putString("municipalityCd", SearchHelper.prepareCondition(mMunicipalityCd));
        bundle.putString("communityCd", SearchHelper.prepareCondition(mCommunityCd));
        bundle.putString("parcelNr", SearchHelper.prepareCondition(mParcelNr));
        bundle.putString("parcelArea", SearchHelper.prepareCondition(mParcelArea, mParcelAreaOperator, mParcelAreaUnit));
        bundle.putString("distCourtRegNr", SearchHelper.prepareCondition(mDistCourtRegNr));
        bundle.putString("registerNr", SearchHelper.prepareCondition(mRegisterNr));

        bundle.putString("areaUseCd", SearchHelper.prepareCondition(mAreaUseCd));
        bundle.putString("qualityCd", SearchHelper.prepareCondition(mQualityCd));
        bundle.putString("landUseArea", SearchHelper.prepareCondition(mLandUseArea, mLandUseAreaOperator, mLandUseAreaUnit));

        // Result option and last selection id come from the activity and are stored as
        // Serializable values.
        bundle.putSerializable("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
        bundle.putSerializable("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
        return bundle;
    }

    @Override
    public void showFilters() {
        // getActivity() is null once the fragment is detached; the dialog is then skipped.
        if (getActivity() != null) {
            ((ForestInfoSearchActivity) getActivity()).showFiltersDialog(this, null);
        }
    }

    @Override
    public String getSharedPreferencesName() {
        // Fixed name handed to the filter machinery; keeping it unchanged keeps anything stored
        // under it reachable from this screen.
        return "PARCEL_SHARED_PREF";
    }


    @Override
    public boolean filtersAvailable() {
        // Filters are always offered for the parcel search.
        return true;
    }

    @Override
    public void defaultFilterPicked(Integer which) {
        // A default filter choice has no effect on this screen.
        return;
    }

    @Override
    public void savedFilterPicked(Bundle args) {
        // Skipped when detached; otherwise the screen orientation is locked before the saved
        // filter bundle is sent straight to the search service.
        if (getActivity() != null) {
            ScreenOrientationHelper.lockScreenOrientation(getActivity());
            requestSearchResult(args);
        }
    }
}
