/*
 * Starts project export, import, removal and copy as background tasks bound to one activity. It
 * keeps a reference only to the most recently started task, which can be fetched through
 * getCurrentTask and rebound to an activity through updateTask.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;

import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectManagementTasks {
	private Activity activity;
	private ProjectCommonTask projectCommonTask;
	
	public ProjectManagementTasks(Activity activity) {
		// Tasks cast this activity to ProjectTaskFeedback for progress and completion callbacks,
		// so any other activity is rejected here rather than failing later inside a task.
		if(!(activity instanceof ProjectTaskFeedback))
			throw new IllegalArgumentException("Activity has to implement ProjectTaskFeedback");
		this.activity = activity;
	}
	
	public void updateTask(ProjectCommonTask projectTask) {
		// Passing null clears the current task; otherwise the task is rebound to this manager's
		// activity.
		projectCommonTask = projectTask;
		if(projectCommonTask != null)
			projectCommonTask.updateContext(activity);
	}
	
	public ProjectCommonTask getCurrentTask() {
		return projectCommonTask;
	}
	
	public void exportProject(String projectName) {
		ProjectZipTask projectZipTask = new ProjectZipTask(activity);
		// Project names resolve to directories under the configured projects path. Starting a new
		// task replaces the stored reference without cancelling the previous task.
		projectZipTask.execute(new File(AppProperties.getInstance().getProjectsPath(), projectName));
		projectCommonTask = projectZipTask;	
	}
	
	public void importProject(File packagePath, String defaultProjectName) {
		ProjectUnzipTask projectUnzipTask = new ProjectUnzipTask(activity, defaultProjectName);
		projectUnzipTask.execute(packagePath);
		projectCommonTask = projectUnzipTask;
	}
	
	public void removeProject(String projectName, boolean hideOnSuccessMsg) {
		ProjectRemoverTask projectRemoverTask = new ProjectRemoverTask(activity, hideOnSuccessMsg);
		projectRemoverTask.execute(new File(AppProperties.getInstance().getProjectsPath(), projectName));
		projectCommonTask = projectRemoverTask;
	}
	
	public void copyProject(String projectToCopyName, String defaultProjectName) {
		ProjectCopyTask projectCopyTask = new ProjectCopyTask(activity, defaultProjectName);
		projectCopyTask.execute(new File(AppProperties.getInstance().getProjectsPath(), projectToCopyName));
		projectCommonTask = projectCopyTask;
	}
}
