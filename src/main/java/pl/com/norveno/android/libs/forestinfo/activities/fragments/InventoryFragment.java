/*
 * Shows a forest subarea's inventory as eight tabs, each one paired by index with a page fragment
 * in a ViewPager. The tab strip and the pager stay in step through listeners on both sides, and
 * sliding the pager also scrolls the tab strip so the current tab is centred. The host activity is
 * captured in onCreateView, and onResume later reads its arod for the action bar. When the
 * notes-exchange feature is enabled, the options menu offers an "add note" item that opens a note
 * activity for the arod's forest address. The current tab tag is saved and restored under
 * "key_inventory".
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Vector;

import pl.com.jalrovia.activities.TaksacjaNoteActivity;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.ArodStoreyFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.CueFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.HistFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.LmpFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.PhenomenaFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.PnswFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.SetFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.SubareaFragment;

public class InventoryFragment extends Fragment{

	/**
	 * Set in onCreateView. onResume and startAddNoteActivity call getArod on it without a null
	 * check, so an arod must be present.
	 */
	private ForestInfoActivity mForestInfo = null;
	private TabHost		mTabHost;
	private ViewPager	mViewPager;
	private HorizontalScrollView mHorizontalScroll;
	private PagerAdapter mPagerAdapter;

	public InventoryFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called, and the add-note item never appears.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mForestInfo = (ForestInfoActivity)getActivity();
		View inventory = inflater.inflate(R.layout.forestinfo_inventory, container, false);
		mTabHost = inventory.findViewById(android.R.id.tabhost);
		mViewPager = inventory.findViewById(R.id.tabviewpager);
		mHorizontalScroll = inventory.findViewById(R.id.tabsScrollView);
		initialiseTabHost();
		intialiseViewPager();
		return inventory;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = mForestInfo.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_inventory);
		// The short forest address goes in the subtitle and the fixed inventory title goes in the
		// title.
		actionBar.setSubtitle(mForestInfo.getArod().getShortAddressForest());
		actionBar.setTitle(getString(R.string.forestinfo_inventory_title));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The add-note menu is inflated only when the feature state equals ENABLED. Any other
		// state leaves the menu with only the items from super.
		if(isNotesExchangeAviable()) {
			inflater.inflate(R.menu.forestinfo_menu_add_note_subarea, menu);
		}
	}

	private static boolean isNotesExchangeAviable() {
		return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.forestinfo_menu_add_note) {
			// The event is still passed on to super after the note activity starts, so the return
			// value comes from the base class.
			startAddNoteActivity();
		}

		return super.onOptionsItemSelected(item);
	}

	private void startAddNoteActivity() {
		Intent intent = new Intent(getActivity(), TaksacjaNoteActivity.class);
		// The note activity gets the full forest address, not the short one shown in the subtitle,
		// together with the app type as a string.
		intent.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
		intent.putExtra("key_app_type", mForestInfo.getAppType().toString());
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState!=null){
			// Restores the tab by its tag. This works only because onCreateView has already added
			// all eight tags.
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
		// setup() is required before the tabs are added to a TabHost that was found with
		// findViewById.
		mTabHost.setup();
		// The order of these tags must match the fragment list in intialiseViewPager. For example,
		// the fifth tab, phenomena, is index 4 and shows PhenomenaFragment.
		addTab("tab_inventory_subarea", R.string.forestinfo_inventory_tab_subarea);
		addTab("tab_inventory_arod_storey", R.string.forestinfo_inventory_tab_arod_storey);
		addTab("tab_inventory_cues", R.string.forestinfo_inventory_tab_cues);
		addTab("tab_inventory_pnsw", R.string.forestinfo_inventory_tab_pnsw);
		addTab("tab_inventory_phenomena", R.string.forestinfo_inventory_tab_phenomena);
		addTab("tab_inventory_lmp", R.string.forestinfo_inventory_tab_lmp);
		addTab("tab_inventory_set", R.string.forestinfo_inventory_tab_set);
		addTab("tab_inventory_hist", R.string.forestinfo_inventory_tab_hist);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int selected = mTabHost.getCurrentTab();
				// Moves the pager to the selected tab's index.
				mViewPager.setCurrentItem(selected);
			}
		});
	}



	/**
	 * Initialise ViewPager
	 */

	private void intialiseViewPager() {
		List<Fragment> fragmentList = new Vector<Fragment>();
		fragmentList.add(new SubareaFragment());
		fragmentList.add(new ArodStoreyFragment());
		fragmentList.add(new CueFragment());
		fragmentList.add(new PnswFragment());
		fragmentList.add(new PhenomenaFragment());
		fragmentList.add(new LmpFragment());
		fragmentList.add(new SetFragment());
		fragmentList.add(new HistFragment());

		// The child fragment manager makes the page fragments belong to this fragment rather than
		// to the activity.
		mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragmentList);
		mViewPager.setAdapter(mPagerAdapter);
		// used when sliding tabs
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Selecting the tab at the same index keeps the strip in step with swipes.
				mTabHost.setCurrentTab(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				View currentTab = mTabHost.getTabWidget().getChildAt(position);
				if(currentTab!=null){
					int sizeOfTabLayout = mHorizontalScroll.getWidth();
					// Centres the tab under the scroll view. For example, with a width of 400, a
					// tab left of 300 and a tab width of 100, 300 - 150 = 150.
					int scrollCurrentX = currentTab.getLeft() - ((sizeOfTabLayout - currentTab.getWidth()) / 2); 
					mHorizontalScroll.scrollTo(scrollCurrentX, 0);
				} else {
					// When no tab view exists at this position, the strip is moved by the pixel
					// offset instead.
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
		// Inflated with the tab widget as its parent only for layout params. The TabHost attaches
		// it when the tab is added.
		View tab = layout.inflate(R.layout.forestinfo_tab_text, (ViewGroup)mTabHost.getTabWidget(), false);
		TextView indicator = tab.findViewById(R.id.forestinfo_tab_title); 
		indicator.setText(title);
		tabSpec.setIndicator(tab);
		tabSpec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(tabSpec);
	}
	

}
