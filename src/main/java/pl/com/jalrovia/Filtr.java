/*
 * Collects note-filter criteria as strings and hands them back to the calling screen as extras on
 * the activity result. The values live in this activity's fields, which are seeded in onCreate
 * from saved state or the launching intent and exposed through public getters and setters. A LITE
 * app type gets a single page in a plain container, and any other type gets four pages in a
 * ViewPager kept in step with action-bar tabs. startFilter checks the date range, then either
 * shows a message or returns result code 2 with every value and finishes. onSaveInstanceState
 * writes the same keys that onCreate reads back.
 */
package pl.com.jalrovia;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class Filtr extends AppCompatActivity implements ActionBar.TabListener {

    /**
     * These keys are shared by three paths: reading the incoming bundle, writing saved state and
     * building the result intent. Renaming one changes all three at once.
     */
    private static final String DATE_FROM = "DateFrom";
    private static final String DATE_TO = "DateTo";
    private static final String DEPARTMENT = "Department";
    private static final String SECTION = "Section";
    private static final String STATUS = "Status";
    private static final String RECOMMENDATION = "Recommendation";
    private static final String PLAN_YEAR = "PlanYear";
    private static final String PLAN_TYPE = "PlanType";
    private static final String PLAN = "Plan";
    private static final String PLAN_SEND_TO_SILP = "PlanSilp";
    private static final String ROD = "ROD";
    private static final String WOD = "WOD";
    private static final String DIAETER = "Diaeter";
    private static final String NUMBER = "Number";
    private static final String KEY_APP_TYPE = "key_app_type";

    /**
     * Returns FULL unless onCreate found KEY_APP_TYPE in the bundle.
     */
    public AppType getAppType() {
        return mAppType;
    }

    /**
     * This decides between one page and four in onCreate. It is restored from saved state so that
     * a recreated activity builds the same layout.
     */
    private AppType mAppType = AppType.FULL;

    private ViewPager viewPager;
    private TabsAdapter mAdapter;
    private ActionBar actionBar;

    /**
     * The single-page container is created in code, so it has no id from a layout file. A fixed id
     * lets the fragment transaction target it and lets the fragment manager reattach a restored
     * fragment to the same container after recreation.
     */
    private static final int CONTENT_VIEW_SINGLE_ID = 11111115;
    private static final String NOTE_TYPE = "NoteType";
    private static final String WYDZIELENIA = "Wydzielenia";
    private static final String IS_RECOMMENDATION_MODE = "is_recommendation_mode";
    private static final String RECOMMENDATION_DATE = "RecommendationDate";
    private static final String REALIZATION_DATE = "RealizationDate";
    private static final String REALIZATION_STATUS = "RealizationStatus";
    private static final String REALIZATION_OWNER = "RealizationOwner";
    private static final String REALIZATION_RESPONDER = "RealizationResponder";

    /**
     * Empty until onCreate fills it with one or four titles. Its length picks single-page or
     * tabbed mode, and TabsAdapter.getCount reports it.
     */
    String[] tabs = new String[0];
    String filtrNadlesnictwo = "";
    /**
     * The defaults are empty strings, so an absent key reads as "". A key that is present but
     * holds null replaces the default with null.
     */
    String filterDateFrom = "";
    String filterDateTo = "";
    String filterDepartment = "";
    String filterSection = "";
    String filterWydzielenia = "";
    String filterStatus = "";
    String filterNoteType = "";
    String filterRecommendation = "";
    String filterPlanYear = "";
    String filterPlanType = "";
    String filterPlan = "";
    String filterPlanSendToSilp = "";
    String filterROD = "";
    String filterWOD = "";
    String filterDiaeter = "";
    String filterNumber = "";
    String recommendationDate = "";
    String realizationDate = "";
    String realizationStatus = "";
    String realizationOwner = "";
    String realizationResponder = "";

    /**
     * Chooses the title and, in single-page mode, which fragment is shown. It is false whenever no
     * bundle is available.
     */
    boolean isRecommendationMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The note layout must be set here because the tabbed branch looks up R.id.pager in it.
        // The single-page branch replaces it with its own container.
        setContentView(R.layout.note);

        Bundle bundle;
        // Saved state takes priority over the launch extras. onSaveInstanceState writes every
        // field, so values edited before recreation survive instead of reverting to what the
        // caller first passed.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        // With no bundle at all, the short-circuit yields false without reading anything.
        isRecommendationMode = bundle != null && bundle.getBoolean(IS_RECOMMENDATION_MODE, false);
        this.setTitle(getString(isRecommendationMode ? R.string.filtr_recommendation_label : R.string.filtr_label));
        if (bundle != null) {
            if (bundle.containsKey(KEY_APP_TYPE)) {
                // valueOf needs the exact constant name. A value that matches no constant, or a
                // null, makes onCreate throw.
                mAppType = AppType.valueOf(bundle.getString(KEY_APP_TYPE));
            }

            // Each block copies a value only when its key is present. Every other field keeps its
            // current value, which is "" on a fresh start.
            if (bundle.containsKey(DATE_FROM)) {
                filterDateFrom = bundle.getString(DATE_FROM);
            }

            if (bundle.containsKey(DATE_TO)) {
                filterDateTo = bundle.getString(DATE_TO);
            }

            if (bundle.containsKey(DEPARTMENT)) {
                filterDepartment = bundle.getString(DEPARTMENT);
            }

            if (bundle.containsKey(SECTION)) {
                filterSection = bundle.getString(SECTION);
            }

            if (bundle.containsKey(WYDZIELENIA)) {
                filterWydzielenia = bundle.getString(WYDZIELENIA);
            }

            if (bundle.containsKey(NOTE_TYPE)) {
                filterNoteType = bundle.getString(NOTE_TYPE);
            }

            if (bundle.containsKey(STATUS)) {
                filterStatus = bundle.getString(STATUS);
            }

            if (bundle.containsKey(RECOMMENDATION)) {
                filterRecommendation = bundle.getString(RECOMMENDATION);
            }

            if (bundle.containsKey(PLAN_YEAR)) {
                filterPlanYear = bundle.getString(PLAN_YEAR);
            }

            if (bundle.containsKey(PLAN_TYPE)) {
                filterPlanType = bundle.getString(PLAN_TYPE);
            }

            if (bundle.containsKey(PLAN)) {
                filterPlan = bundle.getString(PLAN);
            }

            if (bundle.containsKey(PLAN_SEND_TO_SILP)) {
                filterPlanSendToSilp = bundle.getString(PLAN_SEND_TO_SILP);
            }

            if (bundle.containsKey(ROD)) {
                filterROD = bundle.getString(ROD);
            }

            if (bundle.containsKey(WOD)) {
                filterWOD = bundle.getString(WOD);
            }

            if (bundle.containsKey(DIAETER)) {
                filterDiaeter = bundle.getString(DIAETER);
            }

            if (bundle.containsKey(NUMBER)) {
                filterNumber = bundle.getString(NUMBER);
            }

            if (bundle.containsKey(RECOMMENDATION_DATE)) {
                recommendationDate = bundle.getString(RECOMMENDATION_DATE);
            }

            if (bundle.containsKey(REALIZATION_DATE)) {
                realizationDate = bundle.getString(REALIZATION_DATE);
            }

            if (bundle.containsKey(REALIZATION_STATUS)) {
                realizationStatus = bundle.getString(REALIZATION_STATUS);
            }

            if (bundle.containsKey(REALIZATION_OWNER)) {
                realizationOwner = bundle.getString(REALIZATION_OWNER);
            }

            if (bundle.containsKey(REALIZATION_RESPONDER)) {
                realizationResponder = bundle.getString(REALIZATION_RESPONDER);
            }

        }


        // The tab titles must stay in the same order as the cases in TabsAdapter.getItem, because
        // position i in the pager is shown under title i.
        if (mAppType == AppType.LITE) {
            tabs = new String[]{
                    getResources().getString(R.string.fragment_general)};
        } else {
            tabs = new String[]{
                    getResources().getString(R.string.fragment_general),
                    getResources().getString(R.string.fragment_recommendation),
                    getResources().getString(R.string.fragment_plan),
                    getResources().getString(R.string.fragment_wood)};
        }

        // With one page there are no tabs to switch, so the pager is skipped and one fragment
        // fills a new full-size FrameLayout.
        if (tabs.length == 1) {
            FrameLayout frameLayoutSingle = new FrameLayout(this);
            frameLayoutSingle.setId(CONTENT_VIEW_SINGLE_ID);
            setContentView(frameLayoutSingle, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            // Adds the fragment only on a fresh start. After recreation the fragment manager
            // restores the earlier fragment into the container with the same id, and adding again
            // would stack a second copy.
            if (savedInstanceState == null) {
                Fragment newFragment;
                if (isRecommendationMode) {
                    newFragment = new FiltrRecommendation();
                } else {
                    newFragment = new FiltrGeneral();
                }
                getSupportFragmentManager().beginTransaction().add(CONTENT_VIEW_SINGLE_ID,
                        newFragment).commit();
            }
        } else {
            // The tabbed branch needs R.id.pager from the note layout and an action bar. If
            // getSupportActionBar returns null, the calls below fail.
            viewPager = findViewById(R.id.pager);
            actionBar = getSupportActionBar();
            mAdapter = new TabsAdapter(getSupportFragmentManager(), isRecommendationMode);

            viewPager.setAdapter(mAdapter);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // Listen for ViewPager swipes to get the appropriate swipe to appBar item
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    actionBar.setSelectedNavigationItem(position);
                }
            });

            // The adapter is already attached, so selecting the first added tab can move the pager
            // without a null pager.
            for (String tab_name : tabs) {
                actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
            }
        }
    }

    /**
     * FragmentPagerAdapter asks getItem for a page only when the fragment manager has no fragment
     * for that position. Otherwise it reuses the existing one.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        public TabsAdapter(FragmentManager fm, boolean isRecommendationMode) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // The case numbers match the order of the four titles built in onCreate.
            switch (i) {
                case 0:
                    return new FiltrGeneral();
                case 1:
                    return new FiltrRecommendation();
                case 2:
                    return new FiltrPlan();
                case 3:
                    return new FiltrWood();
            }
            // Any position outside 0 to 3 gets null. getCount is never above four, because tabs
            // holds one or four titles.
            return null;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys onCreate reads, including KEY_APP_TYPE and IS_RECOMMENDATION_MODE.
        // These two decide the layout and title when the activity is recreated.
        outState.putString(DATE_FROM, filterDateFrom);
        outState.putString(DATE_TO, filterDateTo);
        outState.putString(DEPARTMENT, filterDepartment);
        outState.putString(SECTION, filterSection);
        outState.putString(WYDZIELENIA, filterWydzielenia);
        outState.putString(STATUS, filterStatus);
        outState.putString(NOTE_TYPE, filterNoteType);
        outState.putString(RECOMMENDATION, filterRecommendation);
        outState.putString(PLAN_YEAR, filterPlanYear);
        outState.putString(PLAN_TYPE, filterPlanType);
        outState.putString(PLAN, filterPlan);
        outState.putString(PLAN_SEND_TO_SILP, filterPlanSendToSilp);
        outState.putString(ROD, filterROD);
        outState.putString(WOD, filterWOD);
        outState.putString(DIAETER, filterDiaeter);
        outState.putString(NUMBER, filterNumber);
        outState.putString(KEY_APP_TYPE, mAppType.toString());
        outState.putString(RECOMMENDATION_DATE, recommendationDate);
        outState.putString(REALIZATION_DATE, realizationDate);
        outState.putString(REALIZATION_STATUS, realizationStatus);
        outState.putString(REALIZATION_OWNER, realizationOwner);
        outState.putString(REALIZATION_RESPONDER, realizationResponder);
        outState.putBoolean(IS_RECOMMENDATION_MODE, isRecommendationMode);
        // The fields are stored before the superclass call, alongside the state the superclass
        // saves.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Moves the pager to the page at the tab's position. The page listener then reselects the
        // same tab, which is already selected.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // The tab being left keeps its page; onTabSelected moves the pager to the new tab.
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Jumps the pager back to the tab's page even when the tab is already selected.
        viewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Wałidacja zakresu dat
     */
    private boolean validateDates() {
        // Returns true when the range is invalid: both ends are non-empty and the from-value sorts
        // after the to-value. The comparison is character by character, so with from "B" and to
        // "A", compareTo is positive and the result is true. A null or empty end always passes.
        return !StringUtils.isNullOrEmpty(getFilterDateFrom()) &&
                !StringUtils.isNullOrEmpty(getFilterDateTo()) &&
                getFilterDateFrom().compareTo(getFilterDateTo()) > 0;
    }

    public void startFilter() {

        // An invalid range shows a long toast and leaves the activity open, so the user can
        // correct the dates.
        if (validateDates()) {
            Toast notification = Toast.makeText(this,
                    getResources().getString(R.string.messageDateFromGreaterThenDateTo),
                    Toast.LENGTH_LONG);
            notification.show();

        } else {
            // The intent names AllNotes but is used only as the result payload. Its extras use the
            // same keys as the launching bundle, so the caller can pass them back in to reopen the
            // filter with the same values.
            Intent intent = new Intent(Filtr.this, AllNotes.class);
            intent.putExtra(DATE_FROM, getFilterDateFrom());
            intent.putExtra(DATE_TO, getFilterDateTo());
            intent.putExtra(DEPARTMENT, getFilterDepartment());
            intent.putExtra(SECTION, getFilterSection());
            intent.putExtra(WYDZIELENIA, getFilterWydzielenia());
            intent.putExtra(STATUS, getFilterStatus());
            intent.putExtra(NOTE_TYPE, getFilterNoteType());
            intent.putExtra(RECOMMENDATION, getFilterRecommendation());
            intent.putExtra(PLAN_YEAR, getFilterPlanYear());
            intent.putExtra(PLAN_TYPE, getFilterPlanType());
            intent.putExtra(PLAN, getFilterPlan());

            // The stored text is compared, ignoring case, with the localized label of each
            // SilpSendStatus. On a match the enum itself goes into the extra. The default "" or
            // any unmatched text matches no label, so the PLAN_SEND_TO_SILP key is left out of the
            // result.
            if (getFilterPlanSendToSilp() != null) {
                if (getString(NoteModel.SilpSendStatus.NOT_TO_SEND.stringResource).equalsIgnoreCase(getFilterPlanSendToSilp())) {
                    intent.putExtra(PLAN_SEND_TO_SILP, NoteModel.SilpSendStatus.NOT_TO_SEND);
                } else if (getString(NoteModel.SilpSendStatus.TO_SEND.stringResource).equalsIgnoreCase(getFilterPlanSendToSilp())) {
                    intent.putExtra(PLAN_SEND_TO_SILP, NoteModel.SilpSendStatus.TO_SEND);
                } else if (getString(NoteModel.SilpSendStatus.SENT.stringResource).equalsIgnoreCase(getFilterPlanSendToSilp())) {
                    intent.putExtra(PLAN_SEND_TO_SILP, NoteModel.SilpSendStatus.SENT);
                }
            }

            intent.putExtra(ROD, getFilterROD());
            intent.putExtra(WOD, getFilterWOD());
            intent.putExtra(DIAETER, getFilterDiaeter());
            intent.putExtra(NUMBER, getFilterNumber());
            intent.putExtra(RECOMMENDATION_DATE, getRecommendationDate());
            intent.putExtra(REALIZATION_DATE, getRealizationDate());
            intent.putExtra(REALIZATION_STATUS, getRealizationStatus());
            intent.putExtra(REALIZATION_OWNER, getRealizationOwner());
            intent.putExtra(REALIZATION_RESPONDER, getRealizationResponder());

            // The caller receives result code 2, not a standard result constant, and must test for
            // that value to read these extras.
            setResult(2, intent);
            // Closes the activity so the result is delivered to the caller.
            finish();
        }
    }

    /**
     * These public accessors are the only shown way to change a filter after onCreate. A setter
     * stores its argument as given, null included, and the stored value is what
     * onSaveInstanceState and startFilter later read.
     */
    public String getFilterDateFrom() {
        return filterDateFrom;
    }

    /**
     * A from-date set to null or "" is treated by validateDates as an open end and never blocks
     * startFilter.
     */
    public void setFilterDateFrom(String filterDateFrom) {
        this.filterDateFrom = filterDateFrom;
    }

    public String getFilterDateTo() {
        return filterDateTo;
    }

    public void setFilterDateTo(String filterDateTo) {
        this.filterDateTo = filterDateTo;
    }

    public String getFilterDepartment() {
        return filterDepartment;
    }

    public void setFilterDepartment(String filterDepartment) {
        this.filterDepartment = filterDepartment;
    }

    public String getFilterSection() {
        return filterSection;
    }

    public void setFilterSection(String filterSection) {
        this.filterSection = filterSection;
    }

    public String getFilterWydzielenia() {
        return filterWydzielenia;
    }

    public void setFilterWydzielenia(String filterWydzielenia) {
        this.filterWydzielenia = filterWydzielenia;
    }

    public String getFilterStatus() {
        return filterStatus;
    }

    public void setFilterStatus(String filterStatus) {
        this.filterStatus = filterStatus;
    }

    public String getFilterNoteType() {
        return filterNoteType;
    }

    public void setFilterNoteType(String filterNoteType) {
        this.filterNoteType = filterNoteType;
    }

    public String getFilterRecommendation() {
        return filterRecommendation;
    }

    public void setFilterRecommendation(String filterRecommendation) {
        this.filterRecommendation = filterRecommendation;
    }

    public String getFilterPlanYear() {
        return filterPlanYear;
    }

    public void setFilterPlanYear(String filterPlanYear) {
        this.filterPlanYear = filterPlanYear;
    }

    public String getFilterPlanType() {
        return filterPlanType;
    }

    public void setFilterPlanType(String filterPlanType) {
        this.filterPlanType = filterPlanType;
    }

    public String getFilterPlan() {
        return filterPlan;
    }

    public void setFilterPlan(String filterPlan) {
        this.filterPlan = filterPlan;
    }

    public String getFilterPlanSendToSilp() {
        return filterPlanSendToSilp;
    }

    /**
     * startFilter turns this text into an enum by matching localized labels. A value that is not
     * one of those labels is silently dropped from the result.
     */
    public void setFilterPlanSendToSilp(String filterPlanSendToSilp) {
        this.filterPlanSendToSilp = filterPlanSendToSilp;
    }

    public String getFilterROD() {
        return filterROD;
    }

    public void setFilterROD(String filterROD) {
        this.filterROD = filterROD;
    }

    public String getFilterWOD() {
        return filterWOD;
    }

    public void setFilterWOD(String filterWOD) {
        this.filterWOD = filterWOD;
    }

    public String getFilterDiaeter() {
        return filterDiaeter;
    }

    public void setFilterDiaeter(String filterDiaeter) {
        this.filterDiaeter = filterDiaeter;
    }

    public String getFilterNumber() {
        return filterNumber;
    }

    public void setFilterNumber(String filterNumber) {
        this.filterNumber = filterNumber;
    }

    public String getRecommendationDate() {
        return recommendationDate;
    }

    public void setRecommendationDate(String recommendationDate) {
        this.recommendationDate = recommendationDate;
    }

    public String getRealizationDate() {
        return realizationDate;
    }

    public void setRealizationDate(String realizationDate) {
        this.realizationDate = realizationDate;
    }

    public String getRealizationStatus() {
        return realizationStatus;
    }

    public void setRealizationStatus(String realizationStatus) {
        this.realizationStatus = realizationStatus;
    }

    public String getRealizationOwner() {
        return realizationOwner;
    }

    public void setRealizationOwner(String realizationOwner) {
        this.realizationOwner = realizationOwner;
    }

    public String getRealizationResponder() {
        return realizationResponder;
    }

    public void setRealizationResponder(String realizationResponder) {
        this.realizationResponder = realizationResponder;
    }

    /**
     * Fixed once onCreate has read the bundle. No shown code changes it afterwards.
     */
    public boolean isRecommendationMode() {
        return isRecommendationMode;
    }
}
