/*
 * A fragment edits four plan filters (year, type, position and a send status) whose values live in
 * the hosting Filtr activity. Each filter is a TextView paired with a clear icon; tapping the text
 * opens a single-choice dialog filled from NotesDatabase or from the SilpSendStatus strings, and
 * picking a row writes the value to the activity and to the TextView. A TextWatcher on each
 * TextView also pushes every text change to the activity and shows or hides the clear icon, so the
 * activity and the screen stay in step whichever path changes the text. Save hands control to
 * activity.startFilter() and Cancel finishes the activity. Choosing a different year, or clearing
 * the year, also empties the position filter.
 */
package pl.com.jalrovia;

import android.content.DialogInterface;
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
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class FiltrPlan extends Fragment implements View.OnClickListener {
	/**
	 * Passed to getPlanPoz as the year argument when the year field is empty.
	 */
	private static final String _EMPTY_ = "";
	
	TextView planYear;
	TextView planType;
	TextView plan;
	TextView sendToSilp;
	Button bSave;
	Button bCancel;
	ImageView bClearPlanYear;
	ImageView bClearPlanType;
	ImageView bClearPlanPoz;
	ImageView bClearFilterPlanSendToSilp;
	/**
	 * Set in onCreateView by casting the host, so this fragment only works inside a Filtr
	 * activity; otherwise the cast throws ClassCastException.
	 */
	Filtr activity;
	/**
	 * Created, opened and closed anew in each list-dialog branch of onClick, and used only while
	 * that dialog's values are read.
	 */
	NotesDatabase db;
	
	public FiltrPlan() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.filtr_plan, container, false);
		// The filter values are kept in the activity rather than the fragment, so they survive
		// this fragment's views being recreated.
		activity = (Filtr) getActivity();
		planYear = rootView.findViewById(R.id.tvFilterPlanYear);
		planYear.setOnClickListener(this);
		planType = rootView.findViewById(R.id.tvFilterPlanType);
		planType.setOnClickListener(this);
		plan = rootView.findViewById(R.id.tvFilterPlanPoz);
		plan.setOnClickListener(this);
		sendToSilp = rootView.findViewById(R.id.tvFilterPlanSendToSilp);
		sendToSilp.setOnClickListener(this);
		bSave = rootView.findViewById(R.id.bSaveFiltrPlan);
		bSave.setOnClickListener(this);
		bCancel = rootView.findViewById(R.id.bCancelFiltrPlan);
		bCancel.setOnClickListener(this);
		bClearPlanYear=rootView.findViewById(R.id.bClearFilterPlanYear);
		bClearPlanYear.setOnClickListener(this);
		// Checks only the text inflated from the layout, before any stored value is applied; the
		// stored value is loaded further down.
		if(!planYear.getText().toString().isEmpty()){
			bClearPlanYear.setVisibility(View.VISIBLE);
		}
		// Registered before the stored value is loaded, so the setText calls near the end of this
		// method already run these watchers and set the icon state.
		planYear.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every change, whether typed, set by a dialog or cleared by an icon, reaches the
				// activity here, so the explicit setter calls in onClick store the same value a
				// second time.
				activity.setFilterPlanYear(s.toString());
				if(!planYear.getText().toString().isEmpty()){
					bClearPlanYear.setVisibility(View.VISIBLE);
				}else{
					bClearPlanYear.setVisibility(View.GONE);
				}
			}
		});
		bClearPlanType=rootView.findViewById(R.id.bClearFilterPlanType);
		bClearPlanType.setOnClickListener(this);
		if(!planType.getText().toString().isEmpty()){
			bClearPlanType.setVisibility(View.VISIBLE);
		}
		planType.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				activity.setFilterPlanType(s.toString());	
				if(!planType.getText().toString().isEmpty()){
					bClearPlanType.setVisibility(View.VISIBLE);
				}else{
					bClearPlanType.setVisibility(View.GONE);
				}	
			}
		});
		bClearPlanPoz=rootView.findViewById(R.id.bClearFilterPlanPoz);
		bClearPlanPoz.setOnClickListener(this);	
		if(!plan.getText().toString().isEmpty()){
			bClearPlanPoz.setVisibility(View.VISIBLE);
		}
		plan.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				activity.setFilterPlan(s.toString());	
				if(!plan.getText().toString().isEmpty()){
					bClearPlanPoz.setVisibility(View.VISIBLE);
				}else{
					bClearPlanPoz.setVisibility(View.GONE);
				}
			}
		});

		bClearFilterPlanSendToSilp = rootView.findViewById(R.id.bClearFilterPlanSendToSilp);
		bClearFilterPlanSendToSilp.setOnClickListener(this);

		if(!sendToSilp.getText().toString().isEmpty()){
			bClearFilterPlanSendToSilp.setVisibility(View.VISIBLE);
		}

		sendToSilp.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {


			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {


			}

			@Override
			public void afterTextChanged(Editable s) {
				activity.setFilterPlanSendToSilp(s.toString());	
				if(!sendToSilp.getText().toString().isEmpty()){
					bClearFilterPlanSendToSilp.setVisibility(View.VISIBLE);
				}else{
					bClearFilterPlanSendToSilp.setVisibility(View.GONE);
				}
			}
		});

		// Loading the stored value fires the watcher above; a null value shows as empty text, and
		// the watcher then stores that empty text back into the activity.
		planYear.setText(activity.getFilterPlanYear());
		// Repeats the watcher's visibility check on the activity value, treating null as empty.
		if(!StringUtils.isNullOrEmpty(activity.getFilterPlanYear())){
			bClearPlanYear.setVisibility(View.VISIBLE);
		}
		
		planType.setText(activity.getFilterPlanType());
		if(!StringUtils.isNullOrEmpty(activity.getFilterPlanType())){
			bClearPlanType.setVisibility(View.VISIBLE);
		}
		
		plan.setText(activity.getFilterPlan());	
		if(!StringUtils.isNullOrEmpty(activity.getFilterPlan())){
			bClearPlanPoz.setVisibility(View.VISIBLE);
		}

		sendToSilp.setText(activity.getFilterPlanSendToSilp());
		if (!StringUtils.isNullOrEmpty(activity.getFilterPlanSendToSilp())) {
			bClearFilterPlanSendToSilp.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.bSaveFiltrPlan) {
			// Only Save starts filtering; the dialogs and clear icons just change the stored
			// values.
			activity.startFilter();			
		} else if (viewId == R.id.tvFilterPlanYear) {
			// The database is open only while the value list is read; the list is copied into an
			// ArrayList before close, so the adapter does not depend on the open database.
			db = new NotesDatabase(getActivity());
			db.open();	
			// Years are narrowed by recommendation mode and by the notes owner ID stored in
			// NoteSettingsPersister.
			final ArrayList<String> planPozYearValues = new ArrayList<String>(
					db.getPlanYear(
							activity.isRecommendationMode(),
							NoteSettingsPersister.getNotesOwnerID(activity)
					));
			db.close();
			final ArrayAdapter<String> planPozYearAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_single_choice, planPozYearValues);
			// The checked row is the index of the current text, or -1 (no row checked) when the
			// text is empty or absent; for values [A, B] with text B, row 1 is checked. The choice
			// listener is null because row clicks are handled below.
			final AlertDialog planPozYear = new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.tvFilterPlanYear))
					.setSingleChoiceItems(planPozYearAdapter, planPozYearValues.indexOf(planYear.getText().toString()), null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
			planPozYear.getListView().getCheckedItemIds();
			planPozYear.getListView().setItemsCanFocus(true);
			// Replaces the list's item click handling so a tap commits and closes at once; the
			// dialog has no confirm button.
			planPozYear.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// plan positions belong to a year, so a different year resets the chosen position
					if( planPozYearValues.indexOf(planYear.getText().toString()) != position ){
						// Compares against the year still shown, before it is replaced. With
						// values [A, B] and text B, tapping row 1 keeps the position and tapping
						// row 0 clears it; if the current text is not in the list, indexOf gives
						// -1 and any tap clears the position.
						activity.setFilterPlan("");
						plan.setText("");
					}
					activity.setFilterPlanYear(planPozYearAdapter.getItem(position));
					planYear.setText(planPozYearAdapter.getItem(position));
					// Dismissing is left to this handler, since the dialog only dismisses itself
					// through its Cancel button.
					planPozYear.dismiss();
				}
			});
			planPozYear.show();	
		} else if (viewId == R.id.tvFilterPlanType) {
			db = new NotesDatabase(getActivity());
			db.open();	
			// Same read pattern as the year list, without a year argument.
			final ArrayList<String> planTypeValues = new ArrayList<String>(db.getPlanType(
					activity.isRecommendationMode(),
					NoteSettingsPersister.getNotesOwnerID(activity)
				));
			db.close();
			final ArrayAdapter<String> planTypeAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_single_choice, planTypeValues);
			final AlertDialog planTyp = new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.tvFilterPlanType))
					.setSingleChoiceItems(planTypeAdapter, planTypeValues.indexOf(planType.getText().toString()), null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
			planTyp.getListView().getCheckedItemIds();
			planTyp.getListView().setItemsCanFocus(true);
			// Choosing a type leaves the year and position filters as they are.
			planTyp.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					activity.setFilterPlanType(planTypeAdapter.getItem(position));
					planType.setText(planTypeAdapter.getItem(position));
					planTyp.dismiss();
				}
			});
			planTyp.show();	
		} else if (viewId == R.id.tvFilterPlanPoz) {
			db = new NotesDatabase(getActivity());
			db.open();			
						
			// The position list depends on the year shown, which is why changing or clearing the
			// year resets the position.
			String yearFilter = !planYear.getText().toString().isEmpty() ? planYear.getText().toString(): _EMPTY_;
			final ArrayList<String> planPozValues = new ArrayList<String>(
					db.getPlanPoz(
							yearFilter,
							activity.isRecommendationMode(),
							NoteSettingsPersister.getNotesOwnerID(activity)
					)
			);
			db.close();
			final ArrayAdapter<String> planPozAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_single_choice, planPozValues);
			final AlertDialog planPoz = new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.tvFilterPlanPoz))
					.setSingleChoiceItems(planPozAdapter, planPozValues.indexOf(plan.getText().toString()), null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
			planPoz.getListView().getCheckedItemIds();
			planPoz.getListView().setItemsCanFocus(true);
			planPoz.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					activity.setFilterPlan(planPozAdapter.getItem(position));
					plan.setText(planPozAdapter.getItem(position));
					planPoz.dismiss();
				}
			});
			planPoz.show();	
		} else if (viewId == R.id.tvFilterPlanSendToSilp) {
			// The three status labels in a fixed order; indexes 0 to 2 here must match the index
			// chosen below.
			final String[] sendStatusValues = new String[]{
					getString(NoteModel.SilpSendStatus.NOT_TO_SEND.stringResource),
					getString(NoteModel.SilpSendStatus.TO_SEND.stringResource),
					getString(NoteModel.SilpSendStatus.SENT.stringResource)
			};

			// Stays -1, meaning no row checked, when the stored status matches none of the three
			// labels, for example after it was cleared.
			int selectedSendStatusIndex = -1;
			// The stored filter holds the displayed label rather than the enum, so it is matched
			// against each label without regard to case.
			if(getString(NoteModel.SilpSendStatus.NOT_TO_SEND.stringResource).equalsIgnoreCase(activity.getFilterPlanSendToSilp())){
				selectedSendStatusIndex = 0;
			} else if(getString(NoteModel.SilpSendStatus.TO_SEND.stringResource).equalsIgnoreCase(activity.getFilterPlanSendToSilp())){
				selectedSendStatusIndex = 1;
			} else if(getString(NoteModel.SilpSendStatus.SENT.stringResource).equalsIgnoreCase(activity.getFilterPlanSendToSilp())){
				selectedSendStatusIndex = 2;
			}

			final AlertDialog sendToSilpDialog = new AlertDialog.Builder(getActivity())
			.setTitle(getResources().getString(R.string.tvFilterPlanPoz))
			.setSingleChoiceItems(sendStatusValues, selectedSendStatusIndex, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog dialogToDismiss = (AlertDialog) dialog;
					// The adapter built from sendStatusValues returns the label string at index
					// which, so the stored value is that label.
					activity.setFilterPlanSendToSilp((String)dialogToDismiss.getListView().getAdapter().getItem(which));
					sendToSilp.setText((String) dialogToDismiss.getListView().getAdapter().getItem(which));
					dialog.dismiss();
				}

				})
			.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
			sendToSilpDialog.getListView().getCheckedItemIds();
			sendToSilpDialog.getListView().setItemsCanFocus(true);
			sendToSilpDialog.show();

		} else if (viewId == R.id.bCancelFiltrPlan) {
			// Closes the host activity without calling startFilter.
			getActivity().finish();		 
		} else if (viewId == R.id.bClearFilterPlanYear) {
			// Clearing the year also clears the position, matching the reset done when a different
			// year is chosen.
			activity.setFilterPlanYear("");
			planYear.setText("");
			activity.setFilterPlan("");
			plan.setText("");
		} else if (viewId == R.id.bClearFilterPlanType) {
			// Type has no dependent filter, so only its own value is cleared.
			activity.setFilterPlanType("");
			planType.setText("");
		} else if (viewId == R.id.bClearFilterPlanPoz) {
			// Clears only the position, leaving the year in place.
			activity.setFilterPlan("");
			plan.setText("");
		} else if (viewId == R.id.bClearFilterPlanSendToSilp) {
			// Clearing makes the status match no label, so the next dialog opens with no row
			// checked.
			activity.setFilterPlanSendToSilp("");
			sendToSilp.setText("");
		}
	}	
}
