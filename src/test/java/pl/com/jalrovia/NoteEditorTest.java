/*
 * Drives TaksacjaNoteActivity through adding a note and then editing it under Robolectric, and
 * checks the notes database after each save. The test first opens project "editor" and deletes
 * notatki.sqlite, so the database starts empty. save() types text, clicks save and waits for the
 * screen to finish; allNotes() reads every note back through NotesDatabase. The edit pass opens
 * the stored note by its id, shows a MyDatePicker, recreates the activity, and checks that the
 * picker is gone while the text is kept.
 */
package pl.com.jalrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

import pl.com.jalrovia.activities.TaksacjaNoteActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The forest description note editor as the forest information's inventory tab starts it (address and app type),
 * adding a note, then opened on that note to edit it (turned with a date picker open).
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

    @Test
    public void noteIsAddedAndThenEdited() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AppProperties is a single shared instance, so it is set up only when no earlier test has
        // done so.
        if (AppProperties.getInstance() == null) {
            AppProperties.initInstance(app, "mLas-android");
        }
        AppProperties.getInstance().changeProject(app, "editor", 2180);
        // notatki.sqlite lives in the same directory as the meta database. mkdirs creates that
        // directory, and deleting the file removes notes from an earlier run, which the count of 1
        // below relies on.
        File projectDir = new File(AppProperties.getInstance().getMetaDbPath()).getParentFile();
        projectDir.mkdirs();
        new File(projectDir, "notatki.sqlite").delete();

        // Add mode: the intent carries the forest address and no noteId.
        Intent add = new Intent(app, TaksacjaNoteActivity.class).putExtra("addressForest", "01-01-1-01-5-c-00")
                .putExtra("key_app_type", "LITE");
        save(Robolectric.buildActivity(TaksacjaNoteActivity.class, add).setup().get(), "young stand to thin");
        ArrayList<NoteItem> notes = allNotes(app);
        assertEquals(1, notes.size());
        assertEquals("01-01-1-01-5-c-00", notes.get(0).getNoteAddress());
        assertEquals("young stand to thin", notes.get(0).getNoteText());

        // Edit mode: the intent carries the id just read back from the database, with no address.
        Intent edit = new Intent(app, TaksacjaNoteActivity.class).putExtra("noteId", notes.get(0).getNoteID())
                .putExtra("key_app_type", "LITE");
        ActivityController<TaksacjaNoteActivity> editing = Robolectric.buildActivity(TaksacjaNoteActivity.class, edit).setup();
        // a date picker is open on the screen when it turns: the rebuilt screen goes on without it
        new MyDatePicker(editing.get().findViewById(R.id.tvNoteControlDate)).show(editing.get().getSupportFragmentManager(), "date");
        // Idling commits the dialog fragment transaction, so the picker is really shown before
        // recreate().
        ShadowLooper.idleMainLooper();
        // recreate() destroys and rebuilds the activity the way a configuration change such as a
        // rotation does.
        TaksacjaNoteActivity editor = editing.recreate().get();
        ShadowLooper.idleMainLooper();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("date"));
        assertEquals("young stand to thin", ((EditText) editor.findViewById(R.id.etNoteContent)).getText().toString());
        save(editor, "thinned");
        notes = allNotes(app);
        // Editing updates the existing row rather than inserting a new one, so the count stays 1.
        assertEquals(1, notes.size());
        assertEquals("thinned", notes.get(0).getNoteText());
    }

    /**
     * Sets the text, clicks save, then polls up to 200 times with 20 ms sleeps (about 4 s). Each
     * pass idles the main looper so callbacks posted by the save can run. The assert fails if the
     * screen never starts finishing.
     */
    private static void save(TaksacjaNoteActivity editor, String text) throws InterruptedException {
        ((EditText) editor.findViewById(R.id.etNoteContent)).setText(text);
        editor.findViewById(R.id.bNoteSave).performClick();
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(editor.isFinishing());
    }

    /**
     * Opens a NotesDatabase and copies the notes into a new list before the finally block closes
     * it. The database is closed even when reading throws.
     */
    private static ArrayList<NoteItem> allNotes(Application app) {
        NotesDatabase db = new NotesDatabase(app);
        db.open();
        try {
            return new ArrayList<>(db.getAllNotes(0));
        } finally {
            db.close();
        }
    }
}
