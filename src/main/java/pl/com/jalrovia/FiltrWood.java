/*
 * Provides a filter screen fragment for wood data that edits the criteria held by its host Filtr
 * activity. Three free-text fields copy each change to the activity through text watchers, which
 * also show or hide their clear icons. The diameter field is not typed: a tap reads the available
 * diameters from the database and offers them in a single-choice dialog. Save asks the activity to
 * apply the filter and cancel finishes the activity.
 */
package pl.com.jalrovia;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class FiltrWood extends Fragment implements View.OnClickListener {

	EditText etROD;
	EditText etWOD;
	TextView tvDiaeter;
	EditText etNumber;

	Button bSave;
	Button bCancel;

	ImageView bClearROD;
	ImageView bClearWOD;
	ImageView bClearDiameter;
	ImageView bClearNumber;

	NotesDatabase db;

	/**
	 * Holds all wood filter values; the fields are filled from its getters and every edit is
	 * written back through its setters.
	 */
	Filtr activity;

	private final static String _EMPTY_ = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.filtr_wood, container, false);

		activity = (Filtr) getActivity();

		etROD = fragment.findViewById(R.id.etFilterROD);
		etWOD = fragment.findViewById(R.id.etFilterWOD);

		tvDiaeter = fragment.findViewById(R.id.tvFilterDiameter);
		tvDiaeter.setOnClickListener(this);

		etNumber = fragment.findViewById(R.id.etFilterNumber);

		bSave = fragment.findViewById(R.id.bSaveFiltrWood);
		bSave.setOnClickListener(this);

		bCancel = fragment.findViewById(R.id.bCancelFiltrWood);
		bCancel.setOnClickListener(this);

		bClearROD = fragment.findViewById(R.id.bClearFilterROD);
		bClearROD.setOnClickListener(this);
		if (!etROD.getText().toString().isEmpty())
			bClearROD.setVisibility(View.VISIBLE);
		// The watcher keeps the clear icon in step with the text, which is why the clear branches
		// for this field and the other watched ones in onClick only reset the text.
		etROD.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Fires on user typing and also on the setText calls later in onCreateView and in
			// onClick, so the activity always holds the field's current text.
			public void afterTextChanged(Editable s) {
				activity.setFilterROD(s.toString());

				if (!etROD.getText().toString().isEmpty())
					bClearROD.setVisibility(View.VISIBLE);
				else
					bClearROD.setVisibility(View.GONE);
			}
		});

		bClearWOD = fragment.findViewById(R.id.bClearFilterWOD);
		bClearWOD.setOnClickListener(this);
		if (!etWOD.getText().toString().isEmpty())
			bClearWOD.setVisibility(View.VISIBLE);
		etWOD.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				activity.setFilterWOD(s.toString());

				if (!etWOD.getText().toString().isEmpty())
					bClearWOD.setVisibility(View.VISIBLE);
				else
					bClearWOD.setVisibility(View.GONE);
			}
		});

		// Diameter has no text watcher, so its clear icon is managed by hand: here, in onResume,
		// in the dialog handler and in the clear branch.
		bClearDiameter = fragment.findViewById(R.id.bClearFilterDiameter);
		bClearDiameter.setOnClickListener(this);

		bClearNumber = fragment.findViewById(R.id.bClearFilterNumber);
		bClearNumber.setOnClickListener(this);
		if (!etNumber.getText().toString().isEmpty())
			bClearNumber.setVisibility(View.VISIBLE);
		etNumber.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				activity.setFilterNumber(s.toString());

				if (!etNumber.getText().toString().isEmpty())
					bClearNumber.setVisibility(View.VISIBLE);
				else
					bClearNumber.setVisibility(View.GONE);
			}
		});

		// Runs after the watchers are attached, so each setText on a watched field also writes the
		// same value back to the activity and sets its icon.
		etROD.setText(activity.getFilterROD());
		if (!StringUtils.isNullOrEmpty(activity.getFilterROD()))
			bClearROD.setVisibility(View.VISIBLE);

		etWOD.setText(activity.getFilterWOD());
		if (!StringUtils.isNullOrEmpty(activity.getFilterWOD()))
			bClearWOD.setVisibility(View.VISIBLE);

		tvDiaeter.setText(activity.getFilterDiaeter());
		if (!StringUtils.isNullOrEmpty(activity.getFilterDiaeter()))
			bClearDiameter.setVisibility(View.VISIBLE);

		etNumber.setText(activity.getFilterNumber());
		if (!StringUtils.isNullOrEmpty(activity.getFilterNumber()))
			bClearNumber.setVisibility(View.VISIBLE);

		return fragment;
	}

	@Override
	public void onResume() {
		// Shows the diameter icon whenever the field has text on resume, because no watcher does
		// this for the diameter view.
		if (!tvDiaeter.getText().toString().isEmpty())
			bClearDiameter.setVisibility(View.VISIBLE);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Filled only in the diameter branch, where the dialog code needs a final value to use.
		final ArrayList<String> diameterList;
		int id = v.getId();
		if (id == R.id.bSaveFiltrWood) {
			activity.startFilter();

		} else if (id == R.id.tvFilterDiameter) {
			// Read on every tap, not once, so the dialog lists the diameters stored at that
			// moment; the database is closed before the dialog is built.
			db = new NotesDatabase(getActivity());
			db.open();
			diameterList = new ArrayList<String>(db.getWoodDiameters(activity.isRecommendationMode(), NoteSettingsPersister.getNotesOwnerID(activity)));
			db.close();

			final ArrayAdapter<String> dapterW = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, diameterList);
			// Pre-checks the row equal to the current diameter text; indexOf gives -1 when it is
			// absent, for example when the field is empty, and then no row is checked.
			final AlertDialog diameter = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.tvFilterDiameter)) //
					.setSingleChoiceItems(dapterW, diameterList.indexOf(tvDiaeter.getText().toString()), null)//
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();

			diameter.getListView().getCheckedItemIds();
			diameter.getListView().setItemsCanFocus(true);
			diameter.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
					// Stores the picked diameter in the activity and the view; the dialog is
					// dismissed by hand because the list view's own listener replaces the default
					// choice handling.
					activity.setFilterDiaeter(dapterW.getItem(position));
					tvDiaeter.setText(dapterW.getItem(position));

					bClearDiameter.setVisibility(View.VISIBLE);

					diameter.dismiss();
				}
			});

			diameter.show();

		} else if (id == R.id.bCancelFiltrWood) {
			// Finishes without setting a result; values already written to the activity stay as
			// they are.
			getActivity().finish();

		} else if (id == R.id.bClearFilterROD) {
			// No icon change is needed: the setText below fires the watcher, which hides the icon
			// once the text is empty.
			activity.setFilterROD(_EMPTY_);
			etROD.setText(_EMPTY_);
		} else if (id == R.id.bClearFilterWOD) {
			activity.setFilterWOD(_EMPTY_);
			etWOD.setText(_EMPTY_);
		} else if (id == R.id.bClearFilterDiameter) {
			// Without a watcher, the diameter clear has to hide its icon explicitly.
			activity.setFilterDiaeter(_EMPTY_);
			tvDiaeter.setText(_EMPTY_);
			bClearDiameter.setVisibility(View.GONE);
		} else if (id == R.id.bClearFilterNumber) {
			activity.setFilterNumber(_EMPTY_);
			etNumber.setText(_EMPTY_);
		}
	}

}
