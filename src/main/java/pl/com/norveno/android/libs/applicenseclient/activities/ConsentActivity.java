/*
 * Hosts the consent screens for adding the license key to crash reports. onCreate shows the
 * request screen, and the fragment's buttons call back into showConsentFragment and
 * registerConsentStatus. The activity closes once a choice is registered; back presses are
 * ignored, so the only way out is through those buttons.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.libs.applicenseclient.ConsentHelper;
import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.fragments.ConsentFragment;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings;

public class ConsentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);
        showConsentFragment(ConsentFragment.REQUEST);
    }

    /**
     * Left empty so the back button cannot close the screen before a choice is made.
     */
    @Override
    public void onBackPressed() {
    }

    public void showConsentFragment(@NonNull String messageType) {
        final ConsentFragment fragment = ConsentFragment.getInstance(messageType);
        getSupportFragmentManager().beginTransaction().replace(
                R.id.fragment_container, fragment, ConsentFragment.TAG
        ).commit();
    }

    /**
     * On consent, the Crashlytics custom key is set only after the callback reports success. On
     * decline, the key is removed first, whatever registerConsent later reports. finish does not
     * wait for either callback.
     */
    public void registerConsentStatus(boolean status) {
        if (status) {
            ConsentHelper.registerConsent(this, true, (success, error) -> {
                if (success) {
                    CrashlyticsSettings.setLicenseCustomKey(AppLicenseRegistrationModule.getInstance().getAppLicenseKey());
                }
            });
        } else {
            CrashlyticsSettings.removeLicenseCustomKey();
            ConsentHelper.registerConsent(this, false, (success, error) -> {
            });
        }
        finish();
    }

}
