/*
 * Shows GPS status on paged screens linked to action bar tabs: a text position page, a rover
 * satellite page and, when the GPS component reports advanced GPS, a base satellite page. Tab
 * clicks move the ViewPager, and page swipes select the matching tab. While the activity is
 * resumed, it is registered for GPS data changes. Each change is passed to the fragment on the
 * current page, which must implement GpsDataChangedListener.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.GpsStatusSatsFragment;
import pl.com.norveno.android.libs.mlas.fragments.GpsStatusTextFragment;
import pl.com.norveno.android.mapview.MapComponent;

public class GpsSatelliteStatusActivity extends AppCompatActivity implements GpsMapComponent
        .GpsDataChangedListener, ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private static final String TAG = GpsSatelliteStatusActivity.class.getSimpleName();

    /**
     * Shared map component taken in onCreate, then used in onResume and onPause to register and
     * unregister for GPS data changes.
     */
    private MapComponent mapComponent;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.gps_info_title);
        setContentView(R.layout.activity_gps_satellite_status);

        mapComponent = MapComponent.getInstance();
        boolean localizationEnabled = mapComponent.getGpsComponent().isLocalizationEnabled();

        viewPager = findViewById(R.id.view_pager);
        // isAdvancedGps decides both the page count here and whether the base tab is added below,
        // so the numbers of tabs and pages match.
        pagerAdapter = new ViewAdapter(getSupportFragmentManager(),
                mapComponent.getGpsComponent().isAdvancedGps(),  localizationEnabled);
        viewPager.setAdapter(pagerAdapter);

        // Specify that tabs should be displayed in the action bar.
        final ActionBar actionBar = getSupportActionBar();
        // Tab navigation mode makes the action bar show the tabs added below; their order must
        // match the fragment order in ViewAdapter.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // tab with text status info
        actionBar.addTab(
                actionBar.newTab().setText(R.string.gps_status_position)
                        .setTabListener(this));

        // tab with rover satellites
        actionBar.addTab(
                actionBar.newTab().setText(R.string.gps_status_rover)
                        .setTabListener(this));

        if (mapComponent.getGpsComponent().isAdvancedGps()) {
            actionBar.addTab(
                    actionBar.newTab().setText(R.string.gps_status_base)
                            .setTabListener(this));
        }

        // Swipes are reported back through onPageSelected to keep the selected tab in step.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only between onResume and onPause means fragments are updated only while the
        // screen is in the foreground.
        mapComponent.getGpsComponent().registerGpsDataChangedListener(this);
    }

    @Override
    protected void onPause() {
        mapComponent.getGpsComponent().unregisterGpsDataChangedListener(this);
        super.onPause();
    }

    /**
     * Always builds three fragments but reports two pages without base satellites, so the base
     * page is then never reached.
     */
    public static class ViewAdapter extends FragmentPagerAdapter {
        private static final int MAX_PAGES = 3;

        private final List<Fragment> fragments;
        private final boolean hasBaseSatellites;

        public ViewAdapter(FragmentManager fm, boolean hasBaseSatellites, boolean localization) {
            super(fm);

            this.hasBaseSatellites = hasBaseSatellites;
            fragments = new ArrayList<>(MAX_PAGES);
            Bundle textFragmentArgs = new Bundle(1); // for text info
            // The "gpsActive" flag is set, and only to false, when localization is off; when it is
            // on, the key is left out.
            if (!localization) {
                textFragmentArgs.putBoolean("gpsActive", false);
            }

            Fragment f = new GpsStatusTextFragment();
            f.setArguments(textFragmentArgs);

            Bundle constellationFragmentArgs = new Bundle(2); // for sat list
            // Mode 0 is given to the page at position 1, under the rover tab; mode 1 is given to
            // the page at position 2, under the base tab.
            constellationFragmentArgs.putInt("satelliteShowingMode", 0);
            if (!localization) {
                constellationFragmentArgs.putBoolean("gpsActive", false);
            }
            Fragment satListF = new GpsStatusSatsFragment();
            satListF.setArguments(constellationFragmentArgs);

            Bundle baseConstellationFragmentArgs = new Bundle(2); // for sat list
            baseConstellationFragmentArgs.putInt("satelliteShowingMode", 1);
            if (!localization) {
                baseConstellationFragmentArgs.putBoolean("gpsActive", false);
            }
            Fragment baseSatListF = new GpsStatusSatsFragment();
            baseSatListF.setArguments(baseConstellationFragmentArgs);

            // The insertion order fixes the page positions 0, 1 and 2, which line up with the tab
            // positions.
            fragments.add(f);
            fragments.add(satListF);
            fragments.add(baseSatListF);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instances; positions from MAX_PAGES upward give null.
            return position < MAX_PAGES ? fragments.get(position) : null;
        }

        @Override
        public int getCount() {
            // With base satellites there are 3 pages; without them, 3 - 1 = 2.
            return hasBaseSatellites ? MAX_PAGES : MAX_PAGES - 1;
        }
    }

    @Override
    public void onDataChanged(GpsMapComponent component) {
        // instantiateItem, wrapped in startUpdate/finishUpdate, returns the fragment for the
        // current page. The cast needs every page fragment to implement GpsDataChangedListener.
        pagerAdapter.startUpdate(viewPager);
        GpsMapComponent.GpsDataChangedListener gpsListener = (GpsMapComponent.GpsDataChangedListener)
                pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        pagerAdapter.finishUpdate(viewPager);
        if (gpsListener != null) {
            gpsListener.onDataChanged(component);
        }
    }

    /**
     * Start and stop of GPS updates need no action here; only data changes are passed on.
     */
    @Override
    public void onStartUpdatingGps() {}

    @Override
    public void onStopUpdatingGps() {}

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab positions match page positions, so a tab click moves the pager straight to the same
        // index.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {}

    @Override
    public void onPageSelected(int position) {
        // Selects the tab at the new page index, which keeps the tabs in sync with swipes.
        getSupportActionBar().selectTab(getSupportActionBar().getTabAt(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}
