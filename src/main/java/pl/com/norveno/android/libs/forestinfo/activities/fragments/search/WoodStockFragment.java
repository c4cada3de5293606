/*
 * Provides the wood stock search form: a date range, species, a multi-choice assortment field,
 * article, three storage number parts, a stock status and, for the FULL app type only, a control
 * status with a note status. Suggestions for species, assortment and article are read from the
 * CWoodPos table by a chain of AsyncTasks. The species result triggers the assortment load, and
 * the assortment result triggers the article load, each narrowed by the text already entered; text
 * watchers rerun the later steps when a field changes. onCreateView must run first to bind views
 * and adapters, then onViewStateRestored attaches the watchers and starts the chain. A search
 * packs the form into a Bundle and starts ForestInfoSearchService, while the single predefined
 * filter asks for a month count and starts the same service with a different flag.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantMultiAutoComplete;

/**
 * Acts as a SearchFragment that turns its form into a service request, and as
 * FilterFragment.Filters with one predefined filter whose resources share one index across the
 * getFilter*Resources arrays.
 */
public class WoodStockFragment extends Fragment implements SearchFragment, FilterFragment.Filters{
	private final static String TAG = "WoodStockFragment";

	private DatePicker mDateFrom;
	private DatePicker mDateTo;
	private ClearableInstantAutoComplete mSpecies;
	private ArrayAdapter<String> mSpeciesAdapter;
	/**
	 * These fields belong to each instance of this fragment and are set by its onCreateView.
	 */
	private ClearableInstantAutoComplete mArticle;
	private ArrayAdapter<String> mArticleAdapter;
	private ClearableInstantMultiAutoComplete mAssort;
	private ArrayAdapter<String> mAssortAdapter;
	private RadioGroup mStatusGroup;
	/**
	 * These three are assigned only for the FULL app type and stay null otherwise, which
	 * onViewStateRestored relies on.
	 */
	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;
	private ClearableInstantAutoComplete mNoteStatus;
	private ArrayAdapter<String> mNoteStatusAdapter;
	private ScrollView mScrollView;

	private TextInputEditText storageFilterFirstText;
	private TextInputEditText storageFilterSecondText;
	private TextInputEditText storageFilterThirdText;
	private TextInputLayout storageFilterFirst;
	private TextInputLayout storageFilterThird;

	/**
	 * Loads note status suggestions; it is cancelled in onDestroy along with the three dropdown
	 * tasks.
	 */
	private NoteStatusAsyncTask noteStatusAsyncTask;

	/**
	 * Static, so every instance shares them, and each onCreateView resets them; mAssortList holds
	 * every code from the last assortment query, mAssortSelectedList the codes picked since then.
	 */
	private static List<String> mAssortList;
	private static List<String> mAssortSelectedList;

	@Override
	public Bundle createSearchServiceBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
		// True only when the checked button of the group is the stock option.
		bundle.putBoolean("statusInStockChk", mStatusGroup.getCheckedRadioButtonId() == R.id.forestinfo_search_woodstock_status_stock);
		// Double quote characters are removed from both date texts before sending.
		bundle.putString("DateFrom", mDateFrom.getText().toString().replace("\"",""));
		bundle.putString("DateTo", mDateTo.getText().toString().replace("\"",""));
		bundle.putString("specieCd", SearchHelper.prepareCondition(mSpecies));
		bundle.putString("assortCd", SearchHelper.prepareCondition(mAssort));
		bundle.putString("article", SearchHelper.prepareCondition(mArticle));
		// Storage number parts are sent exactly as typed, empty strings included.
		bundle.putString("nrFirst", storageFilterFirstText.getText().toString());
		bundle.putString("nrSecond", storageFilterSecondText.getText().toString());
		bundle.putString("nrThird", storageFilterThirdText.getText().toString());
		// Control status is sent only for FULL: "C" for controlled (plus NOTE_STATUS only when a
		// status is typed), "N" for not controlled, and no key when "all" is chosen or the app
		// type differs.
		if(((ForestInfoSearchActivity) getActivity()).getAppType() == ForestInfoSearchActivity.AppType.FULL){
			if(mStatusControlControled.isChecked()){
				bundle.putString("controlStatus", "C");
				if(!mNoteStatus.getText().toString().isEmpty()){
					bundle.putString("NOTE_STATUS", mNoteStatus.getText().toString());
				}
			} else if(mStatusControlNotControled.isChecked()) {
				bundle.putString("controlStatus", "N");
			}
		}

