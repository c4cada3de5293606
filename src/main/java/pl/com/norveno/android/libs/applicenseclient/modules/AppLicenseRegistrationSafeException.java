/*
 * A CommonSafeException for license registration failures; it passes a message and an integer
 * error code straight to the superclass.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

import pl.com.norveno.android.libs.commons.lang.CommonSafeException;

public class AppLicenseRegistrationSafeException extends CommonSafeException {

	private static final long serialVersionUID = -3606506076759388169L;

	public AppLicenseRegistrationSafeException(String message, int errorCode) {
		super(message, errorCode);
	}

}
