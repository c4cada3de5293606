package pl.com.norveno.android.libs.forestinfo.sketches;

import pl.com.norveno.android.libs.forestinfo.sketches.models.ListItemSketch;

/**
 * Callbacks for one ListItemSketch: add a note with or without remarks, or open its details.
 */
public interface SketchNoteHandler {

    void addNote(ListItemSketch sketchForest);

    void addNoteWithoutRemarks(ListItemSketch sketchForest);

    void showSketchDetails(ListItemSketch sketchForest);
}
