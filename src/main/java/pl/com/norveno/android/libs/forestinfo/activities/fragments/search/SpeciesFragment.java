/*
 * Builds a search form for stand species criteria and pushes every edit straight into the parent
 * ForestInfoFragment through its setters, so the parent holds the search state and this fragment
 * keeps only its views. Age, bhd, height and volume each pair an operator dropdown with a value
 * field, and the watchers on both fields rebuild the same condition, so editing either one updates
 * the parent. Species and site class suggestions are loaded from the database on background tasks
 * that fill the adapters when results arrive. Part suggestions are rebuilt locally whenever the
 * part operator changes.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FStoreySpecies;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class SpeciesFragment extends Fragment {
	/**
	 * Host activity, used as the Context for the adapters and as the source of the database and
	 * the progress circle.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;
	/**
	 * Parent fragment that receives every condition built here.
	 */
	private ForestInfoFragment mForestInfoFragment;

	private ClearableInstantAutoComplete mSpecies;
	/**
	 * Starts empty and is filled by requestSpeciesData once the query finishes.
	 */
	private ArrayAdapter<String> mSpeciesAdapter;
	/**
	 * All five operator fields share one adapter built from the operators resource array.
	 */
	private InstantAutoComplete mPartOperator;
	private ClearableInstantAutoComplete mPart;
	private ArrayAdapter<String> mPartAdapter;
	private InstantAutoComplete mAgeOperator;
	private EditText mAge;
	private ClearableInstantAutoComplete mClass;
	private ArrayAdapter<String> mClassAdapter;
	private InstantAutoComplete mBhdOperator;
	private EditText mBhd;
	private InstantAutoComplete mHeightOperator;
	private EditText mHeight;
	private InstantAutoComplete mVolumeOperator;
	private EditText mVolume;
	private CheckBox mDominant;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container, null is returned before any field is assigned, so no listener is ever
		// registered.
		if (container == null) {
			return null;
		}

		// These casts require the host activity to be a ForestInfoSearchActivity and the parent
		// fragment a ForestInfoFragment, otherwise they throw ClassCastException.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		mForestInfoFragment = (ForestInfoFragment) getParentFragment();

		View result = inflater.inflate(R.layout.forestinfo_search_species, container, false);
		ArrayAdapter<CharSequence> cmpAdapter= 
				ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

		mSpecies = result.findViewById(R.id.forestinfo_search_species_species);
		mSpeciesAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
				new ArrayList<String>());
		mSpecies.setAdapter(mSpeciesAdapter);
		mSpecies.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setSpecies(SearchHelper.prepareCondition(mSpecies));
			}
		});
		// Started only after the adapter is attached, because onPostExecute adds rows to
		// mSpeciesAdapter and reads mSpecies.
		requestSpeciesData();

		mPartOperator = result.findViewById(R.id.forestinfo_search_species_part_operator);
		mPartOperator.setAdapter(cmpAdapter);
		mPart = result.findViewById(R.id.forestinfo_search_species_part);
		mPartAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
				new ArrayList<String>());
		mPart.setAdapter(mPartAdapter);
		mPart.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Part is passed on as raw text with double quotes stripped, not through
				// prepareCondition, so the operator is sent separately by the operator watcher
				// below.
				mForestInfoFragment.setPart(mPart.getText().toString().replace("\"", ""));
			}
		});
		mPartOperator.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Changing the operator both updates the parent and rebuilds the part suggestions,
				// which depend on whether the operator is "=".
				mForestInfoFragment.setPartOperator(SearchHelper.getConditionOperator(mPartOperator));
				fillPartAdapter();
			}
		});
		// Set after the watcher is added, so the watcher fires once here: the parent receives the
		// default operator and the part adapter is filled for the first time.
		mPartOperator.setText(cmpAdapter.getItem(0));
		
		mAgeOperator = result.findViewById(R.id.forestinfo_search_species_age_operator);
		mAgeOperator.setAdapter(cmpAdapter);
		// Unlike the part operator, the default is set before the watcher exists, and that watcher
		// reads mAge, which is only assigned further down; the parent learns of the age condition
		// on the first later edit to either field.
		mAgeOperator.setText(cmpAdapter.getItem(0));
		mAgeOperator.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The operator and value watchers build the same condition from the same pair, so
				// whichever changes last wins.
				mForestInfoFragment.
					setAge(SearchHelper.prepareCondition(mAge, mAgeOperator));
			}
		});
		mAge = result.findViewById(R.id.forestinfo_search_species_age);
		mAge.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.
					setAge(SearchHelper.prepareCondition(mAge, mAgeOperator));
			}
		});

		mClass = result.findViewById(R.id.forestinfo_search_species_class);
		mClassAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
				new ArrayList<String>());
		mClass.setAdapter(mClassAdapter);
		mClass.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setCls(SearchHelper.prepareCondition(mClass));
			}
		});
		// Same asynchronous fill as for species, targeting mClass and mClassAdapter.
		requestClassData();

		mBhdOperator = result.findViewById(R.id.forestinfo_search_species_bhd_operator);
		mBhdOperator.setAdapter(cmpAdapter);
		// As with age, the default operator is set before the watcher is attached, while mBhd is
		// still unassigned.
		mBhdOperator.setText(cmpAdapter.getItem(0));
		mBhdOperator.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.
					setBhd(SearchHelper.prepareCondition(mBhd, mBhdOperator));
			}
		});

		mBhd = result.findViewById(R.id.forestinfo_search_species_bhd);
		mBhd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.
					setBhd(SearchHelper.prepareCondition(mBhd, mBhdOperator));
			}
		});

		mHeightOperator = result.findViewById(R.id.forestinfo_search_species_height_operator);
		mHeightOperator.setAdapter(cmpAdapter);
		mHeightOperator.setText(cmpAdapter.getItem(0));
		mHeightOperator.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.
					setHeight(SearchHelper.prepareCondition(mHeight, mHeightOperator));
			}
		});
		
		mHeight = result.findViewById(R.id.forestinfo_search_species_height);
		mHeight.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.
					setHeight(SearchHelper.prepareCondition(mHeight, mHeightOperator));
			}
		});

		mVolumeOperator = result.findViewById(R.id.forestinfo_search_species_volume_operator);
		mVolumeOperator.setAdapter(cmpAdapter);
		mVolumeOperator.setText(cmpAdapter.getItem(0));
		mVolumeOperator.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.
					setVolume(SearchHelper.prepareCondition(mVolume, mVolumeOperator));
			}
		});

		mVolume = result.findViewById(R.id.forestinfo_search_species_volume);
		mVolume.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.
					setVolume(SearchHelper.prepareCondition(mVolume, mVolumeOperator));
			}
		});
		
		mDominant = result.findViewById(R.id.forestinfo_search_species_dominant);
		// The checkbox state is forwarded unchanged; no text condition is built for it.
		mDominant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mForestInfoFragment.setDominantChk(isChecked);
			}
		});

		return result;
	}

	/**
	 * Rebuilds the part suggestions from scratch: with operator "=" the list holds "1".."10" plus
	 * PJD and MJS (12 entries), otherwise only the 10 numbers.
	 */
	private void fillPartAdapter() {
		mPartAdapter.clear();
		
		for (Integer i = 1; i <= 10; i++) {
			mPartAdapter.add(i.toString());
		}
		String operator = mPartOperator.getText().toString();
		// Exact string match, so it depends on the "=" entry in the operators resource array
		// having no extra spaces.
		if (operator.equals("=")) {
			mPartAdapter.add("PJD");
			mPartAdapter.add("MJS");
		} else {
			String part = mPart.getText().toString();
			// PJD and MJS are offered only under "=", so a part holding one of them is cleared
			// when another operator is chosen; that setText fires the part watcher, sending an
			// empty part to the parent.
			if (part.equals("PJD") || part.equals("MJS")) {
				mPart.setText("");
			}
		}
	}

	/**
	 * Loads the distinct, non-null, non-empty species_cd values of FStoreySpecies in ascending
	 * order; groupBy makes each code appear once.
	 */
	private void requestSpeciesData() {
		new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected void onPreExecute() {
				// Each request here is paired with one releaseProgressCircle call in
				// onPostExecute.
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					// queryRaw returns each row as a String array; with a single selected column,
					// the code is at index 0.
					return mForestInfoSearch.getDataDb().getDao(FStoreySpecies.class).
							queryBuilder().
								selectColumns("species_cd").
								orderBy("species_cd", true). // ASCENDING
								groupBy("species_cd").
								where().
									isNotNull("species_cd").
									and().
									ne("species_cd", "").
								queryRaw().
								getResults();
				} catch (SQLException e) {
					// The SQLException is rethrown unchecked, so onPostExecute does not run and
					// this task does not release the progress circle.
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
			protected void onPostExecute(List<String[]> result) {
				// Released before the result is inspected, so the circle is released on every
				// completed run, empty or not.
				mForestInfoSearch.releaseProgressCircle(false);
				if (result != null) {
					// With no codes in the data, the field is cleared and disabled; the clearing
					// fires its watcher, which sends an empty species condition to the parent.
					if (result.isEmpty()) {
						mSpecies.setText("");
						mSpecies.setEnabled(false);
					} else {
						mSpecies.setEnabled(true);
						for (String[] row : result) {
							// Null cells are skipped so the adapter never holds a null entry.
							if (row[0] != null) {
								mSpeciesAdapter.add(row[0]);
							}
						}
					}
					// If the user focused the field before the data arrived, focus is moved to the
					// parent view and the dropdown is opened so the newly loaded suggestions show
					// without further typing.
					if (mSpecies.hasFocus()) {
						mSpecies.clearFocus();
						((View) mSpecies.getParent()).requestFocus();
						mSpecies.showDropDown();
					}
				}
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Same as requestSpeciesData, but for the distinct site_class_cd values that feed the class
	 * field.
	 */
	private void requestClassData() {
		new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected void onPreExecute() {
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					// Identical query shape, filtering out null and empty site_class_cd values.
					return mForestInfoSearch.getDataDb().getDao(FStoreySpecies.class).
							queryBuilder().
								selectColumns("site_class_cd").
								orderBy("site_class_cd", true). // ASCENDING
								groupBy("site_class_cd").
								where().
									isNotNull("site_class_cd").
									and().
									ne("site_class_cd", "").
								queryRaw().
								getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			@Override
			protected void onPostExecute(List<String[]> result) {
				mForestInfoSearch.releaseProgressCircle(false);
				if (result != null) {
					// An empty result clears and disables the class field, and the clearing sends
					// an empty class condition to the parent.
					if (result.isEmpty()) {
						mClass.setText("");
						mClass.setEnabled(false);
					} else {
						mClass.setEnabled(true);
						for (String[] row : result) {
							if (row[0] != null) {
								mClassAdapter.add(row[0]);
							}
						}
					}
					// As for species, the dropdown is reopened only when the field already had
					// focus when the result arrived.
					if (mClass.hasFocus()) {
						mClass.clearFocus();
						((View) mClass.getParent()).requestFocus();
						mClass.showDropDown();
					}
				}
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
