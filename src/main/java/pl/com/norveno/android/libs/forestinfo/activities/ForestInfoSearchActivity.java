/*
 * Hosts one search fragment, picked by the search type in the launch intent, and returns the
 * chosen selection id to the caller as an activity result. The search menu item locks the screen
 * orientation and asks the fragment for a result. The outcome comes back as a local
 * PROCESS_RESPONSE broadcast that SearchServiceReceiver handles, or, if the activity was stopped
 * meanwhile, from a preferences value that onResume reads. Both paths end in createSearchResult,
 * which either finishes with RESULT_OK or shows a no-results alert. The activity also keeps user
 * filters as Base64 strings of marshalled Bundles in the preferences file that the current search
 * fragment names.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.FilterFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ForestInfoFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ParcelFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.SaveFilterFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.SearchFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.SketchFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.WorkFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ZlecFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.utils.ActivityHelper;

/**
 * The OnFilterSaveListener side of this class is onFilterSave, which stores the fragment's current
 * search bundle under a user-given name.
 */
public class ForestInfoSearchActivity extends AppCompatActivity implements SaveFilterFragment.OnFilterSaveListener {

    public static final String TAG = ForestInfoSearchActivity.class.getSimpleName();

    /**
     * Only the presence of this key matters to onCreate, where it marks that a progress dialog
     * fragment was showing when state was saved.
     */
    private static final String SEARCH_PROGRESS_MSG_KEY = "searchProgressMsgKey";

    private static final String WAS_STARTED_KEY = "wasStarted";

    public static final String KEY_REQUESTED_ORIENTATION = "KEY_REQUESTED_ORIENTATION";

    /**
     * Result extra holding the search id that createSearchResult hands back to the caller.
     */
    public static final String SELECTION_ID_KEY = "key_selection_result_search_id";

    public static final String KEY_DB_PATH = "key_db_path";
    public static final String LAST_SELECTION_ID_KEY = "key_last_selection_id";
    public static final String KEY_SEARCH_RESULT = "forest_info_search_result";
    public static final String KEY_SEARCH_TYPE = "forest_info_search_type";
    public static final String SHOW_SELECTION_TABLE_KEY = "key_selection_show_table";
    public static final String PREFERENCES_KEY = "key_forestinfo_search_preferences";
    public static final String KEY_APP_TYPE = "key_app_type";
    public static final String NOTE_STATUS = "NOTE_STATUS";

    public static final String USER_FILTER_NAME_KEY = "USER_FILTER_NAME_KEY";

    /**
     * Preferences key (in the PREFERENCES_KEY file) that onResume reads a finished search id from
     * when the broadcast was missed.
     */
    static final String FORESTINFO_SEARCH_SERVICE_RESULT = "forestinfo_search_service_result";
    private Long mLastSelectionId = null;
    private SearchResult mResultOption = null;

    private DatabaseOpenHelper mDataDb;

    private ProgressInfoDialogFragment mSearchProgress = null;

    /**
     * Set once in onCreate from KEY_SEARCH_TYPE; it picks the fragment class and later the tab
     * extra in createSearchResult.
     */
    private SearchType mSearchFragmentTag;

    private SearchFragment mSearchFragment = null;

    private String dbPath = null;

    /**
     * True from serviceStarted until a result is handled; it is kept in the saved state, so
     * onResume can still pick up a result after the activity is recreated.
     */
    private boolean wasStarted = false;

    public static enum SearchType {
        SEARCH_SUBAREA,
        SEARCH_PARCEL,
        SEARCH_PLANSYSTEM,
        SEARCH_WOODSTOCK,
        SEARCH_PLANPROJECT,
        SEARCH_WORK,
        SEARCH_ZLEC,
        /**
         * Has no fragment class of its own: onCreate builds a ZlecFragment with setZest(true), and
         * createSearchResult gives it the same tab as SEARCH_ZLEC.
         */
        SEARCH_ZEST,
        SEARCH_SZAC,
        SEARCH_SKETCH
    }

    public static enum SearchResult {
        NEW,
        APPEND,
        INTERSECT,
        SUBSTRACT
    }

    public static enum AppType {
        FULL,
        LITE
    }


    /**
     * Call this when a search is started, so that onResume knows to look for a stored result if
     * the broadcast is missed.
     */
    public void serviceStarted() {
        wasStarted = true;
    }

