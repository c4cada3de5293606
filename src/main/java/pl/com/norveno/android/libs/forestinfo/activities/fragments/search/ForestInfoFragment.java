/*
 * Runs the forest inventory search screen: six tabs are kept in step with a ViewPager of criteria
 * pages, and those pages push their values into this fragment through setters. When a search is
 * requested, the stored criteria are packed into a Bundle and sent to ForestInfoSearchService in
 * an Intent, and the activity is told to show progress. A background task loads the distinct plan
 * years from the mli_measures table into an adapter, which feeds the year field of the first
 * predefined filter. Predefined filters are chosen by index from the activity's filter dialog and
 * start the same service with filter-specific operation codes and extras. The host must be a
 * ForestInfoSearchActivity, since the fragment casts to it throughout.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PagerAdapter;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.TabFactory;
import pl.com.norveno.android.libs.forestinfo.data.models.MliMeasures;

/**
 * SearchFragment supplies the two search-bundle methods overridden below, and
 * FilterFragment.Filters supplies the filter callbacks used by the activity's filter dialog.
 */
public class ForestInfoFragment extends Fragment implements SearchFragment, FilterFragment.Filters {
    private static final String TAG = ForestInfoFragment.class.getSimpleName();
    /**
     * Page fragments, added in the same order as the tabs in initialiseTabHost. Tab index and page
     * index are used interchangeably, so the two lists must change together.
     */
    List<Fragment> mFragments = new Vector<Fragment>();
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private HorizontalScrollView mHorizontalScroll;

    /**
     * Kept so onDestroy can cancel the year query if it is still running.
     */
    YearData yearAsyncTask;
    private ForestInfoSearchActivity mForestInfoSearch;
    /**
     * Created empty in onPreExecute and filled in onPostExecute. It is read by the year field of
     * the first predefined filter dialog.
     */
    private ArrayAdapter<String> mYearAdapter;

    /**
     * Boxed Booleans, so an unset checkbox stays null rather than false.
     */
    private Boolean urgencyChk, rankChk, dominantChk;
    /**
     * Search criteria set by the tab pages through the setters below. Each value goes into the
     * service bundle unchanged, and null means the criterion was not given.
     */
    private String cuttingArea, cls, bhd, group, cuttingNr, density, part, partOperator, species, standdensity, height, forestPec, addressMask, testStr, type, standStruct, areaType, protCategory, subArea, moisure, volume, degradation, vegCover, soilSubtype, soilKind, nautre2000, storey, mixture, age, silvQuality, silviculture, largeTimberPerc, protectedArea;

    private TabHost mTabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // This cast requires the host activity to be a ForestInfoSearchActivity. The stored
        // reference is later used by onResume and by the year task.
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
        View view = inflater.inflate(R.layout.forestinfo_search_tabs, container, false);
        mTabHost = view.findViewById(android.R.id.tabhost);
        mViewPager = view.findViewById(R.id.tabviewpager);
        mHorizontalScroll = view.findViewById(R.id.tabsScrollView);


        // The tabs are built before the pager, so the page listener can find tab views by
        // position.
        initialiseTabHost();

