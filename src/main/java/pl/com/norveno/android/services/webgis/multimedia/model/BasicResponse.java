/*
 * Bean with a single success flag. The no-argument constructor leaves it false until setSuccess
 * runs, while the other constructor sets it directly.
 */
package pl.com.norveno.android.services.webgis.multimedia.model;

/**
 * Answer of the attachment services that only tells whether the call succeeded.
 */
public class BasicResponse {
    private boolean success;

    public BasicResponse(boolean success) {
        this.success = success;
    }

    public BasicResponse() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
