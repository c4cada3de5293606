/*
 * Sets the Firebase user property "application_type" to an edition label. MLasLiteApplication
 * calls this with MLAS_LITE during early startup, so every later analytics event is attributed to
 * that edition.
 */
package pl.com.norveno.android.analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsUserProperties {

    public static final String MLAS_LITE = "mLas Lite";
    public static final String MLAS_PRO = "mLas Pro";

    public static void setApplicationType(Context context, String applicationType) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty(UserProperty.APPLICATION_TYPE, applicationType);
    }

    private static class UserProperty {
        public static final String APPLICATION_TYPE = "application_type";
    }
}
