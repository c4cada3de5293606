/*
 * Holds a sync server response: the user's notes with their keys, the recommendations marked as
 * disabled and a note update timestamp. It is a plain mutable bean with getters, setters and a
 * toString that prints all three fields.
 */
package pl.com.jalrovia.sync.models;

import java.util.Collection;
import java.util.Date;

public class ReceivedNotesResponse {

	private Collection<NoteWithKey> userNotes;
	private Collection<DisabledRecommendation> disabledNotes;
	/**
	 * Set only through setNoteUpdateTimestamp, so it stays null if that is never called.
	 */
	private Date noteUpdateTimestamp;

	public Collection<NoteWithKey> getUserNotes() {
		return userNotes;
	}

	public void setUserNotes(Collection<NoteWithKey> userNotes) {
		this.userNotes = userNotes;
	}

	public Collection<DisabledRecommendation> getDisabledNotes() {
		return disabledNotes;
	}

	public void setDisabledNotes(Collection<DisabledRecommendation> disabledNotes) {
		this.disabledNotes = disabledNotes;
	}

	public Date getNoteUpdateTimestamp() {
		return noteUpdateTimestamp;
	}

	public void setNoteUpdateTimestamp(Date noteUpdateTimestamp) {
		this.noteUpdateTimestamp = noteUpdateTimestamp;
	}

	@Override
	public String toString() {
		return "ReceivedNotesResponse{" +
				"userNotes=" + userNotes +
				", disabledNotes=" + disabledNotes +
				", noteUpdateTimestamp=" + noteUpdateTimestamp +
				'}';
	}
}
