package pl.com.zalneren;

import java.util.ArrayList;

import pl.com.jalrovia.AllNotes;
import pl.com.jalrovia.NoteItem;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;

/**
 * The notes of one stock position ("stockNr", "subStockNr"), listed as in the notes list.
 */
public class NotesForStorage extends AllNotes {

    @Override
    protected ArrayList<NoteItem> prepareAllNotes() {
        NotesDatabase notesDb = new NotesDatabase(this);
        notesDb.open();
        try {
            return new ArrayList<NoteItem>(notesDb.getNotes(getIntent().getStringExtra("stockNr"),
                    getIntent().getStringExtra("subStockNr"), NoteSettingsPersister.getNotesOwnerID(this)));
        } finally {
            notesDb.close();
        }
    }
}
