/*
 * Persists the outcome of the last sync in a private SharedPreferences file and reads it back.
 * putResult writes the result, an end timestamp and a message in one edit, and commit writes them
 * synchronously. Each getter returns null when nothing has been stored.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.content.SharedPreferences;

public class WebgisSatMonitorSyncResultPersister {

    private static final String NAME = "WebgisSatMonitorSyncResultPersister";

    private static final String RESULT_END_TIME = "result_end_time";

    public static final String SYNC_RESULT = "sync_result";
    public static final String SYNC_ADDITIONAL_MESSAGE = "sync_additional_message";

    /**
     * A null additionalMessage removes that key, so the getter then returns null and never an
     * older message.
     */
    public static void putResult(final Context context, final String syncResult, final String additionalMessage) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        sharedPreferences.edit()
                .putString(SYNC_RESULT, syncResult)
                .putLong(RESULT_END_TIME, System.currentTimeMillis())
                .putString(SYNC_ADDITIONAL_MESSAGE, additionalMessage)
                .commit();
    }


    public static String getResultSyncResult(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SYNC_RESULT, null);
    }

    public static String getResultSyncAdditionalMessage(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SYNC_ADDITIONAL_MESSAGE, null);
    }
}
