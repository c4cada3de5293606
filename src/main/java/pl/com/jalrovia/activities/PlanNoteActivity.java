/*
 * Base note editor for a plan position. It keeps the plan position, plan type and group of
 * activities and shows them in one disabled text view. Values come from saved extras, from note
 * details, or from a database lookup by forest address and position. Subclasses override
 * getPlanFieldsData, the template type and saving. Because setFields(false) dispatches to the
 * overriding lookup, anything a subclass query reads must be set before it calls super.setFields.
 */
package pl.com.jalrovia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.TemplatesToPosition;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

public class PlanNoteActivity extends NoteActivity implements
		View.OnClickListener {

	private static final String TAG = PlanNoteActivity.class.getSimpleName();
	protected static final String PLAN_POS = "planPos";
	private static final String PLAN_TYPE = "planType";
	protected static final String PLAN_GROUP_OF_ACTIVITIES = "measureCD";
	protected static final String ARODES_INT_NUM = "arodes_int_num";

	TextView tvPlan;

	/**
	 * Empty strings until setPlanPosFields runs; restoring from extras without these keys makes
	 * them null.
	 */
	String planPos = "";
	String planType = "";
	String groupOfActivities = "";

	/**
	 * Needs tvPlan from setupControls. The parts are joined by five spaces, e.g. "12     A     B",
	 * and null parts show as "null".
	 */
	public void setPlanPosFields(String planPos, String planType,
			String groupOfActivities) {
		this.planPos = planPos;
		this.planType = planType;
		this.groupOfActivities = groupOfActivities;

		tvPlan.setText(planPos + "     " + planType + "     "
				+ groupOfActivities);
	}

	public String getPlanPos() {
		return planPos;
	}

	public String getPlanType() {
		return planType;
	}

	public String getGroupOfActivities() {
		return groupOfActivities;
	}

	@Override
	public void setSavedFields() {
		super.setSavedFields();
		setPlanPosFields(extras.getString(PLAN_POS),
				extras.getString(PLAN_TYPE),
				extras.getString(PLAN_GROUP_OF_ACTIVITIES));
	}

	@Override
	public void setFields(boolean fromDetails){
		// The base fills its fields first; without details the plan fields come from the lookup,
		// which reads getForestAddress.
		super.setFields(fromDetails);
		if(fromDetails){
			setPlanPosFields(
					noteDetails.getPlanPos(), 
					noteDetails.getPlanTypeCd(),
					noteDetails.getMeasureCd());
		}else{
			getPlanFieldsData(getPlanPosNumber());
		}
	}

	public Long getPlanPosNumber() {
		// A missing key gives 0.
		return extras.getLong(PLAN_POS);
	}

	@Override
	public void setupControls() {
		// Only tvPlan is looked up here, and it is disabled so it just displays.
		tvPlan = this.findViewById(R.id.tvNotePlan);
		tvPlan.setEnabled(false);
	}

	protected void getPlanFieldsData(long planPosNumber) {
		DatabaseOpenHelper databaseHelper = new DatabaseOpenHelper(
				extras.getString("dbPath"), 17);
		String query = "";
		try {
			// The forest address is bound to the ?, and the position is appended as a number; the
			// first row's columns are plan_type_cd then measure_cd.
			query = "SELECT plan_type_cd,measure_cd FROM f_object_measures JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref WHERE adress_forest=?"
					+ " AND plan_pos=" + planPosNumber;
			Dao<FObjectMeasures, String> dao = databaseHelper
					.getDao(FObjectMeasures.class);
			GenericRawResults<String[]> fObjectMeasuresRawResults = dao
					.queryRaw(query, String.valueOf(getForestAddress()));
			String[] fObjectMeasuresResults = fObjectMeasuresRawResults
					.getFirstResult();

			// The shown position is getReducedPlanNumber of the number; with no row, all three
			// fields stay as they were.
			if (fObjectMeasuresResults != null)
				setPlanPosFields(getReducedPlanNumber(planPosNumber),
						fObjectMeasuresResults[0], fObjectMeasuresResults[1]);
		} catch (SQLException e) {
			// On failure the query is logged and the fields are unchanged.
			Log.d(TAG, query);
			e.printStackTrace();
		} finally {
			databaseHelper.close();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written under the keys setSavedFields reads back.
		outState.putString(PLAN_POS, getPlanPos());
		outState.putString(PLAN_TYPE, getPlanType());
		outState.putString(PLAN_GROUP_OF_ACTIVITIES, getGroupOfActivities());

		super.onSaveInstanceState(outState);
	}

	@Override
	public int getResourcesLayoutID() {
		return R.layout.note_plan;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivAddTemplate) {
			Intent templatesList = new Intent(this, TemplatesToPosition.class);
			// Template type 2 under request code 1.
			templatesList.putExtra("TemplateType", 2);
			startActivityForResult(templatesList, 1);
		} else
			super.onClick(v);
	}

	@Override
	public Boolean onSaveNote() {
		NotesDatabase notesDB = new NotesDatabase(this);
		notesDB.open();
		if (getEditedNoteId() >= 0) {// jesli edytujemy notatke to robimy update
										// bez tworzenia kontrolek
			Intent returnIntent = new Intent();
			// The last two arguments, false and null, are the slots where PlanPosNoteActivity
			// passes its send flag and second text.
			notesDB.editNoteToPlan(getEditedNoteId(), getForestAddress(),
					getNoteContent(), getControlDate(), getStatus(),
					getPlanPos(), getPlanType(), getGroupOfActivities(),
					getNoteType(),getRealizationDate(), false,
					null);
			if (getEditedNotePosition() >= 0) {
				returnIntent.putExtra("notePosition", getEditedNotePosition());
				returnIntent.putExtra("noteId", getEditedNoteId());
				returnIntent.putExtra("noteAddress", getForestAddress());
				returnIntent.putExtra("noteText", getNoteContent());
				returnIntent.putExtra("noteDate", getControlDate());
				returnIntent.putExtra("noteType", getNoteType());
				returnIntent.putExtra("noteStatus", getStatus());
			}
			setResult(EDIT_NOTE, returnIntent);
		} else {
			// Same two slots are false and null for a new note, after which the added callback is
			// posted.
			notesDB.addNoteToPlan(getForestAddress(), getNoteContent(),
					getControlDate(), getStatus(), getPlanPos(),
					getPlanType(), getGroupOfActivities(), isNote(),getRealizationDate(), false, null);
			mHandler.post(mNoteAddedResults);
		}
		notesDB.close();
		return true;
	}
}
