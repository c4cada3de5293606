/*
 * Copies a project directory to a sibling directory with a new name on a background thread. It
 * reports percentage progress and a final ProjectTaskResult to the activity, which must implement
 * ProjectTaskFeedback. updateContext can swap in a new activity while the task runs, and later
 * progress and result callbacks then go to that activity.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class ProjectCopyTask extends AsyncTask<File, Integer, ProjectTaskResult> implements ProjectCommonTask {

    private static final ProjectTaskTag TAG = ProjectTaskTag.COPY_TASK;

    private Activity activity;
    private ProjectTaskFeedback feedback;
    private final String newProjectName;

    public ProjectCopyTask(Activity activity, String newProjectName) {
        this.newProjectName = newProjectName;
        updateContext(activity);
    }

    @Override
    public void updateContext(Activity activity) {
        this.activity = activity;
        // The cast throws ClassCastException when the activity does not implement
        // ProjectTaskFeedback.
        this.feedback = (ProjectTaskFeedback) activity;
    }

    @Override
    protected void onPreExecute() {
        if (feedback != null)
            feedback.updateProgress(String.format(Locale.ENGLISH,
                    activity.getString(R.string.project_copy_in_progress), 0));
        super.onPreExecute();
    }


    @Override
    protected ProjectTaskResult doInBackground(File... projectFiles) {
        File currentProjectFile = projectFiles[0];
        // The copy is placed beside the source; for example, projects/a copied under the name 'b'
        // becomes projects/b.
        File newProjectFile = new File(currentProjectFile.getParentFile(), newProjectName);
        if (newProjectFile.exists()) {
            // Reported to the feedback as a failed ProjectTaskResult.
            return new ProjectTaskResult(false, "Project " + newProjectName + " already exists");
        }
        List<File> filesToCopySource = new ArrayList<File>();
        List<File> filesToCopyDestination = new ArrayList<File>();

        // ProjectHelper fills the two lists, which are then read below in pairs by index.
        ProjectHelper.prepareListOfProjectFilesToCopy(activity.getResources(), currentProjectFile, newProjectFile, filesToCopySource, filesToCopyDestination);

        final int totalFilesToCopy = filesToCopySource.size();
        int progress = 0;
        try {
            for (int i = 0; i < filesToCopySource.size(); i++) {
                File inFile = filesToCopySource.get(i);
                File outFile = filesToCopyDestination.get(i);
                FileHelper.copy(inFile, outFile);
                // Progress is counted per file, not per byte, using integer division: 3 files
                // report 33, 66 and 100. An empty list skips the loop, so there is no division by
                // zero.
                publishProgress(++progress * 100 / totalFilesToCopy);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy stops at that file, and files already copied are left in place.
            return new ProjectTaskResult(false, activity.getString(R.string.project_copy_write_error));
        }

        return new ProjectTaskResult(true, activity.getString(R.string.project_copy_success));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (feedback != null)
            feedback.updateProgress(String.format(Locale.ENGLISH,
                    activity.getString(R.string.project_copy_in_progress), values[0]));
    }

    @Override
    protected void onPostExecute(ProjectTaskResult result) {
        if (feedback != null) {
            // TAG tells the feedback which kind of task has finished.
            feedback.taskFinished(TAG, result);
        }
    }
}
