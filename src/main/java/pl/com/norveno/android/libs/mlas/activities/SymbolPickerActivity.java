/*
 * Builds a tabbed symbol picker and returns the tapped symbol to the caller. Extensions registered
 * through the static addExtension are shared by every instance. When onCreate fills the
 * ViewPagerAdapter, they add their pages in registration order after the built-in simple page, all
 * writing into one FontGroupMap for that build. A tap arrives as a SymbolSelectedEvent on the
 * default EventBus, which the activity listens to only between onStart and onStop. The event is
 * put into the result and the screen closes.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.libs.mlas.fragments.SimpleSymbolPickerFragment;

/**
 * Picker of a point symbol: pages of simple marks, and the pages extensions add (font glyphs by
 * font group). The symbol tapped (posted as a {@link SymbolSelectedEvent}) is returned as
 * "selectedSymbol"; "currentFont" names the font of the symbol being edited.
 */
public class SymbolPickerActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> {

	/**
	 * Width in dp given to one symbol cell; together with MIN_SYMBOLS_PER_ROW it sets the column
	 * count in getSymbolsPerRow.
	 */
	private static final int SYMBOL_SIZE_DP = 64;
	private static final int MIN_SYMBOLS_PER_ROW = 4;

	/**
	 * Static, so registrations outlive any one activity and apply to each picker opened later in
	 * the process; list order is page order.
	 */
	private static final List<SymbolPickerExtension> extensions = new ArrayList<SymbolPickerExtension>();

	/**
	 * Adds pages to the picker.
	 */
	public interface SymbolPickerExtension {
		void setupAdapter(Context context, ViewPagerAdapter mViewPagerAdapter, FontGroupMap fontGroupMap);
	}

	/**
	 * Font names by font group.
	 */
	public static class FontGroupMap extends HashMap<String, List<String>> {
	}

	/**
	 * Pages and their title string ids are kept in two parallel lists filled together by
	 * addFragment, so index i of one always matches index i of the other.
	 */
	public static class ViewPagerAdapter extends FragmentPagerAdapter {
		private final Context context;
		private final List<Fragment> fragments = new ArrayList<Fragment>();
		private final List<Integer> titles = new ArrayList<Integer>();

		public ViewPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			this.context = context;
		}

		public void addFragment(Fragment fragment, int titleId) {
			fragments.add(fragment);
			titles.add(titleId);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A title id of 0, which getGroupNameId returns for a group without a string, gives an
			// empty tab title instead of a failed resource lookup.
			return titles.get(position) != 0 ? context.getString(titles.get(position)) : "";
		}
	}

	public static void addExtension(SymbolPickerExtension extension) {
		// Duplicates by equals are skipped, so adding the same extension twice does not add its
		// pages twice.
		if (!extensions.contains(extension)) {
			extensions.add(extension);
		}
	}

	/**
	 * As many symbols as fit across the screen, at least four.
	 */
	public static int getSymbolsPerRow(Context context) {
		// Screen width in dp. For example, 1080 px at density 2.75 is about 392.7 dp, and dividing
		// by 64 gives 6 columns. 240 px at density 1 gives 3.75, which is cut to 3 and then raised
		// to the minimum of 4.
		float widthDp = context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density;
		return Math.max(MIN_SYMBOLS_PER_ROW, (int) (widthDp / SYMBOL_SIZE_DP));
	}

	/**
	 * The title of a font group page: the string symbol_picker_group_&lt;name&gt;, or 0 when there is
	 * none.
	 */
	public static int getGroupNameId(Context context, String name) {
		// The name is lowercased first, so a group named Base looks up symbol_picker_group_base;
		// getIdentifier returns 0 when no such string exists.
		return context.getResources().getIdentifier("symbol_picker_group_" + name.toLowerCase(), "string", context.getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.symbol_picker_title);
		ViewPager pager = new ViewPager(this);
		// FragmentPagerAdapter tags the fragments it creates with the container's id, so the pager
		// needs a fixed id for restored pages to be found again after recreation.
		pager.setId(R.id.symbol_picker_pager);
		PagerTabStrip tabs = new PagerTabStrip(this);
		ViewPager.LayoutParams tabsParams = new ViewPager.LayoutParams();
		// Marked as decor so the ViewPager lays the tab strip out itself instead of treating it as
		// a page.
		tabsParams.isDecor = true;
		tabsParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
		pager.addView(tabs, tabsParams);

		ViewPagerAdapter adapter = new ViewPagerAdapter(this, getSupportFragmentManager());
		// The built-in page always comes first; extension pages follow it.
		adapter.addFragment(new SimpleSymbolPickerFragment(), R.string.symbol_picker_group_simple);
		FontGroupMap fontGroupMap = new FontGroupMap();
		for (SymbolPickerExtension extension : extensions) {
			extension.setupAdapter(this, adapter, fontGroupMap);
		}
		// The adapter is set only after every extension has added its pages, so the pager sees the
		// complete page count.
		pager.setAdapter(adapter);
		setContentView(pager);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while visible; unregistering in onStop keeps the bus from calling a
		// stopped activity.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * MAIN delivers on the UI thread, where setResult and finish are called; the event object
	 * itself is carried back as the "selectedSymbol" extra.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSymbolSelected(SymbolSelectedEvent event) {
		Intent data = new Intent();
		data.putExtra("selectedSymbol", event);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
