/*
 * Builds the note screen for a compilation: an order note that also carries a compilation number,
 * shown in the shared order-or-compilation text view. The number comes from noteDetails when
 * editing and from the "nrZest" extra otherwise, and onSaveInstanceState writes it back under that
 * key. getPlanFieldsData looks up the plan position in the forest database by compilation, order,
 * object and activity. onSaveNote either updates the edited note or adds a new compilation note
 * through NotesDatabase.
 */
package pl.com.jalrovia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.TemplatesToPosition;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

public class CompilationNoteActivity extends OrderNoteActivity {

	private static final String TAG = CompilationNoteActivity.class.getSimpleName();
	/**
	 * Bundle key for the compilation number, written on save-state and read from extras; a missing
	 * entry gives 0.
	 */
	private static final String ZESTAWIENIE_NR = "nrZest";
	protected long compilationNumber = 0;
	
	public long getCompilationNumber() {
		return compilationNumber;
	}

	@Override
	protected void setOrderNumber(long orderNumber) {
		// Only stores the value. Unlike setCompilationNumber it leaves tvOrderOrCompilationNumber
		// untouched, so that view keeps showing the compilation number.
		this.orderNumber = orderNumber;
	}

	protected void setCompilationNumber(long compilationNumber) {
		this.compilationNumber = compilationNumber;
		tvOrderOrCompilationNumber.setText(String.valueOf(compilationNumber));
	}

	@Override
	public void setFields(boolean isFromEdit) {
		// On edit the parent fills its fields first and the number then comes from noteDetails.
		// For a new note the number is set before super.setFields, so anything that call reads
		// through getCompilationNumber already sees the extras value.
		if (isFromEdit) {
			super.setFields(isFromEdit);
			setCompilationNumber(noteDetails.getNrZes());
		} else {
			setCompilationNumber(extras.getLong(ZESTAWIENIE_NR));
			super.setFields(isFromEdit);
		}
	}

	@Override
	public void setSavedFields() {
		super.setSavedFields();
		setCompilationNumber(extras.getLong(ZESTAWIENIE_NR));
	}

	@Override
	public int getResourcesLayoutID() {
		return R.layout.note_compilation;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putLong(ZESTAWIENIE_NR, getCompilationNumber());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ivAddTemplate) {
			Intent i = new Intent(this, TemplatesToPosition.class);
			// Template type 7 here, where the estimation and execution screens use 8 and 4; the
			// request code is 1.
			i.putExtra("TemplateType", 7);
			startActivityForResult(i, 1);

		} else
			super.onClick(v);
	}
	
	@Override
	protected void getPlanFieldsData(long planPosition) {
		DatabaseOpenHelper helper = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
		String sql = "";
		
		try {
			// plan positions are matched on the last 9 characters of f_object_measures.plan_pos
			sql = "SELECT rn_zest_odb.nr_zlc,f_object_measures.measure_cd,rn_zest_poz_odb.nr_zst,rn_zest_poz_odb.plan_pos,rn_zest_poz_odb.activity_cd,f_object_measures.object_ref,f_object_measures.plan_type_cd FROM rn_zest_poz_odb " 
					+ "LEFT JOIN rn_zest_odb ON rn_zest_poz_odb.nr_zst = rn_zest_odb.nr_zst "
					+ "LEFT JOIN f_object_measures ON rn_zest_poz_odb.plan_pos= " 
					+ "SUBSTR(f_object_measures.plan_pos, LENGTH(f_object_measures.plan_pos)-8,9) " 
					+ "WHERE rn_zest_poz_odb.nr_zst='" + getCompilationNumber() 
					+ "' AND rn_zest_odb.nr_zlc='" + getOrderNumber() 
					+ "' AND f_object_measures.object_ref='" + extras.getInt("arodes_int_num") 
					+ "' AND rn_zest_poz_odb.plan_pos='"+ planPosition + "'" 
					+ " AND rn_zest_poz_odb.activity_cd LIKE ?";
			
			// The activity code extra is bound to the LIKE placeholder, while the other filters
			// are concatenated into the SQL. For a 12-character f_object_measures.plan_pos, SUBSTR
			// starts at 12-8=4 and takes characters 4 to 12.
			GenericRawResults<String[]> rawResults = helper.getDao(FObjectMeasures.class).queryRaw(sql,
					extras.getString("activityCd"));
			// With no matching row getFirstResult yields null, and the plan fields are left
			// unset.
			String[] resultArray = rawResults.getFirstResult(); 
			if (resultArray != null) {
				// Result columns follow the SELECT order: index 4 is activity_cd, 6 is
				// plan_type_cd and 1 is measure_cd.
				setActivityCd(resultArray[4]);
				setPlanPosFields(String.valueOf(planPosition), resultArray[6], resultArray[1]);
			}
		} catch (SQLException e) {
			// On failure the built SQL is logged at debug level and the plan fields stay as they
			// were; finally closes the helper on both paths.
			Log.d(TAG, sql);
			e.printStackTrace();
		} finally {
			helper.close();
		}
	}
	
	@Override
	public Boolean onSaveNote() {

		NotesDatabase database = new NotesDatabase(this);
		database.open();
		// A non-negative edited note id selects the update path. Otherwise a new compilation note
		// is inserted and mNoteAddedResults is posted to mHandler.
		if (getEditedNoteId() >= 0) {
			Intent intent = new Intent();
			database.editNoteToCompilation(getEditedNoteId(), getForestAddress(),
					getNoteContent(), getControlDate(), getStatus(), getPlanPos(),
					getGroupOfActivities(), getPlanType(), getOrderNumber(),
					getCompilationNumber(), getNoteType(), getRealizationDate());
			if (getEditedNotePosition() >= 0) {

				intent.putExtra("notePosition", getEditedNotePosition());
				intent.putExtra("noteId", getEditedNoteId());
				intent.putExtra("noteAddress", getForestAddress());
				intent.putExtra("noteText", getNoteContent());
				intent.putExtra("noteDate", getControlDate());
				intent.putExtra("noteType", getNoteType());
				intent.putExtra("noteStatus", getStatus());

			}
			// EDIT_NOTE is set even when no position extras were added, so the caller receives
			// an intent that may carry no note data.
			setResult(EDIT_NOTE, intent);
		} else {
			database.addNoteToCompilation(getForestAddress(), getNoteContent(),
					getControlDate(), getStatus(), getPlanPos(), 
					getPlanType(), getGroupOfActivities(), getActivityCd(), 
					getOrderNumber(), getCompilationNumber(), isNote(), getRealizationDate());
			mHandler.post(mNoteAddedResults);

		}
		database.close();
		// Always reports success; the database is closed after either branch.
		return true;
	}
}
