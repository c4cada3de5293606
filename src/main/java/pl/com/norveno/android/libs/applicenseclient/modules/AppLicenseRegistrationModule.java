/*
 * Manages the app's license on an Android device through one process-wide instance. That instance
 * keeps the license key, the server-issued unlocking key, the expiration date, timestamps and EULA
 * acceptance in an encrypted preference store, and derives a registration status from them.
 * registerInstance must run once before getInstance returns anything but null; the status is
 * evaluated lazily, cached, and recomputed by the setters and server-response handlers. The
 * network methods post a JSON request built from app code, version, license key and a SHA-256
 * machine key, then store the returned fields. An unlocking key is accepted only when its RSA
 * decryption with the embedded public key equals a locally computed salted hash of the license key
 * plus machine key.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.SecurePreferences;
import pl.com.norveno.android.libs.applicenseclient.interfaces.AppLicenseRegisterResult;
import pl.com.norveno.android.libs.applicenseclient.interfaces.AppLicenseUnlockResult;
import pl.com.norveno.android.libs.applicenseclient.validators.LicenseKeyFormat;
import pl.com.norveno.android.libs.applicenseclient.validators.MLasV1LicenseKeyFormat;
import pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.net.JSONHttpConnectionFactory;
import pl.com.norveno.android.libs.commons.net.JSONHttpConnectionHelper;
import pl.com.norveno.android.libs.security.generators.AndroidIdKeyGenerator;
import pl.com.norveno.android.libs.security.generators.ComplexDeviceKeyGenerator;
import pl.com.norveno.android.libs.security.generators.MessageDigestHashCalculator;
import pl.com.norveno.android.libs.security.generators.SaltGenerator;
import pl.com.norveno.android.libs.security.generators.SimpleSaltGenerator;
import pl.com.norveno.android.libs.security.utils.ByteArrays;
import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;
import pl.com.norveno.android.libs.security.utils.StringByteConverter;

/**
 * Created only through registerInstance, since the constructor is private, so every caller of
 * getInstance shares the same preference store and cached status.
 */
public class AppLicenseRegistrationModule
{

    private static final String TAG = "AppLicenseRegistrationModule";

    private static final boolean DEBUG = false;

    /**
     * The two slots take the app code and app version, so each version gets its own preference
     * file; code APP with version 3 gives SHARED_PREFERENCES-APP-3.
     */
    private static final String SHARED_PREFERENCES_NAME_FORMAT = "SHARED_PREFERENCES-%s-%s";

    /*
     * Const to determine time period between checking online in background (1 week)
     */
    private final static long period = 7l * 24l * 60l * 60l * 1000l;

    /**
     * Parses stored expiration dates; the fixed English locale keeps parsing independent of the
     * device locale.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * Stays null until registerInstance runs, and is never replaced after that because a second
     * registration throws.
     */
    private static AppLicenseRegistrationModule instance = null;

    private final Context appContext;

    /**
     * Validates user-entered keys and normalises every key before it is stored, so stored keys
     * always share one format.
     */
    private final LicenseKeyFormat licenseKeyFormat;

    /**
     * Not final because registerLicense and unlockMachineKey rebuild it when it is null.
     */
    private SecurePreferences sharedPreferences;

    /**
     * UNKNOWN means the status still has to be computed; getRegistrationStatus computes it once
     * and then returns the cached value.
     */
    private AppRegistrationStatus appRegistrationStatus;

    /**
     * The encrypted store must exist before encryptIfNecessary runs, because that migration writes
     * into it. The status starts as UNKNOWN so the first query evaluates it.
     */
    private AppLicenseRegistrationModule(Context appContext)
    {
        this.appContext = appContext;
        sharedPreferences = prepareSharedPreferences();
        licenseKeyFormat = createLicenseKeyFormat();
        appRegistrationStatus = AppRegistrationStatus.UNKNOWN;

        try
        {
            encryptIfNecessary();
        } catch (GeneralSecurityException e)
        {
            e.printStackTrace();
            // A failed migration pins the status to APP_WAS_NOT_REGISTERED. Because that value is
            // not UNKNOWN, getRegistrationStatus returns it without evaluating until
            // refreshAppRegistrationStatus or a setter recomputes it.
            appRegistrationStatus = AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
        } catch (IOException e)
        {
            e.printStackTrace();
            appRegistrationStatus = AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
        }
    }

    /**
     * Reads the plain preference file with the same name as the encrypted store. Entries move only
     * when it holds both a license key and an unlocking key and the unlocking key verifies for
     * this device. If either key is missing or the key does not verify, the plain file is left
     * untouched.
     */
    private void encryptIfNecessary() throws GeneralSecurityException, IOException
    {
        String sharedPreferencesName = String.format(SHARED_PREFERENCES_NAME_FORMAT, getAppCode(), getAppVersion());
        SharedPreferences sp = appContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        String unlockingKey = sp.getString("APP_LICENSE_UNLOCKING_KEY", null);
        String licenseKey = sp.getString("APP_LICENSE_KEY", null);
        if (StringUtils.isNullOrEmpty(unlockingKey) || StringUtils.isNullOrEmpty(licenseKey))
            return;
        if (matchUnlockingKey(unlockingKey, licenseKey))
        {
            Map<String, ?> file = sp.getAll();
            for (Map.Entry<String, ?> entry : file.entrySet())
            {
                // Every value is copied through toString, so numbers stored in the plain file
                // arrive in the encrypted store as strings. Each entry is removed from the plain
                // file right after it is copied.
                sharedPreferences.putString(entry.getKey(), entry.getValue().toString());
                sp.edit().remove(entry.getKey()).commit();
            }
            // Migrated licenses get a fixed far-future expiration date, which also resets the
            // expiry-notification marker.
            saveLicenseExpirationDate("2099-01-01");
        }
    }

