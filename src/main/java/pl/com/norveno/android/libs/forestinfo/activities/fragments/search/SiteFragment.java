/*
 * Builds a search form of seven autocomplete fields for forest site attributes and keeps the
 * parent fragment's search conditions in step with them. onCreateView gives each field an empty
 * string adapter and a TextWatcher that passes SearchHelper.prepareCondition(field) to the
 * matching parent setter, then starts that field's loader. Each loader is an AsyncTask on the
 * shared thread pool: it shows the host activity's progress indicator, reads distinct codes from
 * the activity's database off the main thread, then fills or disables its field. Six loaders read
 * FSubarea columns, and the Nature 2000 loader reads FArodProtSite. The activity and parent are
 * captured before any loader or watcher runs.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodProtSite;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;

/**
 * Holds only references to the host, the parent and the seven field and adapter pairs; the chosen
 * conditions are stored by the parent fragment through its setters.
 */
public class SiteFragment extends Fragment {

    /**
     * Host activity, cast from getActivity(). The loaders use it for getDataDb() and to request
     * and release the progress indicator, and it is the context for every adapter. It is assigned
     * in onCreateView, so it is null until a view has been created.
     */
    private ForestInfoSearchActivity mForestInfoSearch;
    /**
     * Parent fragment that receives each field's condition. The cast throws ClassCastException if
     * this fragment is nested inside a fragment of any other type.
     */
    private ForestInfoFragment mForestInfoFragment;

    /**
     * Field views, each paired with the adapter on the next line in the same order: mType with
     * mTypeAdapter, through to mNature2000 with mNatureAdapter.
     */
    private ClearableInstantAutoComplete mType, mMoisure, mDegradation, mVegCover, mSoilSubtype, mSoilKind, mNature2000;
    /**
     * Adapters start empty and are filled only by the loaders' onPostExecute, so a field offers no
     * suggestions until its query finishes.
     */
    private ArrayAdapter<String> mTypeAdapter, mMoisureAdapter, mDegradationAdapter, mVegCoverAdapter,
            mSoilSubtypeAdapter, mSoilKindAdapter, mNatureAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a container there is nowhere to show the form, so no view is built, no fields
        // are bound and no loaders start.
        if (container == null) {
            return null;
        }

        // Both casts run before any watcher or loader is created. onPreExecute runs synchronously
        // inside executeOnExecutor and already calls mForestInfoSearch.
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
        mForestInfoFragment = (ForestInfoFragment) getParentFragment();

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(
                R.layout.forestinfo_search_site, container, false);

        mType = view.findViewById(R.id.forestinfo_search_site_type);
        // A fresh mutable ArrayList backs the adapter so the loader can add codes to it later.
        mTypeAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mType.setAdapter(mTypeAdapter);
        // Only afterTextChanged acts. Each change to the text, whether typed, picked from the
        // dropdown or set in code, sends the field's current condition to the parent.
        mType.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // prepareCondition is given the field itself rather than the Editable, so the
                // parent receives whatever that helper derives from the whole field.
                mForestInfoFragment.setType(SearchHelper.prepareCondition(mType));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // Started only after the adapter and watcher are set, because onPostExecute adds to this
        // adapter and its setText("") must reach the watcher to update the parent's condition.
        requestTypeData();

