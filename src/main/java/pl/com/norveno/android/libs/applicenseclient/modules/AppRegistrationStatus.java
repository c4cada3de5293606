/*
 * Lists the registration states, from no license key through registered, expired or EULA not
 * accepted.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

public enum AppRegistrationStatus {
	UNKNOWN,
	NO_LICENSE_KEY,
	APP_WAS_NOT_REGISTERED,
	UNLOCKING_KEY_IS_NOT_VALID,
	APP_WAS_REGISTERED,
	APP_LICENSE_WAS_EXPIRED,
	DEVICE_TIME_WAS_SET_BACK,
	WRONG_DATETIME,
	EULA_NOT_ACCEPTED,
	LICENSE_WAS_UPGRADED
}