    private LicenseKeyFormat createLicenseKeyFormat()
    {
        return new MLasV1LicenseKeyFormat();
    }

    /**
     * The machine key is recomputed on every call rather than cached, so each request and each
     * verification reads the device identifier again.
     */
    private byte[] getMachineKey()
    {
        return calculateMachineKey();
    }

    /**
     * Feeds only the Android ID generator into the combined generator and hashes the result with
     * SHA-256, giving a 32-byte key. A null device key becomes an
     * AppLicenseRegistrationSafeException carrying the message resource id; the network methods
     * catch it and report a failure result.
     */
    private byte[] calculateMachineKey()
    {
        ComplexDeviceKeyGenerator generator = new ComplexDeviceKeyGenerator();
        generator.addGenerator(new AndroidIdKeyGenerator(), true);
        byte[] deviceKey = generator.generateDeviceKey(appContext);
        if (deviceKey == null)
        {
            String message = appContext
                    .getString(R.string.applicenseclient_exception_problem_with_machine_key_generation);
            throw new AppLicenseRegistrationSafeException(message,
                    R.string.applicenseclient_exception_problem_with_machine_key_generation);
        }
        return new MessageDigestHashCalculator("SHA-256").calculateHash(deviceKey);
    }

    /**
     * Checks run in a fixed order and the first failing check decides the status. Outside
     * EULA-only mode it passes this ladder: license key, expiration date, clock set back, expired,
     * unlocking key, EULA, and finally the cryptographic match. Passing the clock check overwrites
     * the last test time with now, so evaluating has a side effect on stored state.
     */
    private AppRegistrationStatus evaluateAppRegistrationStatus()
    {
        String licenseKey = null;
        Date expirationDate = null;
        Date lastTestTime = null;
        Date now = null;
        String unlockingKey = null;
        // Boolean.valueOf yields true only for the text true in any letter case; any other
        // resource value means full license checks.
        Boolean onlyEula = Boolean.valueOf(appContext.getString(R.string.applicenseclient_eula_only));
        if (onlyEula)
        {
            // A missing EULA acceptance returns UNKNOWN, so getRegistrationStatus keeps
            // re-evaluating on each call until the EULA is accepted.
            return wasCurrentEulaAccepted() ? AppRegistrationStatus.APP_WAS_REGISTERED
                    : AppRegistrationStatus.UNKNOWN;
        }
        else
        {
            /*
             * Test if license key exists
             */
            licenseKey = getAppLicenseKey();
            // getAppLicenseKey defaults to an empty string, so this check covers both a missing
            // key and an empty stored key.
            if (StringUtils.isNullOrEmpty(licenseKey))
                return AppRegistrationStatus.NO_LICENSE_KEY;

            /*
             * Test if expiration date was received from the server
             */
            expirationDate = getAppLicenseExpirationDate();
            // The date is null both when none was stored and when the stored text cannot be
            // parsed, and either case counts as not registered.
            if (expirationDate == null)
                return AppRegistrationStatus.APP_WAS_NOT_REGISTERED;

            now = new Date();

            /*
             * Test last time running app if is before current time If not -> set back time error
             */
            lastTestTime = getAppRegistrationLastTestTime();
            // A stored time equal to now also counts as set back. For example, a stored value one
            // hour in the future gives DEVICE_TIME_WAS_SET_BACK and leaves the stored value
            // unchanged.
            if (lastTestTime != null && lastTestTime.compareTo(now) >= 0)
                return AppRegistrationStatus.DEVICE_TIME_WAS_SET_BACK;
            /*
             * Save now date to last test app time
             */
            setLongProperty("APP_REGISTRATION_LAST_TEST_TIME", now.getTime());
            /*
             * Now date is at or after expiration date -> license expiration
             */
            if (now.compareTo(expirationDate) >= 0)
                return AppRegistrationStatus.APP_LICENSE_WAS_EXPIRED;
            /*
             * Test if unlocking key exists
             */
            unlockingKey = getAppLicenseUnlockingKey();
            // The unlocking key is read with a null default, unlike the license key, so both null
            // and empty mean the server has not confirmed this device.
            if (StringUtils.isNullOrEmpty(unlockingKey))
                return AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
            // The EULA is checked after the stored keys exist but before the RSA work, so a
            // missing acceptance is reported even when the key would also fail.
            if (!wasCurrentEulaAccepted()) return AppRegistrationStatus.EULA_NOT_ACCEPTED;
            /*
             * Validate unlocking key
             */
            try
            {
                // An IOException raised while decoding or hashing is treated the same as a
                // mismatch.
                if (!matchUnlockingKey(unlockingKey, licenseKey)) return AppRegistrationStatus.UNLOCKING_KEY_IS_NOT_VALID;
            } catch (IOException e)
            {
                return AppRegistrationStatus.UNLOCKING_KEY_IS_NOT_VALID;
            }

            return AppRegistrationStatus.APP_WAS_REGISTERED;
        }
    }

    private void setLongProperty(String key, long value)
    {
        sharedPreferences.putLong(key, value);
    }

