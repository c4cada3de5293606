package pl.com.norveno.android.libs.mlas.updates;

/**
 * Outcome of an update check, sent as the "resultStateKey" extra of the "broadcastUpdateKey" broadcast.
 */
public enum AppUpdateResult {
    UPDATE_AVAILABLE, UPDATE_NOT_AVAILABLE, CONNECTION_ERROR
}
