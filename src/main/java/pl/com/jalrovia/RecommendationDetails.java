package pl.com.jalrovia;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import pl.com.jalrovia.sync.commons.NoteSettingsPersister;

/**
 * Details screen for a recommendation note, with edit and export actions.
 */
public class RecommendationDetails extends Details {

    private static final String NOTE_ID = "noteId";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_recommendation, menu);
        // && binds tighter than ||, so any synchronised note hides the edit action, while a saved
        // note hides it only when this user owns it.
        if (note.getNoteSynchroDate() != null || note.getNoteSaveDate() != null && iAmOwner()) {
            menu.findItem(R.id.action_edit_recommendation).setVisible(false);
        }
        return true;
    }

    /**
     * Checks if this program's user is the note owner, or the note has no owner set.
     * @return true if this user is note owner.
     */
    private boolean iAmOwner() {
        // An owner id of zero or below counts as no owner, which every user matches.
        return note.getNoteOwner() == NoteSettingsPersister.getNotesOwnerID(this) || note.getNoteOwner() <= 0L;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_edit_recommendation) {
            Intent intentEdit = new Intent(this, AddNoteRecommendation.class);
            intentEdit.putExtra(NOTE_ID, noteID);
            startActivityForResult(intentEdit, 1);
        } else if (i == R.id.exportSingleNote) {
            exportNote();
        }

        return true;
    }
}
