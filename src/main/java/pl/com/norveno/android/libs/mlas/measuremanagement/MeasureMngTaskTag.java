/*
 * Identifies which measurement task finished, as passed to onTaskFinish.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

public enum MeasureMngTaskTag {
    IMPORT_TASK, EXPORT_TASK, UNZIP_TASK, CLEAR_LAYER_TASK, COPY_MEASUREMENTS
}
