/*
 * Callback for reporting zip packing progress percentages and final outcome.
 */
package pl.com.norveno.android.libs.commons.zip;

public interface ZipPackerFeedback {
    void onZipPackerProgressChange(int percen);
    void onZipPackerFinish(ZipPackerResult finishState, String path);
}
