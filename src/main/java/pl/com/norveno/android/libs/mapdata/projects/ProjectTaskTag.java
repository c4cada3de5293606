/*
 * Identifies which kind of project task finished when its result reaches ProjectTaskFeedback.
 */
package pl.com.norveno.android.libs.mapdata.projects;

public enum ProjectTaskTag {
	COPY_TASK,
	REMOVE_TASK,
	ZIP_TASK,
	UNZIP_TASK
}