        intialiseViewPager();
        // AsyncTask runs onPreExecute synchronously on the calling thread, so mYearAdapter exists
        // once onCreateView returns, even before any years arrive.
        requestYearData();
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The icon and title are set on every resume, so the action bar shows the inventory header
        // again when this fragment comes back to the front.
        ActionBar ab = mForestInfoSearch.getSupportActionBar();
        ab.setIcon(R.drawable.forestinfo_icon_inventory);
        ab.setTitle(getString(R.string.forestinfo_inventory_title));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Selecting a tab by its tag fires the tab change listener, which moves the ViewPager
            // to the same index, so the shown page is restored as well.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_search"));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The tab host is only set once the view has been created, so this guard skips saving when
        // there is no view.
        if (mTabHost != null)
            outState.putString("key_search", mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    private void requestYearData(){
        Log.d(TAG, "Searching year data");
        yearAsyncTask = new YearData();
        // The task runs on the thread pool executor instead of the default serial one, so it does
        // not wait behind other AsyncTasks.
        yearAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Queries the distinct plan years off the UI thread. The activity's progress circle is shown
     * from onPreExecute until onPostExecute.
     */
    private class YearData extends AsyncTask<Void, Void, List<String[]>> {

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            // Each run creates a fresh adapter that replaces any earlier one. The filter dialog
            // reads whichever adapter is current.
            mYearAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... voids) {

            try {
                Dao<MliMeasures, ?> mliMeasuresDao = mForestInfoSearch.getDataDb().getDao(MliMeasures.class);
                // The raw query returns one String[] per row, with plan_year at index 0. DISTINCT
                // removes repeated years but sets no order.
                GenericRawResults<String[]> uniqueYears = mliMeasuresDao.queryRaw("SELECT DISTINCT plan_year FROM mli_measures");
                return uniqueYears.getResults();
            } catch (SQLException e) {
                // The SQLException is logged and no rows are returned, so onPostExecute still
                // runs on the UI thread.
                Log.e(TAG, "Database query error", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String[]> strings) {
            // The circle is released before the null check, so it also goes away after a failed
            // query.
            mForestInfoSearch.releaseProgressCircle(true);
            if (strings != null) {
                for (String[] res : strings) {
                    // Rows with a null plan_year are skipped, so the dropdown holds only real
                    // years.
                    if (res[0] == null) {
                        continue;
                    }
                    mYearAdapter.add(res[0]);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (yearAsyncTask != null) {
            // cancel(true) may interrupt the query thread. A cancelled AsyncTask does not call
            // onPostExecute, so the adapter is not filled after the fragment is gone.
            yearAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    private void initialiseTabHost() {
        // setup() must run before any tab is added when the TabHost comes from an inflated layout
        // rather than a TabActivity.
        mTabHost.setup();

        // The six tags and their order match the fragments added in intialiseViewPager. These tags
        // are what onSaveInstanceState stores under "key_search".
        addTab("tab_search_subarea", R.string.forestinfo_search_tab_subarea);
        addTab("tab_search_site", R.string.forestinfo_search_tab_site);
        addTab("tab_search_storeys", R.string.forestinfo_search_tab_storeys);
        addTab("tab_search_species", R.string.forestinfo_search_tab_species);
        addTab("tab_search_cue", R.string.forestinfo_search_tab_cue);
        addTab("tab_natural_protection", R.string.forestinfo_search_tab_nature_protection);

        // This handles the tab-to-page direction, and onPageSelected handles page-to-tab, so both
        // stay in step whichever one the user touches.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                int pos = mTabHost.getCurrentTab();
                mViewPager.setCurrentItem(pos);
            }
        });
    }

    private void intialiseViewPager() {
        mFragments.clear();
        mFragments.add(new SubareaFragment());
        mFragments.add(new SiteFragment());
        mFragments.add(new StoreysFragment());
        mFragments.add(new SpeciesFragment());
        mFragments.add(new CueFragment());
        mFragments.add(new NatureProtectionFragment());

        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), mFragments);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                View current = mTabHost.getTabWidget().getChildAt(position);
                if (current != null) {
                    // keep the current tab centred in the scroll view
                    int scrollPos = current.getLeft();
                    int scrollWidth = mHorizontalScroll.getWidth();
                    // Example: a tab whose left edge is at 300 px, in a 400 px wide scroll view,
                    // with a tab 100 px wide, gives 300 - (400 - 100) / 2 = 150. The strip scrolls
                    // to 150 and the tab sits in the middle. HorizontalScrollView clamps negative
                    // values near the first tab.
                    int centerizedScrollPos = scrollPos - ((scrollWidth - current.getWidth()) / 2);
                    mHorizontalScroll.scrollTo(centerizedScrollPos, 0);
                } else {
                    // With no tab view at that position, the strip is nudged by the page's pixel
                    // offset instead.
                    mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
                }
            }

            @Override
            public void onPageSelected(int i) {
                mTabHost.setCurrentTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Each tab gets a custom title view inflated against the tab widget without attaching it,
     * since addTab attaches the indicator itself. Its content comes from TabFactory, because the
     * real page is shown by the ViewPager.
     */
    private void addTab(String tag, int resId) {
        TabHost.TabSpec tab = mTabHost.newTabSpec(tag);
        String name = getString(resId);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
        TextView textView = view.findViewById(R.id.forestinfo_tab_title);
        textView.setText(name);

        tab.setIndicator(view);
        tab.setContent(new TabFactory(getActivity()));
        mTabHost.addTab(tab);
    }

    public void setAddressMask(String addressMask) {
        this.addressMask = addressMask;
    }

    public void setAreaType(String areaType) {
        this.areaType = areaType;
        // testStr takes the area type from the first call made while it is still null. Later calls
        // change only areaType.
        if (testStr == null)
            testStr = areaType;
    }

    public void setStandStruct(String standStruct) {
        this.standStruct = standStruct;
    }

    public void setForestPec(String forestPec) {
        this.forestPec = forestPec;
    }

    public void setProtCategory(String protCategory) {
        this.protCategory = protCategory;
    }

    public void setSubArea(String subArea) {
        this.subArea = subArea;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMoisure(String moisure) {
        this.moisure = moisure;
    }

    public void setDegradation(String degradation) {
        this.degradation = degradation;
    }

    public void setVegCover(String vegCover) {
        this.vegCover = vegCover;
    }

    public void setSoilSubtype(String soilSubtype) {
        this.soilSubtype = soilSubtype;
    }

    public void setSoilKind(String soilKind) {
        this.soilKind = soilKind;
    }

    public void setNautre2000(String nautre2000) {
        this.nautre2000 = nautre2000;
    }

    public void setStorey(String storey) {
        this.storey = storey;
    }

    public void setMixture(String mixture) {
        this.mixture = mixture;
    }

    public void setDensity(String density) {
        this.density = density;
    }

    public void setSilvQuality(String silvQuality) {
        this.silvQuality = silvQuality;
    }

    public void setStanddensity(String standdensity) {
        this.standdensity = standdensity;
    }

    public void setRankChk(Boolean rankChk) {
        this.rankChk = rankChk;
    }

    public void setSpecies(String species) {
        this.species = species;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public void setPartOperator(String partOperator) {
        this.partOperator = partOperator;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setCls(String cls) {
        this.cls = cls;
    }

    public void setBhd(String bhd) {
        this.bhd = bhd;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public void setDominantChk(Boolean dominantChk) {
        this.dominantChk = dominantChk;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setCuttingNr(String cuttingNr) {
        this.cuttingNr = cuttingNr;
    }

    public void setCuttingArea(String cuttingArea) {
        this.cuttingArea = cuttingArea;
    }

    public void setLargeTimberPerc(String largeTimberPerc) {
        this.largeTimberPerc = largeTimberPerc;
    }

    public void setUrgencyChk(Boolean urgencyChk) {
        this.urgencyChk = urgencyChk;
    }

    public void setSilviculture(String silviculture) {
        this.silviculture = silviculture;
    }

    public void setProtectedArea(String protectedArea) {
        this.protectedArea = protectedArea;
    }

    @Override
    public void requestSearchResult(Bundle data) {
        // The intent's flags field carries the service operation code SEARCH_FOREST_INFO rather
        // than standard Intent flags.
        Intent i = new Intent(getActivity(), ForestInfoSearchService.class);
        i.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO);
        // A saved filter passes its own bundle. A null bundle means a search started from the
        // tabs, so it is built from the current criteria.
        if (data == null) {
            data = createSearchServiceBundle();
        }
        // After the extras are set, the activity is told that a service started, then the service
        // is started and the progress dialog is shown, in that order.
        i.putExtras(data);
        ((ForestInfoSearchActivity) getActivity()).serviceStarted();
        ((ForestInfoSearchActivity) getActivity()).startService(i);
        ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
    }

    @Override
    public Bundle createSearchServiceBundle() {
        Bundle bundle = new Bundle();
        // The database path travels with the criteria, so the service works against the same
        // database file as the activity.
        bundle.putString("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
        bundle.putString("areaType", areaType);
        bundle.putString("standStruct", standStruct);
        bundle.putString("silviculture", silviculture);
        bundle.putString("forestPec", forestPec);
        bundle.putString("protCategory", protCategory);
        bundle.putString("subArea", subArea);
        bundle.putString("type", type);
        bundle.putString("moisure", moisure);
        bundle.putString("degradation", degradation);
        bundle.putString("vegCover", vegCover);
        bundle.putString("soilSubtype", soilSubtype);
        bundle.putString("soilKind", soilKind);
        // The field nautre2000 is sent under the key "nature2000".
        bundle.putString("nature2000", nautre2000);
        bundle.putString("storey", storey);
        bundle.putString("mixture", mixture);
        bundle.putString("density", density);
        bundle.putString("silvQuality", silvQuality);
        bundle.putString("standdensity", standdensity);
        // putSerializable keeps a null Boolean as null, so an unset checkbox is sent as null
        // rather than false.
        bundle.putSerializable("rankChk", rankChk);
        bundle.putSerializable("dominantChk", dominantChk);
        bundle.putString("species", species);
        bundle.putString("part", part);
        bundle.putString("age", age);
        bundle.putString("cls", cls);
        bundle.putString("bhd", bhd);
        bundle.putString("height", height);
        bundle.putString("volume", volume);
        bundle.putString("group", group);
        bundle.putString("cuttingNr", cuttingNr);
        bundle.putString("cuttingArea", cuttingArea);
        bundle.putString("largeTimberPerc", largeTimberPerc);
        bundle.putSerializable("urgencyChk", urgencyChk);
        bundle.putString("addressMask", addressMask);
        bundle.putString("partOperator", partOperator);
        bundle.putString("protectedArea", protectedArea);
        // The result display option and the last selection id come from the activity, so searches
        // and filters started here carry the same presentation state.
        bundle.putSerializable("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
        bundle.putSerializable("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
        return bundle;
    }

    /**
     * Holds three entries, indexed like getFilterNamesResources and getDefaultFilterNames.
     * defaultFilterPicked branches on the same indexes, 0 to 2.
     */
    public Integer[] getFilterResources() {
        return new Integer[]{
                R.raw.subarea_filter_uprawy_do_oceny_pod_os,
                R.raw.subarea_filter_wydzielenia_bez_wskazowek,
                R.raw.subarea_filter_zagrozenie_pozarowe
        };
    }

    public Integer[] getFilterNamesResources() {
        return new Integer[]{
                R.string.subarea_filter_uprawy_do_oceny_tite,
                R.string.subarea_filter_wydzielenia_bez_wskazowek_title,
                R.string.subarea_filter_zagrozenie_pozarowe
        };
    }

    /**
     * These are the names shown in the filter dialog. The position the user picks comes back as
     * the index in defaultFilterPicked.
     */
    public ArrayList<String> getDefaultFilterNames() {
        return new ArrayList<>(Arrays.asList(getString(R.string.subarea_filter_uprawy_do_oceny_tite), getString(R.string.subarea_filter_wydzielenia_bez_wskazowek_title), getString(R.string.subarea_filter_zagrozenie_pozarowe)));
    }

    @Override
    public void showFilters() {
        // The fragment may no longer be attached when this is called, so the dialog is only
        // requested while an activity is present.
        if (getActivity() != null) {
            ((ForestInfoSearchActivity) getActivity()).showFiltersDialog(this, getDefaultFilterNames());
        }
    }

    @Override
    public void defaultFilterPicked(Integer filterToLoad) {
        // Filter 0 needs a year and a variant, so it opens a dialog first. Filters 1 and 2 start
        // the service at once.
        if (filterToLoad == 0) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setFocusableInTouchMode(true);

            LinearLayout yearLayout = new LinearLayout(getActivity());
            yearLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView yearText = new TextView(getActivity());
            yearText.setText(getString(R.string.forestinfo_inventory_subarea_year));

            final InstantAutoComplete dialogYear = new InstantAutoComplete(getActivity());
            dialogYear.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Not focusable, so the field does not take keyboard focus and the year is picked from
            // the adapter's dropdown.
            dialogYear.setFocusable(false);
            // Converts 80 dp to pixels with the screen density, for example 160 px at density 2.0.
            float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
            dialogYear.setWidth((int) width);
            dialogYear.setAdapter(mYearAdapter);
            // Default year: the current calendar year in the Polish locale when no years have
            // loaded yet, otherwise the last year in the adapter, in the order the query returned
            // its rows.
            if (dialogYear.getText().length() == 0) {
                if (mYearAdapter.getCount() == 0) {
                    dialogYear.setText(String.valueOf(Calendar.getInstance(new Locale("pl")).get(Calendar.YEAR)));
                } else {
                    dialogYear.setText(mYearAdapter.getItem(mYearAdapter.getCount() - 1));
                }
            }

            RadioGroup radioGroup = new RadioGroup(getActivity());
            final RadioButton podOs = new RadioButton(getActivity());
            podOs.setChecked(true);
            // The string resource ids double as view ids, which gives the two buttons distinct ids
            // within the radio group.
            podOs.setId(R.string.subarea_filter_uprawy_do_oceny_pod_os);
            podOs.setText(R.string.subarea_filter_uprawy_do_oceny_pod_os);

            RadioButton powOtw = new RadioButton(getActivity());
            powOtw.setId(R.string.subarea_filter_uprawy_do_oceny_pow_otw);
            powOtw.setText(R.string.subarea_filter_uprawy_do_oceny_pow_otw);
            radioGroup.addView(podOs);
            radioGroup.addView(powOtw);

            yearLayout.addView(yearText);
            yearLayout.addView(dialogYear);

            layout.addView(yearLayout);
            layout.addView(radioGroup);

            // The dialog title is looked up with the same filter index, here entry 0.
            new AlertDialog.Builder(getActivity()).setTitle(getFilterNamesResources()[filterToLoad]).setView(layout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (podOs.isChecked()) {
                        // The checked button picks the raw filter resource and its result
                        // description. Both choices pass the year text, parsed with
                        // Integer.valueOf, to the year-based initFilter.
                        initFilter(R.raw.subarea_filter_uprawy_do_oceny_pod_os, R.string.subarea_filter_uprawy_do_oceny_pod_os_result_desc, Integer.valueOf(dialogYear.getText().toString()));
                    } else {
                        initFilter(R.raw.subarea_filter_uprawy_do_oceny_na_pow, R.string.subarea_filter_uprawy_do_oceny_pow_otw_result_desc, Integer.valueOf(dialogYear.getText().toString()));
                    }
                }
            }).setNegativeButton(R.string.cancel, null).show();

        } else if (filterToLoad == 1) {
            // Filters 1 and 2 take no year, so they go through the two-argument initFilter with
            // the guidance operation code.
            initFilter(R.raw.subarea_filter_wydzielenia_bez_wskazowek, R.string.subarea_filter_wydzielenia_bez_wskazowek_title_result_desc);
        } else if (filterToLoad == 2) {
            initFilter(R.raw.subarea_filter_zagrozenie_pozarowe, R.string.subarea_filter_zagrozenie_pozarowe);
        }
    }

    @Override
    public void savedFilterPicked(Bundle data) {
        if (getActivity() != null) {
            // The screen orientation is locked through the helper before the saved bundle is
            // handed to requestSearchResult unchanged.
            ScreenOrientationHelper.lockScreenOrientation(getActivity());
            requestSearchResult(data);
        }
    }

    /**
     * Year-based filter: sends SEARCH_FOREST_INFO_FILTER and adds the "year" extra. Otherwise it
     * sets the same extras as the two-argument version, and makes the same activity calls in the
     * same order.
     */
    private void initFilter(Integer rawRes, int filterDescRes, int year) {
        Intent i = new Intent(getActivity(), ForestInfoSearchService.class);
        i.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO_FILTER);
        i.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
        i.putExtra("filterDescRes", filterDescRes);
        i.putExtra("filterResource", rawRes);
        i.putExtra("year", year);
        i.putExtra("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
        i.putExtra("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
        ((ForestInfoSearchActivity) getActivity()).serviceStarted();
        ((ForestInfoSearchActivity) getActivity()).startService(i);
        ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
    }

    /**
     * Filter without a year, sent with the SEARCH_FOREST_INFO_FILTER_GUIDANCE operation code.
     */
    private void initFilter(Integer rawRes, int filterDescRes) {
        Intent i = new Intent(getActivity(), ForestInfoSearchService.class);
        i.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO_FILTER_GUIDANCE);
        i.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
        i.putExtra("filterDescRes", filterDescRes);
        i.putExtra("filterResource", rawRes);
        i.putExtra("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
        i.putExtra("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
        ((ForestInfoSearchActivity) getActivity()).serviceStarted();
        ((ForestInfoSearchActivity) getActivity()).startService(i);
        ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
    }

    @Override
    public boolean filtersAvailable() {
        // Filters are reported as available for this screen without any condition.
        return true;
    }

    @Override
    public String getSharedPreferencesName() {
        // A constant preferences name is returned to the filter code for this screen.
        return "FOREST_INFO_SHARED_PREF";
    }
}
