/*
 * Hosts a three-page filter editor for a stock list and owns the filter state that its pages read
 * and write. Each filter value lives in one string map under its key constant. Every setter
 * removes the key instead of storing a null or empty value, so a present key always means an
 * active criterion. The three sub-stock number parts are kept in separate fields while editing and
 * travel inside the map only across the activity boundary: onCreate takes them out of the incoming
 * map, and save puts them back. onSaveInstanceState and onCreate keep the map, the parts and the
 * database path across recreation, and save sets the map as result data with result code 2 before
 * finishing.
 */
package pl.com.zalneren;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;

import pl.com.jalrovia.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Implements the action bar tab listener so that tapping a tab moves the pager; the pager's page
 * listener moves the tab selection back, which keeps both in step.
 */
public class StorageFilterActivity extends AppCompatActivity implements
    ActionBar.TabListener {
  /**
   * Extra and saved-state key under which the whole filter map travels, both in the incoming
   * intent and in the result set by save.
   */
  public static final String STORAGE_LIST_FILTER = "storage_list_filter";
  public static final String DATE_FROM = "DateFrom";
  public static final String DATE_TO = "DateTo";
  public static final String DEPARTMENT = "Department";
  public static final String SECTION = "Section";
  public static final String WYDZIELENIA = "Wydzielenia";
  public static final String CONTROL = "Control";
  public static final String SPECIES = "Species";
  public static final String ASSORTMENT = "Assortment";
  public static final String ARTICLE = "Article";
  public static final String YEAR = "Year";
  /**
   * Keys for the raw sub-stock number parts. They appear in the map only when it crosses the
   * activity boundary and in saved state, never while editing.
   */
  public static final String WOOD_NR_FIRST = "wood_nr_first";
  public static final String WOOD_NR_SECOND = "wood_nr_second";
  public static final String WOOD_NR_THIRD = "wood_nr_third";
  public static final String WOD = "wod_number";
  public static final String ROD = "rod_number";
  public static final String SUB_STOCK_NR = "SubStockNr";
  public static final String MEASURE_CD = "MeasureCD";
  public static final String STOCK_FROM = "stock_from";
  public static final String STOCK_TO = "stock_to";

  /**
   * Extra and saved-state key for the database file path the filter pages use for lookups, such as
   * the plan page's measure code list.
   */
  public static final String DB_PATH = "dbPath";
  private String dbPath = null;
  /**
   * Only keys with non-empty values are present, because every setter removes the key for null or
   * empty input; the getters therefore return null for an unset criterion. onCreate may replace
   * this map with the one from the intent or from saved state.
   */
  private HashMap<String, String> filter = new HashMap<String, String>();
  private ViewPager viewPager;
  private TabsAdapter mAdapter;
  private ActionBar actionBar;

  /**
   * Raw parts of the sub-stock number as last passed to setNr, exposed through the getNr getters;
   * null when never set.
   */
  private String nrFirst;
  private String nrSecond;
  private String nrThird;

  public String getDateFrom() {
      return this.filter.get(DATE_FROM);
  }

  /**
   * Same pattern as every setter below: null or empty clears the key, anything else replaces it,
   * so emptying a field in the UI simply drops that criterion.
   */
  public void setDateFrom(String dateFrom) {
      if (StringUtils.isNullOrEmpty(dateFrom)) {
          this.filter.remove(DATE_FROM);
      } else {
          this.filter.put(DATE_FROM, dateFrom);
      }
  }

  public String getDateTo() {
      return this.filter.get(DATE_TO);
  }

  public void setDateTo(String dateTo) {
      if (StringUtils.isNullOrEmpty(dateTo)) {
          this.filter.remove(DATE_TO);
      } else {
          this.filter.put(DATE_TO, dateTo);
      }
  }

  public String getDepartment() {
      return this.filter.get(DEPARTMENT);
  }

  public void setDepartment(String departament) {
      if (StringUtils.isNullOrEmpty(departament)) {
          this.filter.remove(DEPARTMENT);
      } else {
          this.filter.put(DEPARTMENT, departament);
      }
  }

  public String getSection() {
      return this.filter.get(SECTION);
  }

  public void setSection(String section) {
      if (StringUtils.isNullOrEmpty(section)) {
          this.filter.remove(SECTION);
      } else {
          this.filter.put(SECTION, section);
      }
  }

  public String getWydzielenia() {
      return this.filter.get(WYDZIELENIA);
  }

  public void setWydzielenia(String wydzielenia) {
      if (StringUtils.isNullOrEmpty(wydzielenia)) {
          this.filter.remove(WYDZIELENIA);
      } else {
          this.filter.put(WYDZIELENIA, wydzielenia);
      }
  }

  public String getControl() {
      return this.filter.get(CONTROL);
  }

  public void setControl(String control) {
      if (StringUtils.isNullOrEmpty(control)) {
          this.filter.remove(CONTROL);
      } else {
          this.filter.put(CONTROL, control);
      }
  }

  public String getSpecies() {
      return this.filter.get(SPECIES);
  }

  public void setSpecies(String species) {
      if (StringUtils.isNullOrEmpty(species)) {
          this.filter.remove(SPECIES);
      } else {
          this.filter.put(SPECIES, species);
      }
  }

  public String getAssort() {
      return this.filter.get(ASSORTMENT);
  }

  public void setAssort(String assort) {
      if (StringUtils.isNullOrEmpty(assort)) {
          this.filter.remove(ASSORTMENT);
      } else {
          this.filter.put(ASSORTMENT, assort);
      }
  }

  public String getArticle() {
      return this.filter.get(ARTICLE);
  }

  public void setArticle(String article) {
      if (StringUtils.isNullOrEmpty(article)) {
          this.filter.remove(ARTICLE);
      } else {
          this.filter.put(ARTICLE, article);
      }
  }

  /**
   * Stored under YEAR; the plan page matches this value as a prefix of sub_stock_nr in its measure
   * code query.
   */
  public String getSubStockYear() {
      return this.filter.get(YEAR);
  }

  public void setSubStockYear(String subStockYear) {
      if (StringUtils.isNullOrEmpty(subStockYear)) {
          this.filter.remove(YEAR);
      } else {
          this.filter.put(YEAR, subStockYear);
      }
  }

  public String getSubStockNr() {
      return this.filter.get(SUB_STOCK_NR);
  }

  public void setSubStockNr(String subStockN) {
      if (StringUtils.isNullOrEmpty(subStockN)) {
          this.filter.remove(SUB_STOCK_NR);
      } else {
          this.filter.put(SUB_STOCK_NR, subStockN);
      }
  }

  public String getWOD() {
      return this.filter.get(WOD);
  }

  public void setWOD(String wod) {
      if (StringUtils.isNullOrEmpty(wod)) {
          this.filter.remove(WOD);
      } else {
          this.filter.put(WOD, wod);
      }
  }

  public String getROD() {
      return this.filter.get(ROD);
  }

  public void setROD(String rod) {
      if (StringUtils.isNullOrEmpty(rod)) {
          this.filter.remove(ROD);
      } else {
          this.filter.put(ROD, rod);
      }
  }

  public String getStockFrom() {
      return this.filter.get(STOCK_FROM);
  }

  public void setStockFrom(String stockFrom) {
      if (StringUtils.isNullOrEmpty(stockFrom)) {
          this.filter.remove(STOCK_FROM);
      } else {
          this.filter.put(STOCK_FROM, stockFrom);
      }
  }

  public String getStockTo() {
      return this.filter.get(STOCK_TO);
  }

  public void setStockTo(String stockTo) {
      if (StringUtils.isNullOrEmpty(stockTo)) {
          this.filter.remove(STOCK_TO);
      } else {
          this.filter.put(STOCK_TO, stockTo);
      }
  }

  /**
   * Builds the combined sub-stock number from three parts and stores it under SUB_STOCK_NR, while
   * also keeping the raw parts. An empty first part becomes two underscores, the second part is
   * left-padded with zeros to five characters, and an empty third part becomes one underscore; for
   * example "AB", "42", null gives "AB00042_". The key is cleared only when all three parts are
   * null, so three empty strings still store "__00000_".
   */
  public void setNr(String first, String second, String third) {
      this.nrFirst = first;
      this.nrSecond = second;
      this.nrThird = third;

      if (first == null && second == null && third == null) {
          this.setSubStockNr(null);
      } else {
          String nr = "";
          if (StringUtils.isNullOrEmpty(first)) {
              nr += "__";
          } else {
              nr += first;
          }

          if (StringUtils.isNullOrEmpty(second)) {
              nr += "00000";
          } else {
              // Prefixing five zeros and then cutting off the original length keeps the last five
              // characters: "42" gives "0000042" and then "00042". A seven-character value keeps
              // only its last five characters.
              String tmp = "00000" + second;
              nr += tmp.substring(second.length());
          }

          if (StringUtils.isNullOrEmpty(third)) {
              nr += "_";
          } else {
              nr += third;
          }

          this.setSubStockNr(nr);
      }
  }

  public String getNrFirst() {
      return nrFirst;
  }

  public String getNrSecond() {
      return nrSecond;
  }

  public String getNrThird() {
      return nrThird;
  }

  public void setMeasureCd(String value) {
      if (StringUtils.isNullOrEmpty(value)) {
          this.filter.remove(StorageFilterActivity.MEASURE_CD);
      } else {
          this.filter.put(StorageFilterActivity.MEASURE_CD, value);
      }
  }

  public String getMeasureCd() {
      return filter.get(StorageFilterActivity.MEASURE_CD);
  }

  /**
   * Supplies the three filter pages by position. getCount must stay equal to the number of tabs
   * added in onCreate, because page and tab positions are used interchangeably.
   */
  private class TabsAdapter extends FragmentPagerAdapter {
      public TabsAdapter(FragmentManager fm) {
          super(fm);
      }

      @Override
      public Fragment getItem(int position) {
          switch (position) {
          case 0:
              return new StorageFilterGeneralFragment();
          case 1:
              return new StorageFilterWoodFragment();
          case 2:
              return new StorageFilterPlanFragment();
          }

          // Not reached while getCount returns 3, since the pager asks only for positions 0 to 2.
          return null;
      }

      @Override
      public int getCount() {
          // get item count - equal to number of tabs
          return 3;
      }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.note);

      this.viewPager = this.findViewById(R.id.pager);

      actionBar = getSupportActionBar();
      mAdapter = new TabsAdapter(getSupportFragmentManager());

      viewPager.setAdapter(mAdapter);
      actionBar.setHomeButtonEnabled(false);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

      // Set up the ViewPager, attaching the adapter and setting up a listener
      // for when the
      // user swipes between sections.
      viewPager
          .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
              @Override
              public void onPageSelected(int position) {
                  // Keeps the selected tab in step when the user swipes; the onTabSelected call
                  // this triggers sets the pager to the page it is already on.
                  actionBar.setSelectedNavigationItem(position);
              }
          });

      // Add 3 tabs, specifying the tab's text and TabListener
      String[] tabs = {
          this.getResources().getString(R.string.fragment_general),
          this.getResources().getString(R.string.fragment_wood),
          this.getResources().getString(R.string.fragment_plan) };
      // Tabs are added in the same order as the adapter's positions, so tab index and page index
      // match.
      for (String tab_name : tabs) {
          actionBar.addTab(actionBar.newTab().setText(tab_name)
              .setTabListener(this));
      }

      // Saved state takes priority over the intent. Saved state already holds the edited map and
      // parts, while the intent holds only what the caller passed in.
      if (savedInstanceState != null) {
          this.setDbPath(savedInstanceState.getString(StorageFilterActivity.DB_PATH));
          // The map is replaced as a whole, so any values set before this point are discarded.
          this.filter = (HashMap<String, String>) savedInstanceState
              .getSerializable(StorageFilterActivity.STORAGE_LIST_FILTER);
          
          nrFirst = savedInstanceState.getString(StorageFilterActivity.WOOD_NR_FIRST);
          nrSecond = savedInstanceState.getString(StorageFilterActivity.WOOD_NR_SECOND);
          nrThird = savedInstanceState.getString(StorageFilterActivity.WOOD_NR_THIRD);
      } else {
          Bundle bundle = this.getIntent().getExtras();
          if (bundle.containsKey(StorageFilterActivity.DB_PATH)) {
              this.setDbPath(bundle.getString(StorageFilterActivity.DB_PATH));
          }
          
          // The parts default to null so that save adds nothing under the part keys unless the
          // caller supplied them.
          nrFirst = null;
          nrSecond = null;
          nrThird = null;
          
          if (bundle.containsKey(StorageFilterActivity.STORAGE_LIST_FILTER)) {
              this.filter = (HashMap<String, String>) bundle
                  .getSerializable(StorageFilterActivity.STORAGE_LIST_FILTER);
              // The incoming map may carry the raw parts from an earlier save. They move into the
              // fields and are removed, so the map holds only filter criteria while editing;
              // SUB_STOCK_NR itself stays as received and is not rebuilt.
              if (filter.containsKey(WOOD_NR_FIRST)) {
                  nrFirst = filter.get(WOOD_NR_FIRST);
                  filter.remove(WOOD_NR_FIRST);
              }
              
              if (filter.containsKey(WOOD_NR_SECOND)) {
                  nrSecond = filter.get(WOOD_NR_SECOND);
                  filter.remove(WOOD_NR_SECOND);
              }
              
              if (filter.containsKey(WOOD_NR_THIRD)) {
                  nrThird = filter.get(WOOD_NR_THIRD);
                  filter.remove(WOOD_NR_THIRD);
              }
          }
      }
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
      // Tab positions map one-to-one to pager pages.
      viewPager.setCurrentItem(tab.getPosition());
  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
      // The tab being left keeps its page; onTabSelected moves the pager to the new tab.
  }

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
      // Selecting the current tab again moves the pager back to that tab's page.
      viewPager.setCurrentItem(tab.getPosition());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
      outState.putString(StorageFilterActivity.DB_PATH, this.getDbPath());
      // The parts are saved separately because they are not in the map while editing.
      outState.putSerializable(StorageFilterActivity.STORAGE_LIST_FILTER, this.filter);
      outState.putString(StorageFilterActivity.WOOD_NR_FIRST, nrFirst);
      outState.putString(StorageFilterActivity.WOOD_NR_SECOND, nrSecond);
      outState.putString(StorageFilterActivity.WOOD_NR_THIRD, nrThird);
      super.onSaveInstanceState(outState);
  }

  /**
   * Writes the non-null number parts into the live map under their part keys, sets the map as
   * result data and finishes the activity.
   */
  public void save() {
      Intent i = new Intent(this, StorageList.class);
      if (nrFirst != null) {
          filter.put(WOOD_NR_FIRST, nrFirst);
      }
      
      if (nrSecond != null) {
          filter.put(WOOD_NR_SECOND, nrSecond);
      }
      
      if (nrThird != null) {
          filter.put(WOOD_NR_THIRD, nrThird);
      }
      
      i.putExtra(StorageFilterActivity.STORAGE_LIST_FILTER, filter);

      // Result code 2 differs from RESULT_CANCELED, which the plan page's cancel button sets, so a
      // caller can tell a saved filter from a cancelled one.
      this.setResult(2, i);
      this.finish();
  }

  public String getDbPath() {
      return dbPath;
  }

  public void setDbPath(String dbPath) {
      this.dbPath = dbPath;
  }
}
