/*
 * Outcome of a measurement task: a success flag, a message for the user and an optional file; the
 * fields are public and also settable.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

import java.io.File;

public class MeasureMngTaskResult {
    public String resultMsg;
    /**
     * Set only by the three-argument constructor.
     */
    public File inFile;
    public boolean success;

    public MeasureMngTaskResult(boolean success, String resultMsg, File inFile) {
        this(success, resultMsg);
        this.inFile = inFile;
    }

    public MeasureMngTaskResult(boolean success, String resultMsg) {
        this.resultMsg = resultMsg;
        this.success = success;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
