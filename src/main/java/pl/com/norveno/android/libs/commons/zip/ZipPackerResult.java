/*
 * Outcome passed to the finish callback after a zip attempt.
 */
package pl.com.norveno.android.libs.commons.zip;

public enum ZipPackerResult {
    SUCCESS, FAILED;
}
