/*
 * Shows the forest data for one record, either an arod loaded by id or a parcel loaded by evidence
 * number, from a database whose path comes in the intent extras. onCreate opens
 * DatabaseOpenHelper, parses search filter strings into mSearchFilters, and loads the record,
 * finishing early if nothing is found. It then fills mFragments according to AppType, whether a
 * parcel was loaded, and a feature flag, and selects the first section to show. The drawer list,
 * its adapter and selectItem all share mFragments, whose order is the row position. Fragments read
 * the database, record and filters through the public getters, and onDestroy closes the database.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.Constants;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.EvidenceFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.InventoryFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.NotesFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.OrdFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SketchFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WorkFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcel;
import pl.com.norveno.android.libs.forestinfo.data.models.GForestSketch;

public class ForestInfoActivity extends AppCompatActivity implements SketchFragment.SketchActivityAccess
{
    /**
     * Read only on a fresh start; when the activity is recreated from saved state this extra is
     * ignored.
     */
    public static final String REQUESTED_ORIENTATION_KEY = "REQUESTED_ORIENTATION_KEY";
    /**
     * The database path is handed straight to DatabaseOpenHelper in onCreate.
     */
    public static final String KEY_DB_PATH = "key_db_path";

    /**
     * Read as an int. If this key is present, KEY_EVIDENCE_ID is never looked at.
     */
    public static final String KEY_AROD_ID = "key_arod_id";
    /**
     * Read as a String and matched against the parcel_int_num column.
     */
    public static final String KEY_EVIDENCE_ID = "key_evidence_id";
    /**
     * Either one of the two address forest search types, which both open the inventory section, or
     * a value compared against the drawer entry tags.
     */
    public static final String KEY_SEARCH_TYPE = "key_search_type";
    /**
     * Each string holds key=value pairs separated by ';'.
     */
    public static final String KEY_SEARCH_FILTERS = "key_search_filters";
    /**
     * Must be the exact name of an AppType constant, because AppType.valueOf throws
     * IllegalArgumentException for any other string.
     */
    public static final String KEY_APP_TYPE = "key_app_type";

    private static final String ADDRESS_FOREST_SEARCH_TYPE = "address_forest_search";
    private static final String ADDRESS_FOREST_DIALOG_SEARCH_TYPE = "address_forest_search_form_dialog";

    public static final int SELECTION_DELAY = 500;

    /**
     * FULL lists every section. LITE leaves out work, plan project, ord and szac. SLPD keeps only
     * inventory and evidence.
     */
    public enum AppType {FULL, LITE, SLPD} ;

    /**
     * One drawer entry: the tag is used by findFragmentByTag, cls must have an accessible
     * no-argument constructor for selectItem, and title and icon are resource ids used by
     * DrawerAdapter.
     */
    private class FragmentInfo {
        public String tag;
        public Class<? extends Fragment> cls;
        public int title;
        public int icon;

        public FragmentInfo(String tag, Class<? extends Fragment> cls, int title, int icon)
        {
            this.tag = tag;
            this.cls = cls;
            this.title = title;
            this.icon = icon;
        }
    }

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    /**
     * Stays FULL when the intent carries no KEY_APP_TYPE.
     */
    private AppType mAppType = AppType.FULL;

    /**
     * The list index is the drawer row position, used by both the click listener and
     * setItemChecked.
     */
    private List<FragmentInfo> mFragments = new ArrayList<ForestInfoActivity.FragmentInfo>();
    /**
     * Compared by reference in selectItem, so choosing the current entry again does not create a
     * new fragment. It is null after recreation until the user picks an entry.
     */
    private FragmentInfo mCurrentFragment;

    private DatabaseOpenHelper mDataDb;
    private FArodes mArod = null;
    private FParcel mParcel = null;
    /**
     * Maps each filter key to every value collected for it from KEY_SEARCH_FILTERS.
     */
    private HashMap<String, ArrayList<String>> mSearchFilters = new HashMap<String, ArrayList<String>>();
    /**
     * Holds the value of the first key=value pair in the first filter string, and is returned by
     * getFirstOption.
     */
    private String lastOption;

    @Override
    public GForestSketch getForestSketch() {
        return null;
    }

    @Override
    public FArodes getForestArod() {
        return getArod();
    }

    @Override
    public DatabaseOpenHelper getDataDb() {
        return getDb();
    }

    public DatabaseOpenHelper getDb() {
        return mDataDb;
    }

    public HashMap<String, ArrayList<String>> getSearchFilters() {
        return mSearchFilters;
    }

    public void setSearchFilters(HashMap<String, ArrayList<String>> searchFilters) {
        mSearchFilters = searchFilters;
    }

    public String getFirstOption() {
        return lastOption;
    }

    /**
     * Null when the activity was opened by evidence id.
     */
    public FArodes getArod()
    {
        return mArod;
    }

    /**
     * Set only when the activity was opened by evidence id and no arod id was given.
     */
    public FParcel getParcel() {
        return mParcel;
    }

    public AppType getAppType()
    {
        return mAppType;
    }

    /**
     * When the first fragment held by the fragment manager is a NotesFragment that has a selection
     * marked for deletion, Back calls change() on it instead of leaving. Any other case falls
     * through to the normal back handling.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if((fragment = fragments.get(0)) instanceof NotesFragment)
        {
            NotesFragment notesFragment = (NotesFragment) fragment;
            if(notesFragment.isSelectedToDelete()==true)
            {
                notesFragment.change();
            }
            else super.onBackPressed();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();

        // Orientation is applied only on the first creation. After a configuration change the
        // activity keeps the orientation it already requested.
        if (bundle != null && savedInstanceState == null) {
            if (bundle.containsKey(REQUESTED_ORIENTATION_KEY)) {
                setRequestedOrientation(bundle.getInt(REQUESTED_ORIENTATION_KEY, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
            }
        }

        setContentView(R.layout.forestinfo);

        // Only opened when there are extras. The second argument is passed through unchanged.
        if(mDataDb == null && bundle != null) {
            mDataDb = new DatabaseOpenHelper(bundle.getString(KEY_DB_PATH),
                    17);
        }

        // From here on bundle is used without a null check, so the activity must be started with
        // extras.
        if(bundle.containsKey(KEY_APP_TYPE))
        {
            mAppType = AppType.valueOf(bundle.getString(KEY_APP_TYPE));
        }

        if(bundle.containsKey(KEY_SEARCH_FILTERS)) {
            ArrayList<String> searchFilters = new ArrayList<String>(bundle.getParcelableArrayList(KEY_SEARCH_FILTERS));

            // Every pair is split on '=' and index 1 is read, so each pair is expected to carry a
            // value after '='.
            if (searchFilters.size() >0 && searchFilters.get(0) != null) {
                String firstZtAndUluFilters = searchFilters.get(0);

                // For example, a first filter of "zt=5;ulu=7" yields the pair "zt=5", and
                // lastOption becomes "5".
                String firstZtAndUluFiltersWithoutZt = StringUtils.splitStringByChar(firstZtAndUluFilters, ';').get(0);

                List<String> subStrings = StringUtils.splitStringByChar(firstZtAndUluFiltersWithoutZt, '=');
                lastOption = subStrings.get(1);

                // Merges every pair from every filter string. For example, ["a=1;b=2", "a=3"]
                // gives {a=[1, 3], b=[2]}.
                for (String filterValue : searchFilters) {
                    List<String> filterValues = StringUtils.splitStringByChar(filterValue, ';');
                    for (String singleFilterValue : filterValues) {
                        List<String> values = StringUtils.splitStringByChar(singleFilterValue, '=');
                        if (mSearchFilters.get(values.get(0)) == null) {
                            ArrayList<String> valuesList = new ArrayList<String>();

                            valuesList.add(values.get(1));
                            mSearchFilters.put(values.get(0), valuesList);
                        } else {
                            // For these two keys a later pair replaces the stored list instead of
                            // extending it. For example, "isZestKey=true" followed by
                            // "isZestKey=false" leaves [false].
                            if(values.get(0).equalsIgnoreCase("forestinfo_woodstock_checked_option")) {
                                ArrayList<String> valuesList = new ArrayList<String>();
                                valuesList.add(values.get(1));
                                mSearchFilters.put(values.get(0), valuesList);
                            } else if (values.get(0).equalsIgnoreCase("isZestKey")) {
                                ArrayList<String> valuesList = new ArrayList<String>();
                                valuesList.add(values.get(1));
                                mSearchFilters.put(values.get(0), valuesList);
                            } else {
                                // For all other keys the value is appended to the existing list.
                                // The put stores the same list object again.
                                ArrayList<String> valuesList = mSearchFilters.get(values.get(0));
                                valuesList.add(values.get(1));
                                mSearchFilters.put(values.get(0), valuesList);
                            }
                        }
                    }
                }

                mSearchFilters.toString();
            }
        }

        // If the query throws, the exception is only printed and mArod stays null. The activity
        // then shows a no-data toast and finishes before the drawer is built.
        if (bundle.containsKey(KEY_AROD_ID)) {
            try {
                mArod = mDataDb.<Dao<FArodes, Integer>, FArodes>getDao(FArodes.class).queryForId(bundle.getInt(KEY_AROD_ID));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (mArod == null) {
                Toast.makeText(this, R.string.forestinfo_no_data, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else if(bundle.containsKey(KEY_EVIDENCE_ID)) {
            try {
                // Takes the first parcel whose parcel_int_num equals the evidence id string. A
                // missing parcel ends the activity the same way as a missing arod.
                mParcel = mDataDb.getDao(FParcel.class).queryBuilder().where()
                        .eq("parcel_int_num", bundle.getString(KEY_EVIDENCE_ID)).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (mParcel == null) {
                Toast.makeText(this, R.string.forestinfo_no_data, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);

        // Opening or closing the drawer invalidates the options menu so that it is rebuilt for the
        // new drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout,
                R.string.forestinfo_drawer_open,
                R.string.forestinfo_drawer_close)
        {
            @Override
            public void onDrawerClosed(View drawer)
            {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                supportInvalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerList = findViewById(R.id.left_drawer);

        // For example, a LITE app with notes enabled gets six entries: inventory, evidence, plan
        // system, wood stock, sketch and notes.
        if(mParcel == null) {
                mFragments.add(new FragmentInfo(Constants.tabForestInfoInventoryTag, InventoryFragment.class,
                        R.string.forestinfo_inventory_title, R.drawable.forestinfo_icon_inventory));

                mFragments.add(new FragmentInfo(Constants.tabForestInfoEvidenceTag, EvidenceFragment.class,
                        R.string.forestinfo_inventory_parcel, R.drawable.forestinfo_icon_parcel));

            if(mAppType != AppType.SLPD)
            {
                mFragments.add(new FragmentInfo(Constants.tabForestInfoPlanSystemTag, PlanSystemFragment.class,
                        R.string.forestinfo_plansystem_title, R.drawable.forestinfo_icon_plan_system));

                mFragments.add(new FragmentInfo(Constants.tabForestInfoWoodStockTag, WoodStockFragment.class,
                        R.string.forestinfo_woodstock_title, R.drawable.forestinfo_icon_wood_stock));

                if(mAppType == AppType.FULL) {
                    mFragments.add(new FragmentInfo(Constants.tabForestInfoWorkTag, WorkFragment.class,
                            R.string.forestinfo_work_title, R.drawable.forestinfo_icon_work));

                    mFragments.add(new FragmentInfo(Constants.tabForestInfoPlanProjectTag, PlanProjectFragment.class,
                            R.string.forestinfo_planproject_title, R.drawable.forestinfo_icon_plan_project));

                    mFragments.add(new FragmentInfo(Constants.tabForestInfoOrdTag, OrdFragment.class,
                            R.string.forestinfo_ord_title, R.drawable.forestinfo_icon_ord));

                    mFragments.add(new FragmentInfo(Constants.tabForestInfoSzacTag, SzacFragment.class,
                            R.string.forestinfo_szac_title, R.drawable.forestinfo_icon_szac));
                }

                mFragments.add(new FragmentInfo(Constants.tabForestInfoSketchTag, SketchFragment.class,
                        R.string.forestinfo_sketch_title, R.drawable.forestinfo_icon_szkic));

                if(isNotesExchangeAviable())
                {
                    mFragments.add(new FragmentInfo(Constants.tabForestInfoNotesTag, NotesFragment.class,
                            R.string.forestinfo_note_title, R.drawable.notes_icon));
                }
            }
        } else {
            // In parcel mode the drawer holds only the evidence section, with its own title
            // resource.
            mFragments.add(new FragmentInfo(Constants.tabForestInfoEvidenceTag, EvidenceFragment.class,
                    R.string.forestinfo_inventory_parcel_title, R.drawable.forestinfo_icon_parcel));
        }

        mDrawerList.setAdapter(new DrawerAdapter());
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mFragments directly, because the adapter shows that
                // list in order.
                selectItem(mFragments.get(position));
            }
        });

        // Only a fresh start picks the first section. After recreation the fragment manager
        // restores the fragment that was showing.
        if (savedInstanceState == null)
        {
            if(bundle.containsKey(KEY_SEARCH_TYPE))
            {
                // Any other search type value is looked up as a tag among the entries built above.
                if(bundle.getString(KEY_SEARCH_TYPE).equalsIgnoreCase(ADDRESS_FOREST_SEARCH_TYPE)
                        || bundle.getString(KEY_SEARCH_TYPE).equalsIgnoreCase(ADDRESS_FOREST_DIALOG_SEARCH_TYPE))
                {
                    selectItem(findFragmentByTag(Constants.tabForestInfoInventoryTag));
                } else {
                    selectItem(findFragmentByTag(bundle.getString(KEY_SEARCH_TYPE)));
                }
            } else {
                selectItem(mFragments.get(0));
            }
        }
    }

    /**
     * Reads the notes exchange state from the AppFeatures singleton; only ENABLED counts as
     * available.
     */
    private static boolean isNotesExchangeAviable() {
        return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button toggles the drawer, and the item is still passed on to the superclass.
        if(item.getItemId() == android.R.id.home)
        {
            if(mDrawerLayout.isDrawerOpen(Gravity.LEFT))
            {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the drawer state has been restored, so the icon matches
        // whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // The database helper is closed here, so fragments must not use getDb after the activity
        // is destroyed.
        if(mDataDb != null)
        {
            mDataDb.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Results are passed to NotesFragment only when it is the first fragment held by the
        // fragment manager.
        if((fragment = fragments.get(0)) instanceof NotesFragment)
        {
           ((NotesFragment) fragment).onRefreshResult(requestCode, resultCode, data);
        }
    }

    /**
     * A linear scan that returns the first entry whose tag equals the argument, or null when no
     * entry has that tag.
     */
    public FragmentInfo findFragmentByTag(String searchTabTag) {
        for (FragmentInfo fragmentInfo : this.mFragments) {
            if (fragmentInfo.tag.equals(searchTabTag)) {
                return fragmentInfo;
            }
        }
        return null;
    }

    /**
     * Creates a new instance of the entry's class through its no-argument constructor and puts it
     * in the content container in place of the current fragment. It then marks the entry's row as
     * checked and closes the drawer. Reflection failures are rethrown as IllegalStateException.
     */
    private void selectItem(FragmentInfo fragmentInfo) {

        if(mCurrentFragment != fragmentInfo)
        {
            mCurrentFragment = fragmentInfo;
            Fragment fragment;

            try {
                fragment = fragmentInfo.cls.newInstance();
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.forest_info_content, fragment).commit();
            mDrawerList.setItemChecked(mFragments.indexOf(fragmentInfo), true);
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    /**
     * Renders mFragments as drawer rows, using each row's position as its item id.
     */
    private class DrawerAdapter extends BaseAdapter {

        private LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Object getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                // A recycled row is reused as is. A new row is inflated without a parent.
                convertView = mInflater.inflate(R.layout.forestinfo_drawer_list_item, null);
            }

            FragmentInfo fragmentInfo = (FragmentInfo)getItem(position);
            // The row layout's root view must be a Button, otherwise this cast fails. The title
            // and the left-side icon come from the entry's resource ids.
            Button text = (Button)convertView;
            text.setText(fragmentInfo.title);
            text.setCompoundDrawablesWithIntrinsicBounds(fragmentInfo.icon, 0, 0, 0);

            return convertView;
        }
    }
}
