/*
 * Builds the note screen for an execution: a plan note that also shows an activity code and its
 * booking date in two read-only text views. Both values come from noteDetails when editing and
 * from the "activityCD" and "bookingDat" extras otherwise, and onSaveInstanceState writes them
 * back under those keys. getPlanFieldsData looks up the plan type for a plan position in the
 * forest database. It passes that type, the reduced plan number and the measure extra to
 * setPlanPosFields. onSaveNote updates the edited note or inserts a new execution note.
 */
package pl.com.jalrovia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.TemplatesToPosition;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

public class ExecutionNoteActivity extends PlanNoteActivity {

	private static final String TAG = ExecutionNoteActivity.class.getSimpleName();
	/**
	 * The key is "activityCD" with capital letters; Bundle keys are case-sensitive, so it is
	 * distinct from the "activityCd" key used by the estimation screen.
	 */
	private static final String ACTIVITY = "activityCD";
	private static final String ACTIVITY_DATE = "bookingDat";
	TextView tvActivity, tvActivityControlDate;

	String activity = "";
	String activityControlDate = "";

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
		tvActivity.setText(activity);
	}

	public String getActivityControlDate() {
		return activityControlDate;
	}

	public void setActivityControlDate(String activityControlDate) {
		this.activityControlDate = activityControlDate;
		tvActivityControlDate.setText(activityControlDate);
	}

	@Override
	public void setSavedFields() {
		super.setSavedFields();
		setActivity(extras.getString(ACTIVITY));
		setActivityControlDate(extras.getString(ACTIVITY_DATE));
	}

	@Override
	public void setFields(boolean isEdit) {
		// The parent fills its fields first. setActivity and setActivityControlDate need the views
		// found in setupControls.
		super.setFields(isEdit);
		if (isEdit) {

			setActivity(noteDetails.getActivityCd());
			setActivityControlDate(noteDetails.getBookingDate());
		} else {

			setActivity(extras.getString(ACTIVITY));
			setActivityControlDate(extras.getString(ACTIVITY_DATE));
		}
	}

	@Override
	public void setupControls() {

		// The two views are found before super.setupControls runs; both are disabled so they only
		// display values set from code.
		tvActivity = findViewById(R.id.tvExecutionActivity);
		tvActivity.setEnabled(false);
		tvActivityControlDate = (TextView) findViewById(R.id.tvExecutionActivityDate);
		tvActivityControlDate.setEnabled(false);
		super.setupControls();
	}

	@Override
	public int getResourcesLayoutID() {
		return R.layout.note_execution;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(ACTIVITY, getActivity());
		outState.putString(ACTIVITY_DATE, getActivityControlDate());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void getPlanFieldsData(long planPosition) {
		DatabaseOpenHelper helper = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
		String sql = "";
		try {
			// Unlike the compilation query, plan_pos must match the full position number, not its
			// last 9 characters; the value is concatenated into the SQL.
			sql = "SELECT f_object_measures.plan_type_cd FROM f_object_measures WHERE f_object_measures.plan_pos='" + planPosition + "';";
			
			GenericRawResults<String[]> rawResults = helper.getDao(FObjectMeasures.class).queryRaw(sql);

			// With no matching row this is null, so the plan type is left empty.
			String[] resultArray = rawResults.getFirstResult();
			// The displayed position is getReducedPlanNumber(planPosition) rather than the raw
			// number, and the measure code comes from the "measureCD" extra, not from the query.
			setPlanPosFields(getReducedPlanNumber(planPosition), resultArray != null ? resultArray[0] : "", extras.getString("measureCD"));
		} catch (SQLException e) {
			// On failure setPlanPosFields is not called and the SQL is logged at debug level;
			// finally still closes the helper.
			Log.d(TAG, sql);
			e.printStackTrace();
		} finally {
			helper.close();
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ivAddTemplate) {
			Intent i = new Intent(this, TemplatesToPosition.class);
			// Template type 4, request code 1; every other click goes to the parent.
			i.putExtra("TemplateType", 4);
			startActivityForResult(i, 1);

		} else
			super.onClick(v);
	}

	@Override
	public Boolean onSaveNote() {
		NotesDatabase database = new NotesDatabase(this);
		database.open();
		if (getEditedNoteId() >= 0) {
			Intent intent = new Intent();
			database.editNoteToExecution(getEditedNoteId(), getForestAddress(),
					getNoteContent(), getControlDate(), getStatus(), getPlanPos(),
					getPlanType(), getGroupOfActivities(), getActivity(),
					getActivityControlDate(), getNoteType(), getRealizationDate());
			if (getEditedNotePosition() >= 0) {

				intent.putExtra("notePosition", getEditedNotePosition());
				intent.putExtra("noteId", getEditedNoteId());
				intent.putExtra("noteAddress", getForestAddress());
				intent.putExtra("noteText", getNoteContent());
				intent.putExtra("noteDate", getControlDate());
				intent.putExtra("noteType", getNoteType());
				intent.putExtra("noteStatus", getStatus());

			}
			// EDIT_NOTE marks an edit; the position extras are added only when the edited
			// position is non-negative.
			setResult(EDIT_NOTE, intent);
		} else {
			// New execution notes are inserted and mNoteAddedResults is posted to mHandler; the
			// method returns true on both paths.
			database.addNoteToExecution(getForestAddress(), getNoteContent(),
					getControlDate(), getStatus(), getPlanPos(), getPlanType(),
					getGroupOfActivities(), getActivity(), getActivityControlDate(),
					isNote(), getRealizationDate());
			mHandler.post(mNoteAddedResults);
		}
		database.close();
		return true;
	}

}
