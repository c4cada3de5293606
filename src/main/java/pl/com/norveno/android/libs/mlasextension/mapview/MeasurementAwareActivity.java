/*
 * Lets an activity report whether a measurement tool is currently running.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

public interface MeasurementAwareActivity {

    boolean isMeasurementToolExecuting();
}
