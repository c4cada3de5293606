/*
 * Builds a single-tab screen for one parcel: a TabHost strip inside a horizontal scroll view sits
 * above a ViewPager whose only page is a ParcelFragment. The tab and the page are linked by index,
 * and each one's listener moves the other to the same position. onCreateView must run first,
 * because it stores the host activity and the views that the later callbacks use. onResume puts a
 * parcel label in the action bar and then applies any "tab" search filter. The current tab tag is
 * saved under "key_inventory" and selected again once the activity is created.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.ParcelFragment;

public class EvidenceFragment extends Fragment
{
	/**
	 * Host activity, cast in onCreateView. onResume and loadFilters read the arod, the parcel and
	 * the search filters from it, so it is null until the view has been created.
	 */
	private ForestInfoActivity mForestInfo = null;
	private TabHost		mTabHost;
	private ViewPager	mViewPager;
	private HorizontalScrollView mHorizontalScroll;
	private PagerAdapter mPagerAdapter;

	public EvidenceFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mForestInfo = (ForestInfoActivity)getActivity();
		View evidence = inflater.inflate(R.layout.forestinfo_inventory, container, false);
		mTabHost = evidence.findViewById(android.R.id.tabhost);
		mViewPager = evidence.findViewById(R.id.tabviewpager);
		mHorizontalScroll = evidence.findViewById(R.id.tabsScrollView);
		// Both the tab host and the pager are looked up before either is set up, because each
		// listener refers to the other view.
		initialiseTabHost();
		intialiseViewPager();
		return evidence;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar action = mForestInfo.getSupportActionBar();
		action.setIcon(R.drawable.forestinfo_icon_parcel);
		String subtitle = getString(R.string.forestinfo_inventory_tab_parcel);
		subtitle +=" (";
		// Uses the arod's short forest address when there is an arod and the parcel number
		// otherwise. For example, the tab label "Parcel" and parcel "12a" give "Parcel (12a)",
		// which is set as the title.
		subtitle+=(mForestInfo.getArod() != null) ? mForestInfo.getArod().getShortAddressForest() : mForestInfo.getParcel().getParcelNr();  
		subtitle+=')';
		action.setTitle(subtitle);
		loadFilters();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState!=null){
			// Runs after onCreateView has added the tab, so the saved tag can be matched. An
			// unknown or null tag is simply not found.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_inventory"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(mTabHost!=null){
			outState.putString("key_inventory", mTabHost.getCurrentTabTag());
		}
		super.onSaveInstanceState(outState);
	}

	private void initialiseTabHost() {
		// setup() must come before addTab for a TabHost that was found with findViewById,
		// otherwise adding the tab fails.
		mTabHost.setup();
		addTab("tab_inventory_parcel", R.string.forestinfo_inventory_tab_parcel);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The tab index is the page index, so tab i shows page i of the fragment list.
				int selected = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(selected);
			}
		});
	}

	/**
	 * Initialise ViewPager
	 */

	private void intialiseViewPager() {
		List<Fragment> fragmentList = new Vector<Fragment>();
		fragmentList.add(new ParcelFragment());

		mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragmentList);
		mViewPager.setAdapter(mPagerAdapter);
		// used when sliding tabs
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Mirrors a swipe back onto the tab strip by the same position.
				mTabHost.setCurrentTab(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				View currentTab = mTabHost.getTabWidget().getChildAt(position);
				if(currentTab!=null){
					int sizeOfTabLayout = mHorizontalScroll.getWidth();
					// Centres the tab in the scroll view. For example, a view 400 wide and a tab
					// at left 300 with width 100 give 300 - (400 - 100) / 2 = 150.
					int scrollCurrentX = currentTab.getLeft() - ((sizeOfTabLayout - currentTab.getWidth()) / 2); 
					mHorizontalScroll.scrollTo(scrollCurrentX, 0);
				} else {
					// When there is no tab at this position, the strip is shifted by the pager's
					// pixel offset instead.
					mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
				}
			}			

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});	
	}

	private void addTab(String tag, int titleId) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		String title = getString(titleId);
		LayoutInflater layout = (LayoutInflater) LayoutInflater.from(getActivity());
		// The indicator is inflated against the tab widget to get its layout params, but it is not
		// attached. addTab attaches it.
		View tab = layout.inflate(R.layout.forestinfo_tab_text, (ViewGroup)mTabHost.getTabWidget(), false);
		TextView indicator = tab.findViewById(R.id.forestinfo_tab_title); 
		indicator.setText(title);
		tabSpec.setIndicator(tab);
		tabSpec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(tabSpec);
	}

	private void loadFilters() {
		// Only the first value of the "tab" filter list is read, so the list must hold at least
		// one value. The tag is compared without regard to case.
		if( mForestInfo.getSearchFilters().containsKey("tab")){
			ArrayList<String> tabArray = mForestInfo.getSearchFilters().get("tab");
			String tab = tabArray.get(0);
			if( tab.equalsIgnoreCase("tab_inventory_parcel")){
				mViewPager.setCurrentItem(5, true);
			}
		}
	}
}
