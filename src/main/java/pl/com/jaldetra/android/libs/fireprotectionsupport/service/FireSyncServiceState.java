/*
 * Sync status names broadcast by FireSyncService under STATE_KEY as strings.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.service;

public enum FireSyncServiceState {
    IDLE, RUNNING, FAILURE, LOGIN_FAILED, LOGIN_SUCCEED, NO_CREDENTIALS;
}
