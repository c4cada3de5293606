/*
 * Note editor for an order. It adds an order number and an activity code to the plan note fields
 * and shows the number in a disabled text view. Both values come from the same extras keys that
 * onSaveInstanceState writes, or the order number comes from note details. Its plan lookup joins
 * order position tables to measures, filtered by order number, arodes_int_num, activity code and
 * plan position. Saving either updates the edited note and returns its fields under EDIT_NOTE, or
 * adds a new order note and posts the added callback.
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

public class OrderNoteActivity extends PlanNoteActivity {
	private static final String TAG = OrderNoteActivity.class.getSimpleName();
	protected static final String ZLECENIE_NR = "nrZlec";
	protected TextView tvOrderOrCompilationNumber;
	/**
	 * Stays 0 until setOrderNumber runs, and 0 is also what a missing extra gives.
	 */
	protected long orderNumber= 0;
	private String activityCd="";
	protected static final String ACTIVITY = "activityCd";
	
	public long getOrderNumber() {
		return orderNumber;
	}
	
	/**
	 * Needs tvOrderOrCompilationNumber from setupControls, or setText throws; the field and the
	 * label are always updated together.
	 */
	protected void setOrderNumber(long orderOrCompilationNumber) {
		this.orderNumber = orderOrCompilationNumber;
		tvOrderOrCompilationNumber.setText(String.valueOf(orderOrCompilationNumber));
	}
	
	protected void setActivityCd(String activityCd){
		this.activityCd = activityCd;
	}
	
	public String getActivityCd(){
		return activityCd;
	}
	
	@Override
	public void setSavedFields() {
		super.setSavedFields();
		// Bundle defaults apply: a missing key gives null for the activity code and 0 for the
		// number.
		setActivityCd(extras.getString(ACTIVITY));
		setOrderNumber(extras.getLong(ZLECENIE_NR));
	}
	
	@Override
	public void setFields(boolean fromDetails){
		// With details, the order number comes from the note after the base fills its fields, and
		// the activity code is left as it was. Without details, the code and number must be set
		// before super.setFields, because the base then calls getPlanFieldsData, whose query here
		// reads getOrderNumber.
		if(fromDetails){
			super.setFields(fromDetails);
			setOrderNumber(noteDetails.getNrZlc());
		}else{
			setActivityCd(extras.getString(ACTIVITY));
			setOrderNumber(extras.getLong(ZLECENIE_NR));
			super.setFields(fromDetails);
		}
	}
	
	public Long getPlanPosNumber() {
		// The position extra is read as an int and widened to long; a missing key gives 0.
		return (long) extras.getInt(PLAN_POS);
	}
	
	@Override
	public void setupControls() {
		
		// Looked up before super.setupControls so setOrderNumber can use it; disabled so it only
		// displays the number.
		tvOrderOrCompilationNumber = this.findViewById(R.id.tvOrderOrCompilationNumber);
		tvOrderOrCompilationNumber.setEnabled(false);
		super.setupControls();
	}
	
	@Override
	public int getResourcesLayoutID() {
		return R.layout.note_order;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(ACTIVITY, getActivityCd());
		outState.putLong(ZLECENIE_NR, getOrderNumber());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void getPlanFieldsData(long planPosNumber) {
		// The helper opens the database at the "dbPath" extra and is closed in finally on every
		// path.
		DatabaseOpenHelper databaseHelper = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
		
		String query = "";
        try {
        	// Order positions join the order header by nr_zlc. They join measures by matching
        	// plan_pos to the last 9 characters of f_object_measures.plan_pos: for a 12-character
        	// value, SUBSTR(x, 4, 9) takes characters 4 to 12. Order number, arodes_int_num and
        	// position are placed in the text, and only the activity code is bound to the ?.
        	query = "SELECT f_object_measures.plan_type_cd,rn_zlc_poz_odb.measure_cd FROM rn_zlc_poz_odb " +
        			"LEFT JOIN rn_zlc_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc "+
        			"LEFT JOIN f_object_measures ON rn_zlc_poz_odb.plan_pos= " +
        			"SUBSTR(f_object_measures.plan_pos, LENGTH(f_object_measures.plan_pos)-8,9) " +
        			"WHERE rn_zlc_poz_odb.nr_zlc LIKE '"+getOrderNumber()+"' AND rn_zlc_poz_odb.arodes_int_num='"+extras.getInt(ARODES_INT_NUM)+"' AND rn_zlc_poz_odb.activity_cd LIKE ? AND rn_zlc_poz_odb.plan_pos='"+planPosNumber+"'";
			Dao<FObjectMeasures, String> dao = databaseHelper.getDao(FObjectMeasures.class);
			GenericRawResults<String[]> fObjectMeasuresRawResults = dao.queryRaw(query,
					String.valueOf(extras.getString("activityCd")));
			// getFirstResult gives the first row only; with no row the plan position fields below
			// are left unset.
			String[] fObjectMeasuresResults = fObjectMeasuresRawResults.getFirstResult();
			// The activity code is set from extras whether or not a row was found.
			setActivityCd(extras.getString("activityCd"));
			
			if (fObjectMeasuresResults != null) {
				// Unlike the base, the raw position number is shown, not a reduced one.
				setPlanPosFields(String.valueOf(planPosNumber),
						fObjectMeasuresResults[0], fObjectMeasuresResults[1]);
			}
		} catch (SQLException e) {
			// On failure the query text is logged and the plan fields keep their earlier values.
			Log.d(TAG, query);
			e.printStackTrace();
		} finally {
			databaseHelper.close();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Opens the template picker with type 6 under request code 1; other clicks go to the base
		// handler.
		if (v.getId() == R.id.ivAddTemplate) {
			Intent templatesList = new Intent(this, TemplatesToPosition.class);
			templatesList.putExtra("TemplateType", 6);
			startActivityForResult(templatesList, 1);
		} else {
			super.onClick(v);
		}
	}
	
	@Override
	public Boolean onSaveNote() {
		NotesDatabase notesDB = new NotesDatabase(this);
		notesDB.open();
		if (getEditedNoteId() >= 0) {//jesli edytujemy notatke to robimy update bez tworzenia kontrolek
			// The returned extras are filled only when a list position is known, but the EDIT_NOTE
			// result is set either way.
			Intent returnIntent = new Intent();
			notesDB.editNoteToOrder(getEditedNoteId(), getForestAddress(), getNoteContent(), getControlDate(), getStatus(), getPlanPos(), getGroupOfActivities(), getOrderNumber(), getNoteType(),getRealizationDate());
			if (getEditedNotePosition() >= 0){
				returnIntent.putExtra("notePosition",getEditedNotePosition());
				returnIntent.putExtra("noteId",getEditedNoteId());
				returnIntent.putExtra("noteAddress",getForestAddress());
				returnIntent.putExtra("noteText",getNoteContent());
				returnIntent.putExtra("noteDate",getControlDate());
				returnIntent.putExtra("noteType",getNoteType());
				returnIntent.putExtra("noteStatus",getStatus());
			}
			setResult(EDIT_NOTE,returnIntent);
		} else {
			// Only a new note stores the plan type, activity code and note flag; the edit call
			// above does not pass them.
			notesDB.addNoteToOrder(getForestAddress(), getNoteContent(),
					getControlDate(), getStatus(), getPlanPos(),
					getPlanType(), getGroupOfActivities(),
					getActivityCd(), getOrderNumber(), isNote(),getRealizationDate());
			// A new note posts mNoteAddedResults to the handler instead of setting a result.
			mHandler.post(mNoteAddedResults);
		}
		// Closed after both branches; the method always returns true.
		notesDB.close();
		return true;
	}
}
