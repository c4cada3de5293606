/*
 * Tracks map projects on the device through two stores. SharedPreferences hold the last opened
 * project and a sync flag for each project. Small indicator files hold a partial URL for shared
 * projects and synced copies. openProject switches AppProperties to the project, saves it as the
 * last project and records it in a static field, then notifies a listener. Most lookups treat a
 * project as a subdirectory of AppProperties.getProjectsPath() named after it, and the
 * current-project helpers delegate to them with AppProperties' current project name.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Maps project with shared preferences
 */
public class MapProjectManager {

    private static final String TAG = "MapProjectManager";

    private static final String PKG_NAME = "pl.com.norveno.android.tmap";
    /**
     * Sync flags live in their own preferences file, keyed by project name, separate from the
     * PKG_NAME file that holds the last project.
     */
    private static final String SYNC_PKG_NAME = PKG_NAME+".sync";

    /*
     * Procedure called when map project is opened
     */
    public interface OnMapProjectOpenListener {
        public void onProjectOpened(String projectName);
    }

    /**
     * Listener that ignores the event, used by the two-argument openProject so callers need not
     * supply one.
     */
    public static final OnMapProjectOpenListener NO_LISTENER = new OnMapProjectOpenListener() {
        @Override
        public void onProjectOpened(String projectName) {
        }
    };

    /**
     * The content of an indicator file is a partial URL; the is-shared and is-sync-copy checks
     * look only at whether the file exists.
     */
    private static final String SHARED_PROJECT_INDICATOR_FILE = ".shared";
    private static final String SYNC_COPY_PROJECT_INDICATOR_FILE = ".sync";
    public static final String PACKAGE_MIME_TYPE = "application/zip";

