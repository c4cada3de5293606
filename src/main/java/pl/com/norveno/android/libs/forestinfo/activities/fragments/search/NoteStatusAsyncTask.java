/*
 * Loads the note status texts from NotesDatabase on a background thread and gives them to a
 * callback on the UI thread. The otherStatusType text is always added as the last entry. For
 * example, stored statuses "A" and "B" with otherStatusType "Other" give the list A, B, Other.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.StatusItem;

public class NoteStatusAsyncTask extends AsyncTask<Void, Void, List<String[]>> {
    private final NotesDatabase notesDatabase;
    private final OnNoteStatusLoaded mOnNoteStatusLoaded;
    private final String otherStatusType;

    public NoteStatusAsyncTask(NotesDatabase notesDatabase,String otherStatusType, OnNoteStatusLoaded onNoteStatusLoaded) {
        this.notesDatabase = notesDatabase;
        this.mOnNoteStatusLoaded = onNoteStatusLoaded;
        this.otherStatusType = otherStatusType;
    }

    @Override
    protected List<String[]> doInBackground(Void... voids) {

        List<String[]> result = new ArrayList<>();
        // The database is opened before it is read.
        notesDatabase.open();
        List<StatusItem> statusItems = notesDatabase.getStatus();
        ArrayList<String> status = new ArrayList<>();
        for(StatusItem s : statusItems){
            status.add(s.getStatusText());
        }
        status.add(otherStatusType);
        // The whole result is one array wrapped in a one-element list, which onPostExecute reads
        // back at index 0.
        result.add(status.toArray(new String[]{}));
        return result;
    }

    @Override
    protected void onPostExecute(List<String[]> identifiers) {
        // This runs on the UI thread, so the callback can update views directly.
        mOnNoteStatusLoaded.onLoaded(Arrays.asList(identifiers.get(0)));
    }

    public interface OnNoteStatusLoaded {
        void onLoaded(List<String> statusList);
    }
}
