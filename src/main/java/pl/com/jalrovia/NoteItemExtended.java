/*
 * Adds an ownership flag to NoteItem and sets the realization date at construction, which the base
 * constructor leaves out. amIOwner is not parcelled: the inherited writeToParcel omits it, and
 * NoteItem.CREATOR rebuilds a plain NoteItem.
 */
package pl.com.jalrovia;

import pl.com.jalrovia.sync.models.NoteModel;

public class NoteItemExtended extends NoteItem {
    boolean amIOwner;


    public NoteItemExtended(int noteId, String address, String text, String date, String controlDate, String status, int type, int count, String saveDate, String syncDate, boolean amIOwner, String realizationDate, NoteModel.SilpSendStatus silpStatus) {
        super(noteId, address, text, date, controlDate, status, type, count, saveDate, syncDate, silpStatus);
        super.setRealizationDateText(realizationDate);
        this.amIOwner = amIOwner;
    }

    public boolean isMyNote() {
        return amIOwner;
    }

    public void setAmIOwner(boolean amIOwner) {
        this.amIOwner = amIOwner;
    }

}
