/*
 * Callback contract an activity implements to receive progress text and the tagged result of
 * project tasks.
 */
package pl.com.norveno.android.libs.mapdata.projects;

public interface ProjectTaskFeedback {
	public void updateProgress(String value);
	public void taskFinished(ProjectTaskTag taskTag, ProjectTaskResult result);
}
