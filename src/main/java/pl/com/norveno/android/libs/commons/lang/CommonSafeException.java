package pl.com.norveno.android.libs.commons.lang;

/**
 * Unchecked, so callers need not declare it; the message for display comes from messageResId, not
 * from getMessage().
 */
public class CommonSafeException extends RuntimeException {

	private static final long serialVersionUID = -4250542309092359578L;

	/**
	 * A reference to a string resource with a filled message. The same object might be reused many times, therefore let it be
	 * represented as simple int resource identifier.
	 */
	public final int messageResId;

	/**
	 * Constructs a new CommonSafeException with the specified error message & messageResId.
	 * 
	 * @param message
	 *            Error message.
	 * @param messageResId
	 *            Safe resource id of the message.
	 */
	public CommonSafeException(String message, int messageResId) {
		super(message);
		// Stored as a plain int so one exception class can carry any string resource without
		// holding a Context.
		this.messageResId = messageResId;
	}

	/**
	 * Constructs a new CommonSafeException with the specified error message, cause and message resource id.
	 * 
	 * @param message
	 *            Error message.
	 * @param messageResId
	 *            Safe resource id of the message.
	 * @param cause
	 *            Exception that is a cause of this exception.
	 */
	public CommonSafeException(String message, int messageResId, Throwable cause) {
		super(message, cause);
		this.messageResId = messageResId;
	}
}
