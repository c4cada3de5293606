package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import dorvoza.Database;

import pl.com.norveno.android.libs.properties.AppProperties;

public class VectorDatabaseHelper{
	
    public interface OnVectorDbWasMovedListener {
        public void moveVectorDb(Context ctx);
    }
    
    private static final String TAG = VectorDatabaseHelper.class.getSimpleName();
	

	private static OnVectorDbWasMovedListener listener;
	
    /**
     * You can set global listener to get callback when database you are using was moved to another location.
     * This listener will be used to get database (which was moved) to this singleton instance.
     */
	public static synchronized void initInstance(OnVectorDbWasMovedListener listener)
	{
		VectorDatabaseHelper.listener = listener;
	}
	
	/**
	 * The call is a no-op until initInstance has registered a listener.
	 */
	public static synchronized void onVectorDbWasMoved(Context ctx) {
	    if (listener != null) {
	        listener.moveVectorDb(ctx);
	    }
	}

	
	/**
	 * Initialization is judged only by the file existing at the configured vector path; its
	 * contents are never checked.
	 */
	public static boolean isInitialized() {
		return new File(AppProperties.getInstance().getVectorDbPath()).exists();
	}

	public static void createFromAssets(Context context) {
		// Copying happens only when no file exists yet, so an existing database is never
		// overwritten.
		if (! isInitialized()) {
			try {
				DatabaseSeeder.copyCompressedVectorDatabaseFromAssets(context.getAssets(), getCompressedDbName());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				// A failed copy is fatal: callers get an unchecked exception instead of a
				// half-initialized database.
				throw new IllegalStateException("Database not initialized properly, cannot continue");
			}
		}
	}
	
    /**
     * Prepares database (for example after loading project) as new by executing the queries
     * from the given assets file.
     */
    public static void prepareAsNewProject(Context context, Database db, String sqlAssetName) {
        // Without a database file the SQL script is skipped entirely and nothing is reported.
        if (VectorDatabaseHelper.isInitialized()) {
            try {
                // SQL and IO failures are only logged, so the database may be left partly updated.
                DatabaseSeeder.executeSqlFromStream(db, context.getAssets().open(sqlAssetName));
            } catch (SQLException e) {
                Log.e(TAG, "Cannot prepare database as new project, db may contain invalid data");
            } catch (IOException e) {
                Log.e(TAG, "Cannot prepare database as new project, db may contain invalid data");
            }
        }
    }
	
	private static String getCompressedDbName() {
		// Derives the asset name from the database file name, giving "vectors.zip".
		return "vectors.sqlite".replace(".sqlite", ".zip");
	}
}
