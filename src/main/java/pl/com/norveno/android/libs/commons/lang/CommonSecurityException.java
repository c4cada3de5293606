/*
 * Unchecked exception that carries only a message and, optionally, a cause, so callers need not
 * declare it.
 */
package pl.com.norveno.android.libs.commons.lang;

public class CommonSecurityException extends RuntimeException {

	private static final long serialVersionUID = -2744213120120559884L;

	public CommonSecurityException(String message) {
		super(message);
	}

	public CommonSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
