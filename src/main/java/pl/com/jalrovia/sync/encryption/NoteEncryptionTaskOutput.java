/*
 * Carries NoteEncryptionTask's result to its listener: the new notes from NotesEncryptor, which
 * are null when that step failed, and the flattened list of encrypted key updates. Both lists are
 * stored and returned by reference. toString feeds the task's debug log.
 */
package pl.com.jalrovia.sync.encryption;

import java.util.List;

import pl.com.jalrovia.sync.models.EncryptedKeysToUpdate;
import pl.com.jalrovia.sync.models.NoteWithKeys;

public class NoteEncryptionTaskOutput {
    private List<NoteWithKeys> newNotes;
    private List<EncryptedKeysToUpdate> encryptedKeysToUpdates;

    public List<NoteWithKeys> getNewNotes() {
        return newNotes;
    }

    public void setNewNotes(List<NoteWithKeys> newNotes) {
        this.newNotes = newNotes;
    }

    public List<EncryptedKeysToUpdate> getEncryptedKeysToUpdates() {
        return encryptedKeysToUpdates;
    }

    public void setEncryptedKeysToUpdates(List<EncryptedKeysToUpdate> encryptedKeysToUpdates) {
        this.encryptedKeysToUpdates = encryptedKeysToUpdates;
    }

    @Override
    public String toString() {
        return "NoteEncryptionTaskOutput{" +
                "newNotes=" + newNotes +
                ", encryptedKeysToUpdates=" + encryptedKeysToUpdates +
                '}';
    }
}
