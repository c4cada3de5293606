/*
 * Builds the storey search panel: it inflates a layout, wires six input fields and a checkbox so
 * every edit pushes an updated condition to the parent ForestInfoFragment, and fills four
 * autocomplete lists from the database. The lists hold the distinct non-empty values of four
 * FArodStorey columns, each loaded by its own AsyncTask. The activity and parent fragment are
 * captured once in onCreateView and then shared by all listeners and background tasks. Each field
 * and adapter is assigned before its request method runs, because the task's onPostExecute writes
 * into them.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodStorey;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class StoreysFragment extends Fragment
{
    /**
     * Host activity captured in onCreateView; supplies the database and the progress indicator
     * used by every loading task.
     */
    private ForestInfoSearchActivity mForestInfoSearch;
    /**
     * Parent fragment that receives each condition built from this panel's fields;
     * getParentFragment gives null when this fragment is not nested, and the listeners would then
     * fail on first input.
     */
    private ForestInfoFragment mForestInfoFragment;

    private ClearableInstantAutoComplete mStorey;
    private CheckBox mRankChk;
    /**
     * Suggestion list for mStorey; it starts empty and is filled only by requestStoreyData's
     * onPostExecute.
     */
    private ArrayAdapter<String> mStoreyAdapter;
    private InstantAutoComplete mSilvQualityOperator;
    private ArrayAdapter<String> mSilvQualityAdapter;
    private ClearableInstantAutoComplete mSilvQuality;
    private EditText mStanddensity;
    private InstantAutoComplete mStanddensityOperator;
    private ClearableInstantAutoComplete mMixture;
    private ArrayAdapter<String> mMixtureAdapter;
    private ClearableInstantAutoComplete mDensity;
    private ArrayAdapter<String> mDensityAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // With no container there is nothing to attach to, so no view is built, no query is
        // started and every field stays null.
        if (container == null)
        {
            return null;
        }
        else
        {
            // The casts require this fragment to be hosted by a ForestInfoSearchActivity and
            // nested inside a ForestInfoFragment; any other host throws ClassCastException here.
            mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
            mForestInfoFragment = (ForestInfoFragment) getParentFragment();

            final View view = inflater.inflate(R.layout.forestinfo_search_storeys, container, false);

            // One operator adapter backs both operator fields, so the silv quality and stand
            // density operators always offer the same choices from the resource array.
            final ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter
                .createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators,
                    R.layout.forestinfo_dropdown_item_operators);

            mStorey = view.findViewById(R.id.forestinfo_search_storeys_storey);
            mStoreyAdapter = new ArrayAdapter<>(mForestInfoSearch,
                R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            mStorey.setAdapter(mStoreyAdapter);
            // Every edit, including a clear or a dropdown pick, rebuilds the storey condition from
            // the field and replaces the one held by the parent.
            mStorey.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    mForestInfoFragment.setStorey(SearchHelper.prepareCondition(mStorey));
                }
            });

            // Called only after mStorey and mStoreyAdapter are set, since the task's result
            // handler writes into both.
            requestStoreyData();

            mMixture = view.findViewById(R.id.forestinfo_search_storeys_mixture);
            mMixtureAdapter = new ArrayAdapter<>(mForestInfoSearch,
                R.layout.forestinfo_dropdown_item,
                new ArrayList<String>());
            mMixture.setAdapter(mMixtureAdapter);
            mMixture.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    mForestInfoFragment.setMixture(SearchHelper.prepareCondition(mMixture));
                }
            });

            // Starts in parallel with the storey query; each panel list loads independently of the
            // others.
            requestMixtureData();

            mDensity = view.findViewById(R.id.forestinfo_search_storeys_density);
            mDensityAdapter = new ArrayAdapter<>(mForestInfoSearch,
                R.layout.forestinfo_dropdown_item,
                new ArrayList<String>());
            mDensity.setAdapter(mDensityAdapter);
            mDensity.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    mForestInfoFragment.setDensity(SearchHelper.prepareCondition(mDensity));
                }
            });

            requestDensityData();

            mSilvQualityOperator =
                view.findViewById(R.id.forestinfo_search_storeys_silv_quality_operator);
            mSilvQualityOperator.setAdapter(operatorAdapter);
            // The default operator is set before the listener is attached, so this initial value
            // does not trigger a call to the parent.
            mSilvQualityOperator.setText(operatorAdapter.getItem(0));
            // This listener reads mSilvQuality, which is assigned only further down; that is fine
            // because the listener fires only on later text changes, after onCreateView has
            // finished.
            mSilvQualityOperator.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // The condition pairs the value with the operator, so a change to either field
                    // sends the whole pair again.
                    mForestInfoFragment.setSilvQuality(
                        SearchHelper.prepareCondition(mSilvQuality, mSilvQualityOperator));
                }
            });

            mSilvQuality = view.findViewById(R.id.forestinfo_search_storeys_silv_quality);
            mSilvQualityAdapter = new ArrayAdapter<>(mForestInfoSearch,
                R.layout.forestinfo_dropdown_item,
                new ArrayList<String>());
            mSilvQuality.setAdapter(mSilvQualityAdapter);
            mSilvQuality.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Same call as the operator listener, so the parent gets the same combined
                    // condition whichever of the two fields was edited.
                    mForestInfoFragment.setSilvQuality(
                        SearchHelper.prepareCondition(mSilvQuality, mSilvQualityOperator));
                }
            });

            requestSilvQualityData();

            mStanddensityOperator =
                view.findViewById(R.id.forestinfo_search_storeys_standdensity_operator);
            mStanddensityOperator.setAdapter(operatorAdapter);
            // Same default as the silv quality operator: item 0 of the shared adapter, set before
            // any listener exists.
            mStanddensityOperator.setText(operatorAdapter.getItem(0));
            mStanddensityOperator.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // mStanddensity is assigned after this listener is created but before any text
                    // change can reach it.
                    mForestInfoFragment.setStanddensity(
                        SearchHelper.prepareCondition(mStanddensity, mStanddensityOperator));
                }
            });

            // Plain EditText with no suggestion list; unlike the other value fields it has no
            // database query.
            mStanddensity = view.findViewById(R.id.forestinfo_search_storeys_standdensity);
            mStanddensity.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Mirrors the operator listener so a new value or a new operator produces the
                    // same pair condition.
                    mForestInfoFragment.setStanddensity(
                        SearchHelper.prepareCondition(mStanddensity, mStanddensityOperator));
                }
            });

            mRankChk = view.findViewById(R.id.forestinfo_search_storeys_rank);
            mRankChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked)
                {
                    // The checkbox state goes to the parent as it is, with no condition built from
                    // it.
                    mForestInfoFragment.setRankChk(isChecked);
                }
            });

            return view;
        }
    }

    /**
     * Loads the distinct storey codes into mStorey's suggestion list; onPreExecute and
     * onPostExecute run on the UI thread, while the query runs in doInBackground on a worker
     * thread.
     */
    private void requestStoreyData()
    {
        AsyncTask<Void, Void, List<String[]>> requestStoreyAsyncTask = new AsyncTask<Void, Void, List<String[]>>()
        {
            @Override
            protected void onPreExecute()
            {
                // Shows the activity's progress indicator before the query starts; onPostExecute
                // releases it when the result arrives.
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... params)
            {
                try
                {
                    // groupBy makes each code appear once, and the where clause drops null and
                    // empty codes. Example: stored codes "B", "A", "B", "" and null give the rows
                    // ["A"] and ["B"], in ascending order. Each row is a String[] holding just the
                    // one selected column.
                    GenericRawResults<String[]> storeysRawResults =
                        mForestInfoSearch.getDataDb().getDao(FArodStorey.class).queryBuilder()
                            .selectColumns("storey_cd")
                            .orderBy("storey_cd", true)
                            .groupBy("storey_cd")
                            .where().isNotNull("storey_cd")
                            .and().ne("storey_cd", "")
                            .queryRaw();

                    return storeysRawResults.getResults();
                }
                catch(SQLException e)
                {
                    // doInBackground cannot throw a checked exception, so the SQLException is
                    // wrapped in an unchecked one with the cause kept.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> storeys)
            {
                // Releases the indicator before any UI update, so every started task pairs its
                // request with this release.
                mForestInfoSearch.releaseProgressCircle(false);

                // A null result skips all updates, including enabling the field and the focus
                // handling below.
                if(storeys != null)
                {
                    // With no codes in the data the field is cleared and disabled. Clearing fires
                    // the text listener, so the parent also receives the condition for an empty
                    // field.
                    if(storeys.isEmpty())
                    {
                        mStorey.setText("");
                        mStorey.setEnabled(false);
                    }
                    else
                    {
                        mStorey.setEnabled(true);

                        // Each add appends to the adapter; the list starts empty because
                        // onCreateView makes a new adapter each time.
                        for(String[] storey: storeys)
                        {
                            // The query already excludes null codes; this check also guards
                            // against a null cell in a returned row.
                            if(storey[0] != null)
                                mStoreyAdapter.add(storey[0]);
                        }
                    }

                    // If the user focused the field while the data was loading, focus moves to the
                    // parent view and the dropdown opens, so the freshly loaded suggestions are
                    // shown at once.
                    if(mStorey.hasFocus())
                    {
                        mStorey.clearFocus();
                        ((View) mStorey.getParent()).requestFocus();
                        mStorey.showDropDown();
                    }
                }
            }
        };

        // THREAD_POOL_EXECUTOR lets the four panel queries run at the same time instead of one
        // after another on AsyncTask's default serial executor.
        requestStoreyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as requestStoreyData, but for mixture_cd, feeding mMixture and mMixtureAdapter.
     */
    private void requestMixtureData()
    {
        AsyncTask<Void, Void, List<String[]>> requestMixtureAsyncTask = new AsyncTask<Void, Void, List<String[]>>()
        {
            @Override
            protected void onPreExecute()
            {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... params)
            {
                try
                {
                    // Distinct, ascending, non-null and non-empty mixture codes, one column per
                    // row.
                    GenericRawResults<String[]> mixtureRawResults =
                        mForestInfoSearch.getDataDb().getDao(FArodStorey.class).queryBuilder()
                            .selectColumns("mixture_cd")
                            .orderBy("mixture_cd", true)
                            .groupBy("mixture_cd")
                            .where().isNotNull("mixture_cd")
                            .and().ne("mixture_cd", "")
                            .queryRaw();

                    return mixtureRawResults.getResults();
                }
                catch(SQLException e)
                {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> mixtures)
            {
                mForestInfoSearch.releaseProgressCircle(false);

                // Same handling as the storey list: empty data clears and disables mMixture,
                // otherwise it is enabled and filled.
                if(mixtures != null)
                {
                    if(mixtures.isEmpty())
                    {
                        mMixture.setText("");
                        mMixture.setEnabled(false);
                    }
                    else
                    {
                        mMixture.setEnabled(true);

                        for(String[] mixture: mixtures)
                        {
                            if(mixture[0] != null)
                                mMixtureAdapter.add(mixture[0]);
                        }
                    }

                    // Opens the mixture dropdown only if the field held focus when the results
                    // arrived.
                    if(mMixture.hasFocus())
                    {
                        mMixture.clearFocus();
                        ((View) mMixture.getParent()).requestFocus();
                        mMixture.showDropDown();
                    }
                }
            }
        };

        requestMixtureAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as requestStoreyData, but for density_cd, feeding mDensity and mDensityAdapter.
     */
    private void requestDensityData()
    {
        AsyncTask<Void, Void, List<String[]>> requestDensityAsyncTask = new AsyncTask<Void, Void, List<String[]>>()
        {
            @Override
            protected void onPreExecute()
            {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... params)
            {
                try
                {
                    // Distinct, ascending, non-null and non-empty density codes.
                    GenericRawResults<String[]> densityRawResults =
                        mForestInfoSearch.getDataDb().getDao(FArodStorey.class).queryBuilder()
                            .selectColumns("density_cd")
                            .orderBy("density_cd", true)
                            .groupBy("density_cd")
                            .where().isNotNull("density_cd")
                            .and().ne("density_cd", "")
                            .queryRaw();

                    return densityRawResults.getResults();
                }
                catch(SQLException e)
                {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> densitys)
            {
                mForestInfoSearch.releaseProgressCircle(false);

                if(densitys != null)
                {
                    // Empty data clears mDensity, which notifies the parent through its listener,
                    // then disables it so no value can be typed.
                    if(densitys.isEmpty())
                    {
                        mDensity.setText("");
                        mDensity.setEnabled(false);
                    }
                    else
                    {
                        mDensity.setEnabled(true);

                        for(String[] density: densitys)
                        {
                            if(density[0] != null)
                                mDensityAdapter.add(density[0]);
                        }
                    }

                    if(mDensity.hasFocus())
                    {
                        mDensity.clearFocus();
                        ((View) mDensity.getParent()).requestFocus();
                        mDensity.showDropDown();
                    }
                }
            }
        };

        requestDensityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads silv_quality_cd values into mSilvQuality's list; the storey-named variables here hold
     * silv quality rows, not storey codes.
     */
    private void requestSilvQualityData()
    {
        AsyncTask<Void, Void, List<String[]>> requestStoreyAsyncTask = new AsyncTask<Void, Void, List<String[]>>()
        {
            @Override
            protected void onPreExecute()
            {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... params)
            {
                try
                {
                    // Distinct, ascending, non-null and non-empty silv quality codes, one column
                    // per row.
                    GenericRawResults<String[]> storeysRawResults =
                        mForestInfoSearch.getDataDb().getDao(FArodStorey.class).queryBuilder()
                            .selectColumns("silv_quality_cd")
                            .orderBy("silv_quality_cd", true)
                            .groupBy("silv_quality_cd")
                            .where().isNotNull("silv_quality_cd")
                            .and().ne("silv_quality_cd", "")
                            .queryRaw();

                    return storeysRawResults.getResults();

                }
                catch(SQLException e)
                {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> storeys)
            {
                mForestInfoSearch.releaseProgressCircle(false);

                if(storeys != null)
                {
                    // Clearing mSilvQuality fires its listener, so the parent gets the silv
                    // quality condition built with an empty value and the current operator.
                    if(storeys.isEmpty())
                    {
                        mSilvQuality.setText("");
                        mSilvQuality.setEnabled(false);
                    }
                    else
                    {
                        mSilvQuality.setEnabled(true);

                        for(String[] storey : storeys)
                        {
                            if(storey[0] != null)
                                mSilvQualityAdapter.add(storey[0]);
                        }
                    }

                    // Reopens the silv quality dropdown if the user was already in the field while
                    // it loaded.
                    if(mSilvQuality.hasFocus())
                    {
                        mSilvQuality.clearFocus();
                        ((View) mSilvQuality.getParent()).requestFocus();
                        mSilvQuality.showDropDown();
                    }
                }
            }
        };

        // Runs on the shared thread pool like the other three loaders, so all four lists can fill
        // in any order.
        requestStoreyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
