/*
 * Builds the work search form: a date range, plan-type and measure-code drop-downs, three
 * control-status choices and a note-status drop-down shown only for the "controlled" choice. When
 * the view state is restored, background tasks fill the drop-downs: note statuses from a
 * NotesDatabase, plan types from the activity's data database, and then measure codes filtered by
 * the current type text. Finishing the type load, or any edit of the type field, starts a new
 * measure-code load. Starting a search packs the form into a Bundle and hands it to
 * ForestInfoSearchService flagged as a work search. Pending tasks are cancelled in onDestroy.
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
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;

/**
 * Serves as a search page of the host activity and as a target for its filter dialog, which can
 * feed a saved filter bundle straight into the search.
 */
public class WorkFragment extends Fragment implements SearchFragment,
		FilterFragment.Filters {

	private DatePicker mDateFrom;
	private DatePicker mDateTo;
	private ClearableInstantAutoComplete mType;
	private ArrayAdapter<String> mTypeAdapter;
	private ClearableInstantAutoComplete mGroup;
	private ArrayAdapter<String> mGroupAdapter;
	/**
	 * Holds the note status filter; its parent row is shown only while the controlled choice is
	 * checked.
	 */
	private ClearableInstantAutoComplete mNoteStatus;
	private ScrollView mScrollView;
	private ArrayAdapter<String> mNoteStatusAdapter;
	private ForestInfoSearchActivity mForestInfoSearch;
	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;
	/**
	 * Each of the three task fields holds only the most recently started task, so onDestroy can
	 * cancel that one.
	 */
	TypeData typeAsynckTask;
	GroupData groupAsynkTask;
	private NoteStatusAsyncTask noteStatusAsyncTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container no view is inflated, and every view field stays unset.
		if (container == null) {
			return null;
		}

		// The host must be a ForestInfoSearchActivity, or this cast throws ClassCastException.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		View workFragmentView = inflater.inflate(R.layout.forestinfo_search_work, container, false);

		mDateFrom = workFragmentView.findViewById(R.id.forestinfo_search_work_date_from);
		mDateTo = workFragmentView.findViewById(R.id.forestinfo_search_work_date_to);

		mType = workFragmentView.findViewById(R.id.forestinfo_search_work_type);
		// All three adapters start empty and are filled later by the background loads.
		mTypeAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>()
		);
		mType.setAdapter(mTypeAdapter);
		mGroup = workFragmentView.findViewById(R.id.forestinfo_search_work_group);
		mGroupAdapter = new ArrayAdapter<>(
				mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);

		mScrollView = workFragmentView.findViewById(R.id.scroll_view);
		mNoteStatus = workFragmentView.findViewById(R.id.forestinfo_search_note_status);
		mNoteStatusAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
				new ArrayList<String>());
		mNoteStatus.setAdapter(mNoteStatusAdapter);

		mStatusControlAll = workFragmentView.findViewById(R.id.forestinfo_search_work_control_status_all);
		// Each of the three listeners checks its own button and clears the other two, so clicking
		// keeps exactly one choice checked.
		mStatusControlAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mStatusControlAll.setChecked(true);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(false);

				ViewGroup parent = (ViewGroup) mNoteStatus.getParent();
				// INVISIBLE hides the note status row but keeps its space in the layout.
				parent.setVisibility(View.INVISIBLE);
			}
		});
		mStatusControlControled = workFragmentView.findViewById(R.id.forestinfo_search_work_control_status_controlled);
		mStatusControlControled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(true);
				mStatusControlNotControled.setChecked(false);

				ViewGroup parent = (ViewGroup) mNoteStatus.getParent();
				parent.setVisibility(View.VISIBLE);
				// The scroll is posted so it runs after the now-visible row is laid out and
				// getBottom gives its real position.
				mScrollView.post(new Runnable() {
					public void run() {
						mScrollView.smoothScrollTo(0, mNoteStatus.getBottom());
					}
				});
			}
		});
		mStatusControlNotControled = workFragmentView.findViewById(R.id.forestinfo_search_work_control_status_not_controlled);
		mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(true);

				ViewGroup parent = (ViewGroup) mNoteStatus.getParent();
				parent.setVisibility(View.INVISIBLE);
			}
		});


		return workFragmentView;
	}

	@Override
	public String getSharedPreferencesName() {
		return "WORK_SHARED_PREF";
	}

	@Override
	public void onViewStateRestored(Bundle bundle) {
		// A new note status load starts every time view state is restored.
		noteStatusAsyncTask = new NoteStatusAsyncTask(new NotesDatabase(mForestInfoSearch.getApplicationContext()),
				getString(R.string.forestinfo_search_note_without_status), new NoteStatusAsyncTask.OnNoteStatusLoaded() {
			@Override
			public void onLoaded(List<String> statuses) {
				// The loaded statuses are added after any entries already in the adapter; nothing
				// is cleared first.
				mNoteStatusAdapter.addAll(statuses);
				mNoteStatusAdapter.notifyDataSetChanged();

				// The radio state is already restored here, so the row reappears only if
				// controlled was the last choice.
				if (mStatusControlControled.isChecked()) {
					final ViewGroup parent = (ViewGroup) mNoteStatus.getParent();

					parent.setVisibility(View.VISIBLE);

					// If the user is already in the field, focus moves to its parent and the
					// drop-down opens to show the newly loaded entries.
					if (mNoteStatus.hasFocus()) {
						mNoteStatus.clearFocus();
						((View) mNoteStatus.getParent()).requestFocus();
						mNoteStatus.showDropDown();
					}

				}

			}
		});
		noteStatusAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Every edit of the type text starts a new measure-code load for that text; earlier loads
		// are not cancelled.
		mType.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				requestGroupData();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// do nothing
			}
		});
		requestTypeData();
		// A restored type value filters the measure codes right away.
		if (mType.getText().length() > 0)
			requestGroupData();
		super.onViewStateRestored(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_work);
		actionBar.setTitle(getString(R.string.forestinfo_work_title));
	}

	private void requestTypeData() {
		typeAsynckTask = new TypeData();
		typeAsynckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt a running query, and AsyncTask skips onPostExecute for a
		// cancelled task.
		if (typeAsynckTask != null)
			typeAsynckTask.cancel(true);
		if (groupAsynkTask != null)
			groupAsynkTask.cancel(true);
		if (noteStatusAsyncTask != null) {
			noteStatusAsyncTask.cancel(true);
		}
		super.onDestroy();
	}

	private void requestGroupData() {
		// double quotes are stripped because the plan type is embedded in a quoted SQL value
		groupAsynkTask = new GroupData(mType.getText().toString()
				.replace("\"", ""));
		// For example, typing A"B runs the group load with AB.
		groupAsynkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void requestSearchResult(Bundle savedFilterBundle) {
		// A saved filter bundle is sent as it is; otherwise the bundle is built from the current
		// form.
		Intent intent = new Intent(getActivity(),
				ForestInfoSearchService.class);

		// The intent flags carry the kind of search to the service.
		intent.setFlags(ForestInfoSearchService.SEARCH_WORK);

		Bundle bundle = (savedFilterBundle != null) ? savedFilterBundle : createSearchServiceBundle();
		intent.putExtras(bundle);

		((ForestInfoSearchActivity) getActivity()).serviceStarted();

		((ForestInfoSearchActivity) getActivity()).startService(intent);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();
	}

	@Override
	public Bundle createSearchServiceBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("dbPath",
				((ForestInfoSearchActivity) getActivity()).getDbPath());
		// Dates are passed as the text the pickers display.
		bundle.putString("dateFrom", this.mDateFrom.getText().toString());
		bundle.putString("dateTo", this.mDateTo.getText().toString());

		bundle.putString("type", SearchHelper.prepareCondition(mType));
		bundle.putString("group", SearchHelper.prepareCondition(mGroup));

		// controlStatus is "C" for controlled and "N" for not controlled, and is left out when all
		// is chosen; NOTE_STATUS is added only for "C" and only when the field is not empty.
		if (mStatusControlControled.isChecked()) {
			bundle.putString("controlStatus", "C");

			if (!mNoteStatus.getText().toString().isEmpty()) {
				bundle.putString("NOTE_STATUS", mNoteStatus.getText().toString());
			}
		} else if (mStatusControlNotControled.isChecked()) {
			bundle.putString("controlStatus", "N");
		}

		bundle.putSerializable("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		bundle.putSerializable("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());

		return bundle;
	}

	/**
	 * Loads the plan type codes of measures linked to 'WYDZIEL' arodes, one row per code because
	 * of GROUP BY, in ascending order.
	 */
	private class TypeData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onPreExecute() {
			// This task never releases the circle itself; the group load it always starts at the
			// end does that.
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... dbPath) {
			List<String[]> results;
			try {
				GenericRawResults<String[]> rawResults = mForestInfoSearch
						.getDataDb()
						.getDao(FObjectMeasures.class)
						.queryRaw(
								"SELECT plan_type_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL'  GROUP BY plan_type_cd ORDER BY plan_type_cd ASC");
				results = rawResults.getResults();
			} catch (SQLException e) {
				// The SQLException is rethrown unchecked on the worker thread.
				throw new RuntimeException("Database query error", e);
			}

			return results;

		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			if (result != null) {
				// With no types, the field is cleared and disabled so nothing can be picked.
				if (result.isEmpty()) {
					mType.setText("");
					mType.setEnabled(false);
				} else {
					mType.setEnabled(true);
					for (String[] entry : result) {
						// Null codes are skipped so the adapter holds only real values.
						if(entry[0] != null)
							mTypeAdapter.add(entry[0]);
					}
				}
				if (mType.hasFocus()) {
					mType.clearFocus();
					((View) mType.getParent()).requestFocus();
					mType.showDropDown();
				}
			}
				// This runs whether or not a result came back, so every type load is followed by a
				// measure-code load.
				requestGroupData();
		}
	}

	/**
	 * Loads measure codes for the plan type captured when the task was created.
	 */
	private class GroupData extends AsyncTask<Void, Void, List<String[]>> {
		String planType;

		public GroupData(String string) {
			planType = string;
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... dbPath) {
			List<String[]> results;
			try {
				// A type of X adds the condition plan_type_cd="X"; empty text leaves the plan type
				// unfiltered and returns all measure codes of 'WYDZIEL' arodes.
				String query = planType.length() > 0 ?
						"SELECT measure_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL'  AND f_object_measures.plan_type_cd=\""
								+ planType
								+ "\"" :
						"SELECT measure_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' " ;
				// Grouping and ordering are appended to either branch, giving each code once in
				// ascending order.
				query += " GROUP BY measure_cd" + " ORDER BY measure_cd ASC";
				GenericRawResults<String[]> rawResultsGroup = mForestInfoSearch
						.getDataDb()
						.getDao(FObjectMeasures.class)
						.queryRaw(query);
				results = rawResultsGroup.getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}

			return results;

		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			// The circle is released first, before the list is updated.
			mForestInfoSearch.releaseProgressCircle(true);
			// Clearing first makes the list show only the codes for this task's type, unlike the
			// type list, which is only ever added to.
			mGroupAdapter.clear();
			if (result != null) {
				if (result.isEmpty()) {
					mGroup.setText("");
					mGroup.setEnabled(false);
				} else {
					mGroup.setEnabled(true);
					for (String[] entry : result) {
						if(entry[0] != null)
							mGroupAdapter.add(entry[0]);
					}
				}
				if (mGroup.hasFocus()) {
					mGroup.clearFocus();
					((View) mGroup.getParent()).requestFocus();
					mGroup.showDropDown();
				}
			}
		}
	}

	@Override
	public void showFilters() {
		// Skipped when the fragment has no activity.
		if (getActivity() != null)
			((ForestInfoSearchActivity) getActivity()).showFiltersDialog(this, null);
	}

	@Override
	public boolean filtersAvailable() {
		return true;
	}

	@Override
	public void savedFilterPicked(Bundle filterBundle) {
		if (getActivity() != null) {
			// A picked saved filter starts the search at once with that bundle, and the form is
			// not read.
			ScreenOrientationHelper.lockScreenOrientation(getActivity());
			requestSearchResult(filterBundle);
		}

	}

	@Override
	public void defaultFilterPicked(Integer defaultFilterId) {
	}
}
