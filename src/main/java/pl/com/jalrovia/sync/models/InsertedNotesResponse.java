/*
 * Groups three collections: notes rejected, notes whose addressForest was not accepted, and
 * per-note insertion times.
 */
package pl.com.jalrovia.sync.models;

import java.util.Collection;

public class InsertedNotesResponse {
    /**
     * Each collection stays null until its setter is called. Callers iterating one must handle
     * null, and toString then prints null.
     */
    private Collection<NoteWithKey> rejectedNotes;
    private Collection<NoteWithKey> notesWithInvalidAddressForest;
    /**
     * One InsertedNoteTime per inserted note, each carrying its noteUuid and synchronizationDate.
     */
    private Collection<InsertedNoteTime> insertionTime;


    public Collection<NoteWithKey> getRejectedNotes() {
        return rejectedNotes;
    }

    /**
     * The given collection is stored as is, so later changes to it show through this response.
     */
    public void setRejectedNotes(Collection<NoteWithKey> rejectedNotes) {
        this.rejectedNotes = rejectedNotes;
    }

    public Collection<InsertedNoteTime> getInsertionTime() {
        return insertionTime;
    }

    public void setInsertionTime(Collection<InsertedNoteTime> insertionTime) {
        this.insertionTime = insertionTime;
    }

    public Collection<NoteWithKey> getNotesWithInvalidAddressForest() {
        return notesWithInvalidAddressForest;
    }

    public void setNotesWithInvalidAddressForest(Collection<NoteWithKey> notesWithInvalidAddressForest) {
        this.notesWithInvalidAddressForest = notesWithInvalidAddressForest;
    }

    @Override
    public String toString() {
        return "InsertedNotesResponse{" +
                "rejectedNotes=" + rejectedNotes +
                ", notesWithInvalidAddressForest=" + notesWithInvalidAddressForest +
                ", insertionTime=" + insertionTime +
                '}';
    }
}
