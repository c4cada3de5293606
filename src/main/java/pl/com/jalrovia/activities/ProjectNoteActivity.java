/*
 * Plan note editor whose lookup reads fc_object_measures and shows the plan_obj_num column as the
 * plan position, not a reduced number. It opens templates with type 5 and saves through the
 * NotesDatabase project methods. An edited note updates its row and returns its fields under
 * EDIT_NOTE, and a new note posts the added callback.
 */
package pl.com.jalrovia.activities;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.TemplatesToPosition;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

public class ProjectNoteActivity extends PlanNoteActivity implements View.OnClickListener{
	private static final String TAG = ProjectNoteActivity.class.getSimpleName();
	
	@Override
	protected void getPlanFieldsData(long planPosNumber) {
		DatabaseOpenHelper databaseHelper = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
		
		String query = "";
        try {
        	// Three columns come back: the displayed position, the plan type and the measure code;
        	// the forest address is bound and the position is appended.
        	query = "SELECT plan_obj_num,plan_type_cd,measure_cd FROM fc_object_measures JOIN f_arodes ON f_arodes.arodes_int_num=fc_object_measures.object_ref WHERE adress_forest=? AND plan_pos="+planPosNumber;
			Dao<FObjectMeasures, String> dao = databaseHelper.getDao(FObjectMeasures.class);
			GenericRawResults<String[]> fObjectMeasuresRawResults = dao.queryRaw(query, String.valueOf(getForestAddress()));
			String[] fObjectMeasuresResults = fObjectMeasuresRawResults.getFirstResult();
			
			// With no row the fields are unchanged; on an SQL error the query is logged instead.
			if (fObjectMeasuresResults != null)
				setPlanPosFields(fObjectMeasuresResults[0],
						fObjectMeasuresResults[1], fObjectMeasuresResults[2]);
		} catch (SQLException e) {
			Log.d(TAG, query);
			e.printStackTrace();
		} finally {
			databaseHelper.close();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivAddTemplate) {
			Intent templatesList = new Intent(this, TemplatesToPosition.class);
			// Template type 5 under request code 1; other clicks go to the base handler.
			templatesList.putExtra("TemplateType", 5);
			startActivityForResult(templatesList, 1);
		} else
			super.onClick(v);
	}

	@Override
	public Boolean onSaveNote() {
		NotesDatabase notesDB = new NotesDatabase(this);
		notesDB.open();
		if (getEditedNoteId() >= 0) {//jesli edytujemy notatke to robimy update bez tworzenia kontrolek
			Intent returnIntent = new Intent();
			notesDB.editNoteToProject(getEditedNoteId(), getForestAddress(),
					getNoteContent(), getControlDate(), getStatus(),
					getPlanPos(), getPlanType(), getGroupOfActivities(),
					getNoteType(),getRealizationDate());
			// The extras are filled only when a list position is known, but EDIT_NOTE is set
			// either way.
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
			// A new note is added and the added callback is posted.
			notesDB.addNoteToProject(getForestAddress(), getNoteContent(),
					getControlDate(), getStatus(), getPlanPos(),
					getPlanType(), getGroupOfActivities(), isNote(),getRealizationDate());
			mHandler.post(mNoteAddedResults);
		}
		// Closed after both branches; the method always returns true.
		notesDB.close();
		return true;
	}
}
