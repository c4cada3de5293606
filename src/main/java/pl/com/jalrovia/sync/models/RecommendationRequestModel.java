/*
 * Identifies a single note to the server by its UUID and owner ID, and uses both fields for
 * equality and hashing.
 */
package pl.com.jalrovia.sync.models;

@SuppressWarnings("unused")
public class RecommendationRequestModel {
    private String noteUuid;
    private long ownerId;

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RecommendationRequestModel that = (RecommendationRequestModel) o;

        if (ownerId != that.ownerId)
            return false;
        // noteUuid is dereferenced here and in hashCode without a null check, so it must be set
        // before comparing or hashing.
        return noteUuid.equals(that.noteUuid);

    }

    @Override
    public int hashCode() {
        int result = noteUuid.hashCode();
        // XORing the owner ID's high and low 32-bit halves lets the whole long contribute to the
        // int hash.
        result = 31 * result + (int) (ownerId ^ (ownerId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "RecommendationRequestModel{" +
                "noteUuid='" + noteUuid + '\'' +
                ", ownerId=" + ownerId +
                '}';
    }
}
