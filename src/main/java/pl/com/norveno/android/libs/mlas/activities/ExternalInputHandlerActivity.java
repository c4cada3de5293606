/*
 * A pass-through activity with no screen of its own. It hands the incoming intent to
 * SharedGotoPointHandler, then starts the app's launch activity and finishes. When the handler
 * reports failure, the launch intent carries a startMessage extra with an error text.
 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and closes the activities above it,
 * and overridePendingTransition(0, 0) turns off the switch animation.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.maptools.SharedGotoPointHandler;

public class ExternalInputHandlerActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped so that the error string is taken in the locale chosen by
        // LocaleManager.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean sharedDataHandled = SharedGotoPointHandler.handleSharedData(this, getIntent());

        Context context = getApplication();
        String packageName = context.getPackageName();
        Intent launcher = getPackageManager().getLaunchIntentForPackage(packageName);
        if (!sharedDataHandled) {
            launcher.putExtra("startMessage", getString(R.string.error_adding_shared_point));
        }
        launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launcher);
        overridePendingTransition(0, 0);

        finish();
    }
}
