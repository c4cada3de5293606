/*
 * Records when one note was synchronised, together with its UUID, owner id and the owner and
 * responder names, as plain properties.
 */
package pl.com.jalrovia.sync.models;

import java.util.Date;

public class InsertedNoteTime {

    private Date synchronizationDate;
    private String noteUuid;
    /**
     * Primitive long, defaulting to 0 when never set.
     */
    private long noteOwnerID;
    private String noteOwnerName;
    private String responderName;

    public Date getSynchronizationDate() {
        return synchronizationDate;
    }

    /**
     * The parameter name differs from the field, but the value is stored directly into
     * synchronizationDate without copying.
     */
    public void setSynchronizationDate(Date noteSynchroDate) {
        this.synchronizationDate = noteSynchroDate;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public String getResponderName() {
        return responderName;
    }

    public void setResponderName(String responderName) {
        this.responderName = responderName;
    }

    public long getNoteOwnerID() {
        return noteOwnerID;
    }

    /**
     * Stores into noteOwnerID. The accessor pair getNoteOwnerID and setNoteOwnerID defines the
     * property name, not the parameter name.
     */
    public void setNoteOwnerID(long noteOwner) {
        this.noteOwnerID = noteOwner;
    }

    public String getNoteOwnerName() {
        return noteOwnerName;
    }

    public void setNoteOwnerName(String noteOwnerName) {
        this.noteOwnerName = noteOwnerName;
    }

    @Override
    public String toString() {
        return "InsertedNoteTime{" +
                "synchronizationDate=" + synchronizationDate +
                ", noteUuid='" + noteUuid + '\'' +
                ", noteOwnerID=" + noteOwnerID +
                ", noteOwnerName='" + noteOwnerName + '\'' +
                ", responderName='" + responderName + '\'' +
                '}';
    }
}
