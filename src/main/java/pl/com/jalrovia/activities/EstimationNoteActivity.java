/*
 * Builds the note screen for an estimation, holding the estimation year, type, group of activities
 * and agenda number alongside the base note fields. setFields fills them from noteDetails when
 * editing and from extras otherwise, and setSavedFields rereads them from extras.
 * onSaveInstanceState writes them under the same four keys. The group and agenda setters also
 * update read-only text views, so setupControls must have found those views first. onSaveNote
 * updates the edited note or inserts a new estimation note.
 */
package pl.com.jalrovia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.TemplatesToPosition;

public class EstimationNoteActivity extends NoteActivity {

	private static final String ESTIMATION_YEAR = "year";
	private static final String ESTIMATION_TYPE = "type";
	/**
	 * The group of activities is stored under "activityCd", while on edit it is read from
	 * noteDetails.getMeasureCd.
	 */
	private static final String GROUP_OF_ACTIVITIES = "activityCd";
	private static final String RAPTULARZ_NR = "nrRapt";

	String estimationType;
	TextView tvActivities, tvAgenda;
	int agendaNr = 0;
	String groupOfActivities = "";
	int estimationYear = 0;

	public String getEstimationType() {
		return estimationType;
	}

	public void setEstimationType(String estimationType) {
		this.estimationType = estimationType;
	}

	public int getAgendaNr() {
		return agendaNr;
	}

	public void setAgendaNr(int agendaNr) {
		this.agendaNr = agendaNr;
		// Writes to tvAgenda, which stays null until setupControls has run.
		tvAgenda.setText(String.valueOf(agendaNr));
	}

	public String getGroupOfActivities() {
		return groupOfActivities;
	}

	public void setGroupOfActivities(String groupOfActivities) {
		this.groupOfActivities = groupOfActivities;
		tvActivities.setText(groupOfActivities);
	}

	public int getEstimationYear() {
		return estimationYear;
	}

	public void setEstimationYear(int estimationYear) {
		this.estimationYear = estimationYear;
	}

	@Override
	public void setFields(boolean isEdit) {
		super.setFields(isEdit);
		if (isEdit) {
			setEstimationYear(Integer.valueOf(noteDetails.getRokSzac()));
			setEstimationType(noteDetails.getTypSzac());
			setGroupOfActivities(noteDetails.getMeasureCd());
			setAgendaNr(noteDetails.getNrRapt());
		} else {
			// Missing extras give 0 for the year and agenda number and null for the type and
			// group.
			setEstimationYear(extras.getInt(ESTIMATION_YEAR));
			setEstimationType(extras.getString(ESTIMATION_TYPE));
			setGroupOfActivities(extras.getString(GROUP_OF_ACTIVITIES));
			setAgendaNr(extras.getInt(RAPTULARZ_NR));
		}
	}

	@Override
	public int getResourcesLayoutID() {
		return R.layout.note_estimation;
	}

	@Override
	public void setSavedFields() {
		super.setSavedFields();
		setEstimationYear(extras.getInt(ESTIMATION_YEAR));
		setEstimationType(extras.getString(ESTIMATION_TYPE));
		setGroupOfActivities(extras.getString(GROUP_OF_ACTIVITIES));
		setAgendaNr(extras.getInt(RAPTULARZ_NR));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(ESTIMATION_YEAR, getEstimationYear());
		outState.putString(ESTIMATION_TYPE, getEstimationType());
		outState.putString(GROUP_OF_ACTIVITIES, getGroupOfActivities());
		outState.putInt(RAPTULARZ_NR, getAgendaNr());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void setupControls() {

		tvAgenda = (TextView) findViewById(R.id.tvEstimationAgendaNumber);
		// Both views are disabled because their values are only set from noteDetails or extras,
		// not by the user.
		tvAgenda.setEnabled(false);
		tvActivities = findViewById(R.id.tvEstimationGroupOfActivities);
		tvActivities.setEnabled(false);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ivAddTemplate) {
			Intent i = new Intent(this, TemplatesToPosition.class);
			// Requests a template of type 8 from TemplatesToPosition with request code 1; other
			// clicks go to the parent.
			i.putExtra("TemplateType", 8);
			startActivityForResult(i, 1);

		} else {
			super.onClick(v);
		}
	}

	@Override
	public Boolean onSaveNote() {
		NotesDatabase database = new NotesDatabase(this);
		database.open();
		// A non-negative edited note id means an update. The result intent gets the note extras
		// only when the edited position is also non-negative, but EDIT_NOTE is set either way.
		if (getEditedNoteId() >= 0) {
			Intent intent = new Intent();
			database.editNoteToEstimation(getEditedNoteId(), getForestAddress(),
					getNoteContent(), getControlDate(), getStatus(), estimationType,
					groupOfActivities, estimationYear, agendaNr, getNoteType(),
					getRealizationDate());
			if (getEditedNotePosition() >= 0) {

				intent.putExtra("notePosition", getEditedNotePosition());
				intent.putExtra("noteId", getEditedNoteId());
				intent.putExtra("noteAddress", getForestAddress());
				intent.putExtra("noteText", getNoteContent());
				intent.putExtra("noteDate", getControlDate());
				intent.putExtra("noteType", getNoteType());
				intent.putExtra("noteStatus", getStatus());

			}
			setResult(EDIT_NOTE, intent);
		} else {
			// A new note is inserted using the fields read directly, and mNoteAddedResults is
			// posted to mHandler to report it.
			database.addNoteToEstimation(getForestAddress(), getNoteContent(),
					getControlDate(), getStatus(), estimationType, groupOfActivities,
					estimationYear, agendaNr, isNote(), getRealizationDate());
			mHandler.post(mNoteAddedResults);
		}
		database.close();
		return true;
	}

}
