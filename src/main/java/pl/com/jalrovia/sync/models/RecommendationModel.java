/*
 * Mutable bean for one recommendation of a note: the note and owner it refers to, when it was
 * recommended, its realization status, date and note, and the attached encryption key. Equality
 * and hashing cover all seven fields and accept null in every reference field. Instances can
 * therefore serve as keys in hash-based collections as long as they are not changed while stored.
 */
package pl.com.jalrovia.sync.models;

import java.util.Date;

@SuppressWarnings("unused")
public class RecommendationModel {

    private String noteUuid;
    private long noteOwnerId;
    private Date recommendationDate;
    private String realizationStatus;
    private Date realizationDate;
    private String realizationNote;
    private EncryptionKey key;

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public long getNoteOwnerId() {
        return noteOwnerId;
    }

    public void setNoteOwnerId(long noteOwnerId) {
        this.noteOwnerId = noteOwnerId;
    }

    public Date getRecommendationDate() {
        return recommendationDate;
    }

    public void setRecommendationDate(Date recommendationDate) {
        this.recommendationDate = recommendationDate;
    }

    public String getRealizationStatus() {
        return realizationStatus;
    }

    public void setRealizationStatus(String realizationStatus) {
        this.realizationStatus = realizationStatus;
    }

    public Date getRealizationDate() {
        return realizationDate;
    }

    public void setRealizationDate(Date realizationDate) {
        this.realizationDate = realizationDate;
    }

    public String getRealizationNote() {
        return realizationNote;
    }

    public void setRealizationNote(String realizationNote) {
        this.realizationNote = realizationNote;
    }

    public EncryptionKey getKey() {
        return key;
    }

    public void setKey(EncryptionKey key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RecommendationModel that = (RecommendationModel) o;

        if (noteOwnerId != that.noteOwnerId)
            return false;
        // Each reference field is compared null-safely: two nulls count as equal, but a null and a
        // non-null do not.
        if (noteUuid != null ? !noteUuid.equals(that.noteUuid) : that.noteUuid != null)
            return false;
        // Date equality compares millisecond values, so two dates that differ by one millisecond
        // make the models unequal.
        if (recommendationDate != null ? !recommendationDate.equals(that.recommendationDate) : that.recommendationDate != null)
            return false;
        if (realizationStatus != null ? !realizationStatus.equals(that.realizationStatus) : that.realizationStatus != null)
            return false;
        if (realizationDate != null ? !realizationDate.equals(that.realizationDate) : that.realizationDate != null)
            return false;
        if (realizationNote != null ? !realizationNote.equals(that.realizationNote) : that.realizationNote != null)
            return false;
        // The key comparison uses EncryptionKey's own equals, so that class decides whether two
        // keys match.
        return key != null ? key.equals(that.key) : that.key == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, in the same order, with the usual 31 multiplier and
        // 0 for null, so equal objects get equal hash codes. A model with every field null and
        // owner 0 hashes to 0.
        int result = noteUuid != null ? noteUuid.hashCode() : 0;
        // The long owner ID is folded into an int by XORing its high and low 32-bit halves.
        result = 31 * result + (int) (noteOwnerId ^ (noteOwnerId >>> 32));
        result = 31 * result + (recommendationDate != null ? recommendationDate.hashCode() : 0);
        result = 31 * result + (realizationStatus != null ? realizationStatus.hashCode() : 0);
        result = 31 * result + (realizationDate != null ? realizationDate.hashCode() : 0);
        result = 31 * result + (realizationNote != null ? realizationNote.hashCode() : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RecommendationModel{" +
                "noteUuid='" + noteUuid + '\'' +
                ", noteOwnerId=" + noteOwnerId +
                ", recommendationDate=" + recommendationDate +
                ", realizationStatus='" + realizationStatus + '\'' +
                ", realizationDate=" + realizationDate +
                ", realizationNote='" + realizationNote + '\'' +
                ", key=" + key +
                '}';
    }
}
