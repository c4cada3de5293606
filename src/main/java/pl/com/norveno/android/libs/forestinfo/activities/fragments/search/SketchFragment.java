/*
 * Builds the sketch search form inside the search activity and turns it into a search request.
 * onCreateView binds checkboxes, date pickers, a radio group and three autocomplete fields.
 * onViewStateRestored starts background loads that fill the year, operator and note-status
 * dropdowns, and onDestroy cancels those loads. createSearchServiceBundle reads the form into a
 * Bundle, and requestSearchResult passes that Bundle (or a saved filter) to
 * ForestInfoSearchService with the sketch search flag. The activity reference stored in
 * onCreateView is shared by the tasks and by the search methods.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.GForestSketch;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;

/**
 * Acts both as a search page and as a filter source, so the activity can run a search from the
 * form or from a saved filter bundle.
 */
public class SketchFragment extends Fragment implements SearchFragment, FilterFragment.Filters {

	private ForestInfoSearchActivity mForestInfoSearch;

	/*
	 * View References
	 */
	private ClearableInstantAutoComplete mSketchYear;
	private ArrayAdapter<String> mSketchYearAdapter;
	private DatePicker mCreateDateFrom;
	private DatePicker mCreateDateTo;
	private CheckBox mSketchTypeZrebowy;
	private CheckBox mSketchTypeOdnowienionwy;
	private CheckBox mSketchStatusToControl;
	private CheckBox mSketchStatusToApprove;
	private CheckBox mSketchStatusApproved;
	private RadioGroup mRadioGroup;
	private ClearableInstantAutoComplete mOperator;
	private ArrayAdapter<String> mOperatorAdapter;
	private ClearableInstantAutoComplete mNoteStatus;
	private ArrayAdapter<String> mNoteStatusAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			// Currently in a layout without a container, so no
            // reason to create our view.
			return null;
		}

		// The host must be a ForestInfoSearchActivity, or this cast throws. The reference is kept
		// because the tasks and adapters use it later.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.forestinfo_search_sketch, container, false);

		mSketchTypeZrebowy = rootView.findViewById(R.id.forestinfo_search_sketch_type_zrebowy);
		mSketchTypeOdnowienionwy = rootView.findViewById(R.id.forestinfo_search_sketch_type_odnowieniowy);

		mSketchStatusToControl = rootView.findViewById(R.id.forestinfo_search_sketch_status_to_control);
		mSketchStatusToApprove = rootView.findViewById(R.id.forestinfo_search_sketch_status_to_approve);
		mSketchStatusApproved = rootView.findViewById(R.id.forestinfo_search_sketch_status_approved);

		mRadioGroup = rootView.findViewById(R.id.forestinfo_search_sketch_inspection_status_radio_group);
		// The note-status row is shown for any checked id other than "all" and "not controlled".
		// The listener reads mNoteStatus and mScrollView, which are assigned further down; this
		// works because the listener only fires after onCreateView has returned.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				if (checkedId != R.id.forestinfo_search_sketch_control_status_all
						&& checkedId != R.id.forestinfo_search_sketch_control_status_not_controlled) {
					((ViewGroup) mNoteStatus.getParent()).setVisibility(View.VISIBLE);
					// The scroll is posted so that it runs after the next layout pass. By then the
					// row is no longer GONE and getBottom reflects its real position.
					mScrollView.post(new Runnable() {
						@Override
						public void run() {
							mScrollView.smoothScrollTo(0, mNoteStatus.getBottom());
						}
					});
				} else {
					((ViewGroup) mNoteStatus.getParent()).setVisibility(View.GONE);
				}
			}
		});

		mSketchYear = rootView.findViewById(R.id.forestinfo_search_sketch_year);
		// All three adapters start empty and are filled later by the background loads.
		mSketchYearAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mSketchYear.setAdapter(mSketchYearAdapter);

		mOperator = rootView.findViewById(R.id.forestinfo_search_sketch_operator);
		mOperatorAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mOperator.setAdapter(mOperatorAdapter);

		mCreateDateFrom = rootView.findViewById(R.id.forestinfo_search_sketch_create_date_from);
		mCreateDateTo = rootView.findViewById(R.id.forestinfo_search_sketch_create_date_to);

		mScrollView = rootView.findViewById(R.id.scroll_view);
		mNoteStatus = rootView.findViewById(R.id.forestinfo_search_note_status);
		mNoteStatusAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mNoteStatus.setAdapter(mNoteStatusAdapter);

		return rootView;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// The loads start each time view state is restored, after onCreateView has bound every
		// view the callbacks touch.
		NotesDatabase db = new NotesDatabase(mForestInfoSearch.getApplicationContext());
		noteStatusAsyncTask = new NoteStatusAsyncTask(db, getString(R.string.forestinfo_search_note_without_status), new NoteStatusAsyncTask.OnNoteStatusLoaded() {
			@Override
			public void onLoaded(List<String> noteStatuses) {
				// The statuses are appended without clearing the adapter first, unlike the year
				// and operator lists.
				mNoteStatusAdapter.addAll(noteStatuses);
				mNoteStatusAdapter.notifyDataSetChanged();

				int id = mRadioGroup.getCheckedRadioButtonId();
				// Only the "controlled" choice reveals the row here, which matches the radio
				// listener for a group where that is the only other option.
				if (id == R.id.forestinfo_search_sketch_control_status_controlled) {
					((ViewGroup) mNoteStatus.getParent()).setVisibility(View.VISIBLE);
					// If the user focused the field while the list was still loading, focus moves
					// to the parent and the dropdown is opened so the fresh items appear at once.
					if (mNoteStatus.hasFocus()) {
						mNoteStatus.clearFocus();
						((View) mNoteStatus.getParent()).requestFocus();
						mNoteStatus.showDropDown();
					}
				}
			}
		});
		noteStatusAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		requestYearsData();
		requestOperatorsData();

		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_szkic);
		actionBar.setTitle(getString(R.string.forestinfo_sketch_title));
	}

	/**
	 * Loads the distinct plan years from g_forest_sketch in ascending order. Each raw row is a
	 * String[] whose first column is the year. The activity's progress circle is requested before
	 * the query and released when the result arrives.
	 */
	private class YearsTask extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... nil) {
			try {
				return mForestInfoSearch.getDataDb().getDao(GForestSketch.class).queryRaw("SELECT distinct plan_year FROM g_forest_sketch ORDER BY plan_year").getResults();
			} catch (SQLException e) {
				// The SQLException is rethrown as an unchecked exception on the background thread,
				// so a failed query does not produce an empty list.
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> years) {
			mForestInfoSearch.releaseProgressCircle(true);

			// Clearing before refilling keeps repeated loads from duplicating entries.
			mSketchYearAdapter.clear();

			if (years != null) {
				// With no years at all, the field is blanked and disabled so that it adds no year
				// condition from stale text. A non-empty result re-enables it.
				if (years.isEmpty()) {
					mSketchYear.setText("");
					mSketchYear.setEnabled(false);
				} else {
					mSketchYear.setEnabled(true);
					for (String[] year : years) {
						// DISTINCT can return one null row when some sketches have no plan year,
						// and that row is skipped.
						if (year[0] != null)
							mSketchYearAdapter.add(year[0]);
					}
				}
				if (mSketchYear.hasFocus()){
					mSketchYear.clearFocus();
					((View)mSketchYear.getParent()).requestFocus();
					mSketchYear.showDropDown();
				}
			}
		}
	}

	/**
	 * Same flow as YearsTask, but it collects the distinct user_id values that feed the operator
	 * field.
	 */
	private class OperatorTask extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... nil) {
			try {
				return mForestInfoSearch.getDataDb().getDao(GForestSketch.class).queryRaw("SELECT distinct user_id FROM g_forest_sketch ORDER BY user_id").getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> names) {
			mForestInfoSearch.releaseProgressCircle(true);
			mOperatorAdapter.clear();
			if (names != null) {
				if (names.isEmpty()) {
					mOperator.setText("");
					mOperator.setEnabled(false);
				} else {
					mOperator.setEnabled(true);
					for (String[] name : names) {
						if (name[0] != null)
							mOperatorAdapter.add(name[0]);
					}
				}
				if (mOperator.hasFocus()){
					mOperator.clearFocus();
					((View)mOperator.getParent()).requestFocus();
					mOperator.showDropDown();
				}
			}
		}
	}

	/**
	 * The three task references are kept only so that onDestroy can cancel them.
	 */
	private NoteStatusAsyncTask noteStatusAsyncTask;
	OperatorTask operatorTask;
	YearsTask yearsTask;

	private void requestYearsData() {
		yearsTask = new YearsTask();
		yearsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void requestOperatorsData() {
		operatorTask = new OperatorTask();
		operatorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDestroy() {
		// Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so no result
		// reaches the adapters of a destroyed fragment.
		if (yearsTask != null)
			yearsTask.cancel(true);
		if (operatorTask != null)
			operatorTask.cancel(true);
		if (noteStatusAsyncTask != null)
			noteStatusAsyncTask.cancel(true);

		super.onDestroy();
	}

	@Override
	public void requestSearchResult(Bundle bundle) {
		// The sketch search flag is passed through setFlags on the intent for the service to read.
		Intent intent = new Intent(getActivity(), ForestInfoSearchService.class);
		intent.setFlags(ForestInfoSearchService.SEARCH_SKETCH);
		// A null bundle means the search is built from the current form. A saved filter bundle is
		// sent unchanged. The activity is then told that the service has started, the service is
		// started and a progress dialog is shown.
		intent.putExtras(bundle == null ? createSearchServiceBundle() : bundle);
		((ForestInfoSearchActivity)getActivity()).serviceStarted();
		((ForestInfoSearchActivity)getActivity()).startService(intent);

		((ForestInfoSearchActivity)getActivity()).showProgressDialog();
	}

	@Override
	public Bundle createSearchServiceBundle() {
		Bundle bundle = new Bundle();
		// The activity's database path travels with every request.
		bundle.putString("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());

		// Picker text in yyyy-MM-dd form is re-emitted as yyyy.MM.dd. If the text fails to parse,
		// for instance an empty picker, the exception is only printed and "dateFrom" is left out.
		try {
			// Wstawianie dat do bundla
			bundle.putString("dateFrom", new SimpleDateFormat("yyyy.MM.dd").format(new SimpleDateFormat("yyyy-MM-dd").parse(mCreateDateFrom.getText().toString())));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			// Same conversion for the upper bound. If it fails, "dateTo" is left out independently
			// of "dateFrom".
			bundle.putString("dateTo", new SimpleDateFormat("yyyy.MM.dd").format(new SimpleDateFormat("yyyy-MM-dd").parse(mCreateDateTo.getText().toString())));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		bundle.putString("year", SearchHelper.prepareCondition(mSketchYear));
		bundle.putString("operator", SearchHelper.prepareCondition(mOperator));

		List<String> sketchTypes = new ArrayList<>();
		if (mSketchTypeOdnowienionwy.isChecked()) {
			// Type codes are upper-cased and wrapped in single quotes, then passed to
			// mergeItemsWithChar with a comma. The odnowieniowy code comes first when both boxes
			// are checked.
			sketchTypes.add("'" + GForestSketch.Type.ODNOWIENIOWY.typeCd.toUpperCase() + "'");
		}
		if (mSketchTypeZrebowy.isChecked()) {
			sketchTypes.add("'" + GForestSketch.Type.ZREBOWY.typeCd.toUpperCase() + "'");
		}

		// With no type checked, "sketchType" is left out entirely.
		if (!sketchTypes.isEmpty()) {
			bundle.putString("sketchType", StringUtils.mergeItemsWithChar(sketchTypes, ','));
		}

		// Status codes are quoted but not upper-cased. They are added in the order approved,
		// to-approve, to-control.
		List<String> sketchStatuses = new ArrayList<>();
		if (mSketchStatusApproved.isChecked()) {
			sketchStatuses.add("'" + GForestSketch.ControlType.APPROVED.code + "'");
		}
		if (mSketchStatusToApprove.isChecked()) {
			sketchStatuses.add("'" + GForestSketch.ControlType.TO_APPROVE.code + "'");
		}
		if (mSketchStatusToControl.isChecked()) {
			sketchStatuses.add("'" + GForestSketch.ControlType.TO_CONTROL.code + "'");
		}

		if (!sketchStatuses.isEmpty()) {
			bundle.putString("sketchStatus", StringUtils.mergeItemsWithChar(sketchStatuses, ','));
		}

		// zapisywanie do bundla stanu kontroli
		int checked = mRadioGroup.getCheckedRadioButtonId();
		// "controlled" maps to C and may add NOTE_STATUS, but only when the field holds text. "not
		// controlled" maps to N. Any other choice, such as "all", leaves "controlStatus" out.
		if (checked == R.id.forestinfo_search_sketch_control_status_controlled) {
			bundle.putString("controlStatus", "C");
			if (!mNoteStatus.getText().toString().isEmpty())
				bundle.putString("NOTE_STATUS", mNoteStatus.getText().toString());
		} else if (checked == R.id.forestinfo_search_sketch_control_status_not_controlled) {
			bundle.putString("controlStatus", "N");
		}

		// The result option and the last selection id come from the activity, so the service
		// receives its current state.
		bundle.putSerializable("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		bundle.putSerializable("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());

		return bundle;
	}

	@Override
	public void showFilters() {
		// getActivity is null while the fragment is detached, and then the dialog is not shown.
		if (getActivity() != null)
			((ForestInfoSearchActivity)getActivity()).showFiltersDialog(this, null);
	}

	@Override
	public void savedFilterPicked(Bundle filter) {
		if (getActivity() != null) {
			// Orientation is locked, then the saved bundle goes straight to the service, bypassing
			// createSearchServiceBundle.
			ScreenOrientationHelper.lockScreenOrientation(getActivity());
			requestSearchResult(filter);
		}
	}

	@Override
	public void defaultFilterPicked(Integer which) {

	}

	@Override
	public boolean filtersAvailable() {
		// Always reports filters as available.
		return true;
	}

	@Override
	public String getSharedPreferencesName() {
		// Changing this constant makes the code look up a different SharedPreferences store.
		return "SKETCH_SHARED_PREF";
	}
	
	/**
	 * Declared here but assigned in onCreateView; the radio listener uses it for the posted
	 * scroll.
	 */
	private ScrollView mScrollView;
}
