/*
 * Callbacks through which measurement tasks report progress text and completion.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

public interface MeasureMngTaskFeedback {
    void onTaskProgressChange(String progress);
    void onTaskFinish(MeasureMngTaskTag taskTag, boolean success,  String resultMsg);
}
