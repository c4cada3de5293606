/*
 * Full-screen host for SketchFragment that reads a database path and two parcelable models from
 * its launch intent and hands them to the fragment through the SketchActivityAccess getters. The
 * database helper opened in onCreate lives as long as the activity and is closed in onDestroy.
 */
package pl.com.norveno.android.libs.forestinfo.sketches;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.libs.forestinfo.activities.fragments.SketchFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.GForestSketch;

public class SketchDetailsActivity extends AppCompatActivity implements SketchFragment.SketchActivityAccess {

    public static final String KEY_DB_PATH = "key_db_path";
    public static final String KEY_FOREST_SKETCH = "key_forest_sketch";
    public static final String KEY_F_ARODES = "key_f_arodes";

    private FArodes fArodes;
    private DatabaseOpenHelper mDataDb;
    private GForestSketch forestSketch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getIntent().getExtras();

        if (mDataDb == null && arguments != null) {
            // The helper opens the file at the path from the extras, and 17 is passed on unchanged
            // as its second argument.
            mDataDb = new DatabaseOpenHelper(arguments.getString(KEY_DB_PATH), 17);
        }

        fArodes = arguments.getParcelable(KEY_F_ARODES);
        forestSketch = arguments.getParcelable(KEY_FOREST_SKETCH);

        SketchFragment sketchFragment = new SketchFragment();
        // No layout is inflated: the fragment replaces the window's content view, and every
        // onCreate, including one after a rotation, installs a new fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, sketchFragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        // The helper is created only when extras were present, so it may still be null here.
        if (mDataDb != null) {
            mDataDb.close();
        }
        super.onDestroy();
    }

    @Override
    public FArodes getForestArod() {
        return fArodes;
    }

    @Override
    public DatabaseOpenHelper getDataDb() {
        return mDataDb;
    }

    @Override
    public GForestSketch getForestSketch() {
        return forestSketch;
    }

}