    public DatabaseOpenHelper getDataDb() {
        return mDataDb;
    }

    public String getDbPath() {
        return dbPath;
    }

    public SearchResult getSearchResultOption() {
        return mResultOption;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null value is stored, so the key acts as a marker only, and onCreate must find the
        // dialog again by its fragment tag.
        if (mSearchProgress != null) {
            outState.putString(SEARCH_PROGRESS_MSG_KEY, null);
        }

        outState.putBoolean(WAS_STARTED_KEY, wasStarted);

        super.onSaveInstanceState(outState);
    }

    private AppType mAppType = AppType.FULL;

    public AppType getAppType() {
        return mAppType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The intent must carry extras, and KEY_SEARCH_RESULT and KEY_SEARCH_TYPE must name
        // constants of their enums; Enum.valueOf throws on null or unknown names.
        if (getIntent().getExtras().containsKey(KEY_APP_TYPE)) {
            mAppType = AppType.valueOf(getIntent().getExtras().getString(KEY_APP_TYPE));
        }

        // otwarcie i zamkniecie inicjalizuje baze notatek
        NotesDatabase notesDatabase = new NotesDatabase(this);
        // Open and close are done only for their side effect of creating the notes database.
        notesDatabase.open();
        notesDatabase.close();

        // Reattaches the restored dialog fragment so that createSearchResult and the receiver can
        // dismiss it.
        if (savedInstanceState != null && savedInstanceState.containsKey(SEARCH_PROGRESS_MSG_KEY)) {
            mSearchProgress = (ProgressInfoDialogFragment) getSupportFragmentManager().findFragmentByTag(ProgressInfoDialogFragment.TAG);
            if (mSearchProgress != null) {
                mSearchProgress.setProgressInfo(savedInstanceState.getString(SEARCH_PROGRESS_MSG_KEY));
            }
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(WAS_STARTED_KEY)) {
            wasStarted = savedInstanceState.getBoolean(WAS_STARTED_KEY, false);
        }

        Bundle extras = getIntent().getExtras();

        // Applied only on first launch, so a recreation keeps whatever orientation is current.
        if (extras != null && savedInstanceState == null && extras.containsKey(KEY_REQUESTED_ORIENTATION)) {
            setRequestedOrientation(extras.getInt(KEY_REQUESTED_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }

        this.setContentView(R.layout.forestinfo_search);

        if (mDataDb == null && extras != null) {
            dbPath = extras.getString(KEY_DB_PATH);
        }

        // A new helper is built on every onCreate from dbPath; onDestroy closes it.
        mDataDb = new DatabaseOpenHelper(dbPath, 17);

        if (extras.containsKey(LAST_SELECTION_ID_KEY)) {
            mLastSelectionId = extras.getLong(LAST_SELECTION_ID_KEY);
        }

        // Read again from the intent on recreation, so the result option always matches the launch
        // request.
        mResultOption = SearchResult.valueOf(extras.getString(KEY_SEARCH_RESULT));
        mSearchFragmentTag = SearchType.valueOf(extras.getString(KEY_SEARCH_TYPE));

        SearchFragment newSearchFragment = null;
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        List<Fragment> fragments = fm.getFragments();

        // The fragment manager restores fragments after recreation, so a new search fragment is
        // added only on a fresh start; otherwise the restored one is reused.
        if (fragments == null || fragments.size() == 0) {
            switch (mSearchFragmentTag) {
                case SEARCH_SUBAREA:
                    newSearchFragment = new ForestInfoFragment();
                    break;
                case SEARCH_PARCEL:
                    newSearchFragment = new ParcelFragment();
                    break;
                case SEARCH_WOODSTOCK:
                    newSearchFragment = new WoodStockFragment();
                    break;
                case SEARCH_PLANSYSTEM:
                    newSearchFragment = new PlanSystemFragment();
                    break;
                case SEARCH_PLANPROJECT:
                    newSearchFragment = new PlanProjectFragment();
                    break;
                case SEARCH_WORK:
                    newSearchFragment = new WorkFragment();
                    break;
                case SEARCH_ZLEC:
                    newSearchFragment = new ZlecFragment();
                    break;
                case SEARCH_ZEST:
                    newSearchFragment = new ZlecFragment();
                    ((ZlecFragment) newSearchFragment).setZest(true);
                    break;
                case SEARCH_SZAC:
                    newSearchFragment = new SzacFragment();
                    break;
                case SEARCH_SKETCH:
                    newSearchFragment = new SketchFragment();
                    break;
                default:
                    throw new IllegalStateException("Wrong search type!");
            }

            mSearchFragment = newSearchFragment;

            ft.add(R.id.forestinfo_search_fragment_container, (Fragment) newSearchFragment);
            ft.commit();
        } else {
            // The search fragment is taken to be the first fragment the manager lists.
            mSearchFragment = (SearchFragment) fragments.get(0);
        }

        FilterFragment filterFragment = (FilterFragment) getSupportFragmentManager().findFragmentByTag(FilterFragment.TAG);
        // A restored filter dialog gets the current search fragment as its feedback target; the
        // cast requires every search fragment to implement FilterFragment.Filters.
        if (filterFragment != null) {
            (filterFragment).setFeedback((FilterFragment.Filters) mSearchFragment);
        }
    }

    public void showProgressDialog() {
        // Not cancelable, so the dialog stays up until createSearchResult or the receiver
        // dismisses it.
        mSearchProgress = new ProgressInfoDialogFragment();
        mSearchProgress.setCancelable(false);
        mSearchProgress.setProgressInfo(getText(R.string.forestinfo_search_progressdialog_message).toString());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(mSearchProgress, ProgressInfoDialogFragment.TAG);
        // Allowing state loss keeps this call from throwing if it runs after onSaveInstanceState.
        ft.commitAllowingStateLoss();
        Log.i("showProgressDialog", "showProgressDialog");
    }

    /**
     * Counts outstanding requestProgressCircle calls, so the title-bar spinner stays visible until
     * each caller has released it.
     */
    private int progressCounter = 0;

    public void requestProgressCircle() {
        progressCounter++;
        if (progressCounter > 0) {
            setProgressBarIndeterminateVisibility(true);
        }
    }

    public void releaseProgressCircle(boolean force) {
        progressCounter--;
        // Example: two requests make the counter 2; the first release leaves 1 and the spinner
        // stays; the second brings it to 0 and hides it. With force the spinner hides at once and
        // the counter resets to 0.
        if (progressCounter <= 0 || force) {
            setProgressBarIndeterminateVisibility(false);
            progressCounter = 0;
        }
    }

    public Long getLastSelectionId() {
        return mLastSelectionId;
    }

    @Override
    protected void onDestroy() {
        if (mDataDb != null) {
            mDataDb.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forestinfo_search_bar, menu);
        MenuItem showFilterItem = menu.findItem(R.id.forestinfo_filter_btn);
        MenuItem showCreateFilterItem = menu.findItem(R.id.forestinfo_save_filter_btn);
        // The save-filter item is hidden on both branches, so this menu never shows it.
        showCreateFilterItem.setVisible(false);
        if (getAppType() != AppType.FULL) {
            showFilterItem.setVisible(false);
            showCreateFilterItem.setVisible(false);
        } else {
            // In FULL mode the filter item is shown only if the current search fragment reports
            // filters.
            if (((FilterFragment.Filters) mSearchFragment).filtersAvailable()) {
                showFilterItem.setVisible(true);
            } else {
                showFilterItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection, of any item, sets the show-table flag and writes it synchronously
        // with commit.
        SharedPreferences fisp = this.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        SharedPreferences.Editor spe = fisp.edit();
        spe.putBoolean(SHOW_SELECTION_TABLE_KEY, true);
        spe.commit();

        if (item.getItemId() == R.id.forestinfo_search_btn) {
            // The orientation stays locked until the receiver or onResume handles the result and
            // unlocks it.
            ScreenOrientationHelper.lockScreenOrientation(this);
            mSearchFragment.requestSearchResult(null);
            return true;
        } else if (item.getItemId() == R.id.forestinfo_filter_btn) {
            ((FilterFragment.Filters) mSearchFragment).showFilters();
        } else if (item.getItemId() == R.id.forestinfo_save_filter_btn) {
            SaveFilterFragment saveFilterFragment = new SaveFilterFragment();
            saveFilterFragment.show(getSupportFragmentManager(), SaveFilterFragment.TAG);
        }

        // Only the search item reports the event as consumed; the filter and save items fall
        // through to false.
        return false;
    }

    public void createSearchResult(Long searchId) {
        // Dismissed on both branches, so the progress dialog never outlives a search result or a
        // no-results alert.
        if (mSearchProgress != null) {
            mSearchProgress.dismiss();
        }

        if (searchId != null) {
            // budujemy intent w ktorym beda te wyniki

            Intent intent = new Intent();
            intent.putExtra(SELECTION_ID_KEY, searchId);

            // SEARCH_SKETCH has no case here, so its result carries only the selection id and no
            // "key_forest_info" tab.
            switch (mSearchFragmentTag) {

                case SEARCH_ZEST:
                case SEARCH_ZLEC: {
                    intent.putExtra("key_forest_info", "tab_forest_info_ord");
                    break;
                }
                case SEARCH_PLANSYSTEM: {
                    intent.putExtra("key_forest_info", "tab_forest_info_plan_system");
                    break;
                }
                case SEARCH_PLANPROJECT: {
                    intent.putExtra("key_forest_info", "tab_forest_info_plan_project");
                    break;
                }
                case SEARCH_WOODSTOCK: {
                    intent.putExtra("key_forest_info", "tab_forest_info_wood_stock");
                    break;
                }
                case SEARCH_SUBAREA:
                case SEARCH_PARCEL: {
                    intent.putExtra("key_forest_info", "tab_forest_info_inventory");
                    break;
                }
                case SEARCH_WORK: {
                    intent.putExtra("key_forest_info", "tab_forest_info_work");
                    break;
                }
                case SEARCH_SZAC: {
                    intent.putExtra("key_forest_info", "tab_forest_info_szac");
                    break;
                }
            }

            // The activity closes only on a non-null id; on null it stays open with an alert so
            // the user can change the search.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            ActivityHelper.showAlert(ForestInfoSearchActivity.this, getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_results).toString());
        }
    }

    public class SearchServiceReceiver extends BroadcastReceiver {

        /**
         * Action string that onStart's IntentFilter matches; a service reply must use it and the
         * default category.
         */
        public static final String PROCESS_RESPONSE = "pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.PROCESS_RESPONSE";

        @Override
        public void onReceive(Context context, Intent intent) {

            // A reply without a "searchId" extra is treated as no results.
            if (intent.getExtras() != null && intent.getExtras().containsKey("searchId")) {
                Long searchId = intent.getExtras().getLong("searchId");

                createSearchResult(searchId);
            } else {

                if (mSearchProgress != null) {
                    mSearchProgress.dismiss();
                }
                ActivityHelper.showAlert(ForestInfoSearchActivity.this, getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_results).toString());
            }


            // Runs on both branches, ending the orientation lock set by the search menu item and
            // clearing the pending-search flag.
            ScreenOrientationHelper.unlockScreenOrientation(ForestInfoSearchActivity.this);
            wasStarted = false;
            Log.i("SearchServiceReceiver", "SearchServiceReceiver");
        }

    }

    /**
     * Replaced with a new instance on every onStart. onStop unregisters whichever instance was
     * registered last.
     */
    private static SearchServiceReceiver searchReceiver;

    @Override
    protected void onResume() {

        boolean isRunning = ForestInfoSearchService.isCurrentlyRunning();
        // The receiver is unregistered while stopped, so a result that arrived then was never
        // delivered. The result is read from preferences instead, with 0 as the default when none
        // was stored. 0 is non-null, so it goes down the success path.
        if (!isRunning && wasStarted) {
            SharedPreferences forestinfoPreferences = getSharedPreferences(ForestInfoSearchActivity.PREFERENCES_KEY, Context.MODE_PRIVATE);
            Long searchId = forestinfoPreferences.getLong(FORESTINFO_SEARCH_SERVICE_RESULT, 0);

            createSearchResult(searchId);

            ScreenOrientationHelper.unlockScreenOrientation(this);
            wasStarted = false;
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only local broadcasts with PROCESS_RESPONSE reach this receiver; it sees nothing while
        // the activity is stopped.
        IntentFilter intentFilter = new IntentFilter(SearchServiceReceiver.PROCESS_RESPONSE);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        searchReceiver = new SearchServiceReceiver();

        LocalBroadcastManager.
                getInstance(this).
                registerReceiver(searchReceiver, intentFilter);
        Log.i("registerReceiver", "registerReceiver");
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(searchReceiver);
        Log.i("unregisterReceiver", "unregisterReceiver");
        super.onStop();
    }

    public Integer[] getFilterDescResources() {
        // A single description resource is returned, the same for every search type.
        return new Integer[]{R.string.subarea_filter_przelegiwania_result_desc};
    }


    /**
     * Marshals the bundle into Parcel bytes, Base64-encodes them and stores the text under key in
     * the named preferences file; if an IOException occurs nothing is written.
     */
    private void saveFilterBundleToPreferences(String key, Bundle bundle, String preferencesName) {
        String encodedBundle;
        Parcel parcel = Parcel.obtain();
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
            // Whatever the bundle holds must be writable to a Parcel for marshall to succeed.
            bundle.writeToParcel(parcel, 0);
            byte[] b = parcel.marshall();
            IOUtils.write(b, byteStream);
            encodedBundle = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.toString(), e);
            encodedBundle = null;
        } finally {
            // The Parcel comes from a pool, so it is recycled on every path, including failures.
            parcel.recycle();
        }

        // apply writes in the background, so a read made soon after may come before the write is
        // on disk.
        if (encodedBundle != null) {
            SharedPreferences preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(key, encodedBundle);
            editor.apply();
        }
    }

    public HashMap<String, Bundle> getFilterBundleListFromPreferences(String preferencesName) {
        SharedPreferences preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Every entry in this file is read as a saved filter, so the file must hold only the
        // Base64 strings that saveFilterBundleToPreferences writes; any other value type fails the
        // String cast.
        Map<String, ?> entries = preferences.getAll();
        HashMap<String, Bundle> filters = new HashMap<>();

        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            Parcel filterParcel = Parcel.obtain();
            try {
                // Reverses the save steps: Base64 to bytes, then bytes into a new Parcel.
                byte[] b = Base64.decode((String) entry.getValue(), Base64.DEFAULT);
                filterParcel.unmarshall(b, 0, b.length);
                // unmarshall leaves the read position at the end of the data, so it must be reset
                // to 0 before reading the Bundle.
                filterParcel.setDataPosition(0);
                // The class loader is the one that loaded this activity's enum, and it is used to
                // rebuild any custom Parcelables inside the bundle.
                Bundle filterBundle = filterParcel.readBundle(SearchResult.class.getClassLoader());
                filters.put(entry.getKey(), filterBundle);
            } finally {
                filterParcel.recycle();
            }
        }
        return filters;
    }

    @Override
    public void onFilterSave(String filterName) {
        // The saved filter is the fragment's own search bundle plus the user's name, which is
        // stored inside it under USER_FILTER_NAME_KEY.
        Bundle bundle = mSearchFragment.createSearchServiceBundle();
        bundle.putString(USER_FILTER_NAME_KEY, filterName);
        // The key is the name's hash code as text, e.g. "ab" gives 97*31+98 = 3105 and the key
        // "3105"; saving the same name again, or a name with an equal hash, replaces the earlier
        // filter.
        saveFilterBundleToPreferences(String.valueOf(filterName.hashCode()), bundle, mSearchFragment.getSharedPreferencesName());
    }

    public void removeFilter(String key) {
        // key must be the same hash-code string that onFilterSave used when storing the filter.
        SharedPreferences preferences = getSharedPreferences(mSearchFragment.getSharedPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public void showFiltersDialog(FilterFragment.Filters filtersCallback, ArrayList<String> defaultFilterDesc) {
        FilterFragment filtersFragment = new FilterFragment();
        filtersFragment.setFeedback(filtersCallback);
        HashMap<String, Bundle> userFilters = getFilterBundleListFromPreferences(mSearchFragment.getSharedPreferencesName());
        Bundle args = new Bundle();
        // A null list is replaced with an empty one, so the dialog always receives the
        // default-names argument.
        if (defaultFilterDesc == null) {
            defaultFilterDesc = new ArrayList<>();
        }
        args.putStringArrayList("DEFAULT_FILTER_NAMES_KEY", defaultFilterDesc);
        // Only the bundles are passed, without their preference keys, in HashMap iteration order,
        // which has no fixed sequence.
        args.putParcelableArrayList("SAVED_FILTER_BUNDLES_KEY", new ArrayList<Parcelable>(userFilters.values()));
        filtersFragment.setArguments(args);
        filtersFragment.show(getSupportFragmentManager(), FilterFragment.TAG);
    }

}
