/*
 * Keeps crash-reporting settings in two places. The license key and flavor are set as custom keys
 * directly on the shared FirebaseCrashlytics instance. Two boolean flags live in a private
 * SharedPreferences file named by PREF_NAME. Each preference method opens that file anew and
 * writes with commit(), so the value is stored when the call returns. The license-key permission
 * has three states (absent, true or false), told apart by isAllowLicenseKeyInCrashReportSet and
 * isLicenseKeyInCrashReportAllowed.
 */
package pl.com.norveno.android.libs.commons.crashlytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsSettings {
    private static final String PREF_NAME = "CrashlyticsSettings";
    private static final String ALLOW_LICENSE_KEY_IN_CRASH_REPORT = "allowLicenseKeyInCrashReport";
    public static final String LICENSE_KEY = "LicenseKey";
    public static final String FLAVOR = "Flavor";
    public static final String IS_CONSENT_REGISTRATION_PENDING = "isConsentRegistrationPending";

    /**
     * Constant false, so collection follows the caller's flag; if set to true, the OR in
     * setCrashlyticsCollectionEnabled turns collection on whatever is passed.
     */
    private static final boolean isCrashlyticsInDebugModeEnabled = false;

    public static void setLicenseCustomKey(String licenseKey) {
        FirebaseCrashlytics.getInstance().setCustomKey(LICENSE_KEY, licenseKey);
    }

    public static void removeLicenseCustomKey() {
        // Overwrites the key with an empty string instead of deleting it, so the key stays set,
        // only with no value.
        FirebaseCrashlytics.getInstance().setCustomKey(LICENSE_KEY, "");
    }

    public static void setFlavorCustomKey(String flavorName) {
        FirebaseCrashlytics.getInstance().setCustomKey(FLAVOR, flavorName);
    }

    public static void setCrashlyticsCollectionEnabled(boolean enabled) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled || isCrashlyticsInDebugModeEnabled);
    }

    public static boolean isAllowLicenseKeyInCrashReportSet(Context ctx) {
        // Tests presence, not value: false means no answer was ever stored, while a stored false
        // still returns true.
        return getPreferences(ctx).contains(ALLOW_LICENSE_KEY_IN_CRASH_REPORT);
    }

    public static void removeLicenseKeyInCrashReportAllowed(Context ctx) {
        getPreferences(ctx)
                .edit()
                .remove(ALLOW_LICENSE_KEY_IN_CRASH_REPORT)
                .commit();
    }

    public static void allowLicenseKeyInCrashReport(Context ctx, boolean allow) {
        getPreferences(ctx)
                .edit()
                .putBoolean(ALLOW_LICENSE_KEY_IN_CRASH_REPORT, allow)
                .commit();
    }

    public static boolean isLicenseKeyInCrashReportAllowed(Context ctx) {
        // Reads false when nothing is stored, the same as an explicit refusal.
        return getPreferences(ctx).getBoolean(ALLOW_LICENSE_KEY_IN_CRASH_REPORT, false);
    }

    public static boolean isConsentRegistrationPending(Context ctx) {
        return getPreferences(ctx).getBoolean(IS_CONSENT_REGISTRATION_PENDING, false);
    }

    public static void setConsentRegistrationPending(Context ctx, boolean isPending) {
        getPreferences(ctx)
                .edit()
                .putBoolean(IS_CONSENT_REGISTRATION_PENDING, isPending)
                .commit();
    }

    private static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
