/*
 * Drives a search form for planned forest measures. Its year, type, group, kind and assortment
 * pickers fill one after another: each AsyncTask queries the activity's data database in the
 * background, refills one adapter on the UI thread, and then starts the next level's query with
 * the values typed so far. Text changes in an upper field restart the chain below it. A search
 * packs the radio states and the field conditions into a Bundle and starts ForestInfoSearchService
 * with SEARCH_PLAN, while a predefined filter asks for a year in a dialog and starts the service
 * with SEARCH_PLAN_FILTER. The control-status section and the note-status list are used only when
 * the activity's app type is FULL.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Acts both as a search form and as a source of predefined and saved filters for the host search
 * activity.
 */
public class PlanSystemFragment extends Fragment implements SearchFragment, FilterFragment.Filters {

	private static final String TAG = "PlanSystemFragment";
	/**
	 * Host activity, cast in onCreateView; every background task reaches the database and the
	 * progress circle through it, so those tasks assume it is already set.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;
	private RadioButton mStatusPlanAll;
	private RadioButton mStatusPlanFinished;
	private RadioButton mStatusPlanStarted;
	private RadioButton mStatusActivityAll;
	private RadioButton mStatusActivityFinished;
	private RadioButton mStatusActivityPlanned;

	/**
	 * The three control-status buttons are assigned only in FULL mode and stay null otherwise;
	 * later code checks for null or for the app type before it touches them.
	 */
	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;

	/**
	 * Drop-down of note statuses, filled by loadNoteStatusText; its parent row is shown only while
	 * "controlled" is checked.
	 */
	private ClearableInstantAutoComplete mNoteStatus;
	private ArrayAdapter<String> mNoteStatusAdapter;


	/**
	 * Comparison operator applied to the year; it shares one adapter built from a string-array
	 * resource and starts on that array's first entry.
	 */
	private InstantAutoComplete mYearOperator;
	private ClearableInstantAutoComplete mYear;
	private ArrayAdapter<String> mYearAdapter;

	private ClearableInstantAutoComplete mType;
	private ArrayAdapter<String> mTypeAdapter;

	private ClearableInstantAutoComplete mGroup;
	private ArrayAdapter<String> mGroupAdapter;

	private ClearableInstantAutoComplete mKind;
	private ArrayAdapter<String> mKindAdapter;

	private ClearableInstantAutoComplete mAssortment;
	private ArrayAdapter<String> mAssortmentAdapter;
	private ScrollView mScrollView;
	/**
	 * Last note-status loader started, kept so that onDestroy can cancel it.
	 */
	private NoteStatusAsyncTask noteStatusAsyncTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment has no view, and none of the fields below are set.
		if (container == null) return null;
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();

		View v = inflater.inflate(R.layout.forestinfo_search_plansystem, container, false);
		
		// Created locally because only the year operator field uses it.
		ArrayAdapter<CharSequence> mOperatorAdapter = ArrayAdapter.createFromResource(mForestInfoSearch,
				R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);
		
