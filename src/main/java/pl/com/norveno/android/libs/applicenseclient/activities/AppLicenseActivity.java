/*
 * Runs the license registration screen. On creation it reads the registration status from the
 * AppLicenseRegistrationModule singleton and shows either the first-run EULA and registration
 * buttons or the license key panel. It then restores edit mode, registration mode, the EULA check
 * box and the main button's caption from the saved bundle. Registration and machine-key unlock
 * requests run in RegisterLicenseAsyncTask on the thread pool, and each result comes back to
 * handleLicenseRegisterResult, which refreshes the status panel through updateRegistrationStatus.
 * The whole activity instance is retained across configuration changes, so a running task can be
 * rebound to the new instance, and back navigation is intercepted until the app is registered.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.dialogs.EulaUpdateDialog;
import pl.com.norveno.android.libs.applicenseclient.interfaces.AppLicenseUnlockResult;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationSafeException;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegisterLicenseOutput;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegisterLicenseResult;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import pl.com.norveno.android.libs.applicenseclient.modules.LicenseType;
import pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;

/**
 * Implements OnCheckedChangeListener so that the EULA check box reports to onCheckedChanged, which
 * restyles and enables or disables the registration controls.
 */
public class AppLicenseActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "AppLicenseActivity";

    /**
     * Intent extra holding an ActivityInfo orientation constant; onCreate applies it only on first
     * creation, not when the activity is recreated from a saved state.
     */
    public static final String REQUESTED_ORIENTATION_KEY = "REQUESTED_ORIENTATION_KEY";
    private static final String IN_KEY_EDIT_MODE = "inKeyEditMode";
    private static final String IN_REGISTRATION_MODE = "inRegistrationMode";
    /**
     * Bundle key for the register button's caption. Restoring the caption matters because the
     * button's click listener picks its branch by comparing this text with the register string.
     */
    private static final String SAVE_REGISTRATION_CONTROL_STATE = "save_registration_control_state";
    private static final String EULA_CHECKBOX_MODE = "eulaCheckboxMode";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PICKER_REQUEST_STORAGE_PERMISSION = 12350;
    /**
     * Shared date format using the default locale. It is used only from UI-thread callbacks in
     * this class, because a DateFormat must not be used by several threads at once.
     */
    private static final DateFormat EXPIRATION_DATE_FORMAT = DateFormat.getDateInstance();

    private EditText licenseKey = null;
    private View changeLicenseKey = null;
    private View cancelLicenseKey = null;
    private Button machineKeyUnlock = null;
    /**
     * True while the license key field can be edited; setLicenseEditMode does nothing when asked
     * to set the value it already holds.
     */
    private boolean licenseEditMode = false;
    /**
     * Set once the user leaves the first-run buttons for the key panel. It is saved in the bundle,
     * and onBackPressed uses it to decide whether ConsentActivity must be started.
     */
    private boolean registrationMode = false;
    /**
     * The error, register and exit dialogs each dismiss this one before showing themselves and
     * storing their own, so at most one of them is open. The machine-key unlock confirmation is
     * not tracked here.
     */
    private AlertDialog lastDialog = null;
    private Button registerLicenseButton = null;
    private View registerFullLicenseButton = null;
    private View registerDemoLicenseButton = null;
    private View registerLicenseProgress = null;
    private TextView statusInfo = null;
    private TextView statusInfoHead = null;
    private View statusPanel = null;
    /**
     * Background request currently bound to this activity, or null when none is pending;
     * handleLicenseRegisterResult clears it.
     */
    private RegisterLicenseAsyncTask registerLicenseTask = null;
    private View expirationInfoPanel = null;
    private TextView expirationDateValue = null;
    private TextView showEulaButton = null;
    private CheckBox eulaCheckBox = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleManager.updateResources becomes the base context, so
        // resources loaded afterwards use that context's configuration.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Only a fresh launch applies the requested orientation; after recreation the orientation
        // restored by the system is kept. A missing value falls back to
        // SCREEN_ORIENTATION_UNSPECIFIED.
        if (savedInstanceState == null && extras != null && extras.containsKey(REQUESTED_ORIENTATION_KEY)) {
            setRequestedOrientation(extras.getInt(REQUESTED_ORIENTATION_KEY, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }

        setContentView(R.layout.applicenseclient_applicense);

        changeLicenseKey = findViewById(R.id.applicenseclient_applicense_license_key_change);
        machineKeyUnlock = (Button) findViewById(R.id.applicenseclient_applicense_license_machine_key_unlock);
        // The unlock button does not send a request directly; it first asks for confirmation in
        // machineKeyUnlockConfirmationDialog.
        machineKeyUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                machineKeyUnlockConfirmationDialog();
            }
        });

        registerLicenseButton = (Button) findViewById(R.id.applicenseclient_applicense_register);
        showEulaButton = (TextView) findViewById(R.id.applicenseclient_applicense_show_eula_button);
        showEulaButton.setClickable(true);
        // The EULA text view acts as a link that opens EulaActivity on top of this screen.
        showEulaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EulaActivity.class);
                AppLicenseActivity.this.startActivity(intent);
            }
        });

        registerFullLicenseButton = findViewById(R.id.applicenseclient_applicense_register_license_button);
        registerFullLicenseButton.setOnClickListener(registerLicenseOnClickListener);
        registerDemoLicenseButton = findViewById(R.id.applicenseclient_applicense_register_demo_license_button);
        registerDemoLicenseButton.setOnClickListener(registerDemoLicenseOnClickListener);
        eulaCheckBox = (CheckBox) findViewById(R.id.applicenseclient_applicense_show_eula_check_box);
        // The listener is registered before setChecked is called further down, so restoring a
        // checked state runs onCheckedChanged against views that have already been found.
        eulaCheckBox.setOnCheckedChangeListener(this);

        // Three layouts result from this choice. Registered with the current EULA accepted: the
        // key panel is shown, and the else branch then only swaps the EULA link text. Registered
        // or EULA_NOT_ACCEPTED without the current EULA accepted: the key panel is shown with the
        // check box, a disabled button and the EulaUpdateDialog. Any other status: the first-run
        // layout.
        try {
            if (AppLicenseRegistrationModule.getInstance().getRegistrationStatus()
                    == AppRegistrationStatus.APP_WAS_REGISTERED && wasCurrentEulaAccepted()) {
                showRegistrationButtons(true, false);
            }
            if ((AppLicenseRegistrationModule.getInstance().getRegistrationStatus()
                    == AppRegistrationStatus.APP_WAS_REGISTERED ||
                    AppLicenseRegistrationModule.getInstance().getRegistrationStatus() == AppRegistrationStatus.EULA_NOT_ACCEPTED)
                    && !wasCurrentEulaAccepted()) {
                showRegistrationButtons(true, true);
                showEulaUpdateDialog();
            } else {
                showRegistrationButtons(false, false);
            }
        } catch (AppLicenseRegistrationSafeException e) {
            // The module's exception carries a string resource id to show to the user. The early
            // return keeps the rest of the setup from running on an activity that is already
            // finishing.
            Toast.makeText(this,e.messageResId, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A saved check-box state wins; with no saved state, or no saved key, the box reflects
        // whether the module says the current EULA was accepted.
        boolean isEulaChecked = savedInstanceState != null ?
                savedInstanceState.getBoolean(EULA_CHECKBOX_MODE, wasCurrentEulaAccepted()) : wasCurrentEulaAccepted();
        eulaCheckBox.setChecked(isEulaChecked);



        // The button has two roles, chosen by its caption. With the register caption it records
        // EULA acceptance, commits the edited key and asks for confirmation. With any other
        // caption (the forward text) it closes the screen, but only when the EULA is accepted and
        // the status is registered or EULA_NOT_ACCEPTED.
        registerLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentText = ((Button) v).getText().toString();
                if (currentText.equals(getString(R.string.applicenseclient_applicense_register))) {
                    AppLicenseRegistrationModule.getInstance().setWasEulaAccepted(true);
                    // stopLicenseKeyEdition returns false when the module rejects the new key; the
                    // confirmation dialog is then skipped and the error dialog stays visible.
                    if (stopLicenseKeyEdition(true))
                        showRegisterLicenseDialog();
                } else if (isEulaAccepted() && (AppLicenseRegistrationModule.getInstance().getRegistrationStatus()
                        == AppRegistrationStatus.APP_WAS_REGISTERED ||
                        AppLicenseRegistrationModule.getInstance().getRegistrationStatus()
                                == AppRegistrationStatus.EULA_NOT_ACCEPTED)) {
                    AppLicenseRegistrationModule.getInstance().setWasEulaAccepted(true);
                    // When CrashlyticsSettings reports the license-key consent as not set,
                    // ConsentActivity is opened before this screen finishes, so the user is asked
                    // about it.
                    if (!CrashlyticsSettings.isAllowLicenseKeyInCrashReportSet(AppLicenseActivity.this)){
                        startConsentActivity();
                    }
                    finish();
                }
            }
        });

        setTitle(R.string.applicenseclient_applicense_title);


        statusPanel = findViewById(R.id.applicenseclient_applicense_status_panel);
        statusInfo = (TextView) findViewById(R.id.applicenseclient_applicense_status_info);
        statusInfoHead = (TextView) findViewById(R.id.applicenseclient_applicense_status_info_head);
        expirationInfoPanel = findViewById(R.id.applicenseclient_applicense_expiration_info_panel);
        expirationDateValue = (TextView) findViewById(R.id.applicenseclient_applicense_expiration_date_value);
        licenseKey = (EditText) findViewById(R.id.applicenseclient_applicense_license_key);
        licenseKey.setText(getAppLicenseKey());
        changeLicenseKey.setOnClickListener(licenseKeyButtonOnClickListener);
        cancelLicenseKey = findViewById(R.id.applicenseclient_applicense_license_key_cancel);
        cancelLicenseKey.setOnClickListener(licenseKeyButtonOnClickListener);

        View clickableAppLogo = findViewById(R.id.applicenseclient_applicense_logo_image);
        // Tapping the logo opens the website string resource in whichever app handles ACTION_VIEW
        // for that URI.
        clickableAppLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString(R.string.taxus_website)));
                startActivity(browserIntent);
            }
        });
        registerLicenseProgress = findViewById(R.id.applicenseclient_applicense_register_license_progress);

        // The object retained by onRetainCustomNonConfigurationInstance is the previous instance
        // of this activity, and its pending task is taken over. A cancelled task has its stored
        // result handled now; a running task is rebound so that its result reaches this instance.
        Object lastCustomConfiguration = getLastCustomNonConfigurationInstance();
        if (lastCustomConfiguration instanceof AppLicenseActivity) {
            RegisterLicenseAsyncTask task = ((AppLicenseActivity) lastCustomConfiguration).registerLicenseTask;
            if (task != null) {
                if (task.stopped)
                    handleLicenseRegisterResult(task.result);
                else {
                    task.bindTo(this);
                    registerLicenseTask = task;
                }
            }
        }

        // Runs after any task has been rebound, so the status panel and the key field reflect the
        // module's current state.
        updateRegistrationStatus();

        // Saved state is applied after the status-based layout, so it overrides that layout. The
        // caption is restored last, because showRegistrationButtons may have set the forward
        // caption.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IN_KEY_EDIT_MODE)) {
                setLicenseEditMode(savedInstanceState.getBoolean(IN_KEY_EDIT_MODE, false));
            }
            if (savedInstanceState.containsKey(IN_REGISTRATION_MODE) && savedInstanceState.getBoolean(IN_REGISTRATION_MODE)) {
                registrationMode = true;
                showRegistrationButtons(true, !wasCurrentEulaAccepted());
            }
            if (savedInstanceState.containsKey(SAVE_REGISTRATION_CONTROL_STATE)) {
                registerLicenseButton.setText(savedInstanceState.getString(SAVE_REGISTRATION_CONTROL_STATE));
            }
        }
        // Done at the end so the counter and label reflect the state after restoration and any
        // handled task result.
        showMachineKeyUnlocksCounter();
        updateExpirationLabel();
    }


    /**
     * Chooses the subscription wording when the module's license type string equals SUBSCRIPTION's
     * funnyName; the null check keeps a missing type on the default label.
     */
    private void updateExpirationLabel() {
        if (AppLicenseRegistrationModule.getInstance().getLicenseType() != null &&
                LicenseType.SUBSCRIPTION.funnyName.equals(AppLicenseRegistrationModule.getInstance().getLicenseType())) {
            ((TextView) findViewById(R.id.applicenseclient_applicense_expiration_date_label)).setText(R.string.applicenseclient_applicense_subscription_expiration_date_label);
        } else {
            ((TextView) findViewById(R.id.applicenseclient_applicense_expiration_date_label)).setText(R.string.applicenseclient_applicense_expiration_date_label);
        }
    }

    /**
     * The confirmation dialog is not stored in lastDialog; only its positive button starts the
     * unlock request.
     */
    private void machineKeyUnlockConfirmationDialog()  {
        new AlertDialog.Builder(this)
                .setMessage(R.string.applicenseclient_confirm_message_machine_key_unlock)
                .setPositiveButton(R.string.common_text_unlock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       sendLicenseMachineKeyUnlockRequest();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * On API 23 and later it checks WRITE_EXTERNAL_STORAGE. If the permission is missing, it
     * starts an asynchronous request and returns false at once; the user's answer arrives in
     * onRequestPermissionsResult. Below API 23 it always returns true.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {

                Log.v(TAG, "Permission is revoked");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PICKER_REQUEST_STORAGE_PERMISSION)
        {
            // An interrupted permission request delivers empty result arrays, hence the length
            // check. When the permission is granted, the register button click is replayed so the
            // flow continues.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerLicenseButton.performClick();
            }
        }
    }

    /**
     * Acceptance recorded by the module counts first; only when it is missing does the current
     * check-box state decide.
     */
    private boolean isEulaAccepted() {
        if (!wasCurrentEulaAccepted()) {
            return eulaCheckBox.isChecked();
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The caption is saved as text so that the restored button takes the same branch in its
        // click listener.
        outState.putBoolean(IN_KEY_EDIT_MODE, licenseEditMode);
        outState.putBoolean(IN_REGISTRATION_MODE, registrationMode);
        outState.putBoolean(EULA_CHECKBOX_MODE, eulaCheckBox.isChecked());
        outState.putString(SAVE_REGISTRATION_CONTROL_STATE, registerLicenseButton.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The checks run in order. EULA_NOT_ACCEPTED gets its own exit prompt, and any other
        // unregistered status gets the generic one. A registered app that went through
        // registration without the consent setting opens ConsentActivity and finishes. Only the
        // remaining case uses the default back behaviour.
        if(AppLicenseRegistrationModule.getInstance().getRegistrationStatus() == AppRegistrationStatus.EULA_NOT_ACCEPTED) {
            showEulaExitConfirmationDialog();
        } else if(AppLicenseRegistrationModule.getInstance().getRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED) {
            showUnregisteredExitConfirmationDialog();
        } else if (registrationMode && !CrashlyticsSettings.isAllowLicenseKeyInCrashReportSet(this)){
            startConsentActivity();
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    private String getAppLicenseKey() {
        return AppLicenseRegistrationModule.getInstance().getAppLicenseKey();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void handleLicenseRegisterResult(AppRegisterLicenseOutput result) {
        // The unlock button, the progress indicator and the task reference are reset before the
        // null check, so a cancelled task, which reports null, still clears the busy state.
        machineKeyUnlock.setVisibility(View.GONE);
        registerLicenseProgress.setVisibility(View.GONE);
        registerLicenseTask = null;
        if (result == null) return;
        if (result.result == AppRegisterLicenseResult.SUCCESS) {
            // A SUCCESS result is confirmed by re-reading the module status. Only when it is
            // APP_WAS_REGISTERED does the caption become forward, which turns the register button
            // into the exit action.
            if (AppRegistrationStatus.APP_WAS_REGISTERED == updateRegistrationStatus()) {
                Toast.makeText(AppLicenseActivity.this, getLicenseRegisterResultMessage(result.result), Toast.LENGTH_SHORT).show();
                registerLicenseButton.setText(R.string.applicenseclient_applicense_forward);
                showMachineKeyUnlocksCounter();
                // The license key is attached to crash reports only after the user has allowed it
                // in CrashlyticsSettings.
                if (CrashlyticsSettings.isLicenseKeyInCrashReportAllowed(this)){
                    CrashlyticsSettings.setLicenseCustomKey(AppLicenseRegistrationModule.getInstance().getAppLicenseKey());
                }
            }
        } else if (result.result == AppRegisterLicenseResult.UNKNOWN_ERROR && result.exception instanceof AppLicenseRegistrationSafeException) {
            showErrorDialog(((AppLicenseRegistrationSafeException) result.exception).messageResId);
            updateRegistrationStatus();
        } else if (result.result == AppRegisterLicenseResult.LICENSE_WAS_LINKED_TO_OTHER_MACHINE) {
            showErrorDialog(getLicenseRegisterResultMessage(result.result));
            showMachineKeyUnlockButton();
            updateRegistrationStatus();
            showMachineKeyUnlocksCounter();
        } else if (result.result == AppRegisterLicenseResult.All_UNLOCKS_WERE_USED) {
            showErrorDialog(getLicenseRegisterResultMessage(result.result));
            showMachineKeyUnlockButton();
            showMachineKeyUnlocksCounter();
        } else if (result.result == AppRegisterLicenseResult.WRONG_TYPE_LICENSE) {
            showErrorDialog(getLicenseRegisterResultMessage(result.result));
            showMachineKeyUnlockButton();
            showMachineKeyUnlocksCounter();
        }
        else {
            showErrorDialog(getLicenseRegisterResultMessage(result.result));
            updateRegistrationStatus();
        }
    }

    private void showMachineKeyUnlocksCounter() {
        // A negative count hides the counter. Otherwise the span starts one character past the
        // label, skipping the space, and covers only the digits. Example: a label of length 8 and
        // a count of 3 give the text "label 3" with the span from 9 to 10.
        if (AppLicenseRegistrationModule.getInstance().getMachineKeyUnlockTimes() > -1) {
            Spannable text = new SpannableString(getString(R.string.applicenseclient_applicense_unlock_counter) + " " + AppLicenseRegistrationModule.getInstance().getMachineKeyUnlockTimes());
            text.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)),
                    (getString(R.string.applicenseclient_applicense_unlock_counter)).length() + 1,
                    (getString(R.string.applicenseclient_applicense_unlock_counter)).length() + 1 +
                            String.valueOf(AppLicenseRegistrationModule.getInstance().getMachineKeyUnlockTimes()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.applicenseclient_applicense_license_unlocks_counter_view)).setText(text);
            findViewById(R.id.applicenseclient_applicense_license_unlocks_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.applicenseclient_applicense_license_unlocks_view).setVisibility(View.GONE);
        }
    }

    private void showMachineKeyUnlockButton() {
        machineKeyUnlock.setVisibility(View.VISIBLE);
    }

    /**
     * Maps each request result to a message resource; UNKNOWN_LICENSE_KEY and LICENSE_WAS_UPGRADED
     * share one message, and a value not listed leaves 0.
     */
    private int getLicenseRegisterResultMessage(AppRegisterLicenseResult result) {
        int res = 0;
        switch (result) {
            case LICENSE_WAS_CANCELLED:
                res = R.string.applicenseclient_appregisterlicenseresult_license_was_cancelled;
                break;
            case LICENSE_WAS_LINKED_TO_OTHER_MACHINE:
                res = R.string.applicenseclient_appregisterlicenseresult_license_was_linked_to_other_machine;
                break;
            case LICENSE_WAS_EXPIRED:
                res = R.string.applicenseclient_appregisterlicenseresult_license_was_expired;
                break;
            case SERVICE_CONNECTION_ERROR:
                res = R.string.applicenseclient_appregisterlicenseresult_service_connection_error;
                break;
            case SUCCESS:
                res = R.string.applicenseclient_appregisterlicenseresult_success;
                break;
            case UNKNOWN_APP_CODE_VERSION:
                res = R.string.applicenseclient_appregisterlicenseresult_unknown_app_code_version;
                break;
            case UNKNOWN_ERROR:
                res = R.string.applicenseclient_appregisterlicenseresult_unknown_error;
                break;
            case UNKNOWN_LICENSE_KEY:
            case LICENSE_WAS_UPGRADED:
                res = R.string.applicenseclient_appregisterlicenseresult_unknown_license_key;
                break;
            case UNLOCKING_KEY_DOES_NOT_MATCH:
                res = R.string.applicenseclient_appregisterlicenseresult_unlocking_key_does_not_match;
                break;
            case WRONG_DATETIME:
                res = R.string.applicenseclient_appregisterlicenseresult_wrong_datetime;
                break;
            case SSL_CONNECTION_CANNOT_BE_ESTABLISHED:
                res = R.string.applicenseclient_appregisterlicenseresult_ssl_connection_cannot_be_established;
                break;
            case All_UNLOCKS_WERE_USED:
                res = R.string.applicenseclient_appregisterlicenseresult_all_unlocks_were_used;
                break;
            case WRONG_TYPE_LICENSE:
                res = R.string.applicenseclient_appregisterlicenseresult_wrong_type_license;
                break;
        }
        return res;
    }

    private void sendLicenseRegisterRequest() {
        // A previous task is unbound rather than cancelled. It keeps running, but its result no
        // longer reaches this activity.
        if (registerLicenseTask != null) {
            registerLicenseTask.bindTo(null);
            registerLicenseTask = null;
        }

        registerLicenseTask = new RegisterLicenseAsyncTask();
        registerLicenseTask.bindTo(this);
        registerLicenseProgress.setVisibility(View.VISIBLE);
        // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks instead of queuing
        // on the default serial executor.
        registerLicenseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void sendLicenseMachineKeyUnlockRequest() {
        if (registerLicenseTask != null) {
            registerLicenseTask.bindTo(null);
            registerLicenseTask = null;
        }

        // The true flag makes the task try a machine-key unlock before registering; the rest
        // matches sendLicenseRegisterRequest.
        registerLicenseTask = new RegisterLicenseAsyncTask(true);
        registerLicenseTask.bindTo(this);
        registerLicenseProgress.setVisibility(View.VISIBLE);
        registerLicenseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * The change and cancel controls are shown one at a time. Entering edit mode selects the whole
     * key and focuses the field so it can be replaced by typing.
     */
    private void setLicenseEditMode(boolean value) {
        if (licenseEditMode == value)
            return;
        licenseEditMode = value;
        licenseKey.setEnabled(licenseEditMode);
        changeLicenseKey.setVisibility(licenseEditMode ? View.GONE : View.VISIBLE);
        cancelLicenseKey.setVisibility(licenseEditMode ? View.VISIBLE : View.GONE);
        if (licenseEditMode) {
            licenseKey.selectAll();
            licenseKey.requestFocus();
        }
    }

    /**
     * wasRegistered true swaps the first-run buttons and logo for the key, status and register
     * views; false only sets the accept wording on the EULA link. wasUpdated true shows the check
     * box and disables the register and change controls with the forward caption, so the button
     * can only close the screen once onCheckedChanged enables it.
     */
    private void showRegistrationButtons(boolean wasRegistered, boolean wasUpdated) {
        if (wasRegistered) {
            eulaCheckBox.setVisibility(View.GONE);
            // The EULA string is a format filled with the app name using Locale.ENGLISH
            // formatting, then parsed as HTML for the link styling.
            showEulaButton.setText(Html.fromHtml(String.format(Locale.ENGLISH, getString(R.string.applicenseclient_eula_button), getString(R.string.app_name))));
            findViewById(R.id.applicenseclient_applicense_buttons).setVisibility(View.GONE);
            findViewById(R.id.applicenseclient_applicense_key).setVisibility(View.VISIBLE);
            findViewById(R.id.applicenseclient_applicense_status_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.applicenseclient_applicense_register).setVisibility(View.VISIBLE);
            findViewById(R.id.applicenseclient_applicense_logo_image).setVisibility(View.GONE);
        } else {
            showEulaButton.setText(Html.fromHtml(String.format(Locale.ENGLISH, getString(R.string.applicenseclient_eula_accept_button), getString(R.string.app_name))));
        }

        if(wasUpdated) {
            eulaCheckBox.setVisibility(View.VISIBLE);
            registerLicenseButton.setEnabled(false);
            changeLicenseKey.setEnabled(false);
            registerLicenseButton.setBackgroundResource(R.drawable.applicense_registration_button_disabled);
            registerLicenseButton.setText(R.string.applicenseclient_applicense_forward);
        }
    }

    /**
     * Takes a string resource id. Any tracked dialog is replaced, and tapping outside dismisses
     * this one.
     */
    private void showErrorDialog(int message) {
        if (lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
        }
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(message)
                .setNeutralButton(R.string.common_text_close, null).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        lastDialog = dialog;
    }

    /**
     * The confirmation text is a format string filled with the app name.
     */
    private void showRegisterLicenseDialog() {
        if (lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
        }
        final String sharedMessage = String.format(getString(R.string.applicenseclient_confirm_message_license_registration_request_format), getString(R.string.app_name));

        final AlertDialog dialog = (new AlertDialog.Builder(this))
                .setTitle(R.string.applicenseclient_confirm_message_license_registration_title)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(sharedMessage)
                .setPositiveButton(R.string.common_text_i_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request starts before the layout switch. The switch then shows the
                        // key panel, with the check box and disabled button only if the current
                        // EULA is still not accepted.
                        sendLicenseRegisterRequest();
                            registrationMode = true;
                            showRegistrationButtons(true, !wasCurrentEulaAccepted());
                    }
                }).setNegativeButton(R.string.common_text_i_dont_agree, null).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        lastDialog = dialog;
    }

    /**
     * Confirms leaving while unregistered. OK only sends the task to the background, and Cancel
     * keeps the user on this screen.
     */
    private void showUnregisteredExitConfirmationDialog() {
        if (lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
        }
        final AlertDialog dialog = (new AlertDialog.Builder(this))
                .setTitle(R.string.applicenseclient_confirm_message_unregistrated_exit_title)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(R.string.applicenseclient_confirm_message_unregistrated_exit_request)
                .setPositiveButton(R.string.common_text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndKillProcess();
                    }
                }).setNegativeButton(R.string.common_text_cancel, null).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        lastDialog = dialog;
    }

    /**
     * Removing any fragment with the same tag in the same transaction keeps the screen to a single
     * EulaUpdateDialog when onCreate runs again after recreation.
     */
    private void showEulaUpdateDialog() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(EulaUpdateDialog.TAG);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }
        ft.add(new EulaUpdateDialog(), EulaUpdateDialog.TAG);
        ft.commit();
    }

    /**
     * Same flow as the unregistered exit prompt, with the EULA-specific message.
     */
    private void showEulaExitConfirmationDialog() {
        if (lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
        }
        final AlertDialog dialog = (new AlertDialog.Builder(this))
                .setTitle(R.string.applicenseclient_confirm_message_unregistrated_exit_title)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(R.string.applicenseclient_confirm_message_eula_exit_request)
                .setPositiveButton(R.string.common_text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndKillProcess();
                    }
                }).setNegativeButton(R.string.common_text_cancel, null).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        lastDialog = dialog;
    }

    private void startLicenseKeyEdition() {
        setLicenseEditMode(true);
    }

    /**
     * When save is false, or StringUtils.equals reports the keys equal, the field is reset to the
     * stored key. Otherwise the caption changes to register before the module validates the new
     * key, and a rejected key returns false with edit mode still on.
     */
    private boolean stopLicenseKeyEdition(boolean save) {
        final String oldKey = AppLicenseRegistrationModule.getInstance().getAppLicenseKey();
        final String newKey = licenseKey.getText().toString();
        if (!(save && !StringUtils.equals(oldKey, newKey, true))) {
            licenseKey.setText(oldKey);
        } else {
            registerLicenseButton.setText(R.string.applicenseclient_applicense_register);
            if (!AppLicenseRegistrationModule.getInstance().setAppLicenseKey(newKey)) {
                showErrorDialog(R.string.applicenseclient_error_message_license_key_is_not_valid);
                return false;
            }
            updateRegistrationStatus();
        }
        setLicenseEditMode(false);
        return true;
    }

    /**
     * Reads the status once and colours the panel from it. The expiration panel is hidden when
     * there is no date, or when the date's year equals the full-version year limit resource, which
     * must parse as an integer.
     */
    private AppRegistrationStatus updateRegistrationStatus() {
        final AppLicenseRegistrationModule module = AppLicenseRegistrationModule.getInstance();
        final AppRegistrationStatus status = module.getRegistrationStatus();
        statusPanel.setBackgroundColor(getRegistrationStatusBackColor(status));
        statusInfo.setTextColor(getRegistrationStatusTextColor(status));
        statusInfo.setText(getRegistrationStatusString(status));
        statusInfoHead.setTextColor(getRegistrationStatusTextColor(status));
        updateExpirationLabel();
        int year = 0;

        if (module.getAppLicenseExpirationDate() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(module.getAppLicenseExpirationDate());
            year = cal.get(Calendar.YEAR);
        }
        else {
            expirationInfoPanel.setVisibility(View.GONE);
        }
        if (module.getAppLicenseExpirationDate() != null && year != Integer.valueOf(getString(R.string.applicenseclient_year_limit_of_full_version)))
        {
            long diff = module.getAppLicenseExpirationDate().getTime() - (new Date()).getTime();
            // Remaining days are truncated whole days, and past dates show 0. Example: a date 36
            // hours ahead gives 129,600,000 ms divided by 86,400,000, which is 1, shown with the
            // one_day string.
            int days = diff > 0 ? (int) (diff / (24 * 60 * 60 * 1000)) : 0;
            expirationDateValue.setText(EXPIRATION_DATE_FORMAT.format(module.getAppLicenseExpirationDate()) + " (" +
                formatExpirationDays(days) + ")");
            expirationDateValue.setSelected(true);
            expirationInfoPanel.setVisibility(View.VISIBLE);
        }
        else {
            expirationInfoPanel.setVisibility(View.GONE);
        }
        // Fills an empty key field from the module, for example after a successful registration;
        // text already typed is left alone.
        if (licenseKey.getText().length() == 0 && !StringUtils.isNullOrEmpty(module.getAppLicenseKey()))
            licenseKey.setText(module.getAppLicenseKey());
        return status;
    }

    /**
     * Black text goes on the registered background; every other status uses white.
     */
    private int getRegistrationStatusTextColor(AppRegistrationStatus status) {
        int result;
        switch (status) {
            case APP_WAS_REGISTERED:
                result = Color.BLACK;
                break;
            default:
                result = Color.WHITE;
                break;
        }
        return result;
    }

    /**
     * Starts from black, so a status without a case here, such as UNKNOWN, keeps a black
     * background.
     */
    private int getRegistrationStatusBackColor(AppRegistrationStatus status) {
        int result = Color.BLACK;
        Resources resources = this.getResources();
        switch (status) {
            case APP_WAS_REGISTERED:
                result = resources.getColor(R.color.applicenseclient_registrationstatus_app_was_registered_bg);
                break;
            case LICENSE_WAS_UPGRADED:
                result = resources.getColor(R.color.applicenseclient_registrationstatus_app_was_not_registered_bg);
                break;
            case APP_WAS_NOT_REGISTERED:
                result = resources.getColor(R.color.applicenseclient_registrationstatus_app_was_not_registered_bg);
                break;
            case UNLOCKING_KEY_IS_NOT_VALID:
                result = resources.getColor(R.color.applicenseclient_registrationstatus_unlocking_key_is_not_valid_bg);
                break;
            case WRONG_DATETIME:
                result = resources.getColor(R.color.applicenseclient_registrationstatus_app_wrong_time_gb);
                break;
            case NO_LICENSE_KEY:
                result = resources.getColor(R.color.applicenseclient_registrationstatus_no_license_key_bg);
                break;
            case APP_LICENSE_WAS_EXPIRED:
                result = resources.getColor(R.color.applicenseclient_registrationstatus_app_license_was_expired_bg);
                break;
            case DEVICE_TIME_WAS_SET_BACK:
                result = resources.getColor(R.color.applicenseclient_registrationstatus_app_license_was_expired_bg);
                break;
            case EULA_NOT_ACCEPTED:
                result = resources.getColor(R.color.applicenseclient_registrationstatus_app_was_not_registered_bg);
                break;
        }
        return result;
    }

    /**
     * A status without a case here leaves 0 as the resource id.
     */
    private int getRegistrationStatusString(AppRegistrationStatus status) {
        int result = 0;
        switch (status) {
            case APP_WAS_REGISTERED:
                result = R.string.applicenseclient_registrationstatus_app_was_registered;
                break;
            case LICENSE_WAS_UPGRADED:
            case APP_WAS_NOT_REGISTERED:
                result = R.string.applicenseclient_registrationstatus_app_was_not_registered;
                break;
            case UNKNOWN:
                result = R.string.applicenseclient_registrationstatus_unknown;
                break;
            case UNLOCKING_KEY_IS_NOT_VALID:
                result = R.string.applicenseclient_registrationstatus_unlocking_key_is_not_valid;
                break;
            case NO_LICENSE_KEY:
                result = R.string.applicenseclient_registrationstatus_no_license_key;
                break;
            case APP_LICENSE_WAS_EXPIRED:
                result = R.string.applicenseclient_registrationstatus_app_license_was_expired;
                break;
            case DEVICE_TIME_WAS_SET_BACK:
                result = R.string.applicenseclient_registrationstatus_device_time_was_set_back;
                break;
            case WRONG_DATETIME:
                result = R.string.applicenseclient_registrationstatus_wrong_datetime;
                break;
            case EULA_NOT_ACCEPTED:
                result = R.string.applicenseclient_eula_agreement_upgraded_info;
                break;

        }
        return result;
    }

    private boolean wasCurrentEulaAccepted() {
        return AppLicenseRegistrationModule.getInstance().wasCurrentEulaAccepted();
    }


    private void startConsentActivity() {
        Intent intent = new Intent(this, ConsentActivity.class);
        startActivity(intent);
    }

    /**
     * Moves the whole task to the background. The activity is not finished and the process keeps
     * running.
     */
    private void finishAndKillProcess() {
        this.moveTaskToBack(true);
    }

    /**
     * Only exactly 1 takes the singular string; 0 and larger counts use many_days.
     */
    private String formatExpirationDays(int val) {
        return val + " " + getString(val == 1 ? R.string.one_day : R.string.many_days);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Restyles the two first-run buttons to look enabled or disabled. Their listeners still
        // check the box themselves, so styling alone does not block them.
        if (((CheckBox) buttonView).isChecked()) {
            registerFullLicenseButton.setBackgroundResource(R.drawable.applicense_registration_button_enabled);
            ((Button) registerFullLicenseButton).setTextColor(getResources().getColor(R.color.accentColor));
            registerDemoLicenseButton.setBackgroundResource(R.drawable.applicense_registration_button_enabled);
            ((Button) registerDemoLicenseButton).setTextColor(getResources().getColor(R.color.accentColor));
        } else {
            registerFullLicenseButton.setBackgroundResource(R.drawable.applicense_registration_button_disabled);
            ((Button) registerFullLicenseButton).setTextColor(getResources().getColor(R.color.applicenseclient_registrationstatus_status_text));
            registerDemoLicenseButton.setBackgroundResource(R.drawable.applicense_registration_button_disabled);
            ((Button) registerDemoLicenseButton).setTextColor(getResources().getColor(R.color.applicenseclient_registrationstatus_status_text));

        }

        // The register button and key-change control are enabled unless a fresh status read
        // returns registered or EULA_NOT_ACCEPTED while the EULA is still unaccepted. In those two
        // states the user must tick the box first.
        if(!(AppRegistrationStatus.APP_WAS_REGISTERED.equals(AppLicenseRegistrationModule.getInstance().refreshAppRegistrationStatus())
                || AppRegistrationStatus.EULA_NOT_ACCEPTED.equals(AppLicenseRegistrationModule.getInstance().refreshAppRegistrationStatus())) || isEulaAccepted()) {
            registerLicenseButton.setEnabled(true);
            registerLicenseButton.setBackgroundResource(R.drawable.applicense_registration_button_enabled);
            changeLicenseKey.setEnabled(true);
        } else {
            registerLicenseButton.setEnabled(false);
            registerLicenseButton.setBackgroundResource(R.drawable.applicense_registration_button_disabled);
            changeLicenseKey.setEnabled(false);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return this;
    }

    /**
     * One listener serves both the change and cancel views and dispatches by view id. Cancel
     * discards edits by calling stopLicenseKeyEdition without saving.
     */
    private final OnClickListener licenseKeyButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.applicenseclient_applicense_license_key_change) {
                startLicenseKeyEdition();
            } else if (v.getId() == R.id.applicenseclient_applicense_license_key_cancel) {
                stopLicenseKeyEdition(false);
            }
        }
    };

    private final OnClickListener registerLicenseOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The full-license path sends no request. It records acceptance, switches to the key
            // panel so a key can be entered, and turns on Crashlytics collection.
            if (eulaCheckBox.isChecked()) {
                AppLicenseRegistrationModule.getInstance().setWasEulaAccepted(true);
                registrationMode = true;
                showRegistrationButtons(true, !wasCurrentEulaAccepted());
                CrashlyticsSettings.setCrashlyticsCollectionEnabled(true);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.applicenseclient_eula_accept), Toast.LENGTH_LONG)
                        .show();
            }
        }
    };

    private final OnClickListener registerDemoLicenseOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The demo path goes straight to the registration confirmation, which registers
            // whatever key the module currently stores.
            if (eulaCheckBox.isChecked()) {
                AppLicenseRegistrationModule.getInstance().setWasEulaAccepted(true);
                showRegisterLicenseDialog();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.applicenseclient_eula_accept), Toast.LENGTH_LONG)
                        .show();
            }
        }
    };

    /**
     * Declared static so the task holds no hidden reference to an activity. Its only link is set
     * through bindTo, and that link can be cleared or moved to a newer instance.
     */
    private static class RegisterLicenseAsyncTask extends AsyncTask<Void, Void, AppRegisterLicenseOutput> {
        private AppLicenseActivity appLicenseActivity = null;
        private AppRegisterLicenseOutput result = null;
        private boolean stopped = false;
        /**
         * When true, doInBackground first asks the module to unlock the machine key and registers
         * only when the unlock succeeds.
         */
        private boolean tryUnlockingItFirst = false;

        public RegisterLicenseAsyncTask() {
            super();
        }

        public RegisterLicenseAsyncTask(boolean tryUnlockingItFirst) {
            super();
            this.tryUnlockingItFirst = tryUnlockingItFirst;
        }

        public void bindTo(AppLicenseActivity appLicenseActivity) {
            this.appLicenseActivity = appLicenseActivity;
        }

        @Override
        protected AppRegisterLicenseOutput doInBackground(Void... params) {
            if (tryUnlockingItFirst) {
                AppLicenseUnlockResult result = AppLicenseRegistrationModule.getInstance().unlockMachineKey();
                if (AppLicenseUnlockResult.SUCCESS.equals(result)) {
                    return AppLicenseRegistrationModule.getInstance().registerLicense(false);
                }
                else if (AppLicenseUnlockResult.All_UNLOCKS_WERE_USED.equals(result)) {
                    return new AppRegisterLicenseOutput(AppRegisterLicenseResult.All_UNLOCKS_WERE_USED);
                }
                else if (AppLicenseUnlockResult.WRONG_TYPE_LICENSE.equals(result)) {
                    return new AppRegisterLicenseOutput(AppRegisterLicenseResult.WRONG_TYPE_LICENSE);
                }
                else {
                    return new AppRegisterLicenseOutput(AppRegisterLicenseResult.UNKNOWN_ERROR);
                }
            }
            else {
                return AppLicenseRegistrationModule.getInstance().registerLicense(false);
            }
        }

        @Override
        protected void onCancelled() {
            stopped = true;
            setResult(null);
        }

        @Override
        protected void onPostExecute(AppRegisterLicenseOutput result) {
            setResult(result);
        }

        /**
         * The result is stored even when no activity is bound, so it stays on the task after
         * delivery.
         */
        private void setResult(AppRegisterLicenseOutput result) {
            this.result = result;
            if (appLicenseActivity != null)
                appLicenseActivity.handleLicenseRegisterResult(result);
        }
    }

}
