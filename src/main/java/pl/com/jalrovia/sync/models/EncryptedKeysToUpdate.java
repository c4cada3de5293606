/*
 * Pairs a note's UUID with an EncryptionKey; unlike KeysToUpdate it carries no list of users.
 */
package pl.com.jalrovia.sync.models;

public class EncryptedKeysToUpdate {
    private EncryptionKey noteEncryptionKey;
    private String noteUuid;

    public EncryptionKey getNoteEncryptionKey() {
        return noteEncryptionKey;
    }

    public void setNoteEncryptionKey(EncryptionKey noteEncryptionKey) {
        this.noteEncryptionKey = noteEncryptionKey;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    @Override
    public String toString() {
        // The key is printed through its own toString, so whatever EncryptionKey prints ends up in
        // this text.
        return "EncryptedKeysToUpdate{" +
                "noteEncryptionKey=" + noteEncryptionKey +
                ", noteUuid='" + noteUuid + '\'' +
                '}';
    }
}