    /**
     * The app code read from resources is used in the preference file name, in the hash salt and
     * in every request. Changing it therefore makes the device use a new store and a new key
     * model.
     */
    public String getAppCode()
    {
        return appContext.getString(R.string.applicenseclient_app_code);
    }

    /**
     * Returns an empty string, not null, when no key is stored.
     */
    public String getAppLicenseKey()
    {
        return sharedPreferences.getString("APP_LICENSE_KEY", "");
    }

    /**
     * Returns null when nothing is stored or when parsing fails; the parse error is only printed.
     * A valid yyyy-MM-dd value becomes midnight of that day in the default time zone.
     */
    public Date getAppLicenseExpirationDate()
    {
        Date date = null;
        String dateString = sharedPreferences.getString("APP_LICENSE_EXPIRATION_DATE", "");
        if (!StringUtils.isNullOrEmpty(dateString)) try
        {
            date = DATE_FORMAT.parse(dateString);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Zero is the sentinel for no recorded time, and the reset paths write zero to clear it.
     */
    public Date getAppRegistrationLastTestTime()
    {
        Date date = null;
        long lastTestTime = sharedPreferences.getLong("APP_REGISTRATION_LAST_TEST_TIME", 0l);
        if (lastTestTime != 0l) date = new Date(lastTestTime);
        return date;
    }

    private String getAppLicenseUnlockingKey()
    {
        return sharedPreferences.getString("APP_LICENSE_UNLOCKING_KEY", null);
    }

    /**
     * Synchronized so that concurrent first calls evaluate only once. Other methods assign the
     * field without this lock.
     */
    public synchronized AppRegistrationStatus getRegistrationStatus()
    {
        if (appRegistrationStatus == AppRegistrationStatus.UNKNOWN) appRegistrationStatus = evaluateAppRegistrationStatus();
        return appRegistrationStatus;
    }

    public String getAppVersion()
    {
        return appContext.getString(R.string.applicenseclient_app_version);
    }

    /**
     * Reads a hex string resource, decodes it to X.509 SubjectPublicKeyInfo bytes and builds an
     * RSA public key. A malformed resource surfaces as a GeneralSecurityException to the caller.
     */
    private PublicKey prepareClientPublicKey() throws GeneralSecurityException
    {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        String publicKeyString = appContext.getString(R.string.applicenseclient_client_public_key);
        byte[] publicKeyBytes = HexStringByteConverter.toBytes(publicKeyString);
        X509EncodedKeySpec specs = new X509EncodedKeySpec(publicKeyBytes);
        return factory.generatePublic(specs);
    }

    /**
     * Returns null if registerInstance has not yet been called.
     */
    public static AppLicenseRegistrationModule getInstance()
    {
        return instance;
    }

    /**
     * RSA-decrypting with the public key recovers data that was encrypted with the matching
     * private key, and that data must equal the locally computed model. Any
     * GeneralSecurityException, such as bad padding or a wrong key, is logged and turned into
     * false. An IOException from the model computation goes to the caller instead.
     */
    private boolean matchUnlockingKey(String unlockingKeyHexString, String unformattedLicenseKey) throws IOException
    {
        try
        {
            PublicKey clientPublicKey = prepareClientPublicKey();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, clientPublicKey);
            byte[] decryptedData = rsa.doFinal(HexStringByteConverter.toBytes(unlockingKeyHexString));
            if (!validateUnlockingKey(decryptedData, unformattedLicenseKey)) return false;
            return true;
        } catch (GeneralSecurityException e)
        {
            Log.e(TAG, "GeneralSecurityException: " + e.toString());
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Uses the same file name as the plain file migrated by encryptIfNecessary. The encryption key
     * depends on the Android ID, app code and version, so a change to any of them gives a
     * different key.
     */
    private SecurePreferences prepareSharedPreferences()
    {
        String sharedPreferencesName = String.format(SHARED_PREFERENCES_NAME_FORMAT, getAppCode(), getAppVersion());
        byte[] secureKeyBytes = prepareSecureKey();
        return new SecurePreferences(appContext, sharedPreferencesName, secureKeyBytes, true);
    }

    /**
     * Hashes the Android ID with SHA-256 using the same code-and-version salt as the unlocking-key
     * model.
     */
    private byte[] prepareSecureKey()
    {
        SaltGenerator generator = prepareUnlockingKeyModelSaltGenerator();
        byte[] data = new AndroidIdKeyGenerator().generateDeviceKey(appContext);
        return new MessageDigestHashCalculator("SHA-256", generator).calculateHash(data);
    }

    /**
     * Synchronized so two concurrent registrations cannot both create an instance; a second call
     * throws IllegalStateException. The context is kept exactly as passed.
     */
    public static synchronized void registerInstance(Context context)
    {
        if (instance != null) throw new IllegalStateException("App License Module cannot be registered twice");
        instance = new AppLicenseRegistrationModule(context);

    }

    /**
     * Always re-evaluates, unlike getRegistrationStatus, and replaces the cached status with the
     * result.
     */
    public AppRegistrationStatus refreshAppRegistrationStatus()
    {
        return appRegistrationStatus = evaluateAppRegistrationStatus();
    }

    /**
     * Clears the local state, opens the connection, configures TLS for HTTPS, then sends the
     * request, reads the response and hands it to handleAppLicenseRegisterResponse. Failures come
     * back as an output carrying a result code and the exception instead of being thrown. The
     * finally block disconnects on every path that reached the connection.
     */
    public AppRegisterLicenseOutput registerLicense(boolean removeConfiguration)
    {
        String appLicenseRegisterUrl = appContext.getString(R.string.applicenseclient_service_url);

        JSONHttpConnectionFactory connectionFactory = new JSONHttpConnectionFactory();

        HttpURLConnection connection = null;

        JSONObject requestJSON = null;

        try
        {
            if (sharedPreferences == null) sharedPreferences = prepareSharedPreferences();

            // Without removeConfiguration, the unlocking key, last test time, expiration date and
            // notification marker are cleared before contacting the server. With it, the same
            // clearing waits until a response has been parsed, so a connection failure keeps the
            // old state.
            if (!removeConfiguration)
            {
                setStringProperty("APP_LICENSE_UNLOCKING_KEY", null);
                setLongProperty("APP_REGISTRATION_LAST_TEST_TIME", 0l);
                setStringProperty("APP_LICENSE_EXPIRATION_DATE", null);
                saveLicenseExpirationNotificationDays(-1);
            }
            connection = connectionFactory.prepareServiceConnection(appLicenseRegisterUrl);
            try
            {
                // TLS setup runs only for HTTPS connections; a plain HTTP service URL proceeds
                // without it.
                if (connection instanceof HttpsURLConnection)
                {
                    try
                    {
                        setupHttpsServiceConnection((HttpsURLConnection) connection);
                    } catch (GeneralSecurityException e)
                    {
                        Log.e(TAG, "GeneralSecurityException: " + e.getMessage());
                        e.printStackTrace();
                        connection.disconnect();
                        return new AppRegisterLicenseOutput(AppRegisterLicenseResult.SSL_CONNECTION_CANNOT_BE_ESTABLISHED, e);
                    }
                }
                requestJSON = prepareAppLicenseRegisterRequest();
                JSONHttpConnectionHelper.sendJSONRequest(connection, requestJSON);
                JSONObject responseJSON = JSONHttpConnectionHelper.receiveJSONResponse(connection);
                return new AppRegisterLicenseOutput(handleAppLicenseRegisterResponse(responseJSON, removeConfiguration));
            } finally
            {
                connection.disconnect();
            }
        } catch (IOException e)
        {
            Log.e(TAG, "IOException: " + e.toString());
            e.printStackTrace();
            // Connection and stream failures map to SERVICE_CONNECTION_ERROR, while malformed JSON
            // and machine-key failures map to UNKNOWN_ERROR below.
            return new AppRegisterLicenseOutput(AppRegisterLicenseResult.SERVICE_CONNECTION_ERROR, e);
        } catch (JSONException e)
        {
            Log.e(TAG, "JSONException: " + e.toString());
            e.printStackTrace();
            return new AppRegisterLicenseOutput(AppRegisterLicenseResult.UNKNOWN_ERROR, e);
        } catch (AppLicenseRegistrationSafeException e)
        {
            return new AppRegisterLicenseOutput(AppRegisterLicenseResult.UNKNOWN_ERROR, e);
        }

    }

    /**
     * Builds the endpoint by replacing the AppLicenseRegister path part of the service URL. Unlike
     * registerLicense, it refuses any connection that is not HTTPS. It returns true only when the
     * response has a result field equal to SUCCESS; a missing field, a null response or any
     * exception gives false.
     */
    public boolean registerConsentValue(boolean status)
    {
        String appLicenseConsentChangeUrl = appContext.getString(R.string.applicenseclient_service_url).replace("AppLicenseRegister", "AppLicenseCrashlyticsConsentChange");

        JSONHttpConnectionFactory connectionFactory = new JSONHttpConnectionFactory();

        HttpURLConnection connection = null;

        try
        {
            connection = connectionFactory.prepareServiceConnection(appLicenseConsentChangeUrl);
            if (connection instanceof HttpsURLConnection)
            {
                setupHttpsServiceConnection((HttpsURLConnection) connection);
            }
            else
            {
                Log.e(TAG, "Connection is not an instance of HttpsURLConnection");
                return false;
            }

            // The consent request repeats every registration field, so it also computes the
            // machine key and can fail in the same ways.
            JSONObject requestJSON = prepareConsentChangeRequest(status);

            JSONHttpConnectionHelper.sendJSONRequest(connection, requestJSON);

            JSONObject result = JSONHttpConnectionHelper.receiveJSONResponse(connection);

            if (result != null)
            {
                String finalResult = null;
                // A response without a result field falls through to the final false.
                if (result.has("result"))
                {
                    finalResult = result.optString("result", "");
                    return finalResult.equals("SUCCESS");
                }
            }
            else
            {
                Log.e(TAG, "Could not parse JSON response");
                return false;
            }

        } catch (IOException | JSONException | AppLicenseRegistrationSafeException | GeneralSecurityException e)
        {
            Log.e(TAG, "An exception occurred during consent status registration");
            if (e instanceof GeneralSecurityException)
            {
                Log.e(TAG, "GeneralSecurityException: " + e.getMessage());
            }
            e.printStackTrace();
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return false;
    }

    /**
     * The socket factory has to be set before the request is sent, because it applies only to
     * connections not yet made. Passing nulls to init makes the platform use its default key
     * managers, trust managers and random source.
     */
    private void setupHttpsServiceConnection(HttpsURLConnection connection) throws KeyManagementException,
            NoSuchAlgorithmException
    {
        SSLContext context = SSLContext.getInstance("TLS");
        // Default trust managers and hostname verification
        context.init(null, null, null);
        connection.setSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Runs only after a response was parsed. The registrationResult field is required, and a
     * missing field throws JSONException. The last-online time is updated for every parsed result,
     * which restarts the weekly interval in shouldCheckOnline. Both branches finish by
     * re-evaluating and caching the status.
     */
    private AppRegisterLicenseResult handleAppLicenseRegisterResponse(JSONObject responseJSON, boolean removeConfiguration)
            throws JSONException, IOException
    {
        if (removeConfiguration)
        {
            setStringProperty("APP_LICENSE_UNLOCKING_KEY", null);
            setLongProperty("APP_REGISTRATION_LAST_TEST_TIME", 0l);
            setStringProperty("APP_LICENSE_EXPIRATION_DATE", null);
            saveLicenseExpirationNotificationDays(-1);
        }
        // Parses the server value into AppLicenseRegisterResult, while the method returns
        // AppRegisterLicenseResult.
        AppLicenseRegisterResult registrationResult = AppLicenseRegisterResult.valueOf(responseJSON.getString("registrationResult"));
        /*
         * Update last time connection to server
         */
        setLastTimeOnlineToNow();
        // On success the unlocking key field is required, while the license key, expiration date,
        // license type and consent status are stored only when present.
        if (registrationResult == AppLicenseRegisterResult.SUCCESS)
        {
            String unlockingKey = responseJSON.getString("unlockingKey");
            if (responseJSON.has("licenseKey"))
            {
                String licenseKey = responseJSON.optString("licenseKey");
                // saveLicenseKey ignores this value when a key is already stored, so the key
                // verified below is the one held locally.
                saveLicenseKey(licenseKey);
            }
            if (responseJSON.has("licenseExpirationDate"))
            {
                String licenseExpirationDate = responseJSON.optString("licenseExpirationDate");
                saveLicenseExpirationDate(licenseExpirationDate);
            }
            if (responseJSON.has("licenseType"))
            {
                String licenseType = responseJSON.optString("licenseType");
                saveLicenseType(licenseType);
            }
            if (responseJSON.has("crashlyticsConsentStatus"))
            {
                // NO_INFO removes the consent entries; any other value sets consent to true only
                // for ACCEPTED in any letter case, and everything else to false.
                if (responseJSON.optString("crashlyticsConsentStatus", "").equals("NO_INFO"))
                {
                    CrashlyticsSettings.removeLicenseCustomKey();
                    CrashlyticsSettings.removeLicenseKeyInCrashReportAllowed(AppLicenseRegistrationModule.instance.appContext);
                }
                else
                {
                    CrashlyticsSettings.allowLicenseKeyInCrashReport(appContext, "ACCEPTED".equalsIgnoreCase(responseJSON.optString("crashlyticsConsentStatus")));
                }
            }
            // Verifies against the stored license key, which the lines above may just have filled
            // in, and the current machine key.
            if (matchUnlockingKey(unlockingKey, getAppLicenseKey()))
            {
                int appVersionCode = 0;
                String packageName = appContext.getPackageName();
                try
                {
                    appVersionCode = appContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e)
                {
                    Log.e(TAG, "NameNotFoundException: " + e.toString());
                    e.printStackTrace();
                    // If the package cannot be found, the verified unlocking key is not saved and
                    // the call reports UNKNOWN_ERROR.
                    return AppRegisterLicenseResult.UNKNOWN_ERROR;
                }
                // Reached only after verification, so a server key that does not match this device
                // is never saved.
                setStringProperty("APP_LICENSE_UNLOCKING_KEY", unlockingKey);
                setIntProperty("APP_REGISTRATION_VERSION_ID", appVersionCode);
                appRegistrationStatus = evaluateAppRegistrationStatus();
                return AppRegisterLicenseResult.SUCCESS;
            }
            else
            {
                Log.e(TAG, "unlockingkey does not match");
                appRegistrationStatus = evaluateAppRegistrationStatus();
                // Reported as UNLOCKING_KEY_DOES_NOT_MATCH even though the server answered
                // SUCCESS; any license key and date saved above are kept.
                return AppRegisterLicenseResult.UNLOCKING_KEY_DOES_NOT_MATCH;
            }
        }
        else
        {
            // For non-success results only the license key and expiration date are kept; type and
            // consent are ignored.
            if (responseJSON.has("licenseKey"))
            {
                String licenseKey = responseJSON.optString("licenseKey");
                saveLicenseKey(licenseKey);
            }
            if (responseJSON.has("licenseExpirationDate"))
            {
                String licenseExpirationDate = responseJSON.optString("licenseExpirationDate");
                saveLicenseExpirationDate(licenseExpirationDate);
            }

            appRegistrationStatus = evaluateAppRegistrationStatus();
            // Converts between the two result enums by constant name, so both must declare
            // matching names.
            return AppRegisterLicenseResult.valueOf(registrationResult.toString());
        }
    }

    /**
     * Null or empty types are ignored, so the previous type stays stored.
     */
    private void saveLicenseType(String licenseType)
    {
        if (!StringUtils.isNullOrEmpty(licenseType)) setStringProperty("APP_LICENSE_TYPE", licenseType);
    }

    /**
     * Returns null when the server never sent a type, and isSubscriptionCloseToExpire then returns
     * false.
     */
    public String getLicenseType()
    {
        return sharedPreferences.getString("APP_LICENSE_TYPE", null);
    }

    /**
     * Parses unlockResult into AppLicenseUnlockResult and updates the last-online time for any
     * parsed result. On SUCCESS or All_UNLOCKS_WERE_USED the unlockNum field is required; other
     * results return without storing a count.
     */
    private AppLicenseUnlockResult handleAppLicenseUnlockResponse(JSONObject responseJSON) throws JSONException, IOException
    {
        AppLicenseUnlockResult registrationResult = AppLicenseUnlockResult.valueOf(responseJSON.getString("unlockResult"));
        /*
         * Update last time connection to server
         */
        setLastTimeOnlineToNow();
        if (registrationResult == AppLicenseUnlockResult.SUCCESS
                || registrationResult == AppLicenseUnlockResult.All_UNLOCKS_WERE_USED)
        {
            /*
             * Zapisujemy ilość unlocków
             */
            saveMachineKeyUnlockTimes(responseJSON.getInt("unlockNum"));
        }

        return registrationResult;

    }

    private void saveMachineKeyUnlockTimes(Integer unlockTimes)
    {
        setIntProperty("APP_LICENSE_MACHINE_KEY_UNLOCK_REMAINING", unlockTimes);

    }

    /**
     * Returns -1 when the server has never reported a count.
     */
    public Integer getMachineKeyUnlockTimes()
    {
        return sharedPreferences.getInt("APP_LICENSE_MACHINE_KEY_UNLOCK_REMAINING", -1);

    }

    /**
     * An empty value is ignored. A new date resets the notification marker to -1, so
     * isSubscriptionCloseToExpire restarts its warning sequence for that date. The text is stored
     * without validation, and an unparsable value later reads back as null.
     */
    private void saveLicenseExpirationDate(String licenseExpirationDate)
    {
        if (!StringUtils.isNullOrEmpty(licenseExpirationDate))
        {
            setStringProperty("APP_LICENSE_EXPIRATION_DATE", licenseExpirationDate);
            saveLicenseExpirationNotificationDays(-1);
        }
    }

    /**
     * Saves only when no key is stored and the response holds a non-empty one, so a server value
     * never replaces an existing key. The value is normalised by licenseKeyFormat first.
     */
    private void saveLicenseKey(String responseString)
    {
        if (StringUtils.isNullOrEmpty(getAppLicenseKey()) && !StringUtils.isNullOrEmpty(responseString)) setStringProperty("APP_LICENSE_KEY",
                licenseKeyFormat.formatLicenseKey(responseString));
    }

    /**
     * The machine key is computed first, so a failed computation throws before any field is built.
     * The deviceName is BRAND : PRODUCT unless that exceeds 60 characters, in which case it is
     * PRODUCT alone. For example, a 10-character brand, the 3-character separator and a
     * 50-character product total 63, so only the product is sent.
     */
    public JSONObject prepareAppLicenseRegisterRequest() throws JSONException, IOException
    {
        byte[] machineKey = getMachineKey();

        JSONObject requestJSON = new JSONObject();
        requestJSON.put("appCode", getAppCode());
        requestJSON.put("appVersion", getAppVersion());
        requestJSON.put("licenseKey", getAppLicenseKey());
        requestJSON.put("machineKey", HexStringByteConverter.fromBytes(machineKey));
        requestJSON.put("appPackageVersionName", getPackageVersionName());
        // Sends the device clock in epoch milliseconds.
        requestJSON.put("deviceDateTime", System.currentTimeMillis());
        requestJSON.put("androidVersion", Build.VERSION.RELEASE);
        StringBuilder sb = new StringBuilder();
        sb.append(Build.BRAND);
        sb.append(" : ");
        sb.append(Build.PRODUCT);
        if (sb.length() > 60)
        {
            sb = new StringBuilder();
            sb.append(Build.PRODUCT);
        }
        requestJSON.put("deviceName", sb.toString());

        return requestJSON;
    }

    /**
     * Returns the full registration request with one extra consentValue field.
     */
    public JSONObject prepareConsentChangeRequest(boolean statusValue) throws JSONException, IOException
    {
        JSONObject requestJSON = prepareAppLicenseRegisterRequest();
        requestJSON.put("consentValue", statusValue);
        return requestJSON;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    private String getPackageVersionName()
    {
        String packageVersionName;
        try
        {
            PackageInfo packegeInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            packageVersionName = packegeInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            packageVersionName = "";
        }

        return packageVersionName;

    }

    private void setIntProperty(String key, int value)
    {
        sharedPreferences.putInt(key, value);
    }

    /**
     * A null or empty key skips validation and is accepted. A non-empty key that fails validation
     * returns false and changes nothing. Storing any accepted key clears the unlocking key, last
     * test time, expiration date and notification marker. Outside EULA-only mode, the cleared date
     * makes the new status NO_LICENSE_KEY or APP_WAS_NOT_REGISTERED.
     */
    public boolean setAppLicenseKey(String licenseKey)
    {
        boolean isValid = true;

        if (!StringUtils.isNullOrEmpty(licenseKey))
            isValid = licenseKeyFormat.validateLicenseKey(licenseKey);

        if (!isValid) return false;

        setStringProperty("APP_LICENSE_KEY", licenseKeyFormat.formatLicenseKey(licenseKey));

        /*
         * Reset unlocking key and expiration date
         */
        setStringProperty("APP_LICENSE_UNLOCKING_KEY", null);
        setLongProperty("APP_REGISTRATION_LAST_TEST_TIME", 0l);
        setStringProperty("APP_LICENSE_EXPIRATION_DATE", null);
        saveLicenseExpirationNotificationDays(-1);
        appRegistrationStatus = evaluateAppRegistrationStatus();
        return true;
    }

    private void setStringProperty(String key, String value)
    {
        sharedPreferences.putString(key, value);
    }

    /**
     * Compares the length first and then each byte. For example, a 31-byte decryption against the
     * 32-byte model fails at the length check before any byte is read.
     */
    private boolean validateUnlockingKey(byte[] unlockingKey, String unformattedLicenseKey) throws IOException
    {
        byte[] modelUnlockingKeyData = calculateUnlockingKeyModel(unformattedLicenseKey);

        if (modelUnlockingKeyData.length != unlockingKey.length)
        {
            Log.e(TAG, "Invalid length of unlocking key: " + unlockingKey.length);
            return false;
        }

        for (int i = 0; i < modelUnlockingKeyData.length; i++)
        {
            if (modelUnlockingKeyData[i] != unlockingKey[i])
            {
                Log.e(TAG, "Unlocking key data does not match!");
                return false;
            }
        }

        return true;
    }

    /**
     * Removes dashes, hex-decodes the license key, appends the 32-byte machine key and hashes the
     * result with SHA-256 and the code-and-version salt. For example, a key AB12-CD34 becomes
     * AB12CD34, which is 4 bytes, so 36 bytes are hashed.
     */
    private byte[] calculateUnlockingKeyModel(String unformattedLicenseKey) throws IOException
    {
        SaltGenerator modelUnlockingKeySaltGenerator = prepareUnlockingKeyModelSaltGenerator();
        byte[] unlockingKeyInputData = ByteArrays
                .append(HexStringByteConverter.toBytes(unformattedLicenseKey.replace("-", "")), getMachineKey());
        byte[] modelUnlockingKeyData = new MessageDigestHashCalculator("SHA-256", modelUnlockingKeySaltGenerator)
                .calculateHash(unlockingKeyInputData);

        return modelUnlockingKeyData;
    }

    /**
     * The salt is the SHA-256 of app code and version joined by a semicolon, for example APP;3.
     * The same salt drives both the store key and the unlocking-key model, so a version change
     * alters both.
     */
    private SaltGenerator prepareUnlockingKeyModelSaltGenerator()
    {
        byte[] salt = StringByteConverter.toBytes(String.format("%s;%s", getAppCode(), getAppVersion()));
        salt = new MessageDigestHashCalculator("SHA-256").calculateHash(salt);

        return new SimpleSaltGenerator(salt);
    }

    private String getCurrentEulaVersionCode()
    {
        return appContext.getString(R.string.applicenseclient_eula_version_code);
    }

    /**
     * Acceptance counts only when the stored code equals the current EULA code resource. Changing
     * that resource therefore makes every earlier acceptance stale.
     */
    public boolean wasCurrentEulaAccepted()
    {
        String eulaVersionCode = sharedPreferences.getString("EULA_VERSION_CODE", null);

        return StringUtils.equals(getCurrentEulaVersionCode(), eulaVersionCode);
    }

    /**
     * Writes nothing when the state already matches. The cached status is not re-evaluated here;
     * it changes only on the next evaluation.
     */
    public void setWasEulaAccepted(boolean eulaAccepted)
    {
        if (wasCurrentEulaAccepted() == eulaAccepted) return;

        if (eulaAccepted)
            setStringProperty("EULA_VERSION_CODE", getCurrentEulaVersionCode());
        else
            setStringProperty("EULA_VERSION_CODE", null);
    }

    /**
     * Returns false when offline and true when no successful contact was ever recorded, or when
     * that record lies in the future. After a full week without contact it returns true at most
     * once per 10 seconds, recording each attempt. For example, with the last contact 8 days ago
     * and the last attempt 5 seconds ago the result is false; at 12 seconds it is true.
     */
    public boolean shouldCheckOnline()
    {
        if (!isOnline()) return false;
        long lastTimeOnline = getLastTimeOnline();
        if (lastTimeOnline == -1l) return true;
        long now = System.currentTimeMillis();

        if (lastTimeOnline > now) return true;

        if ((now - lastTimeOnline) >= period)
        {
            // The attempt time defaults to -1, so before any attempt this difference is always
            // large enough.
            if ((now - getLastTimeOnlineTry()) >= 10 * 1000)
            {
                setLastTimeOnlineTryToNow();
                return true;
            }
        }
        return false;
    }

    private long getLastTimeOnline()
    {
        return sharedPreferences.getLong("APP_REGISTRATION_LAST_TIME_ONLINE", -1l);
    }

    private void setLastTimeOnlineToNow()
    {
        sharedPreferences.putLong("APP_REGISTRATION_LAST_TIME_ONLINE", System.currentTimeMillis());
    }

    private long getLastTimeOnlineTry()
    {
        return sharedPreferences.getLong("APP_REGISTRATION_LAST_TIME_ONLINE_TRY", -1l);
    }

    private void setLastTimeOnlineTryToNow()
    {
        sharedPreferences.putLong("APP_REGISTRATION_LAST_TIME_ONLINE_TRY", System.currentTimeMillis());
    }

    /**
     * Counts a network that is still connecting as online; no active network means offline.
     */
    private boolean isOnline()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Builds the endpoint by replacing AppLicenseRegister with AppLicenseUnlock. The request is
     * the registration request plus a fixed licenseType value. TLS setup, connection, JSON and
     * machine-key failures all return null, so callers must handle a null result.
     */
    public AppLicenseUnlockResult unlockMachineKey()
    {
        String appLicenseUnlockUrl = appContext.getString(R.string.applicenseclient_service_url).replace(
                "AppLicenseRegister", "AppLicenseUnlock");

        JSONHttpConnectionFactory connectionFactory = new JSONHttpConnectionFactory();

        HttpURLConnection connection = null;

        JSONObject requestJSON = null;

        try
        {
            if (sharedPreferences == null) sharedPreferences = prepareSharedPreferences();

            connection = connectionFactory.prepareServiceConnection(appLicenseUnlockUrl);
            try
            {
                if (connection instanceof HttpsURLConnection)
                {
                    try
                    {
                        setupHttpsServiceConnection((HttpsURLConnection) connection);
                    } catch (GeneralSecurityException e)
                    {
                        Log.e(TAG, "GeneralSecurityException: " + e.getMessage());
                        e.printStackTrace();
                        connection.disconnect();
                        return null;
                    }
                }
                requestJSON = prepareAppLicenseRegisterRequest();
                requestJSON
                        .put("licenseType", "niewiemcomamtupodac");
                JSONHttpConnectionHelper.sendJSONRequest(connection, requestJSON);
                JSONObject responseJSON = JSONHttpConnectionHelper.receiveJSONResponse(connection);
                return handleAppLicenseUnlockResponse(responseJSON);
            } finally
            {
                connection.disconnect();
            }
        } catch (IOException e)
        {
            Log.e(TAG, "IOException: " + e.toString());
            e.printStackTrace();
            return null;
        } catch (JSONException e)
        {
            Log.e(TAG, "JSONException: " + e.toString());
            e.printStackTrace();
            return null;
        } catch (AppLicenseRegistrationSafeException e)
        {
            return null;
        }
    }

    /**
     * Expects an expiration date to be stored, since both the day count and the date formatting
     * read it. It first records the current remaining days as already notified, then formats the
     * date as dd.MM.yyyy into the localised message with the application name.
     */
    public AlertDialog prepareSubscriptionExpirationDialog(Activity activity)
    {
        int remainingDays = caluclateRemainingDays();
        saveLicenseExpirationNotificationDays(remainingDays);
        String daysString = new SimpleDateFormat("dd.MM.yyyy").format(getAppLicenseExpirationDate());
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.applicenseclient_applicense_subscription_warning_title)
                .setMessage(
                        String.format(activity.getString(R.string.applicenseclient_applicense_subscription_warning_message),
                                daysString, activity.getString(R.string.application_name)))
                .setPositiveButton(R.string.ok, null).create();
        return dialog;
    }

    private void saveLicenseExpirationNotificationDays(int remainingDays)
    {
        setIntProperty("APP_LICENSE_EXPIRATION_NOTIFICATION_DAYS", remainingDays);
    }

    /**
     * -1 means no warning has been recorded for the current expiration date.
     */
    private int getLicenseExpirationNotificationDays()
    {
        return sharedPreferences.getInt("APP_LICENSE_EXPIRATION_NOTIFICATION_DAYS", -1);
    }

    /**
     * Applies only to subscription licenses that have a date. Warnings fire once as the remaining
     * days cross 30, 14, 7, 3 and 1, and each warning stores the day count so the same step is not
     * repeated. For example, 20 days with no mark gives true and stores 20. Later, 13 days gives
     * true because 20 is above 14, then 12 days gives false.
     */
    public boolean isSubscriptionCloseToExpire()
    {
        if (getAppLicenseExpirationDate() == null) return false;
        if (!LicenseType.SUBSCRIPTION.funnyName.equals(AppLicenseRegistrationModule.getInstance().getLicenseType()))
            return false;
        int remainingDays = caluclateRemainingDays();
        int lastNotifiedDays = getLicenseExpirationNotificationDays();
        // With no earlier warning, any count of 30 or less fires here, so a first check at 5 days
        // fires once and stores 5.
        if (remainingDays <= 30 && lastNotifiedDays == -1)
        {
            saveLicenseExpirationNotificationDays(remainingDays);
            return true;
        }
        if (remainingDays <= 14 && lastNotifiedDays > 14)
        {
            saveLicenseExpirationNotificationDays(remainingDays);
            return true;
        }
        if (remainingDays <= 7 && lastNotifiedDays > 7)
        {
            saveLicenseExpirationNotificationDays(remainingDays);
            return true;
        }
        if (remainingDays <= 3 && lastNotifiedDays > 3)
        {
            saveLicenseExpirationNotificationDays(remainingDays);
            return true;
        }
        if (remainingDays <= 1 && lastNotifiedDays > 1)
        {
            // Stores 1 regardless of the actual count, so this last step cannot fire again.
            saveLicenseExpirationNotificationDays(1);
            return true;
        }
        return false;
    }

    /**
     * Takes the absolute difference, so a date 3 days in the past also yields 3. The milliseconds
     * are truncated to whole days, so 36 hours gives 1.
     */
    private int caluclateRemainingDays()
    {
        Date now = Calendar.getInstance().getTime();
        long remaining = Math.abs(getAppLicenseExpirationDate().getTime() - now.getTime());
        if (remaining < 0) return -1;
        int daysCount = (int) TimeUnit.DAYS.convert(remaining, TimeUnit.MILLISECONDS);
        return daysCount;
    }

}
