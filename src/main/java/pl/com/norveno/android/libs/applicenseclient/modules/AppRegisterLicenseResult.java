/*
 * Lists the outcomes of registering a license: success, server-side refusals, connection and SSL
 * failures, and wrong device time. LICENSE_WAS_CANCELLED is deprecated.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

public enum AppRegisterLicenseResult {
	SUCCESS, 
	UNKNOWN_ERROR, 
	UNKNOWN_APP_CODE_VERSION, 
	UNKNOWN_LICENSE_KEY, 
	@Deprecated LICENSE_WAS_CANCELLED,
	LICENSE_WAS_LINKED_TO_OTHER_MACHINE,
	LICENSE_WAS_EXPIRED,
	SERVICE_CONNECTION_ERROR,
	UNLOCKING_KEY_DOES_NOT_MATCH,
	SSL_CONNECTION_CANNOT_BE_ESTABLISHED,
	WRONG_DATETIME,
	LICENSE_WAS_UPGRADED,
	All_UNLOCKS_WERE_USED,
	WRONG_TYPE_LICENSE
}
