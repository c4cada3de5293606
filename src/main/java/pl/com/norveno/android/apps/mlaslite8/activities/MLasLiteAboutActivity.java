/*
 * About screen with license and crash-report consent controls: tapping the registration status
 * opens the license screen, and a switch sets whether the license key may go into crash reports.
 * The view model's LiveData decides whether the switch is enabled, while its checked state is
 * reloaded from CrashlyticsSettings on every resume. The change listener is attached only after
 * that reload and removed in onPause, so restoring the stored value does not reach
 * changeLicenseKeyConsent.
 */
package pl.com.norveno.android.apps.mlaslite8.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import androidx.lifecycle.ViewModelProvider;

import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.apps.mlaslite8.activities.commands.StartAppLicenseActivityCommand;
import pl.com.norveno.android.apps.mlaslite8.viewmodels.AppAboutViewModel;
import pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings;
import pl.com.norveno.android.libs.mlas.activities.AppAboutActivity;

public class MLasLiteAboutActivity extends AppAboutActivity
{
  private View showLicenseInfo = null;
  private Switch allowLicenseKeyInCrashReportSwitch;


  @SuppressWarnings("ConstantConditions")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    showLicenseInfo = findViewById(R.id.app_about_app_license_registration_status);
    showLicenseInfo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showAppLicenseActivity();
      }
    });
    allowLicenseKeyInCrashReportSwitch = findViewById(R.id.allow_license_key_in_crash_report_switch);
    // The view model is created here and used again by the listener attached in onResume.
    appAboutViewModel = new ViewModelProvider(this).get(AppAboutViewModel.class);
    appAboutViewModel.isLicenseKeyConsentSwitchEnabled().observe(this, enabled -> {
      // A null LiveData value leaves the switch's enabled state as it is.
      if(enabled == null){
        return;
      }
      allowLicenseKeyInCrashReportSwitch.setEnabled(enabled);
    });
  }

  private AppAboutViewModel appAboutViewModel;

  private void showAppLicenseActivity()
  {
    StartAppLicenseActivityCommand startAppLicenseActivityCommand = new StartAppLicenseActivityCommand(this);
    startAppLicenseActivityCommand.executeCommand();
  }


  @Override
  protected void onResume()
  {
    super.onResume();
    allowLicenseKeyInCrashReportSwitch.setChecked(CrashlyticsSettings.isLicenseKeyInCrashReportAllowed(this));
    allowLicenseKeyInCrashReportSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      // User toggles go to the view model together with this activity as the context.
      appAboutViewModel.changeLicenseKeyConsent(MLasLiteAboutActivity.this, isChecked);
    });
  }


  @Override
  protected void onPause()
  {
    allowLicenseKeyInCrashReportSwitch.setOnCheckedChangeListener(null);
    super.onPause();
  }
}
