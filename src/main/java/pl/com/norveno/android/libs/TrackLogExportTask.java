/*
 * Declares an empty class with no fields or methods.
 */
package pl.com.norveno.android.libs;

public class TrackLogExportTask {
}
