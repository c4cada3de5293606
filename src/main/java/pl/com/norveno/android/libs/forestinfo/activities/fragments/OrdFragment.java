/*
 * Shows two order tabs, zlec and zest, over a ViewPager whose pages are paired with the tabs by
 * index. The pager and the tabs drive each other through listeners, but this screen does not
 * scroll its tab strip. When the views are created, a boolean "isZestKey" search filter can open
 * the zest tab straight away. The current tab tag is saved under "key_ord" and restored in
 * onViewStateRestored, which runs after onCreateView, so a restored tag overrides the filter's
 * choice.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import pl.com.norveno.android.libs.forestinfo.activities.fragments.ord.OrdZestFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.ord.OrdZlecFragment;

public class OrdFragment extends Fragment
{
	/**
	 * Host activity, cast in onCreateView. onResume and loadFilterParams read the arod and the
	 * search filters from it.
	 */
	private ForestInfoActivity mForestInfo = null;
	private TabHost		mTabHost;
	private ViewPager	mViewPager;
	private PagerAdapter mPagerAdapter;

	public OrdFragment()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		mForestInfo = (ForestInfoActivity)getActivity();
		
		View ord = inflater.inflate(R.layout.forestinfo_ord, container, false);
		
		mTabHost = ord.findViewById(android.R.id.tabhost);
		mViewPager = ord.findViewById(R.id.tabviewpager);
		initialiseTabHost();
		intialiseViewPager();
		// This has to come after both initialise calls, because it selects a tab and a page that
		// must already exist.
		loadFilterParams();
		
		return ord;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		ActionBar action = mForestInfo.getSupportActionBar();
		action.setIcon(R.drawable.forestinfo_icon_ord);
		String subtitle = getString(R.string.forestinfo_ord_title);
		// Example: an arod short address "A1" gives a title such as "Orders (A1)", in the form
		// title + " (" + address + ")".
		subtitle +=" ("+mForestInfo.getArod().getShortAddressForest()+")";
		action.setTitle(subtitle);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState!=null){
			// Called after onCreateView, so a saved tag replaces any tab chosen by the filter.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_ord"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(mTabHost!=null){
			outState.putString("key_ord", mTabHost.getCurrentTabTag());
		}
		super.onSaveInstanceState(outState);
	}
	
	private void loadFilterParams() {
		if(mForestInfo.getSearchFilters().containsKey("isZestKey")) {
			// Only the first value of the list is read. Boolean.valueOf returns true only for
			// "true" in any case, and anything else, including null, gives false.
			boolean showZest = Boolean.valueOf((mForestInfo.getSearchFilters().get("isZestKey")).get(0));
			if(showZest) {
				// Sets both the tab and the page at index 1, which is OrdZestFragment in the
				// fragment list.
				mTabHost.setCurrentTabByTag("tab_ord_zest");
				mViewPager.setCurrentItem(1);
				return;
			}
		}
	}

	/**
	 * Initialise the TabHost 
	 */
	private void initialiseTabHost()
	{
		// setup() must precede addTab because the TabHost was found with findViewById.
		mTabHost.setup();
		addTab("tab_ord_zlec", R.string.forestinfo_ord_tab_zlec);
		addTab("tab_ord_zest", R.string.forestinfo_ord_tab_zest);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId)
			{
				int selected = mTabHost.getCurrentTab();
				// Tab index i selects page i, so the tab order must match the fragment list.
				mViewPager.setCurrentItem(selected);
			}
		});
	}

	/**
	 * Initialise ViewPager
	 */
	private void intialiseViewPager()
	{
		List<Fragment> fragmentList = new Vector<Fragment>();
		fragmentList.add(new OrdZlecFragment());
		fragmentList.add(new OrdZestFragment());

		mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragmentList);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position)
			{
				
				mTabHost.setCurrentTab(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	private void addTab(String tag, int titleId)
	{
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		String title = getString(titleId);
		LayoutInflater layout = (LayoutInflater) LayoutInflater.from(getActivity());
		View tab = layout.inflate(R.layout.forestinfo_tab_text, (ViewGroup)mTabHost.getTabWidget(), false);
		TextView indicator = tab.findViewById(R.id.forestinfo_tab_title); 
		indicator.setText(title);
		tabSpec.setIndicator(tab);
		tabSpec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(tabSpec);
	}
	
}