		mStatusPlanAll = v.findViewById(R.id.forestinfo_search_plansystem_status_plan_all);
		// The plan-status buttons are handled by hand as an exclusive trio: each click checks its
		// own button and clears the other two, so exactly one stays checked.
		mStatusPlanAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStatusPlanAll.setChecked(true);
				mStatusPlanFinished.setChecked(false);
				mStatusPlanStarted.setChecked(false);
			}
		});
		
		mStatusPlanFinished = v.findViewById(R.id.forestinfo_search_plansystem_status_plan_finished);
		mStatusPlanFinished.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStatusPlanAll.setChecked(false);
				mStatusPlanFinished.setChecked(true);
				mStatusPlanStarted.setChecked(false);
			}
		});

		mStatusPlanStarted = v.findViewById(R.id.forestinfo_search_plansystem_status_started);
		mStatusPlanStarted.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStatusPlanAll.setChecked(false);
				mStatusPlanFinished.setChecked(false);
				mStatusPlanStarted.setChecked(true);
			}
		});

		// Same exclusive-trio handling for the activity status, which createSearchServiceBundle
		// later reads.
		mStatusActivityAll = v.findViewById(R.id.forestinfo_search_plansystem_status_activity_all);
		mStatusActivityAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStatusActivityAll.setChecked(true);
				mStatusActivityFinished.setChecked(false);
				mStatusActivityPlanned.setChecked(false);

			}
		});

		mStatusActivityFinished = v.findViewById(R.id.forestinfo_search_plansystem_status_activity_finished);
		mStatusActivityFinished.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStatusActivityAll.setChecked(false);
				mStatusActivityFinished.setChecked(true);
				mStatusActivityPlanned.setChecked(false);
			}
		});

		mStatusActivityPlanned = v.findViewById(R.id.forestinfo_search_plansystem_status_activity_planned);
		mStatusActivityPlanned.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStatusActivityAll.setChecked(false);
				mStatusActivityFinished.setChecked(false);
				mStatusActivityPlanned.setChecked(true);
			}
		});


		mYearOperator = v.findViewById(R.id.forestinfo_search_plansystem_year_operator);
		mYearOperator.setAdapter(mOperatorAdapter);
		mYearOperator.setText(mOperatorAdapter.getItem(0));

		mYear = v.findViewById(R.id.forestinfo_search_plansystem_year);
		// The year, type, group, kind and assortment adapters start empty and are filled only by
		// the matching AsyncTask's onPostExecute.
		mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mYear.setAdapter(mYearAdapter);

		mType = v.findViewById(R.id.forestinfo_search_plansystem_type);
		mTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mType.setAdapter(mTypeAdapter);

		mGroup = v.findViewById(R.id.forestinfo_search_plansystem_group);
		mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);

		mKind = v.findViewById(R.id.forestinfo_search_plansystem_kind);
		mKindAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mKind.setAdapter(mKindAdapter);

		mAssortment = v.findViewById(R.id.forestinfo_search_plansystem_assortment);
		mAssortmentAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mAssortment.setAdapter(mAssortmentAdapter);
		mScrollView = v.findViewById(R.id.scroll_view);
		mNoteStatus = v.findViewById(R.id.forestinfo_search_note_status);
		mNoteStatusAdapter = new ArrayAdapter<>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mNoteStatus.setAdapter(mNoteStatusAdapter);
		// Outside FULL mode the section is hidden with INVISIBLE, so it still takes up layout
		// space, and the control buttons are never looked up.
		if (((ForestInfoSearchActivity) getActivity()).getAppType() != ForestInfoSearchActivity.AppType.FULL ){
			View controlSection = v.findViewById(R.id.forestinfo_search_plansystem_control_status_section);
			controlSection.setVisibility(View.INVISIBLE);
		} else {

			mStatusControlAll = v.findViewById(R.id.forestinfo_search_plansystem_control_status_all);
			mStatusControlAll.setOnClickListener(new View.OnClickListener() {

				// Choosing "all" also hides the note-status row, because a note status only
				// narrows the search when "controlled" is chosen.
				@Override
				public void onClick(View v) {
					mStatusControlAll.setChecked(true);
					mStatusControlControled.setChecked(false);
					mStatusControlNotControled.setChecked(false);
					((ViewGroup) mNoteStatus.getParent()).setVisibility(View.INVISIBLE);

				}
			});

			mStatusControlControled = v.findViewById(R.id.forestinfo_search_plansystem_control_status_controlled);
			mStatusControlControled.setOnClickListener(new View.OnClickListener() {

				// Choosing "controlled" shows the note-status row and then scrolls down to it.
				@Override
				public void onClick(View v) {
					mStatusControlAll.setChecked(false);
					mStatusControlControled.setChecked(true);
					mStatusControlNotControled.setChecked(false);
					((ViewGroup) mNoteStatus.getParent()).setVisibility(View.VISIBLE);
					// Posted so the scroll runs after the row has been laid out; before that,
					// getBottom would not yet include the newly visible row.
					mScrollView.post(new Runnable() {
						public void run() {
							mScrollView.smoothScrollTo(0, mNoteStatus.getBottom());
						}
					});

				}
			});

			mStatusControlNotControled = v.findViewById(R.id.forestinfo_search_plansystem_control_status_not_controlled);
			mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {

				// Choosing "not controlled" hides the note-status row again; any text left in it
				// is not sent, because createSearchServiceBundle reads it only in the controlled
				// branch.
				@Override
				public void onClick(View v) {
					mStatusControlAll.setChecked(false);
					mStatusControlControled.setChecked(false);
					mStatusControlNotControled.setChecked(true);
					((ViewGroup) mNoteStatus.getParent()).setVisibility(View.INVISIBLE);
				}
			});

		}
		return v;
	}

	/**
	 * Wires the cascade. Each field's afterTextChanged reloads the level directly below it, and
	 * that level's task then reloads the levels further down.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// A non-null field here means FULL mode, the only case in which note statuses are needed.
		if (mStatusControlControled != null){
			loadNoteStatusText();
		}
		mYear.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestTypeData();
			}
		});
		mType.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestGroupData();
			}
		});
		mGroup.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestKindData();
			}
		});
		mKind.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestAssortmentData();
			}
		});
		// The year task's onPostExecute starts the type query, which starts the rest of the chain,
		// so this call alone refreshes every level.
		requestYearData();
		// These checks start extra loads for the levels under fields that already hold text, using
		// the values present at this point.
		if(mYear.getText().length() > 0)
			requestTypeData();
		if(mType.getText().length() > 0)
			requestGroupData();
		if(mGroup.getText().length() > 0)
			requestKindData();
		if(mKind.getText().length() > 0)
			requestAssortmentData();
		super.onViewStateRestored(savedInstanceState);

	}

	/**
	 * Puts the plan-system icon and title on the action bar each time the fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = mForestInfoSearch.getSupportActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_plan_system);
		actionBar.setTitle(getString(R.string.forestinfo_plansystem_title));
	}
	
	/**
	 * Loads the list of plan years; unlike the type request, this one does not cancel an earlier
	 * year task.
	 */
	private void requestYearData() {
		yearAsyncTask = new YearData();
		yearAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * The most recent task started for each level; onDestroy reads these to cancel them.
	 */
	AssortmentData assortmentAsyncTask;
	GroupData groupAsyncTask;
	KindData kindAsyncTask;
	TypeData typeAsyncTask;
	YearData yearAsyncTask;

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt a running query, and a cancelled AsyncTask does not deliver
		// onPostExecute, so no adapter is touched after the fragment is destroyed.
		if (yearAsyncTask != null)
			yearAsyncTask.cancel(true);
		if (typeAsyncTask != null)
			typeAsyncTask.cancel(true);
		if (groupAsyncTask != null)
			groupAsyncTask.cancel(true);
		if (kindAsyncTask != null)
			kindAsyncTask.cancel(true);
		if (assortmentAsyncTask != null)
			assortmentAsyncTask.cancel(true);
		if (noteStatusAsyncTask != null){
			noteStatusAsyncTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Only this request cancels its predecessor. cancel(false) lets a running query finish, but
	 * its onPostExecute is skipped, so an older result for a different year cannot overwrite the
	 * newer one.
	 */
	private void requestTypeData() {
		if (typeAsyncTask != null)
			typeAsyncTask.cancel(false);
		// Double quotes are stripped from the field text before it becomes a bound query argument;
		// an empty result means "no year filter" in TypeData.
		typeAsyncTask = new TypeData(mYear.getText().toString().replace("\"", ""));
		typeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Group, kind and assortment are requested with every field above them, read fresh from the
	 * views at the moment of the call.
	 */
	private void requestGroupData() {
		groupAsyncTask = new GroupData(mYear.getText().toString().replace("\"", ""), mType.getText().toString().replace("\"", ""));
		groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private void requestKindData() {
		kindAsyncTask = new KindData(mYear.getText().toString().replace("\"", ""), mType.getText().toString().replace("\"", ""),
				mGroup.getText().toString().replace("\"", ""));

		kindAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void requestAssortmentData() {
		assortmentAsyncTask = new AssortmentData(mYear.getText().toString().replace("\"", ""), mType.getText().toString().replace("\"", ""),
				mGroup.getText().toString().replace("\"", ""), mKind.getText().toString().replace("\"", ""));
		assortmentAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Starts a plan search. With a null bundle the current form is read; a saved filter instead
	 * passes its stored bundle unchanged.
	 */
	@Override
	public void requestSearchResult(Bundle bundle) {

		Intent service = new Intent(getActivity(), ForestInfoSearchService.class);
		service.setFlags(ForestInfoSearchService.SEARCH_PLAN);

		service.putExtras((bundle == null) ? createSearchServiceBundle() : bundle);


			((ForestInfoSearchActivity) getActivity()).serviceStarted();
			((ForestInfoSearchActivity) getActivity()).startService(service);
			((ForestInfoSearchActivity) getActivity()).showProgressDialog();

	}

	/**
	 * Builds the service arguments from the form, so it needs onCreateView to have run.
	 */
	@Override
	public Bundle createSearchServiceBundle() {

		Bundle bundle = new Bundle();
		bundle.putString("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
		// "All" is not stored for plan status; it is the case where finished and started are both
		// false.
		bundle.putBoolean("mStatusPlanFinished", mStatusPlanFinished.isChecked());
		bundle.putBoolean("mStatusPlanStarted", mStatusPlanStarted.isChecked());
		// For activity status only "all" and "planned" are stored; "finished" is the case where
		// both are false.
		bundle.putBoolean("mStatusActivityAll", mStatusActivityAll.isChecked());
		bundle.putBoolean("mStatusActivityPlanned", mStatusActivityPlanned.isChecked());
		// Only the year is combined with an operator; the other fields are turned into conditions
		// by SearchHelper on their text alone.
		bundle.putString("year", SearchHelper.prepareCondition(mYear, mYearOperator));
		bundle.putString("type", SearchHelper.prepareCondition(mType));
		bundle.putString("group", SearchHelper.prepareCondition(mGroup));
		bundle.putString("kind", SearchHelper.prepareCondition(mKind));
		bundle.putString("assortment", SearchHelper.prepareCondition(mAssortment));

		// Control keys are added only in FULL mode. With "all" checked, no controlStatus key is
		// written at all, and NOTE_STATUS is sent only with "C" and non-empty text.
		if (((ForestInfoSearchActivity) getActivity()).getAppType() == ForestInfoSearchActivity.AppType.FULL) {
			if (mStatusControlControled.isChecked()) {
				bundle.putString("controlStatus", "C"); // controled
				if (!mNoteStatus.getText().toString().isEmpty()){
					bundle.putString("NOTE_STATUS", mNoteStatus.getText().toString());
				}
			} else if (mStatusControlNotControled.isChecked()) {
				bundle.putString("controlStatus", "N"); //not controled
			}
		}


		// The result option and the last selection id come from the activity, so a saved bundle
		// carries them as they were when the bundle was built.
		bundle.putSerializable("forest_info_search_result",
				((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		bundle.putSerializable("key_last_selection_id",
				((ForestInfoSearchActivity) getActivity()).getLastSelectionId());

		return bundle;
	}

	/**
	 * Asks for a year, then runs the predefined filter. filterResource is also used below as an
	 * index into getFilterNamesResources, so it must be 0 to 3.
	 */
	public void filterByRes(final Integer filterResource) {
		LinearLayout li = new LinearLayout(getActivity());
		li.setFocusableInTouchMode(true);
		li.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		li.setLayoutParams(params);

		TextView year = new TextView(getActivity());
		year.setText(getString(R.string.forestinfo_woodstock_year));
		// The year picker in the dialog shares mYearAdapter, so it offers the years already loaded
		// by YearData; setFocusable(false) leaves the drop-down as the way to change it.
		final InstantAutoComplete dialogYear = new InstantAutoComplete(getActivity());
		dialogYear.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, this.getResources().getDisplayMetrics()));
		dialogYear.setAdapter(mYearAdapter);
		dialogYear.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialogYear.setFocusable(false);

		// The view is new and always empty here, so a default is always chosen. With no years
		// loaded it is the current calendar year; otherwise it is the adapter's last item, which
		// after YearData's descending order is the oldest year.
		if (dialogYear.getText().length() == 0) {
			if (mYearAdapter.getCount() == 0)
				dialogYear.setText(String.valueOf(Calendar.getInstance(new Locale("pl")).get(Calendar.YEAR)));
			else
				dialogYear.setText(mYearAdapter.getItem(mYearAdapter.getCount() - 1));
		}

		li.addView(year);
		li.addView(dialogYear);

		// The dialog title is the filter name at the same index as the chosen filter.
		new AlertDialog.Builder(getActivity())
				.setTitle(getFilterNamesResources()[filterResource])
				.setView(li)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Integer.valueOf throws NumberFormatException if the text is empty or not
						// a whole number, so the filter then never starts.
						initFilter(filterResource, Integer.valueOf(dialogYear.getText().toString()));
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Sends the filter index and the chosen year to the search service with SEARCH_PLAN_FILTER,
	 * using the same serviceStarted, startService and showProgressDialog order as
	 * requestSearchResult.
	 */
	private void initFilter(Integer filterResource, int year) {
		Intent service = new Intent(getActivity(), ForestInfoSearchService.class);
		service.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
		service.putExtra("filterResource", filterResource);
		service.putExtra("year", year);
		service.putExtra("forest_info_search_result",
				((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		service.putExtra("key_last_selection_id",
				((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
		service.addFlags(ForestInfoSearchService.SEARCH_PLAN_FILTER);


		((ForestInfoSearchActivity) getActivity()).serviceStarted();
		((ForestInfoSearchActivity) getActivity()).startService(service);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();

		Log.d(TAG, "Searching plan system results");
	}

	/**
	 * Raw filter resources in the same order as the names in the two methods below; index i in one
	 * list refers to entry i in the others.
	 */
	public Integer[] getFilterResources() {
		return new Integer[]{
				R.raw.subarea_filter_odnowienia,
				R.raw.subarea_filter_czyszczenia,
				R.raw.subarea_filter_trzebieze,
				R.raw.subarea_filter_rebnie};
	}

	public Integer[] getFilterNamesResources() {
		return new Integer[]{
				R.string.subarea_filter_odnowienia_tite,
				R.string.subarea_filter_czyszczenia_tite,
				R.string.subarea_filter_trzebieze_tite,
				R.string.subarea_filter_rebnie_tite
		};
	}

	/**
	 * Display names for the filters dialog, in the same order as getFilterNamesResources.
	 */
	public ArrayList<String> getDefaultFilterNames() {
		return new ArrayList<>(Arrays.asList(getString(R.string.subarea_filter_odnowienia_tite),
				getString(R.string.subarea_filter_czyszczenia_tite),
				getString(R.string.subarea_filter_trzebieze_tite),
				getString(R.string.subarea_filter_rebnie_tite)));
	}

	@Override
	public void defaultFilterPicked(Integer filterResource) {
		filterByRes(filterResource);
	}

	/**
	 * Locks the screen orientation before rerunning the saved query; it does nothing once the
	 * fragment is detached.
	 */
	@Override
	public void savedFilterPicked(Bundle query) {
		if (getActivity() != null) {
			ScreenOrientationHelper.lockScreenOrientation(getActivity());
			requestSearchResult(query);
		}
	}

	@Override
	public void showFilters() {
		if (getActivity() != null) {
			((ForestInfoSearchActivity) getActivity()).showFiltersDialog(this, getDefaultFilterNames());
		}
	}

	/**
	 * Loads the distinct plan years. It does not clear mYearAdapter, so each run appends its rows
	 * to whatever the adapter already holds.
	 */
	private class YearData extends AsyncTask<Void, Void,  List<String[]>> {
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected  List<String[]> doInBackground(Void ... param) {
			try {
				// GROUP BY gives one row per year, and DESC puts the newest year first in the
				// drop-down.
				return mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class)
							.queryRaw(
										"SELECT plan_year FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref "
										+ "GROUP BY plan_year ORDER BY plan_year DESC").getResults();
			} catch (SQLException e) {
				// A SQLException is rethrown unchecked, so the task ends with an exception and
				// onPostExecute is never reached.
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute( List<String[]> result) {
			// An empty result clears and disables the field. Rows whose first column is null are
			// skipped, so the adapter only ever holds real values.
			if (result != null) {
				if (result.isEmpty()) {
					mYear.setText("");
					mYear.setEnabled(false);
				}
				else {
					mYear.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null)
							mYearAdapter.add(row[0]);
					}
				}
				// If the user is in the field, focus is moved to the parent and the drop-down is
				// reopened, so the refreshed list is shown right away.
				if (mYear.hasFocus()) {
					mYear.clearFocus();
					((View) mYear.getParent()).requestFocus();
					mYear.showDropDown();
				}
				
			}
			// Runs even when the result is null, so the next level is always refreshed after this
			// one.
			requestTypeData();
		}
	}
	
	/**
	 * Loads plan type codes for parcels of type 'WYDZIEL', limited to the given year when one is
	 * set.
	 */
	private class TypeData extends AsyncTask<Void, Void,  List<String[]>> {
		
		String year;
		
		TypeData (String year) {
			this.year = year;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected  List<String[]> doInBackground(Void ... param) {
			try {
				// With an empty year, both the condition and its placeholder are left out, and
				// args is empty to match.
				String queryString = year.length() > 0 ? "SELECT plan_type_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' "
						+ " AND f_object_measures.plan_year=?" : "SELECT plan_type_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
						queryString += " GROUP BY plan_type_cd";
						queryString += " ORDER BY plan_type_cd ASC";
				String[] args = year.length() > 0 ? new String[]{year} : new String[0];
				return mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class)
							.queryRaw(queryString, args).getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute( List<String[]> result) {
			// The adapter is cleared before refilling, so an empty or failed query leaves no stale
			// types behind.
			mTypeAdapter.clear();
			if (result != null) {
				if (result.isEmpty()) {
					mType.setText("");
					mType.setEnabled(false);
				}
				else {
					mType.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null)
							mTypeAdapter.add(row[0]);
					}
				}
				if (mType.hasFocus()) {
					mType.clearFocus();
					((View) mType.getParent()).requestFocus();
					mType.showDropDown();
				}
				
			}
			// Moves the cascade on to the group level.
			requestGroupData();
		}
		
	}
	
	/**
	 * Loads measure codes, optionally narrowed by year and plan type.
	 */
	private class GroupData extends AsyncTask<Void, Void,  List<String[]>> {
		
		String year;
		String planType;
		
		public GroupData (String year, String planType) {
			this.year = year;
			this.planType = planType;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected  List<String[]> doInBackground(Void ... param) {
			try {
				// Arguments are added in the same order as their placeholders. For example, an
				// empty year with plan type "X" gives just "plan_type_cd=?" and the arguments
				// ["X"].
				List<String> args = new ArrayList<String>();
				// Replaced, not appended to, when a year is present, so the year condition stays
				// directly after the base WHERE clause.
				String queryString = "SELECT measure_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
				if (year.length() > 0) {
					queryString = "SELECT measure_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' "
								+ " AND f_object_measures.plan_year=?";
					args.add(year);
				}
				if (planType.length() > 0) {
					queryString += " AND f_object_measures.plan_type_cd=?";
					args.add(planType);
				}
				queryString += " GROUP BY measure_cd";
				queryString += " ORDER BY measure_cd ASC";
				return mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class).queryRaw(queryString, args.toArray(new String[0])).getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute( List<String[]> result) {
			// Releases the progress circle before refilling; the year and type tasks request it
			// but leave the release to these later levels.
			mForestInfoSearch.releaseProgressCircle(true);

			mGroupAdapter.clear();
			if (result != null) {
				if (result.isEmpty()) {
					mGroup.setText("");
					mGroup.setEnabled(false);
				}
				else {
					mGroup.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null)
							mGroupAdapter.add(row[0]);
					}
				}
				if (mGroup.hasFocus()) {
					mGroup.clearFocus();
					((View) mGroup.getParent()).requestFocus();
					mGroup.showDropDown();
				}
				
			}
			// Moves the cascade on to the kind level.
			requestKindData();
		}
		
	}
		
	/**
	 * Loads detail_info values from plan goals measured in M3, optionally narrowed by year, plan
	 * type and measure code.
	 */
	private class KindData extends AsyncTask<Void, Void,  List<String[]>> {
		String year;
		String planType;
		String group;
		
		public KindData (String year, String planType, String group) {
			this.year = year;
			this.planType = planType;
			this.group = group;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected  List<String[]> doInBackground(Void... param) {
			try {
				List<String> args = new ArrayList<String>();
				// f_plan_goal is joined to the measures by plan_pos; only goals with a non-null
				// detail_info and unit 'M3' are counted.
				String queryString = "SELECT detail_info FROM f_arodes,f_plan_goal  JOIN f_object_measures ON f_object_measures.plan_pos=f_plan_goal.plan_pos WHERE f_arodes.arodes_int_num=f_object_measures.object_ref "
						+ "AND f_plan_goal.detail_info not null and f_plan_goal.unit_cd= 'M3' ";
				if (year.length() > 0) {
					queryString = "SELECT detail_info FROM f_arodes,f_plan_goal  JOIN f_object_measures ON f_object_measures.plan_pos=f_plan_goal.plan_pos WHERE f_arodes.arodes_int_num=f_object_measures.object_ref "
							+ "AND f_plan_goal.detail_info not null and f_plan_goal.unit_cd= 'M3' "
							+ " AND f_object_measures.plan_year=?";
					args.add(year);
				}
				if (planType.length() > 0) {
					queryString += " AND f_object_measures.plan_type_cd=?";
					args.add(planType);
				}
				if (group.length() > 0) {
					queryString += " AND f_object_measures.measure_cd=?";
					args.add(group);
				}
				queryString += " GROUP BY detail_info";
				queryString += " ORDER BY detail_info ASC";
				// The argument list is turned into an array in insertion order, matching the
				// placeholders added above.
				return mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class).queryRaw(queryString, args.toArray(new String[0])).getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute( List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(true);

			mKindAdapter.clear();
			if (result != null) {
				if (result.isEmpty()) {
					mKind.setText("");
					mKind.setEnabled(false);
				}
				else {
					mKind.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null)
							mKindAdapter.add(row[0]);
					}
				}
				if (mKind.hasFocus()) {
					mKind.clearFocus();
					((View) mKind.getParent()).requestFocus();
					mKind.showDropDown();
				}
				
			}
			// Moves the cascade on to the assortment level, the last one.
			requestAssortmentData();
		}
		
	}
	
	/**
	 * Loads assortment codes as a three-character slice of cs_plan_grp_cd, narrowed by every field
	 * above it that holds text.
	 */
	private class AssortmentData extends AsyncTask<Void, Void,  List<String[]>> {
		String year;
		String planType;
		String group;
		String kind;
		
		public AssortmentData (String year, String planType, String group, String kind) {
			this.year = year;
			this.planType = planType;
			this.group = group;
			this.kind = kind;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected  List<String[]> doInBackground(Void ... param) {
			try {
				List<String> args = new ArrayList<String>();
				// SUBSTR is 1-based, so it takes characters 4 to 6; a code "ABCDEFG" gives "DEF".
				// Grouping and ordering use the same expression, so duplicate slices collapse into
				// one entry.
				String queryString = "SELECT SUBSTR(cs_plan_grp_cd,4,3) FROM f_arodes,f_plan_goal JOIN f_object_measures ON f_object_measures.plan_pos=f_plan_goal.plan_pos "
						+ "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref "
						+ "AND f_plan_goal.detail_info not null and f_plan_goal.unit_cd= 'M3' ";
				if (year.length() > 0) {
					queryString = "SELECT SUBSTR(cs_plan_grp_cd,4,3) FROM f_arodes,f_plan_goal JOIN f_object_measures ON f_object_measures.plan_pos=f_plan_goal.plan_pos "
							+ "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref "
							+ "AND f_plan_goal.detail_info not null and f_plan_goal.unit_cd= 'M3' "
							+ " AND f_object_measures.plan_year=?";
					args.add(year);
				}
				if (planType.length() > 0) {
					queryString += " AND f_object_measures.plan_type_cd=?";
					args.add(planType);
				}
				if (group.length() > 0) {
					queryString += " AND f_object_measures.measure_cd=?";
					args.add(group);
				}
				if (kind.length() > 0) {
					// The kind field is matched against f_plan_goal.detail_info, the column that
					// KindData lists.
					queryString += " AND f_plan_goal.detail_info=?";
					args.add(kind);
				}
				queryString += " GROUP BY SUBSTR(cs_plan_grp_cd,4,3)";
				queryString += " ORDER BY SUBSTR(cs_plan_grp_cd,4,3) ASC";
				return mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class).queryRaw(queryString, args.toArray(new String[0])).getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		/**
		 * Unlike the other levels, this one does not start another request, so the chain ends
		 * here.
		 */
		@Override
		protected void onPostExecute( List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(true);

			mAssortmentAdapter.clear();
			if (result != null) {
				if (result.isEmpty()) {
					mAssortment.setText("");
					mAssortment.setEnabled(false);
				}
				else {
					mAssortment.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null)
							mAssortmentAdapter.add(row[0]);
					}
				}
				if (mAssortment.hasFocus()) {
					mAssortment.clearFocus();
					((View) mAssortment.getParent()).requestFocus();
					mAssortment.showDropDown();
				}
			}
		}
		
	}

	/**
	 * Loads note statuses from NotesDatabase in the background. The localized "without status"
	 * label is handed to the task along with the database.
	 */
	private void loadNoteStatusText(){
		noteStatusAsyncTask = new NoteStatusAsyncTask(new NotesDatabase(mForestInfoSearch.getApplicationContext()), getString(R.string.forestinfo_search_note_without_status), new NoteStatusAsyncTask.OnNoteStatusLoaded() {
			@Override
			public void onLoaded(List<String> list) {
				// Appends without clearing, so each call adds the loaded statuses to those already
				// in the adapter.
				mNoteStatusAdapter.addAll(list);
				mNoteStatusAdapter.notifyDataSetChanged();
				// The row is shown here as well, so a restored "controlled" selection shows the
				// note statuses once they arrive.
				if (mStatusControlControled.isChecked()){
					((ViewGroup) mNoteStatus.getParent()).setVisibility(View.VISIBLE);
					if (mNoteStatus.hasFocus()) {
						mNoteStatus.clearFocus();
						((View) mNoteStatus.getParent()).requestFocus();
						mNoteStatus.showDropDown();
					}

				}

			}
		});
		noteStatusAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Tells the host that this form offers the filters dialog.
	 */
	@Override
	public boolean filtersAvailable() {
		return true;
	}

	/**
	 * Name of the shared-preferences file that the host uses for this search form.
	 */
	@Override
	public String getSharedPreferencesName() {
		return "PLAN_SYSTEM_SHARED_PREF";
	}
}
