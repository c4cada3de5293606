/*
 * Sends the user's crash-report consent choice to a license registration module on a background
 * thread and reports the outcome through a callback. Local crash settings are updated before the
 * request, and a pending flag stays set when registration fails.
 */
package pl.com.norveno.android.libs.applicenseclient;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;

import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings;

public class ConsentHelper {

    public static final String TAG = "ConsentHelper";

    public static void registerConsent(Context ctx, boolean consent, ResultCallback callback) {
        // The application context is captured so the background task holds no reference to a
        // shorter-lived context.
        Context appCtx = ctx.getApplicationContext();
        Executors.newSingleThreadExecutor().execute(() -> {
            AppLicenseRegistrationModule module = AppLicenseRegistrationModule.getInstance();
            // Pending is set before the request and cleared only on success, so a failed attempt
            // stays marked for a later retry.
            CrashlyticsSettings.setConsentRegistrationPending(appCtx, true);
            CrashlyticsSettings.allowLicenseKeyInCrashReport(appCtx, consent);

            if (module.registerConsentValue(consent)) {
                CrashlyticsSettings.setConsentRegistrationPending(appCtx, false);
                // The callback runs on the executor thread, not on the caller's thread.
                callback.onResult(true, consent);
                return;
            }
            Log.e(TAG, "Consent status could not be registered on the server. " +
                    "The request will be retried on the next session.");
            callback.onResult(false, consent);
        });
    }

    /**
     * Receives whether registration succeeded and the consent value that was sent.
     */
    public interface ResultCallback {
        void onResult(boolean success, boolean consent);
    }
}