		// The same result option and selection id are sent by initFilter.
		bundle.putSerializable("forest_info_search_result",
				((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		bundle.putSerializable("key_last_selection_id",
				((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
		return bundle;
	}

	@Override
	public void requestSearchResult(Bundle bundle) {
		Intent intent = new Intent(getActivity(), ForestInfoSearchService.class);
		// A saved filter passes its stored bundle; null means build one from the current form.
		if(bundle == null){
			bundle = createSearchServiceBundle();
		}
		intent.putExtras(bundle);
		// addFlags marks this as a plain wood search, while initFilter uses setFlags with
		// SEARCH_WOOD_FILTER for the months filter.
		intent.addFlags(ForestInfoSearchService.SEARCH_WOOD);
		((ForestInfoSearchActivity) getActivity()).serviceStarted();
		((ForestInfoSearchActivity) getActivity()).startService(intent);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();
		Log.i("startService", "startService");
		Log.d(TAG, "Searching wood stock results");

	}
	/**
	 * Latest task of each kind. requestAssortData replaces assortAsyncTask without checking the
	 * old one, while the species and article requests check the status first.
	 */
	WoodStockFragment.AssortData assortAsyncTask;
	WoodStockFragment.ArticleData articleAsyncTask;
	WoodStockFragment.SpeciesData speciesAsyncTask;
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container, no field is bound, so every view field stays null.
		if (container == null) {
			return null;
		}

		ForestInfoSearchActivity context = (ForestInfoSearchActivity) getActivity();

		View view = inflater.inflate(R.layout.forestinfo_search_woodstock, container, false);

		mStatusGroup = view.findViewById(R.id.forestinfo_search_woodstock_status_group);
		mDateFrom = view.findViewById(R.id.forestinfo_search_woodstock_date_from);
		mDateTo = view.findViewById(R.id.forestinfo_search_woodstock_date_to);
		mSpecies = view.findViewById(R.id.forestinfo_search_woodstock_species);
		// Adapters start empty and are filled by the async tasks.
		mSpeciesAdapter = new ArrayAdapter<>(context, R.layout.forestinfo_dropdown_item, new ArrayList());
		mSpecies.setAdapter(mSpeciesAdapter);
		mAssort = view.findViewById(R.id.forestinfo_search_woodstock_assort);
		mAssortAdapter = new ArrayAdapter<>(context, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		// New lists on each view creation drop any selections made in an earlier view.
		mAssortList = new ArrayList<String>();
		mAssortSelectedList = new ArrayList<String>();
		mAssort.setAdapter(mAssortAdapter);
		mAssort.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		// Picked assortments are removed from the suggestions
		mAssort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked text is recorded, then a new adapter holds mAssortList minus every
				// selected code; for example, list A, B, C with B picked offers A, C.
				mAssortSelectedList.add(((AppCompatTextView)view).getText().toString());
				mAssortAdapter = new ArrayAdapter<>(view.getContext(), R.layout.forestinfo_dropdown_item, new ArrayList<String>());
				mAssort.setAdapter(mAssortAdapter);
				List<String> filteredAssortList = new ArrayList<String>(mAssortList);
				filteredAssortList.removeAll(mAssortSelectedList);
				mAssortAdapter.addAll(filteredAssortList);

			}
		});

		// Clearing forgets all picks and offers the full mAssortList again.
		mAssort.setOnClearListener(new ClearableInstantMultiAutoComplete.OnClearListener() {
			@Override
			public void onClear(ClearableInstantMultiAutoComplete self) {
				mAssortSelectedList.clear();
				mAssortAdapter = new ArrayAdapter<>(self.getContext(), R.layout.forestinfo_dropdown_item, new ArrayList<String>());
				mAssort.setAdapter(mAssortAdapter);
				mAssortAdapter.addAll(mAssortList);
			}
		});

		mArticle = view.findViewById(R.id.forestinfo_search_woodstock_article);
		mArticleAdapter = new ArrayAdapter<>(context, R.layout.forestinfo_dropdown_item, new ArrayList());
		mArticle.setAdapter(mArticleAdapter);
		storageFilterFirstText = view.findViewById(R.id.storage_filter_first_text);
		storageFilterSecondText = view.findViewById(R.id.storage_filter_second_text);
		storageFilterThirdText = view.findViewById(R.id.storage_filter_third_text);
		storageFilterFirst = view.findViewById(R.id.storage_filter_first);
		storageFilterThird = view.findViewById(R.id.storage_filter_third);
		mScrollView = view.findViewById(R.id.scroll_view);
		mNoteStatus = view.findViewById(R.id.forestinfo_search_note_status);
		mNoteStatusAdapter = new ArrayAdapter<>(context, R.layout.forestinfo_dropdown_item, new ArrayList());
		mNoteStatus.setAdapter(mNoteStatusAdapter);
		// Outside FULL, the section is made INVISIBLE and keeps its layout space, and the control
		// radio fields are left null.
		if(((ForestInfoSearchActivity) getActivity()).getAppType() != ForestInfoSearchActivity.AppType.FULL) {
			view.findViewById(R.id.forestinfo_search_woodstock_control_status_section)
					.setVisibility(View.INVISIBLE);
		} else {
			mStatusControlAll = view.findViewById(R.id.forestinfo_search_woodstock_control_status_all);
			// Each of the three listeners checks its own button and unchecks the other two; only
			// "controlled" shows the note status container.
			mStatusControlAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mStatusControlAll.setChecked(true);
					mStatusControlControled.setChecked(false);
					mStatusControlNotControled.setChecked(false);
					((ViewGroup)mNoteStatus.getParent()).setVisibility(View.INVISIBLE);
				}
			});
			mStatusControlControled = view.findViewById(R.id.forestinfo_search_woodstock_control_status_controlled);
			mStatusControlControled.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mStatusControlAll.setChecked(false);
					mStatusControlControled.setChecked(true);
					mStatusControlNotControled.setChecked(false);
					((ViewGroup)mNoteStatus.getParent()).setVisibility(View.VISIBLE);
					// Posted so it runs after this click handler returns, once the container is
					// visible; it then scrolls to the note status field's bottom edge.
					mScrollView.post(() -> mScrollView.smoothScrollTo(0, mNoteStatus.getBottom()));
				}
			});
			mStatusControlNotControled = view.findViewById(R.id.forestinfo_search_woodstock_control_status_not_controlled);
			mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mStatusControlAll.setChecked(false);
					mStatusControlControled.setChecked(false);
					mStatusControlNotControled.setChecked(true);
					((ViewGroup)mNoteStatus.getParent()).setVisibility(View.INVISIBLE);
				}
			});
		}
		return view;
	}


	private void requestPosYearData() {}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// The control fields are non-null only in FULL mode, so note statuses load only then.
		if(mStatusControlControled !=null)
			loadNoteStatusText();

		// Species edits reload assortments, and assortment edits reload articles.
		mSpecies.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				requestAssortData();
			}
		});

		mAssort.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				requestArticleData();
			}
		});

		mArticle.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				requestPosYearData();
			}
		});

		// The species task's onPostExecute requests assortments, which in turn request articles.
		// The checks below also request these when restored fields already hold text.
		requestSpeciesData();
		if(mSpecies.getText().length() > 0){
			requestAssortData();
		}
		if(mAssort.getText().length() > 0){
			requestArticleData();
		}
		if(mArticle.getText().length() > 0){
			requestPosYearData();
		}
		super.onViewStateRestored(savedInstanceState);
	}

	public void onResume () {
		super.onResume();

		// Icon and title are set on every resume, so they return when this fragment comes back to
		// the front.
		ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		supportActionBar.setIcon(R.drawable.forestinfo_icon_wood_stock);
		supportActionBar.setTitle(getString(R.string.forestinfo_woodstock_title));
	}

	private void requestSpeciesData () {
		Log.d(TAG, "Searching species");
		// A new species query starts only when none exists or the last one finished; while one is
		// still running, this call cancels it and starts nothing.
		if(speciesAsyncTask == null || speciesAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			speciesAsyncTask = new SpeciesData();
			speciesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			speciesAsyncTask.cancel(true);
		}
	}

	private void requestAssortData () {
		String species = mSpecies.getText().toString();
		Log.d(TAG, "Searching assorts");
		// Always starts a new task and leaves any earlier one running; the species text is
		// captured now, at call time.
		assortAsyncTask = new WoodStockFragment.AssortData(species);
		assortAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void requestArticleData () {
		// An empty assortment sets the tvStorageFilter_nr_year and _nr_sek hints. An assortment
		// containing WBKG, WCKG or WDKG sets the _nr_klg and _nr_klj hints, and any other text
		// leaves the hints as they were.
		if(StringUtils.isNullOrEmpty(mAssort.getText().toString())) {
			storageFilterFirst.setHint(getString(pl.com.jalrovia.R.string.tvStorageFilter_nr_year));
			storageFilterThird.setHint(getString(pl.com.jalrovia.R.string.tvStorageFilter_nr_sek));
		} else {
			// contains matches anywhere in the comma-separated text, so one such code among
			// several picks is enough.
			if(mAssort.getText().toString().contains("WBKG") || mAssort.getText().toString().contains("WCKG") || mAssort.getText().toString().contains("WDKG")) {
				storageFilterFirst.setHint(getString(pl.com.jalrovia.R.string.tvStorageFilter_nr_klg));
				storageFilterThird.setHint(getString(pl.com.jalrovia.R.string.tvStorageFilter_nr_klj));
			}
		}

		String species = mSpecies.getText().toString();
		String assort = mAssort.getText().toString();
		Log.d(TAG, "Searching articles");
		// Unlike species, a running article query is left alone and this request is dropped.
		if(articleAsyncTask == null || articleAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			articleAsyncTask = new WoodStockFragment.ArticleData(species, assort);
			articleAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Fetches distinct species codes, fills the species dropdown, then triggers the assortment
	 * load.
	 */
	private class SpeciesData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onPreExecute() {
			((ForestInfoSearchActivity) getActivity()).requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground (Void... params) {
			// Grouping on the single selected column gives one row per distinct species_cd in
			// ascending order; queryRaw returns each row as a String array with the value at index
			// 0.
			try {
				return ((ForestInfoSearchActivity) getActivity())
						.getDataDb()
						.getDao(CWoodPos.class)
						.queryBuilder()
						.selectColumns("species_cd")
						.orderBy("species_cd", true)
						.groupBy("species_cd")
						.queryRaw()
						.getResults();
			}
			catch (SQLException e) {
				// The SQLException is rethrown unchecked, so the task delivers no result and
				// onPostExecute does not run.
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute (List<String[]> result) {
			if (result != null) {
				Log.d(TAG, "Found " + result.size() + " species");

				// With no rows, the field is emptied and disabled; the setText call can fire the
				// species watcher, which requests assortments again.
				if (result.isEmpty()) {
					mSpecies.setText("");
					mSpecies.setEnabled(false);
				}
				else {
					mSpecies.setEnabled(true);

					// Non-null codes are appended to whatever the adapter already holds.
					for (String[] item : result) {
						if (item[0] != null) {
							mSpeciesAdapter.add(item[0]);
						}
					}
					// When the field has focus, focus moves to its parent and the dropdown opens
					// with the refreshed entries.
					if(mSpecies.hasFocus()){
						mSpecies.clearFocus();
						((View) mSpecies.getParent()).requestFocus();
						mSpecies.showDropDown();
					}
				}
			}
			// Runs for null, empty and filled results alike.
			requestAssortData();
		}
	}

	/**
	 * Loads distinct assortment codes, limited to the species text captured when the task was
	 * created.
	 */
	private class AssortData extends AsyncTask<Void, Void, List<String[]>> {
		String speciesCd;

		public AssortData (String speciesCd) {
			this.speciesCd = speciesCd;
		}

		@Override
		protected void onPreExecute() {
			((ForestInfoSearchActivity) getActivity()).requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				QueryBuilder<CWoodPos, ?> queryBuilder = ((ForestInfoSearchActivity) getActivity())
						.getDataDb()
						.getDao(CWoodPos.class)
						.queryBuilder()
						.selectColumns("assort_cd")
						.orderBy("assort_cd", true)
						.groupBy("assort_cd");
				// Empty species text adds no WHERE and returns every assortment; otherwise only
				// exact species_cd matches are returned.
				if (speciesCd.length() > 0) {
					queryBuilder.where()
							.eq("species_cd", speciesCd);
				}
				return queryBuilder.queryRaw()
						.getResults();
			}
			catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute (List<String[]> result) {
			// The adapter and both static lists are reset before refilling, so earlier picks stop
			// being excluded. mAssortList gets the same non-null codes as the adapter and serves
			// as the master list for the click and clear listeners.
			mAssortAdapter.clear();
			mAssortList.clear();
			mAssortSelectedList.clear();
			if (result != null) {
				Log.d(TAG, "Found " + result.size() + " assorts");

				if (result.isEmpty()) {
					mAssort.setText("");
					mAssort.setEnabled(false);
				}
				else {
					mAssort.setEnabled(true);
					for (String[] item : result) {
						if (item[0] != null) {
							mAssortAdapter.add(item[0]);
							mAssortList.add(item[0]);
						}
					}
					if(mAssort.hasFocus()){
						mAssort.clearFocus();
						((View) mAssort.getParent()).requestFocus();
						mAssort.showDropDown();
					}
				}
			}
			// Articles reload after every assortment result.
			requestArticleData();
		}
	}

	/**
	 * Loads distinct article numbers, narrowed by the species and by the comma-separated
	 * assortment text.
	 */
	private class ArticleData extends AsyncTask<Void, Void, List<String[]>> {
		String speciesCd;
		String assortCd;

		public ArticleData (String speciesCd, String assortCd) {
			this.speciesCd = speciesCd;
			this.assortCd = assortCd;
		}
		@Override
		protected void onPreExecute() {
			((ForestInfoSearchActivity) getActivity()).requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground (Void... params) {
			try {
				// The raw "1" clause counts as the first clause joined by and()
				int whereParamCount = 1;
				Where<CWoodPos, ?> where = ((ForestInfoSearchActivity) getActivity())
						.getDataDb()
						.getDao(CWoodPos.class)
						.queryBuilder()
						.selectColumns("art_nr")
						.orderBy("art_nr", true)
						.groupBy("art_nr")
						.where()
						.raw("1");
				// Each added clause raises the count, so and(n) later joins exactly the last n
				// clauses.
				if (speciesCd.length() > 0) {
					where.eq("species_cd", speciesCd);
					whereParamCount++;
				}
				// split(", ") matches the comma tokenizer's separator; "A, B, " yields A and B
				// because split drops trailing empty strings.
				if (assortCd.length() > 0) {
					where.in("assort_cd", assortCd.split(", "));
					whereParamCount++;
				}
				// With a species and two assortments, the count is 3 and and(3) gives 1 AND
				// species_cd = … AND assort_cd IN (A, B); with neither filter, the count stays 1
				// and the query is just WHERE 1.
				if (whereParamCount > 1) {
					where.and(whereParamCount);
				}
				return where.queryRaw()
						.getResults();
			}
			catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute (List<String[]> result) {
			// Unlike the species list, the article adapter is cleared before refilling.
			mArticleAdapter.clear();
			if (result != null) {
				Log.d(TAG, "Found " + result.size() + " articles");

				if (result.isEmpty()) {
					mArticle.setText("");
					mArticle.setEnabled(false);
				}
				else {
					mArticle.setEnabled(true);
					for (String[] item : result) {
						if (item[0] != null) {
							mArticleAdapter.add(item[0]);
						}
					}
					if(mArticle.hasFocus()){
						mArticle.clearFocus();
						((View) mArticle.getParent()).requestFocus();
						mArticle.showDropDown();
					}
				}
			}
			requestPosYearData();
		}
	}


	@Override
	public void onDestroy () {
		// cancel(true) may interrupt the background work, and for these AsyncTasks onCancelled
		// then runs instead of onPostExecute.
		if(speciesAsyncTask != null) {
			speciesAsyncTask.cancel(true);
		}
		if(assortAsyncTask != null) {
			assortAsyncTask.cancel(true);
		}
		if(articleAsyncTask != null) {
			articleAsyncTask.cancel(true);
		}
		if(noteStatusAsyncTask != null) {
			noteStatusAsyncTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Single-entry arrays: filterByRes uses the filter id as an index into
	 * getFilterNamesResources, so only id 0 is in range.
	 */
	public Integer[] getFilterResources() {
		return new Integer[] {R.raw.subarea_filter_przelegujace};
	}

	public Integer[] getFilterNamesResources() {
		return new Integer[] {R.string.subarea_filter_przelegiwanie_tite};
	}

	/**
	 * Same title as the name resource, wrapped in a mutable list for showFiltersDialog.
	 */
	public ArrayList<String> getDefaultFilterNames() {
		ArrayList<String> names = new ArrayList<>(Collections.singletonList(this.getString(R.string.subarea_filter_przelegiwanie_tite)));
		return names;
	}

	public Integer[] getFilterDescResources() {
		return new Integer[] {R.string.subarea_filter_przelegiwania_result_desc};
	}

	@Override
	public void showFilters() {
		if(getActivity()!=null) ((ForestInfoSearchActivity) getActivity()).showFiltersDialog(this, getDefaultFilterNames());
	}

	@Override
	public boolean filtersAvailable() {
		return true;
	}

	@Override
	public String getSharedPreferencesName() {
		return "WOOD_STOCK_SHARED_PREF";
	}

	@Override
	public void defaultFilterPicked(Integer filterId) {
		filterByRes(filterId);
	}

	@Override
	public void savedFilterPicked(Bundle filterParams) {
		// Does nothing when detached; otherwise it locks orientation before starting the saved
		// search.
		if(getActivity()!=null) {
			ScreenOrientationHelper.lockScreenOrientation(getActivity());
			requestSearchResult(filterParams);
		}
	}

	/**
	 * Builds one horizontal row holding the title, a number field and the months label, inside an
	 * OK/Cancel dialog.
	 */
	public void filterByRes(Integer filterId){
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		linearLayout.setLayoutParams(params);

		TextView titleView = new TextView(getActivity());
		titleView.setText(getString(R.string.subarea_filter_przelegiwanie_tite));

		TextView monthsLabelView = new TextView(getActivity());
		monthsLabelView.setText(getString(R.string.subarea_filter_przelegiwania_mies));

		final EditText monthsCount = new EditText(getActivity());
		// 80 dp converted to pixels for the current density, e.g. 160 px at density 2.
		int count = 80;
		monthsCount.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, count, getResources().getDisplayMetrics()));
		// Unsigned number input limited to 4 characters keeps the value within 0..9999, so
		// Integer.valueOf cannot overflow.
		monthsCount.setInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(4);
		monthsCount.setFilters(filterArray );

		linearLayout.addView(titleView);
		linearLayout.addView(monthsCount);
		linearLayout.addView(monthsLabelView);

		new AlertDialog.Builder(getActivity())
				.setTitle(getFilterNamesResources()[filterId])

				.setView(linearLayout)

				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick (DialogInterface dialog, int which) {
								String res = monthsCount.getText().toString();
								// Empty or zero input shows a toast and starts nothing; "0000"
								// fails, while "0012" runs with 12 months.
								if(!StringUtils.isNullOrEmpty(res) && Integer.valueOf(res) > 0) {
									initFilter(filterId, Integer.valueOf(res));
								} else {
									Toast.makeText(getActivity(), R.string.subarea_filter_przelegiwania_mies_invalid, Toast.LENGTH_LONG).show();
								}
							}
						})
				.setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * setFlags replaces any flags to mark the months filter, and the filter index and month count
	 * are sent in place of the form fields. The started, start, progress order is the same as in
	 * requestSearchResult.
	 */
	private void initFilter(Integer filterId, int months) {
		Intent intent = new Intent(getActivity(), ForestInfoSearchService.class);
		intent.setFlags(ForestInfoSearchService.SEARCH_WOOD_FILTER);
		intent.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
		intent.putExtra("months", months);
		intent.putExtra("filterResource", filterId);
		intent.putExtra("forest_info_search_result",
				((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		intent.putExtra("key_last_selection_id",
				((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
		((ForestInfoSearchActivity) getActivity()).serviceStarted();
		((ForestInfoSearchActivity) getActivity()).startService(intent);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();
	}

	private void loadNoteStatusText() {
		// The callback appends the loaded statuses to the adapter and shows the note status
		// container only if "controlled" is checked when loading ends.
		noteStatusAsyncTask = new NoteStatusAsyncTask(new NotesDatabase(getContext()), getString(R.string.forestinfo_search_note_without_status), new NoteStatusAsyncTask.OnNoteStatusLoaded() {
			@Override
			public void onLoaded(List<String> statuses) {
				mNoteStatusAdapter.addAll(statuses);
				mNoteStatusAdapter.notifyDataSetChanged();
				if(mStatusControlControled.isChecked()) {
					((ViewGroup) mNoteStatus.getParent()).setVisibility(View.VISIBLE);
					if(mNoteStatus.hasFocus()){
						mNoteStatus.clearFocus();
						((View) mNoteStatus.getParent()).requestFocus();
						mNoteStatus.showDropDown();
					}
				}
			}
		});
		noteStatusAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

}
