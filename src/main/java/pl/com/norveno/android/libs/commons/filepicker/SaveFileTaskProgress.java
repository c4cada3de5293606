/*
 * Read-only progress report for a running transfer: the value shown on the transfer screen's
 * ProgressBar, plus a speed text and an eta figure.
 */
package pl.com.norveno.android.libs.commons.filepicker;

class SaveFileTaskProgress {

    public final Integer progress;

    public final String speed;

    public final Double eta;

    public SaveFileTaskProgress(Integer progress, String speed, Double eta) {
        this.progress = progress;
        this.speed = speed;
        this.eta = eta;
    }
}
