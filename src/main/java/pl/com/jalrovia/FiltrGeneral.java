/*
 * Lets the user edit the general part of a note filter held by the hosting Filtr activity: a date
 * range, a three-level department/section/subdivision address, note type, status and
 * recommendation. onCreateView loads the choice lists from NotesDatabase once, wires every view to
 * onClick, and fills the views from the activity's current filter values. Each later pick or clear
 * writes the activity and the view together, so the activity stays the holder of the filter. The
 * address levels form a cascade: a lower level is enabled only once its parent has a value, and
 * changing or clearing a parent clears its children. Save hands control to activity.startFilter,
 * while Cancel finishes the activity with RESULT_CANCELED.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.norveno.android.libs.commons.dialogs.DatePickerFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Implements OnClickListener itself so one handler serves every clickable view wired in
 * onCreateView.
 */
public class FiltrGeneral extends Fragment implements View.OnClickListener{

	/**
	 * Value written to both the activity and the views whenever a filter field is cleared.
	 */
	private static final String _EMPTY_ = "";
	/**
	 * Host activity, cast in onCreateView; every selection and clear is pushed into it through its
	 * setters, so the fragment must be attached to a Filtr.
	 */
	Filtr activity;	
	
	TextView tvFilterDepartment;
	
	TextView tvFilterSection;
	
	TextView tvFilterWydzielenia;
	
	TextView tvDateFrom;
	
	TextView tvDateTo;
	
	TextView tvFilterNotetype;
	
	TextView tvFilterNoteStatus;
	
	TextView tvFilterRecommendation;
	ImageView bClearRecommendation;
	
	ArrayList<String> noteType;
	
	/**
	 * Status rows from the database; the dialog lists them through the adapter but stores only
	 * each item's status text in the filter.
	 */
	ArrayList<StatusItem> statusValues;
	
	/**
	 * Full address strings, loaded once; the department, section and subdivision lists are cut
	 * from them by fixed character positions each time a dialog opens.
	 */
	ArrayList<String> addresValues;
	
	/**
	 * Exactly two entries, taken from string resources; index 0 is the one forced in
	 * recommendation mode.
	 */
	ArrayList<String> recomendationOptions;
	
	NotesDatabase db;
	
	Button bSave;
	
	Button bCancel;
	
	ImageView bClearSection;
	
	ImageView bClearWydzielenia;
	
	ImageView bClearDepartment;
	
	ImageView bClearNoteType;
	
	ImageView bClearNoteStatus;
	
	ImageView bClearDateFrom;
	
	ImageView bClearDateTo;

