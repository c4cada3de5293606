/*
 * Holds the enabled state of the license-key consent switch and carries out a consent change. The
 * switch is disabled while ConsentHelper registers the choice, and its callback re-enables it,
 * storing the license key in CrashlyticsSettings only when the request completed and consent was
 * granted.
 */
package pl.com.norveno.android.apps.mlaslite8.viewmodels;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import pl.com.norveno.android.libs.applicenseclient.ConsentHelper;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings;

public class AppAboutViewModel extends ViewModel {

    private final MutableLiveData<Boolean> isLicenseKeyConsentSwitchEnabled = new MutableLiveData<>();

    public LiveData<Boolean> isLicenseKeyConsentSwitchEnabled() {
        return isLicenseKeyConsentSwitchEnabled;
    }

    public void changeLicenseKeyConsent(Context context, boolean isConsentChecked) {
        // setValue runs synchronously, so this method must be called on the main thread.
        isLicenseKeyConsentSwitchEnabled.setValue(false);

        if (!isConsentChecked) {
            // On withdrawal the key is removed at once, before the request finishes and whatever
            // its result.
            CrashlyticsSettings.removeLicenseCustomKey();
        }
        ConsentHelper.registerConsent(
                context.getApplicationContext(),
                isConsentChecked,
                (isRequestCompleted, isConsentGranted) -> {
                    if (isRequestCompleted && isConsentGranted) {
                        String licenseKey = AppLicenseRegistrationModule.getInstance()
                                .getAppLicenseKey();
                        CrashlyticsSettings.setLicenseCustomKey(licenseKey);
                    }
                    // postValue may be called from any thread; the switch is re-enabled whether or
                    // not the request succeeded.
                    isLicenseKeyConsentSwitchEnabled.postValue(true);
                }
        );
    }
}
