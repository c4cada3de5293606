/*
 * Collects the string names used as keys for stored license, registration and EULA values. The
 * string value is the key, not the field name, so changing a value makes entries saved under the
 * old string unreachable. EULA_ACCEPTED_VERSION_CODE maps to a string that differs from its own
 * name.
 */
package pl.com.norveno.android.libs.applicenseclient.commons;

public class PropertyKeys {

	/**
	 * Property stores EULA version accepted by the user.
	 */
	public static final String EULA_ACCEPTED_VERSION_CODE = "EULA_VERSION_CODE";
	public static final String APP_LICENSE_KEY = "APP_LICENSE_KEY";
	public static final String APP_LICENSE_UNLOCKING_KEY = "APP_LICENSE_UNLOCKING_KEY";
	public static final String APP_LICENSE_MACHINE_KEY_UNLOCK_REMAINING = "APP_LICENSE_MACHINE_KEY_UNLOCK_REMAINING";
	public static final String APP_LICENSE_EXPIRATION_DATE = "APP_LICENSE_EXPIRATION_DATE";
	public static final String APP_LICENSE_EXPIRATION_NOTIFICATION_DAYS = "APP_LICENSE_EXPIRATION_NOTIFICATION_DAYS";
	public static final String APP_LICENSE_TYPE = "APP_LICENSE_TYPE";
	public static final String APP_REGISTRATION_VERSION_ID = "APP_REGISTRATION_VERSION_ID";
	public static final String APP_REGISTRATION_LAST_TEST_TIME = "APP_REGISTRATION_LAST_TEST_TIME";
	public static final String APP_REGISTRATION_LAST_TIME_ONLINE = "APP_REGISTRATION_LAST_TIME_ONLINE";
	public static final String APP_REGISTRATION_LAST_TIME_ONLINE_TRY = "APP_REGISTRATION_LAST_TIME_ONLINE_TRY";

}
