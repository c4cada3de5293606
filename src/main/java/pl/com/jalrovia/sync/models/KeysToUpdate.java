/*
 * Pairs a note's UUID and EncryptionKey with a list of users, extending what EncryptedKeysToUpdate
 * carries.
 */
package pl.com.jalrovia.sync.models;

import java.util.List;

public class KeysToUpdate {
    private EncryptionKey noteEncryptionKey;
    private String noteUuid;
    /**
     * Null until setNewUsers is called. The list passed in is stored directly, so changes the
     * caller makes to it afterwards are visible here.
     */
    private List<UserModel> newUsers;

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

    public List<UserModel> getNewUsers() {
        return newUsers;
    }

    public void setNewUsers(List<UserModel> newUsers) {
        this.newUsers = newUsers;
    }

    @Override
    public String toString() {
        // newUsers prints through List.toString, so each UserModel appears through its own
        // toString.
        return "KeysToUpdate{" +
                "noteEncryptionKey=" + noteEncryptionKey +
                ", noteUuid='" + noteUuid + '\'' +
                ", newUsers=" + newUsers +
                '}';
    }
}
