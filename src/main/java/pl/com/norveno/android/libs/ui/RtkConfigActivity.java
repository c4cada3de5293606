/*
 * Hosts a two-page configuration screen and keeps its action-bar tabs and pager in step in both
 * directions. The first page's fragment class can be chosen by the caller; the second page is the
 * base station page. Selecting a tab moves the pager, and swiping to a page selects the matching
 * tab. The save button makes every page save, then closes the screen. The activity also acts as
 * the service-list delegate for ServiceListDialog, forwarding each request to the current page,
 * and passes refresh requests on to pages that support them.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class RtkConfigActivity extends AppCompatActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener, View.OnClickListener, ServiceListDialog.ServiceListDelegate, RefreshEnabledActivity {

    /**
     * Tag looked up in onPause to remove a dialog fragment that was added under it.
     */
    public static final String BT_SELECTOR_DIALOG_TAG = "btSelectorDialog";
    /**
     * Key used both in the launch extras and in saved state for the class name of the first page's
     * fragment.
     */
    public static final String GPS_CONFIG_FRAGMENT_TAG = "gpsConfigFragment";

    private ActionBar.Tab baseStationTab;
    private ActionBar.Tab receiverTab;
    private ViewAdapter pagerAdapter;
    private SwitchableViewPager viewPager;
    /**
     * Fully qualified class name of the first page, saved in onSaveInstanceState so that
     * recreation builds the same fragment type.
     */
    private String gpsConfigClassName;

    @Override
    protected void attachBaseContext(Context base) {
        // Resources for the whole activity come from the context returned by LocaleManager, so it
        // has to be applied here, before onCreate runs.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.rtk_component_name);
        setContentView(R.layout.activity_rtk_config);

        // After recreation the saved state is used instead of the launch extras. With no bundle,
        // or no key in it, the default GpsConfigFragment is used.
        final Bundle args = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        gpsConfigClassName = args == null ? GpsConfigFragment.class.getName()
                : args.getString(GPS_CONFIG_FRAGMENT_TAG, GpsConfigFragment.class.getName());

        // The adapter builds its fragments from the class name, so the name must be resolved
        // first.
        pagerAdapter = new ViewAdapter(getSupportFragmentManager(), this, gpsConfigClassName);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        findViewById(R.id.save).setOnClickListener(this);

        final ActionBar actionBar = getSupportActionBar();
        // Tab order must match page order, because tab positions are passed straight to
        // setCurrentItem: receiver tab 0 is page 0 and base station tab 1 is page 1.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        receiverTab = actionBar.newTab()
                .setText(R.string.rtk_tab_gps_config).setTabListener(this);
        baseStationTab = actionBar.newTab()
                .setText(R.string.rtk_tab_base_station_config).setTabListener(this);

        actionBar.addTab(receiverTab);
        actionBar.addTab(baseStationTab);

        // Registered after the tabs exist, because onPageSelected looks tabs up by position.
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(GPS_CONFIG_FRAGMENT_TAG, gpsConfigClassName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // The dialog is removed with commitAllowingStateLoss so the transaction does not throw if
        // state has already been saved.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(BT_SELECTOR_DIALOG_TAG);
        if (dialog != null) {
            getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
        }
        super.onPause();
    }

    /**
     * Adds or removes the base station tab. The tab count stands for the current state, so
     * repeated calls with the same flag do nothing. Swiping is switched off together with the tab,
     * but the pager keeps both pages.
     */
    public void setBaseStationConfigEnabled(final boolean isEnabled) {
        if (isEnabled) {
            if (getSupportActionBar().getTabCount() == 1) {
                getSupportActionBar().addTab(baseStationTab);
                viewPager.setEnabled(true);
            }
        } else {
            if (getSupportActionBar().getTabCount() > 1) {
                getSupportActionBar().removeTab(baseStationTab);
                viewPager.setEnabled(false);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // With the base station tab removed only position 0 has a tab, so selecting page 1 is not
        // mirrored in the tabs.
        if (position < getSupportActionBar().getTabCount()) {
            getSupportActionBar().selectTab(getSupportActionBar().getTabAt(position));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab positions equal page indices, and setCurrentItem still moves pages while swiping is
        // disabled.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Fixed two-page adapter. Both fragments are created up front, but FragmentPagerAdapter only
     * calls getItem for a page its FragmentManager does not already hold, so after recreation the
     * restored fragments are used instead.
     */
    public static class ViewAdapter extends FragmentPagerAdapter {
        private static final int PAGES = 2;

        private final List<ConfigFragment> fragments = new ArrayList<>(PAGES);

        public ViewAdapter(FragmentManager fm, Context context, String gpsConfigClassName) {
            super(fm);

            // The named class must extend ConfigFragment and have a public no-argument
            // constructor, or the instantiation or the cast fails.
            final ConfigFragment gpsConfig = (ConfigFragment) Fragment.instantiate(context, gpsConfigClassName);
            final BaseStationConfigFragment baseStationConfig = new BaseStationConfigFragment();

            fragments.add(gpsConfig);
            fragments.add(baseStationConfig);
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 have fragments, and getCount keeps the pager within them.
            if (position > 1) {
                return null;
            }
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return PAGES;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            // instantiateItem returns the fragment already attached for a page or creates it, so
            // every page saves, even one never shown, before the activity finishes.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                ((ConfigFragment) pagerAdapter.instantiateItem(viewPager, i)).saveConfig();
            }
            this.finish();
        }
    }

    public interface RefreshableConfigFragment {
        void refresh();
    }

    @Override
    public void refreshComponents() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Only pages that implement RefreshableConfigFragment are refreshed; the others are
            // skipped.
            final Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, i);
            if (fragment instanceof RefreshableConfigFragment) {
                ((RefreshableConfigFragment) fragment).refresh();
            }
        }
    }

    @Override
    public List<NTripService> getServicesList() {
        // Forwards to the page currently shown. If that page is not a delegate, an empty list is
        // returned and the dialog shows no rows.
        final int currentItemPosition = viewPager.getCurrentItem();
        final Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, currentItemPosition);

        if (fragment instanceof ServiceListDialog.ServiceListDelegate) {
            return ((ServiceListDialog.ServiceListDelegate) fragment).getServicesList();
        }
        return new ArrayList<>();
    }

    @Override
    public NTripService getSelectedService() {
        // Null when the current page is not a delegate, which the dialog treats as no row
        // highlighted.
        final int currentItemPosition = viewPager.getCurrentItem();
        final Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, currentItemPosition);

        if (fragment instanceof ServiceListDialog.ServiceListDelegate) {
            return ((ServiceListDialog.ServiceListDelegate) fragment).getSelectedService();
        }
        return null;
    }

    @Override
    public void serviceSelected(NTripService service) {
        // The chosen service goes to whichever page is current when it is selected; it is dropped
        // if that page is not a delegate.
        final int currentItemPosition = viewPager.getCurrentItem();
        final Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, currentItemPosition);

        if (fragment instanceof ServiceListDialog.ServiceListDelegate) {
            ((ServiceListDialog.ServiceListDelegate) fragment).serviceSelected(service);
        }
    }
}
