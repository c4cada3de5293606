/*
 * Note editor for notes tied to a forest sketch. The sketch id comes from the stored note when
 * editing, or from the launch extras when adding, and it is written to the instance state on
 * recreation. Saving either updates the edited note and hands its fields back, or adds one note
 * per forest address under that sketch id.
 */
package pl.com.jalrovia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;

public class SketchNoteActivity extends NoteActivity implements
		View.OnClickListener {
	
	private Long forestSketchId;
	
	private static final String FOREST_SKETCH_ID = "forestSketchId";

	public Long getForestSketchId() {
		return forestSketchId;
	}

	public void setForestSketchId(Long forestSketchId) {
		this.forestSketchId = forestSketchId;
	}
	
	@Override
	public void setFields(boolean isEditMode) {
		super.setFields(isEditMode);
		if (isEditMode){
			setForestSketchId(noteDetails.getForestSketchId());
		} else {
			// Bundle.getLong gives 0 when the key is absent, so a note added without a sketch id
			// extra gets sketch id 0.
			setForestSketchId(extras.getLong(FOREST_SKETCH_ID));
		}
	}
	
	@Override
	public void setSavedFields() {
		super.setSavedFields();
		setForestSketchId(extras.getLong(FOREST_SKETCH_ID));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putLong(FOREST_SKETCH_ID, getForestSketchId());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void setupControls() {
		
	}
	// AddNote
	public Boolean onSaveNote() {
		NotesDatabase noteDB = new NotesDatabase(this);
		noteDB.open();
		if (getEditedNoteId() >= 0) { // Updating note
			Intent data = new Intent();
			noteDB.editNoteToSketch(getEditedNoteId(),
					getNoteContent(), getControlDate(),
					getStatus(),
					getNoteType(),
					getRealizationDate());
			// Position extras go back only for notes opened from a list position; the EDIT_NOTE
			// result is set either way.
			if (getEditedNotePosition() >= 0) {
				data.putExtra("notePosition", getEditedNotePosition());
				data.putExtra("noteId", getEditedNoteId());
				data.putExtra("noteAddress", getForestAddress());
				data.putExtra("noteText", getNoteContent());
				data.putExtra("noteDate", getControlDate());
				data.putExtra("noteType", getNoteType());
				data.putExtra("noteStatus", getStatus());
			}
			setResult(EDIT_NOTE, data);
		} else { // Adding new note(s)
			// The address field may hold several addresses joined by ", ". For example, "12a, 12b"
			// adds two notes with identical content, dates and sketch id.
			String[] forestAddresses = getForestAddress().split(", ");
			for (String address : forestAddresses) {
				noteDB.addNoteToSketch(
						address,
						getNoteContent(),
						getControlDate(),
						getStatus(),
						getForestSketchId(),
						isNote(),
						getRealizationDate());
			}
			mHandler.post(mNoteAddedResults);
		}
		noteDB.close();
		return true;
	}

	@Override
	public int getResourcesLayoutID() {
		return R.layout.note_sketch;
	}
	
}
