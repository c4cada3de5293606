/*
 * Outcome of a project task: a success flag and a message, which may be null.
 */
package pl.com.norveno.android.libs.mapdata.projects;

public class ProjectTaskResult {
	public final boolean success;
	public final String resultMsg; 
	
	public ProjectTaskResult(boolean success, String resultMsg) {
		this.resultMsg = resultMsg;
		this.success = success;
	}
}
