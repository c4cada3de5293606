/*
 * Creates a named secondary FirebaseApp for recommendations, using options a subclass supplies,
 * and skips creation when an app of that name already exists.
 */
package pl.com.norveno.android.libs.mlasextension.fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.List;

public abstract class RecommendationsFcmInitiator {

    public static final String ZALECENIA_FIREBASE = "ZaleceniaFirebase";

    public final void initFcmForRecommendations(Context context) {
        // FirebaseApp.initializeApp throws IllegalStateException for a name already in use, so the
        // lookup must run first; prepareFirebaseOptions is called only when an app is created.
        if (!isFirebaseForRecommendationsInitialised(context)) {
            FirebaseApp.initializeApp(context, prepareFirebaseOptions(), ZALECENIA_FIREBASE);
        }
    }

    private boolean isFirebaseForRecommendationsInitialised(Context context) {
        List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
        for (FirebaseApp fApp : firebaseApps) {
            if (ZALECENIA_FIREBASE.equals(fApp.getName())) {
                return true;
            }
        }
        return false;
    }

    protected abstract FirebaseOptions prepareFirebaseOptions();
}