    public static void setProjectNeedsSync(Context ctx, String projectName) {
        // commit() writes synchronously, so the flag is stored when this returns; projectNeedsSync
        // then reports true until setProjectSynced stores false.
        ctx.getSharedPreferences(SYNC_PKG_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(projectName, true).commit();
    }

    public static void setProjectSynced(Context ctx, String projectName) {
        ctx.getSharedPreferences(SYNC_PKG_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(projectName, false).commit();
    }

    public static boolean projectNeedsSync(Context ctx, String projectName) {
        // A project never flagged either way reads as false.
        return ctx.getSharedPreferences(SYNC_PKG_NAME, Context.MODE_PRIVATE)
                .getBoolean(projectName, false);
    }

    /**
     * @return name of last used or imported project
     */
    public static String getLastProject(Context ctx) {
        // Returns null until setLastProject has stored a name; unlike currentProject, this value
        // is kept in preferences.
        return ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
                .getString(LAST_PROJECT_KEY, null);
    }

    public static void setLastProject(Context ctx, String projectName) {
        ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
                .edit().putString(LAST_PROJECT_KEY, projectName).commit();
    }

    private static final String LAST_PROJECT_KEY = "lastProject";

    public static boolean projectExists(String projectName) {
        AppProperties appProps = AppProperties.getInstance();
        File projectDir= new File(appProps.getProjectsPath(), projectName);

        return projectDir.exists();
    }

    public static void openProject(String projectName, int projectSrid, Context ctx , OnMapProjectOpenListener listener) {
        // AppProperties is switched before the name is saved and recorded, and the listener runs
        // only after all three steps; a null listener is skipped.
        AppProperties.getInstance().changeProject(ctx, projectName, projectSrid);
        setLastProject(ctx, projectName);
        setCurrentProject(projectName);
        if( listener != null )
            listener.onProjectOpened(projectName);
    }

    public static void openProject(String projectName, Context ctx , OnMapProjectOpenListener listener) {
        // Same as the four-argument form, with projectSrid fixed at -1.
        openProject(projectName, -1, ctx, listener);
    }

    public static void openProject(String projectName, Context ctx) {
        openProject(projectName, ctx, NO_LISTENER);
    }

    /**
     * Kept in memory only. It starts as null and changes only through setCurrentProject, which
     * openProject calls.
     */
    private static String currentProject = null;

    public static String getCurrentProject() {
        return currentProject;
    }

    public static void setCurrentProject(String current) {
        MapProjectManager.currentProject = current;
    }

    public static void setCurrentProjectShared(String partialUrl) {

        // This indicator is placed under the base file path, not under a directory for a specific
        // project.
        File projectInfo = new File(AppProperties.getInstance().getBaseFilePath(), SHARED_PROJECT_INDICATOR_FILE);
        // The first partial URL written wins: an existing indicator is left alone, so later calls
        // with a different URL have no effect.
        if(projectInfo.exists()) // project was already shared
            return;

        FileWriter fw = null;

        try {
            try {

                fw = new FileWriter(projectInfo);
                fw.write(partialUrl);

            } finally {
                if(fw != null) fw.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception while creating shared file indicator: "+e.getMessage());
        }
    }

    public static void setProjectSyncCopy(String projectName, String partialUrl) {
        File projectDir= new File(AppProperties.getInstance().getProjectsPath(), projectName);
        File projectInfo = new File(projectDir, SYNC_COPY_PROJECT_INDICATOR_FILE);
        projectInfo.exists();

        FileWriter fw = null;
        try {
            try {

                // FileWriter truncates the file, so unlike the shared indicator this one is
                // overwritten with the newest partial URL on every call.
                fw = new FileWriter(projectInfo);
                fw.write(partialUrl);

            } finally {
                if(fw != null) fw.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception while creating synced copy file indicator: "+e.getMessage());
        }
    }

    public static boolean isCurrentProjectShared() {
        return isProjectShared(AppProperties.getInstance().getCurrentProjectName());
    }

    public static boolean isCurrentProjectSyncCopy() {
        return isProjectSyncCopy(AppProperties.getInstance().getCurrentProjectName());
    }

    public static boolean isProjectShared(String projectName) {

        File projectDir= new File(AppProperties.getInstance().getProjectsPath(), projectName);
        if( ! projectDir.exists() )
            return false;

        return new File(projectDir, SHARED_PROJECT_INDICATOR_FILE).exists();
    }

    public static boolean isProjectSyncCopy(String projectName) {
        File projectDir= new File(AppProperties.getInstance().getProjectsPath(), projectName);
        if( ! projectDir.exists() )
            return false;

        return new File(projectDir, SYNC_COPY_PROJECT_INDICATOR_FILE).exists();
    }

    public static String getCurrentProjectSharedUrlPartial() {
        return getProjectSharedUrlPartial(AppProperties.getInstance().getCurrentProjectName());
    }

    public static String getProjectSharedUrlPartial(String projectName) {
        File projectDir= new File(AppProperties.getInstance().getProjectsPath(), projectName);
        if( ! projectDir.exists() ) {
            Log.e(TAG, "Project was not shared yet");
            return null;
        }

        FileReader fr = null;
        String partialUrl;
        try {
            try {
                File sharedFile = new File(projectDir, SHARED_PROJECT_INDICATOR_FILE);
                fr = new FileReader(sharedFile);
                // Only one read call is made, so at most 1024 characters are taken as the whole
                // URL.
                char[] partialUrlChars = new char[1024];
                int readCount = fr.read(partialUrlChars);
                partialUrl = new String(partialUrlChars, 0, readCount);
            } finally {
                if(fr != null) fr.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read shared url partial due to error: "+e.getMessage());
            // Any I/O failure, including a missing .shared file, gives null, the same result as a
            // missing project directory.
            return null;
        }

        return partialUrl;
    }

    public static String getProjectSyncedCopyUrlPartial(String projectName) {
        File projectDir= new File(AppProperties.getInstance().getProjectsPath(), projectName);
        if( ! projectDir.exists() ) {
            Log.e(TAG, "Project does not exist");
            return null;
        }

        FileReader fr = null;
        String partialUrl;
        try {
            try {
                // Uses the same single-read scheme as getProjectSharedUrlPartial, applied to the
                // .sync indicator.
                fr = new FileReader(new File(projectDir, SYNC_COPY_PROJECT_INDICATOR_FILE));
                char[] partialUrlChars = new char[1024];
                int readCount = fr.read(partialUrlChars);
                partialUrl = new String(partialUrlChars, 0, readCount);
            } finally {
                if(fr != null) fr.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read synced copy url partial due to error: "+e.getMessage());
            return null;
        }

        return partialUrl;
    }

    public static Long getProjectSyncedCopyTimestamp(String projectName) {
        File projectDir= new File(AppProperties.getInstance().getProjectsPath(), projectName);
        if( ! projectDir.exists() ) {
            Log.e(TAG, "Project does not exist");
            return null;
        }

        FileReader fr = null;
        Long timestamp;
        try {
            try {
                // MapProjectExporter.createTimestamp writes a file with this name containing whole
                // seconds since the epoch; here that text is parsed into a Long.
                File timestampFile = new File(projectDir, "timestamp");
                fr = new FileReader(timestampFile);
                char[] timestampChars = new char[1024];
                int readCount = fr.read(timestampChars);
                // Only IOException is turned into null here; text that is not a number makes
                // Long.valueOf throw NumberFormatException to the caller.
                timestamp = Long.valueOf(new String(timestampChars, 0, readCount));
            } finally {
                if(fr != null) fr.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read synced copy timestamp due to error: "+e.getMessage());
            return null;
        }

        return timestamp;
    }

    public static List<String> getProjectsExcludingCurrent() {
        List<String> result = new ArrayList<String>();
        AppProperties appProps = AppProperties.getInstance();
        File projectsDir = new File(appProps.getProjectsPath());
        String currentProjectName = appProps.getCurrentProjectName();
        // Only directories count as projects, and the comparison with the current name is exact,
        // so every other entry in the projects path is skipped.
        for(File f : projectsDir.listFiles()) {
            if(f.isDirectory() && ! currentProjectName.equals(f.getName()) ) {
                result.add(f.getName());
            }
        }
        return result;
    }

}
