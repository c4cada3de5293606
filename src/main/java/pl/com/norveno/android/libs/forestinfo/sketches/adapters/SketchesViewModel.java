/*
 * Keeps the filtered sketch list in LiveData held by a ViewModel. The first getSketchesList call
 * creates the LiveData and starts a load. Later calls return the same object and ignore their
 * arguments, so a new filter or sort needs filterData.
 */
package pl.com.norveno.android.libs.forestinfo.sketches.adapters;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.text.ParseException;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.data.GeneralSort;
import pl.com.norveno.android.libs.forestinfo.sketches.db.SketchDb;
import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SketchesViewModel extends ViewModel {

    private MutableLiveData<List<ListItemSketch>> sketchesList;

    public LiveData<List<ListItemSketch>> getSketchesList(SketchDb db, SketchFilter filter, GeneralSort generalSort, Context context) {
        if (sketchesList == null) {
            sketchesList = new MutableLiveData<List<ListItemSketch>>();
            filterData(db, filter, generalSort, context);
        }
        return sketchesList;
    }

    public void filterData(final SketchDb sketchDb, final SketchFilter sketchFilter, final GeneralSort generalSort, final Context context) {
        // The Handler is bound to the calling thread's looper, so the query runs later on that
        // thread, not in the background. setValue requires that thread to be the main thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The notes database notatki.sqlite sits beside the meta database. If the file
                    // is absent, a NotesDatabase is opened and closed before its path is attached.
                    File notesDbFile = new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki.sqlite");
                    if (!notesDbFile.exists()) {
                        NotesDatabase notesDatabase = new NotesDatabase(context);
                        notesDatabase.open();
                        notesDatabase.close();
                    }
                    String otherDbPath = notesDbFile.getAbsolutePath();
                    sketchDb.attachDb(otherDbPath);
                    // The query runs while the notes file is attached, and a null filter is passed
                    // on as a null GeneralFilter. If an exception is caught, it is printed and the
                    // LiveData keeps its previous value.
                    sketchesList.setValue(sketchDb.getAllSketches(sketchFilter == null ? null : sketchFilter.createGeneralFilter(), generalSort));
                    sketchDb.detachDb();
                } catch (ParseException | dorvoza.Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }

}
