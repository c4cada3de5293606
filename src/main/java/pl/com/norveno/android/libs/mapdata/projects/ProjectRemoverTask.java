/*
 * Deletes a project directory on a background thread. It reports progress and the outcome, tagged
 * REMOVE_TASK, to the activity through ProjectTaskFeedback.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.util.UUID;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class ProjectRemoverTask extends AsyncTask<File, Integer, ProjectTaskResult> implements ProjectCommonTask {
	private static final ProjectTaskTag TAG = ProjectTaskTag.REMOVE_TASK;
	private ProjectTaskFeedback feedback;
	private Activity activity;
	private boolean hideOnSuccessMsg;
	
	public ProjectRemoverTask(Activity activity, boolean hideOnSuccessMsg) {
		updateContext(activity);
		this.hideOnSuccessMsg = hideOnSuccessMsg;
	}
	
	public void updateContext(Activity activity) {
		this.activity = activity;
		// The activity must implement ProjectTaskFeedback, or this cast throws ClassCastException.
		this.feedback = (ProjectTaskFeedback) activity;
	}
	
	@Override
	protected void onPreExecute() {
		if(feedback != null)
			feedback.updateProgress(activity.getString(R.string.project_remove_in_progress));
		super.onPreExecute();
	}
	
	@Override
	protected ProjectTaskResult doInBackground(File... params) {
		// The directory is first renamed to a random sibling name, so the project name no longer
		// appears among project directories while the recursive delete runs.
		File dirForDeletion = new File(params[0].getParentFile(), UUID.randomUUID().toString());
		params[0].renameTo(dirForDeletion);
		boolean result = FileHelper.deleteDirectoryWithContent(dirForDeletion);
		if(result){
			// When hideOnSuccessMsg is set, success carries a null message; failure always carries
			// the failure text.
			return new ProjectTaskResult(result, hideOnSuccessMsg ? null : activity.getString(R.string.project_remove_success));
		} else {
			return new ProjectTaskResult(result, activity.getString(R.string.project_remove_failed));
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if(feedback != null)
			feedback.updateProgress(String.valueOf(values[0]));
	}
	
	@Override
	protected void onPostExecute(ProjectTaskResult result) {
		if(feedback != null)
			feedback.taskFinished(TAG, result);
	}
}