	/**
	 * Builds the view, loads the choice lists and restores the current filter into the widgets.
	 * The order matters: listeners and date watchers are registered before the stored values are
	 * written, so the date setText calls below pass straight back through the watchers into the
	 * activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.filtr_general, container, false);
		activity = ((Filtr)getActivity());		
		// With AppType.LITE the whole advanced block of the layout is hidden.
		if (activity.getAppType() == AppType.LITE){
			view.findViewById(R.id.filter_general_advanced_section).setVisibility(View.GONE);
		} 
		tvDateFrom = view.findViewById(R.id.tvFiltrControlDateFrom);
		tvDateFrom.setOnClickListener(this);
		
		tvDateTo = view.findViewById(R.id.tvFiltrControlDateTo);
		tvDateTo.setOnClickListener(this);
		
		tvFilterDepartment = view.findViewById(R.id.tvFilterDepartment);
			
		tvFilterDepartment.setOnClickListener(this);
		
		tvFilterSection = view.findViewById(R.id.tvFilterSection);
		
		tvFilterSection.setOnClickListener(this);
		
		tvFilterWydzielenia = view.findViewById(R.id.tvFilterWydzielenia);
		
		tvFilterWydzielenia.setOnClickListener(this);				
		
		// The database is open only long enough to copy the three lists into new ArrayLists, which
		// outlive the close.
		db = new NotesDatabase(getActivity());		
		db.open();
		noteType = new ArrayList<String>(db.getNotesTypes());
		statusValues = new ArrayList<StatusItem>(db.getStatus());
		// The address list depends on recommendation mode and on the notes owner id kept by
		// NoteSettingsPersister.
		addresValues = new ArrayList<String>(db.getAddress(activity.isRecommendationMode(), NoteSettingsPersister.getNotesOwnerID(activity)));
		db.close();
		
		tvFilterNotetype = view.findViewById(R.id.tvFilterNotetype);
		tvFilterNotetype.setOnClickListener(this);
		
		tvFilterNoteStatus = view.findViewById(R.id.tvFilterNoteStatus);
		tvFilterNoteStatus.setOnClickListener(this);
		
		recomendationOptions = new ArrayList<String>();		
		recomendationOptions.add(getResources().getString(R.string.FiltrZalecenieOption1));
		recomendationOptions.add(getResources().getString(R.string.FiltrZalecenieOption2));
		
		tvFilterRecommendation = view.findViewById(R.id.tvFilterRecommendation);
		tvFilterRecommendation.setOnClickListener(this);
		
		bSave = view.findViewById(R.id.bSaveFiltrGeneral);
		bSave.setOnClickListener(this);
		bCancel = view.findViewById(R.id.bCancelFiltrGeneral);
		bCancel.setOnClickListener(this);
		
		bClearDateFrom = view.findViewById(R.id.bClearFiltrControlDateFrom);
		bClearDateFrom.setOnClickListener(this);
		// At this point the text is still the layout's initial text, since the stored date is
		// written further down.
		if (!tvDateFrom.getText().toString().isEmpty()) {
			bClearDateFrom.setVisibility(View.VISIBLE);
		}
		tvDateFrom.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			// Every change, whether a picker result, a clear or the restore below, is mirrored
			// into the activity. This watcher only ever shows the clear button; an empty text does
			// not hide it, so hiding is left to the clear handler.
			@Override
			public void afterTextChanged(Editable s) {
				activity.setFilterDateFrom(s.toString());
				if (!tvDateFrom.getText().toString().isEmpty()) {
					bClearDateFrom.setVisibility(View.VISIBLE);
				}				
				
			}
		});
		
		bClearDateTo = view.findViewById(R.id.bClearFiltrControlDateTo);
		bClearDateTo.setOnClickListener(this);
		tvDateTo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				activity.setFilterDateTo(s.toString());
				if (!tvDateTo.getText().toString().isEmpty()) {
					bClearDateTo.setVisibility(View.VISIBLE);
				}				
				
			}
		});
		
		bClearDepartment = view.findViewById(R.id.bClearFilterDepartment);
		bClearDepartment.setOnClickListener(this);
		
		bClearSection = view.findViewById(R.id.bClearFilterSection);
		bClearSection.setOnClickListener(this);
		
		bClearWydzielenia = view.findViewById(R.id.bClearFilterWydzielenia);
		bClearWydzielenia.setOnClickListener(this);
		
		bClearNoteType = view.findViewById(R.id.bClearFilterNotetype);
		bClearNoteType.setOnClickListener(this);
		
		bClearNoteStatus = view.findViewById(R.id.bClearFilterNoteStatus);
		bClearNoteStatus.setOnClickListener(this);
		
		bClearRecommendation= view.findViewById(R.id.bClearFilterRecommendation);
		bClearRecommendation.setOnClickListener(this);		
		
		
		// The activity's own value is written back to it through the watchers, and the from-date
		// watcher then reveals its clear button if the text is non-empty.
		tvDateFrom.setText(activity.getFilterDateFrom());
		tvDateTo.setText(activity.getFilterDateTo());
		
		tvFilterDepartment.setText(activity.getFilterDepartment());
		// A department value unlocks the section picker, and a section value unlocks the
		// subdivision picker below, so the cascade is restored together with the values.
		if (!StringUtils.isNullOrEmpty(activity.getFilterDepartment())) {
			bClearDepartment.setVisibility(View.VISIBLE);
			tvFilterSection.setEnabled(true);
		}
		
		tvFilterSection.setText(activity.getFilterSection());
		if (!StringUtils.isNullOrEmpty(activity.getFilterSection())) {
			bClearSection.setVisibility(View.VISIBLE);
			tvFilterWydzielenia.setEnabled(true);
		}
		
		tvFilterWydzielenia.setText(activity.getFilterWydzielenia());
		if (!StringUtils.isNullOrEmpty(activity.getFilterWydzielenia())) {
			bClearWydzielenia.setVisibility(View.VISIBLE);
		}
		
		tvFilterNotetype.setText(activity.getFilterNoteType());
		if (!StringUtils.isNullOrEmpty(activity.getFilterNoteType())) {
			bClearNoteType.setVisibility(View.VISIBLE);
		}
		
		tvFilterNoteStatus.setText(activity.getFilterStatus());
		if (!StringUtils.isNullOrEmpty(activity.getFilterStatus())) {
			bClearNoteStatus.setVisibility(View.VISIBLE);
		}
		
		tvFilterRecommendation.setText(activity.getFilterRecommendation());
		if (!StringUtils.isNullOrEmpty(activity.getFilterRecommendation())) {
			bClearRecommendation.setVisibility(View.VISIBLE);
		}
		
		// In recommendation mode the filter is pinned to the first option, and its row, header and
		// clear button are hidden; the hidden text view is not updated with this value.
		if (activity.isRecommendationMode()) {
			activity.setFilterRecommendation(recomendationOptions.get(0));
			tvFilterRecommendation.setVisibility(View.GONE);
			bClearRecommendation.setVisibility(View.GONE);
			view.findViewById(R.id.tvFilterRecommendationHeader).setVisibility(View.GONE);
		}
		
		return view;	
	}
	
	/**
	 * Re-derives the address clear buttons and enabled states from the text the views hold on each
	 * resume. It only shows and enables, so anything hidden or disabled by a clear stays that way.
	 */
	@Override
	public void onResume() {
		if (!tvFilterDepartment.getText().toString().isEmpty()) {
			bClearDepartment.setVisibility(View.VISIBLE);
			tvFilterSection.setEnabled(true);
		}
		if (!tvFilterSection.getText().toString().isEmpty()) {
			bClearSection.setVisibility(View.VISIBLE);
			tvFilterWydzielenia.setEnabled(true);
		}
		if (!tvFilterWydzielenia.getText().toString().isEmpty()) {
			bClearWydzielenia.setVisibility(View.VISIBLE);
		}

		super.onResume();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(final View v) {
		
		AlertDialog.Builder builder;
		int id = v.getId();
		if (id == R.id.tvFilterNotetype) {
			
			final ArrayAdapter<String> rangeAdapter = new ArrayAdapter<String>(getActivity(), 
						android.R.layout.simple_list_item_single_choice, noteType);
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.tvFilterTemplatesRange));			
			builder.setSingleChoiceItems(rangeAdapter, noteType.indexOf(tvFilterNotetype.getText().toString()), null);			
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
			
			final AlertDialog range = builder.create();
			range.getListView().getCheckedItemIds();
			
			range.getListView().setItemsCanFocus(true);
			// A custom item listener takes the place of the builder's null one, so a single tap
			// both commits the choice and closes the dialog.
			range.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					activity.setFilterNoteType(rangeAdapter.getItem(position));
					tvFilterNotetype.setText(rangeAdapter.getItem(position));
					bClearNoteType.setVisibility(View.VISIBLE);
					range.dismiss();
				}
			});
			range.show();

		} else if (id == R.id.tvFilterNoteStatus) {
			final ArrayAdapter<StatusItem> adapter = new ArrayAdapter<StatusItem>(getActivity(), android.R.layout.simple_list_item_single_choice,
					statusValues);
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.tvStatus));			
			builder.setSingleChoiceItems(adapter, statusValues.indexOf(tvFilterNoteStatus.getText().toString()), null);			
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
			
			final AlertDialog dialog = builder.create();
			dialog.getListView().getCheckedItemIds();
			
			dialog.getListView().setItemsCanFocus(true);
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {					
					// The list shows StatusItem objects through their string form, but the filter
					// and the view receive the status text.
					activity.setFilterStatus(adapter.getItem(position).getStatusText());
					tvFilterNoteStatus.setText(adapter.getItem(position).getStatusText());
					bClearNoteStatus.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}
			});
			dialog.show();
		} else if (id == R.id.tvFilterDepartment) {
			// address layout: department [0,10), section [11,17), subdivision [18,25)
			final ArrayList<String> departmentValues = new ArrayList<String>();
			// Deduplicates department prefixes in first-seen order. Example:
			// "AAAAAAAAAA.BBBBBB.CCCCCCC" yields department "AAAAAAAAAA"; a second address with
			// the same first ten characters adds nothing. Each address needs at least ten
			// characters here, and at least 25 for the subdivision dialog, or substring throws.
			for (String address : addresValues) {
				if(!departmentValues.contains(address.substring(0, 10))) {
					departmentValues.add(address.substring(0, 10));
				}
			}
			final ArrayAdapter<String> departmentAdapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_list_item_single_choice, departmentValues);
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.tvFilterDepartment));			
			builder.setSingleChoiceItems(departmentAdapter, departmentValues.indexOf(tvFilterDepartment.getText().toString()), null);			
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
			
			final AlertDialog department = builder.create();
			department.getListView().getCheckedItemIds();
			
			department.getListView().setItemsCanFocus(true);
			department.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Compares against the old department's list position: picking the row already
					// shown keeps section and subdivision, while picking any other row clears and
					// disables both. Example: shown department at index 2, tap row 0, so both
					// children are cleared; an empty shown value gives -1, which never matches a
					// row, so the clear runs with nothing to lose.
					if (departmentValues.indexOf(tvFilterDepartment.getText().toString()) != position) {
						activity.setFilterSection(_EMPTY_);
						tvFilterSection.setText(_EMPTY_);
						tvFilterSection.setEnabled(false);
						bClearSection.setVisibility(View.GONE);
						
						activity.setFilterWydzielenia(_EMPTY_);
						tvFilterWydzielenia.setText(_EMPTY_);
						tvFilterWydzielenia.setEnabled(false);
						bClearWydzielenia.setVisibility(View.GONE);
					}										
					activity.setFilterDepartment(departmentAdapter.getItem(position));					
					tvFilterDepartment.setText(departmentAdapter.getItem(position));
					
					// Section is enabled even when it was kept, since a department now has a
					// value.
					tvFilterSection.setEnabled(true);
					
					bClearDepartment.setVisibility(View.VISIBLE);
					department.dismiss();
				}
			});
			department.show();
		} else if (id == R.id.tvFilterSection) {
			// Only addresses whose ten-character department slice occurs in the shown department
			// text contribute their section slice, characters 11 to 16, deduplicated. With no
			// department chosen the empty text contains no such slice, so the list is empty.
			final ArrayList<String> sectionValues = new ArrayList<String>();
			String selectedDepartment = tvFilterDepartment.getText().toString();
			for (String address : addresValues) {
				if (selectedDepartment.contains(address.substring(0, 10))) {
					if (!sectionValues.contains(address.substring(11, 17))) {
						sectionValues.add(address.substring(11, 17));
					}
				}
			}
			final ArrayAdapter<String> sectionAdapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_list_item_single_choice, sectionValues);
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.tvFilterSection));			
			builder.setSingleChoiceItems(sectionAdapter, sectionValues.indexOf(tvFilterSection.getText().toString()), null);			
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
			
			final AlertDialog section = builder.create();
			section.getListView().getCheckedItemIds();
			
			section.getListView().setItemsCanFocus(true);
			section.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
										
					// Same keep-or-clear rule as the department dialog, one level down: re-picking
					// the shown section keeps the subdivision, any other row clears and disables
					// it.
					if (sectionValues.indexOf(tvFilterSection.getText().toString()) != position) {						
						activity.setFilterWydzielenia(_EMPTY_);
						tvFilterWydzielenia.setText(_EMPTY_);
						tvFilterWydzielenia.setEnabled(false);
						bClearWydzielenia.setVisibility(View.GONE);
					}
															
					activity.setFilterSection(sectionAdapter.getItem(position));					
					tvFilterSection.setText(sectionAdapter.getItem(position));
				
					tvFilterWydzielenia.setEnabled(true);
					
					bClearSection.setVisibility(View.VISIBLE);
					section.dismiss();
					}
			});
			section.show();
		} else if (id == R.id.tvFilterWydzielenia) {
			// Matches both the department and the section slice before collecting the
			// seven-character subdivision slice, so only subdivisions under the chosen pair are
			// listed.
			ArrayList<String> wydzieleniaValues = new ArrayList<String>();
			String selectedDepartment = tvFilterDepartment.getText().toString();
			String selectedSection = tvFilterSection.getText().toString();
			for (String address : addresValues) {
				if (selectedDepartment.contains(address.substring(0, 10))) {
					if (selectedSection.contains(address.substring(11, 17))) {
						if (!wydzieleniaValues.contains(address.substring(18, 25))) {
							wydzieleniaValues.add(address.substring(18, 25));
						}
					}
				}
			}
			final ArrayAdapter<String> wydzieleniaAdapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_list_item_single_choice, wydzieleniaValues);
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.tvFilterSection));			
			builder.setSingleChoiceItems(wydzieleniaAdapter, wydzieleniaValues.indexOf(tvFilterWydzielenia.getText().toString()), null);			
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
			
			final AlertDialog wydzielenia = builder.create();
			wydzielenia.getListView().getCheckedItemIds();
			
			wydzielenia.getListView().setItemsCanFocus(true);
			wydzielenia.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {				
					activity.setFilterWydzielenia(wydzieleniaAdapter.getItem(position));					
					tvFilterWydzielenia.setText(wydzieleniaAdapter.getItem(position));
					bClearWydzielenia.setVisibility(View.VISIBLE);
					wydzielenia.dismiss();
				}
			});
			wydzielenia.show();
		} else if (id == R.id.tvFiltrControlDateFrom) {
			// The picker receives the tapped view; whatever text that view then gets reaches the
			// activity through the watcher registered in onCreateView.
			DatePickerFragment newFragment = new DatePickerFragment(v);
			newFragment.show(getFragmentManager(), "DatePicker");
		} else if (id == R.id.tvFiltrControlDateTo) {
			DatePickerFragment newFragment = new DatePickerFragment(v);
			newFragment.show(getFragmentManager(), "DatePicker");
		} else if (id == R.id.tvFilterRecommendation) {
			// Offers only the two resource options; this field is hidden in recommendation mode.
			final ArrayAdapter<String> recommendationAdapter = new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_list_item_single_choice, recomendationOptions);
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.tvFilterRecommendation));			
			builder.setSingleChoiceItems(recommendationAdapter, recomendationOptions.indexOf(tvFilterRecommendation.getText().toString()), null);			
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);
			
			final AlertDialog recommendationDialog = builder.create();
			recommendationDialog.getListView().getCheckedItemIds();
			recommendationDialog.getListView().setItemsCanFocus(true);
			recommendationDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					activity.setFilterRecommendation(recommendationAdapter.getItem(position));
					tvFilterRecommendation.setText(recommendationAdapter.getItem(position));
					bClearRecommendation.setVisibility(View.VISIBLE);
					recommendationDialog.dismiss();
				}
			});
			recommendationDialog.show();
		} else if (id == R.id.bSaveFiltrGeneral) {
			// Applying the filter is left to the activity, which already holds every value set
			// here.
			activity.startFilter();
		} else if (id == R.id.bCancelFiltrGeneral) {
			// No result data is returned on cancel.
			getActivity().setResult(Activity.RESULT_CANCELED, null);
			getActivity().finish();
		} else if (id == R.id.bClearFiltrControlDateFrom) {
			// The text change also passes through the date watcher, which writes the same empty
			// value; since the watcher never hides the button, that is done here.
			activity.setFilterDateFrom(_EMPTY_);
			tvDateFrom.setText(_EMPTY_);
			bClearDateFrom.setVisibility(View.GONE);
			
		} else if (id == R.id.bClearFiltrControlDateTo) {
			activity.setFilterDateTo(_EMPTY_);
			tvDateTo.setText(_EMPTY_);
			bClearDateTo.setVisibility(View.GONE);
			
		} else if (id == R.id.bClearFilterDepartment) {
			// Clearing the department clears and disables both lower levels, keeping the rule that
			// a level is usable only under a chosen parent.
			activity.setFilterDepartment(_EMPTY_);
			tvFilterDepartment.setText(_EMPTY_);
			bClearDepartment.setVisibility(View.GONE);
			
			activity.setFilterSection(_EMPTY_);
			tvFilterSection.setText(_EMPTY_);
			tvFilterSection.setEnabled(false);
			bClearSection.setVisibility(View.GONE);
			
			activity.setFilterWydzielenia(_EMPTY_);
			tvFilterWydzielenia.setText(_EMPTY_);
			tvFilterWydzielenia.setEnabled(false);
			bClearWydzielenia.setVisibility(View.GONE);
			
		} else if (id == R.id.bClearFilterSection) {
			// Section stays enabled because the department is still set; only the subdivision is
			// disabled.
			activity.setFilterSection(_EMPTY_);
			tvFilterSection.setText(_EMPTY_);
			bClearSection.setVisibility(View.GONE);
			
			activity.setFilterWydzielenia(_EMPTY_);
			tvFilterWydzielenia.setText(_EMPTY_);
			tvFilterWydzielenia.setEnabled(false);
			bClearWydzielenia.setVisibility(View.GONE);
			
		} else if (id == R.id.bClearFilterWydzielenia) {
			// Subdivision stays enabled, as its parent levels are unchanged.
			activity.setFilterWydzielenia(_EMPTY_);
			tvFilterWydzielenia.setText(_EMPTY_);
			bClearWydzielenia.setVisibility(View.GONE);
			
		} else if (id == R.id.bClearFilterNotetype) {
			activity.setFilterNoteType(_EMPTY_);
			tvFilterNotetype.setText(_EMPTY_);
			bClearNoteType.setVisibility(View.GONE);
			
		} else if (id == R.id.bClearFilterNoteStatus) {
			activity.setFilterStatus(_EMPTY_);
			tvFilterNoteStatus.setText(_EMPTY_);
			bClearNoteStatus.setVisibility(View.GONE);
			
		} else if (id == R.id.bClearFilterRecommendation) {
			activity.setFilterRecommendation(_EMPTY_);
			tvFilterRecommendation.setText(_EMPTY_);
			bClearRecommendation.setVisibility(View.GONE);
		}
		
	}
	
	
}