        // Wired the same way as the type field; the result goes to setMoisure and the suggestions
        // come from the moisture_cd column.
        mMoisure = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_moisure);
        mMoisureAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mMoisure.setAdapter(mMoisureAdapter);
        mMoisure.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Reports to setMoisure on every text change, including the clearing done when no
                // moisture codes exist.
                mForestInfoFragment.setMoisure(SearchHelper.prepareCondition(mMoisure));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        requestMoisureData();

        // Degradation field, wired like the others; its condition goes to setDegradation and its
        // codes come from degradation_cd.
        mDegradation = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_degradation);
        mDegradationAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mDegradation.setAdapter(mDegradationAdapter);
        mDegradation.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setDegradation(SearchHelper.prepareCondition(mDegradation));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        requestDegradationData();

        // Vegetation cover field; its condition goes to setVegCover and its codes come from
        // veg_cover_cd.
        mVegCover = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_veg_cover);
        mVegCoverAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mVegCover.setAdapter(mVegCoverAdapter);
        mVegCover.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setVegCover(SearchHelper.prepareCondition(mVegCover));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        requestVegCoverData();

        // Soil subtype field; its condition goes to setSoilSubtype and its codes come from
        // soil_subtype_cd.
        mSoilSubtype = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_soil_subtype);
        mSoilSubtypeAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mSoilSubtype.setAdapter(mSoilSubtypeAdapter);
        mSoilSubtype.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setSoilSubtype(SearchHelper.prepareCondition(mSoilSubtype));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        requestSoilSubtypeData();

        // Soil kind field; its condition goes to setSoilKind and its codes come from soil_kind_cd.
        mSoilKind = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_soil_kind);
        mSoilKindAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mSoilKind.setAdapter(mSoilKindAdapter);
        mSoilKind.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setSoilKind(SearchHelper.prepareCondition(mSoilKind));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        requestSoilKindData();

        // Nature 2000 field. Unlike the other six, it draws its codes from FArodProtSite rather
        // than FSubarea, and its adapter is named mNatureAdapter.
        mNature2000 = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_site_nature_2000);
        mNatureAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mNature2000.setAdapter(mNatureAdapter);
        mNature2000.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The parent setter is named setNautre2000; this call stores the Nature 2000
                // condition.
                mForestInfoFragment.setNautre2000(SearchHelper.prepareCondition(mNature2000));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // Last of the seven loaders. All seven are now running at once, and each has requested the
        // progress indicator once.
        requestNature2000Data();

        // The view is returned while the loaders may still be running; their results arrive later
        // on the main thread.
        return view;
    }

    /**
     * Loads the distinct site type codes into mTypeAdapter. The task runs on THREAD_POOL_EXECUTOR,
     * so it runs alongside the other six loaders instead of waiting in the default serial queue.
     * onPreExecute requests the progress indicator and onPostExecute releases it, so each loader
     * that completes makes one request and one release.
     */
    private void requestTypeData() {
        new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute() {
                // Runs on the calling thread inside executeOnExecutor, before the query starts, so
                // the indicator shows as soon as onCreateView starts the loader.
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    // Builds a query that selects site_type_cd where it is not null and not empty,
                    // grouped by site_type_cd and ordered ascending, so each code appears once in
                    // sorted order. For stored values B, A, B, null the result is the rows [A] and
                    // [B]. Each row is a one-element String[] because only one column is selected.
                    return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder().
                            selectColumns("site_type_cd").orderBy("site_type_cd", true).
                            groupBy("site_type_cd").
                            where().isNotNull("site_type_cd").and().ne("site_type_cd", "").
                            queryRaw().getResults();
                } catch (SQLException ex) {
                    // A SQLException is rethrown unchecked on the worker thread. The task then
                    // ends without running onPostExecute, so this loader never releases the
                    // progress indicator.
                    throw new RuntimeException("Database query error", ex);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                // Released before the null check, so the indicator is let go even when there are
                // no results to show.
                mForestInfoSearch.releaseProgressCircle(false);
                if (results != null) {
                    // With no codes at all, the field is emptied and disabled. The setText("")
                    // fires the watcher, which passes the now-empty field to the parent.
                    if (results.isEmpty()) {
                        mType.setText("");
                        mType.setEnabled(false);
                    } else {
                        mType.setEnabled(true);
                        // Each row holds the one selected column, so result[0] is the code. Null
                        // entries are skipped before adding.
                        for (String[] result : results) {
                            if (result[0] != null) {
                                mTypeAdapter.add(result[0]);
                            }
                        }
                    }

                    // If the user focused the field while codes were loading, focus moves to the
                    // field's parent view and the dropdown opens, so the new suggestions appear
                    // without another tap. The parent must be a View for the cast to succeed.
                    if (mType.hasFocus()) {
                        mType.clearFocus();
                        ((View)mType.getParent()).requestFocus();
                        mType.showDropDown();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads distinct moisture_cd codes into mMoisureAdapter, with the same thread-pool execution
     * and progress-indicator pairing as requestTypeData.
     */
    private void requestMoisureData() {
        new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute() {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    // Same distinct, sorted, non-null, non-empty query as for site types, applied
                    // to moisture_cd.
                    return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder().
                            selectColumns("moisture_cd").orderBy("moisture_cd", true).
                            groupBy("moisture_cd").
                            where().isNotNull("moisture_cd").and().ne("moisture_cd", "").
                            queryRaw().getResults();
                } catch (SQLException ex) {
                    throw new RuntimeException("Database query error", ex);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                mForestInfoSearch.releaseProgressCircle(false);
                if (results != null) {
                    // An empty result clears and disables the moisture field; the cleared text
                    // reaches setMoisure through the watcher.
                    if (results.isEmpty()) {
                        mMoisure.setText("");
                        mMoisure.setEnabled(false);
                    } else {
                        mMoisure.setEnabled(true);
                        for (String[] result : results) {
                            if (result[0] != null) {
                                mMoisureAdapter.add(result[0]);
                            }
                        }
                    }

                    // Reopens the dropdown for a field that was focused during loading, so the
                    // freshly added codes are visible.
                    if (mMoisure.hasFocus()) {
                        mMoisure.clearFocus();
                        ((View)mMoisure.getParent()).requestFocus();
                        mMoisure.showDropDown();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads distinct degradation_cd codes into mDegradationAdapter, following the same steps as
     * requestTypeData.
     */
    private void requestDegradationData() {
        new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute() {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    // Distinct degradation codes, with nulls and empty strings excluded, sorted
                    // ascending.
                    return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder().
                            selectColumns("degradation_cd").
                            orderBy("degradation_cd", true).
                            groupBy("degradation_cd").
                            where().isNotNull("degradation_cd").and().ne("degradation_cd", "").
                            queryRaw().getResults();
                } catch (SQLException ex) {
                    throw new RuntimeException("Database query error", ex);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                mForestInfoSearch.releaseProgressCircle(false);
                if (results != null) {
                    // With no degradation codes, the field is cleared and disabled, and the
                    // watcher passes the cleared field to setDegradation.
                    if (results.isEmpty()) {
                        mDegradation.setText("");
                        mDegradation.setEnabled(false);
                    } else {
                        mDegradation.setEnabled(true);
                        for (String[] result : results) {
                            if (result[0] != null) {
                                mDegradationAdapter.add(result[0]);
                            }
                        }
                    }

                    if (mDegradation.hasFocus()) {
                        mDegradation.clearFocus();
                        ((View)mDegradation.getParent()).requestFocus();
                        mDegradation.showDropDown();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads distinct veg_cover_cd codes into mVegCoverAdapter in the same way.
     */
    private void requestVegCoverData() {
        new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute() {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder().
                            selectColumns("veg_cover_cd").
                            orderBy("veg_cover_cd", true).
                            groupBy("veg_cover_cd").
                            where().isNotNull("veg_cover_cd").and().ne("veg_cover_cd", "").
                            queryRaw().getResults();
                } catch (SQLException ex) {
                    throw new RuntimeException("Database query error", ex);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                mForestInfoSearch.releaseProgressCircle(false);
                // A null list is ignored, leaving the field in its current state with no
                // suggestions.
                if (results != null) {
                    if (results.isEmpty()) {
                        mVegCover.setText("");
                        mVegCover.setEnabled(false);
                    } else {
                        mVegCover.setEnabled(true);
                        for (String[] result : results) {
                            if (result[0] != null) {
                                mVegCoverAdapter.add(result[0]);
                            }
                        }
                    }

                    if (mVegCover.hasFocus()) {
                        mVegCover.clearFocus();
                        ((View)mVegCover.getParent()).requestFocus();
                        mVegCover.showDropDown();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads distinct soil_subtype_cd codes into mSoilSubtypeAdapter in the same way.
     */
    private void requestSoilSubtypeData() {
        new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute() {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder().
                            selectColumns("soil_subtype_cd").
                            orderBy("soil_subtype_cd", true).
                            groupBy("soil_subtype_cd").
                            where().isNotNull("soil_subtype_cd").and().ne("soil_subtype_cd", "").
                            queryRaw().getResults();
                } catch (SQLException ex) {
                    throw new RuntimeException("Database query error", ex);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                mForestInfoSearch.releaseProgressCircle(false);
                if (results != null) {
                    if (results.isEmpty()) {
                        mSoilSubtype.setText("");
                        mSoilSubtype.setEnabled(false);
                    } else {
                        mSoilSubtype.setEnabled(true);
                        for (String[] result : results) {
                            if (result[0] != null) {
                                // Codes are appended one by one, so the adapter holds them in the
                                // query's ascending order.
                                mSoilSubtypeAdapter.add(result[0]);
                            }
                        }
                    }

                    if (mSoilSubtype.hasFocus()) {
                        mSoilSubtype.clearFocus();
                        ((View)mSoilSubtype.getParent()).requestFocus();
                        mSoilSubtype.showDropDown();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads distinct soil_kind_cd codes into mSoilKindAdapter in the same way.
     */
    private void requestSoilKindData() {
        new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute() {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder().
                            selectColumns("soil_kind_cd").
                            orderBy("soil_kind_cd", true).
                            groupBy("soil_kind_cd").
                            where().isNotNull("soil_kind_cd").and().ne("soil_kind_cd", "").
                            queryRaw().getResults();
                } catch (SQLException ex) {
                    throw new RuntimeException("Database query error", ex);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                mForestInfoSearch.releaseProgressCircle(false);
                if (results != null) {
                    if (results.isEmpty()) {
                        mSoilKind.setText("");
                        mSoilKind.setEnabled(false);
                    } else {
                        mSoilKind.setEnabled(true);
                        for (String[] result : results) {
                            if (result[0] != null) {
                                mSoilKindAdapter.add(result[0]);
                            }
                        }
                    }

                    // Same focus handling as the other fields: clear focus, move it to the parent
                    // view, then show the dropdown.
                    if (mSoilKind.hasFocus()) {
                        mSoilKind.clearFocus();
                        ((View)mSoilKind.getParent()).requestFocus();
                        mSoilKind.showDropDown();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads Nature 2000 codes from the prot_site_cd column of FArodProtSite into mNatureAdapter.
     * The steps match requestTypeData except for the query.
     */
    private void requestNature2000Data() {
        new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute() {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... voids) {
                try {
                    // Unlike the other loaders, this query has no not-null or non-empty condition.
                    // A null code therefore comes back as one grouped row, which onPostExecute
                    // drops through its result[0] null check.
                    return mForestInfoSearch.getDataDb().getDao(FArodProtSite.class).queryBuilder().
                            selectColumns("prot_site_cd").
                            orderBy("prot_site_cd", true).
                            groupBy("prot_site_cd").
                            queryRaw().getResults();
                } catch (SQLException ex) {
                    throw new RuntimeException("Database query error", ex);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> results) {
                mForestInfoSearch.releaseProgressCircle(false);
                if (results != null) {
                    // The field is disabled only when no prot_site_cd groups exist at all. A lone
                    // null group leaves the field enabled with an empty suggestion list.
                    if (results.isEmpty()) {
                        mNature2000.setText("");
                        mNature2000.setEnabled(false);
                    } else {
                        mNature2000.setEnabled(true);
                        for (String[] result : results) {
                            if (result[0] != null) {
                                mNatureAdapter.add(result[0]);
                            }
                        }
                    }

                    if (mNature2000.hasFocus()) {
                        mNature2000.clearFocus();
                        ((View)mNature2000.getParent()).requestFocus();
                        // Opens the dropdown after focus has moved to the parent view, as the
                        // other loaders do.
                        mNature2000.showDropDown();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
