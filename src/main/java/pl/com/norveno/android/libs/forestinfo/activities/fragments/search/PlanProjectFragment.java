/*
 * Builds the plan-project search form (year with an operator, plan type, measure group, a control
 * status and a note status) and turns it into a bundle for the background search service. Each
 * field's suggestions come from a raw query run off the main thread, chained so that a finished or
 * edited year reloads the types and a finished or edited type reloads the groups. The note-status
 * list loads once per view restore. Its row is visible only while the "controlled" option is
 * checked. Running tasks are held in fields so they can be cancelled when the fragment is
 * destroyed.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FcObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class PlanProjectFragment extends Fragment implements SearchFragment, FilterFragment.Filters {

	/**
	 * Holds the comparison operator for the year; it is preset to the first entry of the operators
	 * array and combined with the year text when the search bundle is built.
	 */
	private InstantAutoComplete mYearOperator;
	private ClearableInstantAutoComplete mYear;
	private ArrayAdapter<String> mYearAdapter;
	private ClearableInstantAutoComplete mType;
	private ArrayAdapter<String> mTypeAdapter;
	private ClearableInstantAutoComplete mGroup;
	private ArrayAdapter<String> mGroupAdapter;

	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;

	private ClearableInstantAutoComplete mNoteStatus;
	private ArrayAdapter<String> mNoteStatusAdapter;
	private ScrollView mScrollView;

	/**
	 * Kept so that onDestroy can cancel the note-status load if it is still running.
	 */
	private NoteStatusAsyncTask noteStatusAsyncTask;


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		// With no parent container the fragment shows no view, so nothing below is set up.
		if (container == null) {
			return null;
		}

		// Cached host activity; the query tasks and onResume read it, so it must be set before any
		// of them run.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		View view;
		ArrayAdapter<CharSequence> adapter;

		view = inflater.inflate(R.layout.forestinfo_search_planproject, container, false);

		adapter = ArrayAdapter.createFromResource(
				mForestInfoSearch
				, R.array.forestinfo_search_operators
				, R.layout.forestinfo_dropdown_item_operators);

		mYearOperator = ((InstantAutoComplete)view.findViewById(R.id.forestinfo_search_planproject_year_operator));
		mYearOperator.setAdapter(adapter);
		mYearOperator.setText(adapter.getItem(0));

		mYear = ((ClearableInstantAutoComplete)view.findViewById(R.id.forestinfo_search_planproject_year));
		mYearAdapter = new ArrayAdapter<>(
				mForestInfoSearch
				, R.layout.forestinfo_dropdown_item
				, new ArrayList<String>());
		mYear.setAdapter(mYearAdapter);


		mType = ((ClearableInstantAutoComplete)view.findViewById(R.id.forestinfo_search_planproject_type));
		mTypeAdapter = new ArrayAdapter<>(
				mForestInfoSearch
				, R.layout.forestinfo_dropdown_item
				, new ArrayList<String>());
		mType.setAdapter(mTypeAdapter);



		mGroup = view.findViewById(R.id.forestinfo_search_planproject_group);
		mGroupAdapter = new ArrayAdapter<>(
				mForestInfoSearch
				, R.layout.forestinfo_dropdown_item
				, new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);

		mScrollView = view.findViewById(R.id.scroll_view);

		mNoteStatus = view.findViewById(R.id.forestinfo_search_note_status);
		mNoteStatusAdapter = new ArrayAdapter<>(
				mForestInfoSearch
				, R.layout.forestinfo_dropdown_item
				, new ArrayList<String>());
		mNoteStatus.setAdapter(mNoteStatusAdapter);


		mStatusControlAll = view.findViewById(R.id.forestinfo_search_planproject_control_status_all);
		// The three options keep mutual exclusion by hand: each click checks its own button and
		// unchecks the other two. Hiding with INVISIBLE rather than GONE keeps the space of the
		// note-status row.
		mStatusControlAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(true);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(false);

				((ViewGroup) mNoteStatus.getParent()).setVisibility(View.INVISIBLE);
			}
		});

		mStatusControlControled = view.findViewById(R.id.forestinfo_search_planproject_control_status_controlled);
		mStatusControlControled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(true);
				mStatusControlNotControled.setChecked(false);

				((ViewGroup) mNoteStatus.getParent()).setVisibility(View.VISIBLE);
				// Posted so the scroll runs after the layout pass that makes the row visible, when
				// getBottom gives its real position.
				mScrollView.post(new Runnable() {
					@Override
					public void run() {
						mScrollView.smoothScrollTo(0, mNoteStatus.getBottom());
					}
				});
			}
		});

		mStatusControlNotControled = view.findViewById(R.id.forestinfo_search_planproject_control_status_not_controlled);
		mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(true);

				((ViewGroup) mNoteStatus.getParent()).setVisibility(View.INVISIBLE);
			}
		});

		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// The note-status list comes from the notes database; the string passed in is the label
		// for notes without a status. The callback appends the result to the adapter without
		// clearing it first.
		noteStatusAsyncTask = new NoteStatusAsyncTask(
				new NotesDatabase(mForestInfoSearch.getApplicationContext()),
				getString(R.string.forestinfo_search_note_without_status),
				new NoteStatusAsyncTask.OnNoteStatusLoaded() {
					@Override
					public void onLoaded(List<String> result) {
						mNoteStatusAdapter.addAll(result);
						mNoteStatusAdapter.notifyDataSetChanged();

						// The row is shown only if "controlled" is still checked when the list
						// arrives; a focused field has its dropdown reopened so it lists the new
						// entries.
						if (mStatusControlControled.isChecked()) {
							((ViewGroup) mNoteStatus.getParent()).setVisibility(View.VISIBLE);
							if(mNoteStatus.hasFocus()) {
								mNoteStatus.clearFocus();
								((View)mNoteStatus.getParent()).requestFocus();
								mNoteStatus.showDropDown();
							}
						}
					}
				});
		noteStatusAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// The watchers build the dependency chain: any change to the year reloads the types, and
		// any change to the type reloads the groups.
		mYear.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				requestTypeData();
			}
		});

		mType.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				requestGroupData();
			}
		});

		// Starts the chain; the years task then requests the types, and the types task then
		// requests the groups.
		requestYearData();

		// Fields that already hold text get their dependent suggestion lists loaded at once.
		if (mYear.getText().length() > 0) {
			requestTypeData();
		}

		if (mType.getText().length() > 0) {
			requestGroupData();
		}

		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		ActionBar aBar = mForestInfoSearch.getSupportActionBar();

		aBar.setIcon(R.drawable.forestinfo_icon_plan_project);
		aBar.setTitle(getString(R.string.forestinfo_planproject_title));

	}

	GroupData groupAsyncTask;
	/**
	 * Loads the distinct measure groups for the current year and type; an empty year or type
	 * leaves that condition out of the query.
	 */
	private class GroupData extends AsyncTask<Void, Void, List<String[]> > {
		String year;
		String planType;

		public GroupData(String year, String planType) {
			this.year = year;
			this.planType = planType;
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... arg0) {
			List<String[]> res;

			try {
				String query;
				query = "SELECT measure_cd"
						+" FROM f_arodes"
						+",fc_object_measures"
						+" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref"
						+" AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
				// The value sits between double quotes in the SQL, so the caller strips quotes
				// before passing it. For example, year "X" and an empty type add only the
				// plan_year condition.
				if (year.length() > 0) {
					query += " AND fc_object_measures.plan_year=\"" + year + "\"";
				}

				if (planType.length() > 0) {
					query += " AND fc_object_measures.plan_type_cd=\"" + planType + "\"";
				}

				// GROUP BY makes each measure_cd appear once, and ORDER BY sorts the values in
				// ascending order.
				query += " GROUP BY measure_cd";
				query += " ORDER BY measure_cd ASC";

				// queryRaw returns each row as a String array; only its first column, the selected
				// code, is used later.
				GenericRawResults<String[]> rawResults =
						mForestInfoSearch
								.getDataDb()
								.getDao(FcObjectMeasures.class)
								.queryRaw(query);

				res = rawResults.getResults();

			} catch (SQLException e) {
				// A query failure is rethrown as an unchecked exception, so no result reaches
				// onPostExecute.
				throw new RuntimeException("Database query error",e);
			}

			return res;
		}

		@Override
		protected void onPostExecute(List<String[]> dbResult) {
			mForestInfoSearch.releaseProgressCircle(true);
			// The old suggestions are cleared before refilling, so the list only ever shows the
			// latest query.
			mGroupAdapter.clear();

			if (dbResult != null) {
				// No matching groups clears the field's text and disables it until a later query
				// returns rows; null codes are skipped when filling.
				if (dbResult.isEmpty()) {
					mGroup.setText("");
					mGroup.setEnabled(false);
				} else {
					mGroup.setEnabled(true);
					for (String[] r : dbResult) {
						if (r[0] != null) {
							mGroupAdapter.add(r[0]);
						}
					}
				}

				// A focused field gets its focus moved to the parent and its dropdown reopened, so
				// the user sees the refreshed list.
				if(mGroup.hasFocus()) {
					mGroup.clearFocus();
					((View)mGroup.getParent()).requestFocus();
					mGroup.showDropDown();
				}
			}
		}

	}

	TypeData typeAsyncTask;
	private class TypeData extends AsyncTask<Void, Void, List<String[]> > {
		String year;
		public TypeData(String year) {
			this.year = year;
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... arg0) {
			List<String[]> res;

			try {
				String query;

				// The two branches differ only in the plan_year condition, which is added only
				// when a year is entered.
				query = (
						year.length() > 0 ?
								 "SELECT plan_type_cd"
										+" FROM f_arodes"
										+",fc_object_measures"
										+" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref"
										+" AND f_arodes.arodes_typ_cd= 'WYDZIEL'  AND fc_object_measures.plan_year=\"" + year + "\""
								:
								 "SELECT plan_type_cd"
										+" FROM f_arodes"
										+",fc_object_measures"
										+" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref"
										+" AND f_arodes.arodes_typ_cd= 'WYDZIEL' "
						);

				query += " GROUP BY plan_type_cd";
				query += " ORDER BY plan_type_cd ASC";

				GenericRawResults<String[]> rawResults =
						mForestInfoSearch
								.getDataDb()
								.getDao(FcObjectMeasures.class)
								.queryRaw(query);

				res = rawResults.getResults();

			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}

			return res;
		}

		@Override
		protected void onPostExecute(List<String[]> dbResult) {

			// Old type suggestions are dropped before refilling; an empty result disables the
			// field, as in the group task.
			mTypeAdapter.clear();

			if (dbResult != null) {
				if (dbResult.isEmpty()) {
					mType.setText("");
					mType.setEnabled(false);
				} else {
					mType.setEnabled(true);
					for (String[] r : dbResult) {
						if (r[0] != null) {
							mTypeAdapter.add(r[0]);
						}
					}
				}

				if(mType.hasFocus()) {
					mType.clearFocus();
					((View)mType.getParent()).requestFocus();
					mType.showDropDown();
				}
			}
			// Whatever the result, the groups are reloaded next, because they depend on the type
			// list just refreshed.
			requestGroupData();
		}

	}

	YearData yearAsyncTask;
	/**
	 * Loads every distinct plan year in descending order, so the first row is the newest year.
	 */
	private class YearData extends AsyncTask<Void, Void, List<String[]> > {

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... arg0) {
			List<String[]> res;

			try {
				String query;

				// Unlike the type and group queries, this query has no arodes_typ_cd filter.
				query = "SELECT plan_year"
							+" FROM f_arodes"
							+",fc_object_measures"
						+" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref"
				+" GROUP BY plan_year"
				+" ORDER BY plan_year DESC";

				GenericRawResults<String[]> rawResults =
						mForestInfoSearch
								.getDataDb()
								.getDao(FcObjectMeasures.class)
								.queryRaw(query);

				res = rawResults.getResults();

			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}

			return res;
		}

		@Override
		protected void onPostExecute(List<String[]> dbResult) {


			if (dbResult != null) {
				if (dbResult.isEmpty()) {
					mYear.setText("");
					mYear.setEnabled(false);
				} else {
					mYear.setEnabled(true);
					// Preselects the newest year when none is entered, because results are sorted in
					// descending order; this also sets off the type reload through the text watcher.
					if (mYear.getText().length() == 0) {
						mYear.setText(dbResult.get(0)[0]);
					}
					// Rows whose code is null are skipped when filling the adapter.
					for (String[] r : dbResult) {
						if (r[0] != null) {
							mYearAdapter.add(r[0]);
						}
					}
				}

				if(mYear.hasFocus()) {
					mYear.clearFocus();
					((View)mYear.getParent()).requestFocus();
					mYear.showDropDown();
				}
			}

			// The type list is requested after every year load, even when the year text did not
			// change.
			requestTypeData();
		}

	}

	
	@Override
	public void onDestroy() {
		// Cancelling with interruption allowed stops pending loads, so their onPostExecute does
		// not touch views after the fragment is gone.
		if (yearAsyncTask != null) {
			yearAsyncTask.cancel(true);
		}
		if (typeAsyncTask != null) {
			typeAsyncTask.cancel(true);
		}
		if (groupAsyncTask != null) {
			groupAsyncTask.cancel(true);
		}
		if (noteStatusAsyncTask != null) {
			noteStatusAsyncTask.cancel(true);
		}

		super.onDestroy();
	}
	
	/**
	 * Pobiera lata planu z bazy danych i ustawia je jako podpowiedzi
	 * dla pola roku
	 */
	private void requestYearData() {
		yearAsyncTask = new YearData();
		yearAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Pobiera rodzaje planu z bazy danych i ustawia je jako podpowiedzi
	 * dla pola rodzaju
	 */
	private void requestTypeData() {
		// An earlier type load is cancelled before a new one starts; by AsyncTask rules a
		// cancelled task calls onCancelled instead of onPostExecute, so an older result cannot
		// overwrite a newer one.
		if (typeAsyncTask != null)
			typeAsyncTask.cancel(false);
		// Double quotes are removed because the year is placed between double quotes in the query
		// text.
		typeAsyncTask = new TypeData(mYear.getText().toString().replace("\"", ""));
		typeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Pobiera grupy zabiegów z bazy danych i ustawia je jako podpowiedzi
	 * dla pola grupy
	 */
	private void requestGroupData() {
		// Both the year and the type have their double quotes stripped for the same reason, since
		// each is placed inside a double-quoted value in the group query.
		groupAsyncTask = new GroupData(mYear.getText().toString().replace("\"", ""), mType.getText().toString().replace("\"", ""));
		groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	@Override
	public void requestSearchResult(Bundle searchServiceBundle) {        
		Intent searchService;
		searchService = new Intent(getActivity(), ForestInfoSearchService.class);
		// The SEARCH_PROJECT flag is set on the intent for the search service to read.
		searchService.setFlags(ForestInfoSearchService.SEARCH_PROJECT);
		// A bundle from a saved filter is used as is; without one, the current form fields are
		// read.
		searchService.putExtras(searchServiceBundle != null ? searchServiceBundle : createSearchServiceBundle());

		((ForestInfoSearchActivity) getActivity()).serviceStarted();
		((ForestInfoSearchActivity) getActivity()).startService(searchService);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();
	}

	@Override
	public Bundle createSearchServiceBundle() {
		Bundle out = new Bundle();

		out.putString("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());
		// The year condition combines the field with its operator; type and group use only their
		// own text.
		out.putString("year", SearchHelper.prepareCondition(mYear, mYearOperator));
		out.putString("type", SearchHelper.prepareCondition(mType));
		out.putString("group", SearchHelper.prepareCondition(mGroup));

		// "All" puts no controlStatus key; "controlled" gives C and may add NOTE_STATUS when a
		// status is entered, and "not controlled" gives N.
		if (mStatusControlControled.isChecked()) {
			out.putString("controlStatus", "C");
			if (!mNoteStatus.getText().toString().isEmpty()) {
				out.putString("NOTE_STATUS", mNoteStatus.getText().toString());
			}
		} else if (mStatusControlNotControled.isChecked()){
			out.putString("controlStatus", "N");
		}

		// The result option and last selection id come from the host activity and travel with the
		// filters.
		out.putSerializable("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		out.putSerializable("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());

		return out;
	}

	private ForestInfoSearchActivity mForestInfoSearch;

	@Override
	public void showFilters() {
		// Does nothing while the fragment is detached from its activity.
		if (getActivity() != null) {
			((ForestInfoSearchActivity)getActivity()).showFiltersDialog(this, null);
		}
	}

	@Override
	public void savedFilterPicked(Bundle argumentsFromDb) {
		if (getActivity() != null) {
			// The screen orientation is locked before the saved filter's search starts.
			ScreenOrientationHelper.lockScreenOrientation(getActivity());
			requestSearchResult(argumentsFromDb);
		}
	}
	
	@Override
	public void defaultFilterPicked(Integer position) {
	}

	@Override
	public boolean filtersAvailable() {
		// Filters are always offered for this search form.
		return true;
	}

	@Override
	public String getSharedPreferencesName() {
		// Name of the shared preferences file this form's filters use.
		return "PLAN_PROJECT_SHARED_PREF";
	}
}
