/*
 * Parcelable value object that ties a note UUID and its owner ID to an encryption key string, so
 * it can be passed between Android components. The protected Parcel constructor and writeToParcel
 * must keep the same field order (the long, then the two strings), and Android uses CREATOR to
 * rebuild instances.
 */
package pl.com.jalrovia.sync.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RecommendationKey implements Parcelable {
    private long ownerId;
    private String noteUuid;
    private String encryptionKey;

    public RecommendationKey() {
    }

    protected RecommendationKey(Parcel in) {
        this.ownerId = in.readLong();
        this.noteUuid = in.readString();
        this.encryptionKey = in.readString();
    }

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

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RecommendationKey that = (RecommendationKey) o;

        if (ownerId != that.ownerId)
            return false;
        // noteUuid and encryptionKey are dereferenced here and in hashCode without null checks, so
        // both must be set before the object is compared or hashed.
        if (!noteUuid.equals(that.noteUuid))
            return false;
        return encryptionKey.equals(that.encryptionKey);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ownerId into an int by XORing its high and low halves. For example,
        // ownerId 4294967297 has a high half of 1 and a low half of 1, so it gives 0.
        int result = (int) (ownerId ^ (ownerId >>> 32));
        result = 31 * result + noteUuid.hashCode();
        result = 31 * result + encryptionKey.hashCode();
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, or fields come back
        // swapped or misread.
        dest.writeLong(ownerId);
        dest.writeString(noteUuid);
        dest.writeString(encryptionKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecommendationKey> CREATOR = new Creator<RecommendationKey>() {
        @Override
        public RecommendationKey createFromParcel(Parcel in) {
            return new RecommendationKey(in);
        }

        @Override
        public RecommendationKey[] newArray(int size) {
            return new RecommendationKey[size];
        }
    };

    @Override
    public String toString() {
        return "RecommendationKey{" +
                "ownerId=" + ownerId +
                ", noteUuid='" + noteUuid + '\'' +
                ", encryptionKey='" + encryptionKey + '\'' +
                '}';
    }
}
