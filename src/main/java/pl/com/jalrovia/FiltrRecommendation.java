/*
 * Provides a filter screen fragment for recommendations that edits the filter criteria held by its
 * host activity. onCreateView binds the views, reads owner and responder choices from the notes
 * database once, and fills each field from the activity's current values. Every edit goes straight
 * back to the activity: typed or picked dates through text watchers, and list choices through
 * single-choice dialogs opened in onClick. Clear icons reset a criterion to the empty string and
 * hide themselves. Save asks the activity to apply the filter, and cancel finishes the activity
 * with a cancelled result.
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
 * The host must be a Filtr activity, because onCreateView casts getActivity() to it without a
 * check.
 */
public class FiltrRecommendation extends Fragment implements View.OnClickListener {

	TextView tvDateFrom;
	TextView tvDateTo;

	ImageView bClearDateFrom;
	ImageView bClearDateTo;

	Button bSave;
	Button bCancel;

	ImageView bClearFilterRecommendationDate;
	ImageView bClearFilterRealizationDate;

	ImageView bClearFilterRealizationStatus;
	ImageView bClearFilterRealizationOwner;
	ImageView bClearFilterRealizationResponder;

	TextView realizationDate;
	TextView recommendationDate;
	TextView realizationStatus;
	TextView realizationOwner;
	TextView realizationResponder;

	NotesDatabase db;

	/**
	 * Choice lists for the three pick dialogs, filled once in onCreateView, so values added to the
	 * database later appear only after the view is recreated.
	 */
	ArrayList<String> statusValues;
	ArrayList<String> ownerValues;
	ArrayList<String> responderValues;

	/**
	 * Written to both the activity and the view by every clear action, so a cleared criterion is
	 * stored as the empty string and not as null.
	 */
	private final static String _EMPTY_ = "";

