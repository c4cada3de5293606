/*
 * Sync outcome, stored and read by constant name: success or failure.
 */
package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

public enum SatmonitorSyncResult {
    SUCCESS,
    FAIL
}
