/*
 * Holds the recommendation and realization details of one note, keyed by noteUuid and noteOwnerId,
 * as plain properties with getters and setters. All four date and status values are plain strings
 * with no parsing.
 */
package pl.com.jalrovia.sync.models;

public class EncryptedRecommendationModel {

    /**
     * recommendationDate, realizationDate, realizationStatus and realizationNote use the same
     * names as in EncryptedNoteModel. They stay strings here, so no date pattern is applied.
     */
    private String recommendationDate;
    private String realizationDate;
    private String realizationStatus;
    private String realizationNote;
    private String noteUuid;
    /**
     * Primitive long, so an owner that was never set reads as 0.
     */
    private long noteOwnerId;

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public String getRecommendationDate() {
        return recommendationDate;
    }

    /**
     *
     * @return noteOwnerID
     */
    public long getNoteOwnerId() {
        return noteOwnerId;
    }

    /**
     *
     * @param noteOwnerId usersID, noteOwner
     */
    public void setNoteOwnerId(long noteOwnerId) {
        this.noteOwnerId = noteOwnerId;
    }

    public void setRecommendationDate(String recommendationDate) {
        this.recommendationDate = recommendationDate;
    }

    public String getRealizationDate() {
        return realizationDate;
    }

    public void setRealizationDate(String realizationDate) {
        this.realizationDate = realizationDate;
    }

    public String getRealizationNote() {
        return realizationNote;
    }

    public void setRealizationNote(String realizationNote) {
        this.realizationNote = realizationNote;
    }

    public String getRealizationStatus() {
        return realizationStatus;
    }

    public void setRealizationStatus(String realizationStatus) {
        this.realizationStatus = realizationStatus;
    }

    @Override
    public String toString() {
        // Prints noteUuid and noteOwnerId first, then the four realization values. A null string
        // prints as 'null' inside quotes.
        return "EncryptedRecommendationModel{" +
                "noteUuid='" + noteUuid + '\'' +
                ", noteOwnerId=" + noteOwnerId +
                ", recommendationDate='" + recommendationDate + '\'' +
                ", realizationDate='" + realizationDate + '\'' +
                ", realizationStatus='" + realizationStatus + '\'' +
                ", realizationNote='" + realizationNote + '\'' +
                '}';
    }
}