	/**
	 * Holds every filter value shown here; the fragment keeps no copy of its own and reads the
	 * initial values from it.
	 */
	Filtr activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.filtr_recommendation, container,
				false);

		// Cached for the watchers and click handlers, which all need the Filtr-specific getters
		// and setters.
		activity = (Filtr) getActivity();

		// Only the LITE app type shows the from/to date section; only in this branch do those
		// dates get text watchers and clear-icon handling.
		if (activity.getAppType() == AppType.LITE) {
			final View v = fragment
					.findViewById(R.id.filtr_recommendation_date_section);
			v.setVisibility(View.VISIBLE);

			tvDateFrom = (TextView) fragment
					.findViewById(R.id.tvFiltrControlDateFrom);
			tvDateFrom.setOnClickListener(this);

			tvDateTo = fragment.findViewById(R.id.tvFiltrControlDateTo);
			tvDateTo.setOnClickListener(this);

			bClearDateFrom = (ImageView) fragment
					.findViewById(R.id.bClearFiltrControlDateFrom);
			bClearDateFrom.setOnClickListener(this);
			if (!tvDateFrom.getText().toString().isEmpty())
				bClearDateFrom.setVisibility(View.VISIBLE);
			// The from/to watchers only ever show the clear icon; hiding it is left to the
			// clear-button branch in onClick, which sets GONE itself.
			tvDateFrom.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				public void afterTextChanged(Editable s) {
					activity.setFilterDateFrom(s.toString());
					if (!tvDateFrom.getText().toString().isEmpty())
						bClearDateFrom.setVisibility(View.VISIBLE);
				}
			});

			bClearDateTo = (ImageView) fragment
					.findViewById(R.id.bClearFiltrControlDateTo);
			bClearDateTo.setOnClickListener(this);
			tvDateTo.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				public void afterTextChanged(Editable s) {
					activity.setFilterDateTo(s.toString());
					if (!tvDateTo.getText().toString().isEmpty())
						bClearDateTo.setVisibility(View.VISIBLE);
				}
			});
		}

		// Looked up and given click listeners for every app type, so the from/to fields are bound
		// and filled from the activity even when the LITE-only section is not shown.
		tvDateFrom = (TextView) fragment
				.findViewById(R.id.tvFiltrControlDateFrom);
		tvDateFrom.setOnClickListener(this);

		tvDateTo = fragment.findViewById(R.id.tvFiltrControlDateTo);
		tvDateTo.setOnClickListener(this);

		recommendationDate = (TextView) fragment
				.findViewById(R.id.tvFilterRecommendationDate);
		recommendationDate.setOnClickListener(this);

		realizationDate = (TextView) fragment
				.findViewById(R.id.tvFilterRealizationDate);
		realizationDate.setOnClickListener(this);

		realizationStatus = (TextView) fragment
				.findViewById(R.id.tvFilterRealizationStatus);
		realizationStatus.setOnClickListener(this);

		realizationOwner = (TextView) fragment
				.findViewById(R.id.tvFilterRealizationOwner);
		realizationOwner.setOnClickListener(this);

		realizationResponder = (TextView) fragment
				.findViewById(R.id.tvFilterRealizationResponder);
		realizationResponder.setOnClickListener(this);

		// The order here is the order shown in the status dialog, and indexOf on this list picks
		// the pre-checked row.
		statusValues = new ArrayList<String>();
		statusValues.add(getString(R.string.filtr_recommendation_sended));
		statusValues.add(getString(R.string.filtr_recommendation_unsended));
		statusValues.add(getString(R.string.filtr_recommendation_all));

		// The database is opened only for these two reads and closed straight after; the results
		// are copied into new lists so that they stay usable after close.
		db = new NotesDatabase(getActivity());

		db.open();
		ownerValues = new ArrayList<String>(db.getNoteRecommendationOwners(activity.isRecommendationMode(), NoteSettingsPersister.getNotesOwnerID(activity)));
		responderValues = new ArrayList<String>(db
				.getNoteRecommendationResponders(activity.isRecommendationMode(), NoteSettingsPersister.getNotesOwnerID(activity)));
		db.close();

		bSave = fragment.findViewById(R.id.bSaveFiltrRecommendation);
		bSave.setOnClickListener(this);

		bCancel = fragment.findViewById(R.id.bCancelFiltrRecommendation);
		bCancel.setOnClickListener(this);

		bClearFilterRecommendationDate = (ImageView) fragment
				.findViewById(R.id.bClearFilterRecommendationDate);
		bClearFilterRecommendationDate.setOnClickListener(this);
		if (!recommendationDate.getText().toString().isEmpty())
			bClearFilterRecommendationDate.setVisibility(View.VISIBLE);
		// Unlike the from/to watchers, this one also hides the clear icon when the text becomes
		// empty, so any change to the field keeps the icon in step.
		recommendationDate.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Each change to the field, including the setText calls further down in this method,
			// is copied to the activity at once.
			public void afterTextChanged(Editable s) {
				activity.setRecommendationDate(s.toString());

				if (!recommendationDate.getText().toString().isEmpty())
					bClearFilterRecommendationDate.setVisibility(View.VISIBLE);
				else
					bClearFilterRecommendationDate.setVisibility(View.GONE);

			}
		});

		bClearFilterRealizationDate = (ImageView) fragment
				.findViewById(R.id.bClearFilterRealizationDate);
		bClearFilterRealizationDate.setOnClickListener(this);
		if (!realizationDate.getText().toString().isEmpty())
			bClearFilterRealizationDate.setVisibility(View.VISIBLE);
		realizationDate.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				activity.setRealizationDate(s.toString());

				if (!realizationDate.getText().toString().isEmpty())
					bClearFilterRealizationDate.setVisibility(View.VISIBLE);
				else
					bClearFilterRealizationDate.setVisibility(View.GONE);

			}
		});

		bClearFilterRealizationStatus = (ImageView) fragment
				.findViewById(R.id.bClearFilterRealizationStatus);
		bClearFilterRealizationStatus.setOnClickListener(this);

		bClearFilterRealizationOwner = (ImageView) fragment
				.findViewById(R.id.bClearFilterRealizationOwner);
		bClearFilterRealizationOwner.setOnClickListener(this);

		bClearFilterRealizationResponder = (ImageView) fragment
				.findViewById(R.id.bClearFilterRealizationResponder);
		bClearFilterRealizationResponder.setOnClickListener(this);

		// The watchers are already attached, so each setText below on a watched field fires
		// afterTextChanged and writes the same value back to the activity.
		tvDateFrom.setText(activity.getFilterDateFrom());
		tvDateTo.setText(activity.getFilterDateTo());

		recommendationDate.setText(activity.getRecommendationDate());
		if (!StringUtils.isNullOrEmpty(activity.getRecommendationDate()))
			bClearFilterRecommendationDate.setVisibility(View.VISIBLE);

		realizationDate.setText(activity.getRealizationDate());
		if (!StringUtils.isNullOrEmpty(activity.getRealizationDate()))
			bClearFilterRealizationDate.setVisibility(View.VISIBLE);

		// Status, owner and responder have no watchers, so their clear icons are shown here from
		// the activity values and later set by the dialog and clear handlers.
		realizationStatus.setText(activity.getRealizationStatus());
		if (!StringUtils.isNullOrEmpty(activity.getRealizationStatus()))
			bClearFilterRealizationStatus.setVisibility(View.VISIBLE);

		realizationOwner.setText(activity.getRealizationOwner());
		if (!StringUtils.isNullOrEmpty(activity.getRealizationOwner()))
			bClearFilterRealizationOwner.setVisibility(View.VISIBLE);

		realizationResponder.setText(activity.getRealizationResponder());
		if (!StringUtils.isNullOrEmpty(activity.getRealizationResponder()))
			bClearFilterRealizationResponder.setVisibility(View.VISIBLE);

		return fragment;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id, because one listener serves every clickable view in this
		// fragment.
		int id = v.getId();
		if (id == R.id.tvFilterRecommendationDate) {
			// The picker gets the tapped view; any text it sets there reaches the activity through
			// that field's watcher.
			DatePickerFragment date = new DatePickerFragment(v);
			date.show(getFragmentManager(), "DatePicker");
		} else if (id == R.id.tvFilterRealizationDate) {
			DatePickerFragment date = new DatePickerFragment(v);
			date.show(getFragmentManager(), "DatePicker");
		} else if (id == R.id.bClearFilterRecommendationDate) {
			// The activity is cleared first; the setText that follows then fires the watcher,
			// which writes the empty string again and hides the icon.
			activity.setRecommendationDate(_EMPTY_);
			recommendationDate.setText(_EMPTY_);
			bClearFilterRecommendationDate.setVisibility(View.GONE);
		} else if (id == R.id.bClearFilterRealizationDate) {
			activity.setRealizationDate(_EMPTY_);
			realizationDate.setText(_EMPTY_);
			bClearFilterRealizationDate.setVisibility(View.GONE);
		} else if (id == R.id.tvFilterRealizationStatus) {
			// Rebuilt on each tap from the fixed statusValues list; the dialog lists the strings
			// as they are.
			final ArrayAdapter<String> adapterS = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_single_choice, statusValues);

			// The checked row is the index of the current text in the list, or -1 when it is not
			// there (for example, empty text), in which case no row starts checked. The choice
			// listener is null because choices are handled by the list view's own item listener,
			// set below.
			final AlertDialog statees = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.tvStatus)) //
					.setSingleChoiceItems(adapterS,
							statusValues.indexOf(realizationStatus.getText().toString()), null)//
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();

			statees.getListView().getCheckedItemIds();
			statees.getListView().setItemsCanFocus(true);
			// Replaces the dialog's default list click handling: a tap stores the chosen string in
			// the activity and the view, shows the clear icon and closes the dialog, while the
			// negative button closes it without changes.
			statees.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
					activity.setRealizationStatus(adapterS.getItem(position));
					realizationStatus.setText(adapterS.getItem(position));

					bClearFilterRealizationStatus.setVisibility(View.VISIBLE);

					statees.dismiss();
				}
			});

			statees.show();

		} else if (id == R.id.tvFilterRealizationOwner) {
			// Same flow as the status dialog, but over the owner values read from the database
			// when the view was created.
			final ArrayAdapter<String> adapterO = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_single_choice, ownerValues);

			final AlertDialog owners = new AlertDialog.Builder(getActivity())//
					.setTitle(getResources().getString(R.string.tvFilterRealizationOwner))//
					.setSingleChoiceItems(adapterO,
							ownerValues.indexOf(realizationOwner.getText().toString()), null)//
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();

			owners.getListView().getCheckedItemIds();
			owners.getListView().setItemsCanFocus(true);
			owners.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
					activity.setRealizationOwner(adapterO.getItem(position));
					realizationOwner.setText(adapterO.getItem(position));

					bClearFilterRealizationOwner.setVisibility(View.VISIBLE);

					owners.dismiss();
				}
			});

			owners.show();

		} else if (id == R.id.tvFilterRealizationResponder) {
			// Same flow again, over the responder values read in onCreateView.
			final ArrayAdapter<String> dapterR = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_single_choice, responderValues);
			final AlertDialog responsers = new AlertDialog.Builder(getActivity())//
					.setTitle(getResources().getString(R.string.tvFilterRealizationResponder))//
					.setSingleChoiceItems(dapterR,
							responderValues.indexOf(realizationResponder.getText().toString()), null)//
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();

			responsers.getListView().getCheckedItemIds();
			responsers.getListView().setItemsCanFocus(true);
			responsers.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
					activity.setRealizationResponder(dapterR.getItem(position));
					realizationResponder.setText(dapterR.getItem(position));

					bClearFilterRealizationResponder.setVisibility(View.VISIBLE);

					responsers.dismiss();
				}
			});

			responsers.show();

		} else if (id == R.id.bClearFilterRealizationStatus) {
			// These fields have no watcher, so each clear branch has to update the activity, the
			// text and the icon itself.
			activity.setRealizationStatus(_EMPTY_);
			realizationStatus.setText(_EMPTY_);
			bClearFilterRealizationStatus.setVisibility(View.GONE);

		} else if (id == R.id.bClearFilterRealizationOwner) {
			activity.setRealizationOwner(_EMPTY_);
			realizationOwner.setText(_EMPTY_);
			bClearFilterRealizationOwner.setVisibility(View.GONE);

		} else if (id == R.id.bClearFilterRealizationResponder) {
			activity.setRealizationResponder(_EMPTY_);
			realizationResponder.setText(_EMPTY_);
			bClearFilterRealizationResponder.setVisibility(View.GONE);

		} else if (id == R.id.bSaveFiltrRecommendation) {
			// Only the activity applies the filter; every field is already written through to it,
			// so nothing is gathered here.
			activity.startFilter();

		} else if (id == R.id.bCancelFiltrRecommendation) {
			// Sets a cancelled result before finishing; the values already pushed into the
			// activity are not rolled back here.
			getActivity().setResult(Activity.RESULT_CANCELED, null);
			getActivity().finish();

		} else if (id == R.id.tvFiltrControlDateFrom) {
			// These ids are handled for any app type, but the from/to fields are shown only in the
			// LITE section.
			DatePickerFragment dateFrom = new DatePickerFragment(v);
			dateFrom.show(getFragmentManager(), "DatePicker");

		} else if (id == R.id.tvFiltrControlDateTo) {
			DatePickerFragment dateTo = new DatePickerFragment(v);
			dateTo.show(getFragmentManager(), "DatePicker");

		} else if (id == R.id.bClearFiltrControlDateFrom) {
			// The from/to watchers never hide their icon on empty text, so this branch sets GONE
			// explicitly after clearing.
			activity.setFilterDateFrom(_EMPTY_);
			tvDateFrom.setText(_EMPTY_);
			bClearDateFrom.setVisibility(View.GONE);

		} else if (id == R.id.bClearFiltrControlDateTo) {
			activity.setFilterDateTo(_EMPTY_);
			tvDateTo.setText(_EMPTY_);
			bClearDateTo.setVisibility(View.GONE);
		}
	}

}
