/*
 * Pairs one EncryptedNoteModel with the list of EncryptionKey recipients that go with it. Both
 * fields start null, the setters store the given objects as they are, and toString prints the note
 * and the list together.
 */
package pl.com.jalrovia.sync.models;

import java.util.List;

public class NoteWithKeys {
    private EncryptedNoteModel note;
    private List<EncryptionKey> recipients;

    public EncryptedNoteModel getNote() {
        return note;
    }

    public void setNote(EncryptedNoteModel note) {
        this.note = note;
    }

    public List<EncryptionKey> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<EncryptionKey> recipients) {
        this.recipients = recipients;
    }

    @Override
    public String toString() {
        return "NoteWithKeys{" +
                "note=" + note +
                ", recipients=" + recipients +
                '}';
    }
}
