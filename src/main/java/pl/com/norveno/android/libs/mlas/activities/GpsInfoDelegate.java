package pl.com.norveno.android.libs.mlas.activities;

/**
 * Delegate interface for showing the GPS status dialog.
 */
public interface GpsInfoDelegate {
    /**
     * Request code that callers use when starting the GPS info screen for a result.
     */
    public static final int GPS_INFO_REQUEST = 0xFE92;

    /**
     * Show GPS status dialog.
     */
    void showGpsInfo();

    /**
     * Call this method when GPS status dialog is hidden (closed)
     */
    void onGpsInfoHidden();
}
