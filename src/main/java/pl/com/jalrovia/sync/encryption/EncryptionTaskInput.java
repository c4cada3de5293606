/*
 * Holds the three lists that NoteEncryptionTask reads from its single argument. Notes and users
 * are handed to NotesEncryptor.encrypt, and key updates go one by one to KeyEncryptor. The fields
 * are final, but the lists are stored as passed, without copying.
 */
package pl.com.jalrovia.sync.encryption;

import java.util.List;

import pl.com.jalrovia.sync.models.KeysToUpdate;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.UserModel;

public class EncryptionTaskInput {
    public final List<NoteModel> notes;
    public final List<UserModel> users;
    public final List<KeysToUpdate> keysToUpdate;

    public EncryptionTaskInput(List<NoteModel> notes, List<UserModel> users, List<KeysToUpdate> keysToUpdate) {
        this.notes = notes;
        this.users = users;
        this.keysToUpdate = keysToUpdate;
    }

    @Override
    public String toString() {
        return "EncryptionTaskInput{" +
                "notes=" + notes +
                ", users=" + users +
                ", keysToUpdate=" + keysToUpdate +
                '}';
    }
}
