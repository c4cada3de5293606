/*
 * Hooks each note screen supplies: layout, controls, field restore and fill, and saving.
 */
package pl.com.jalrovia.activities;

public interface SaveNoteListener {
	int getResourcesLayoutID();
	void setupControls();
	void setSavedFields();
	void setFields(boolean fromDetails);
	Boolean onSaveNote();
}
