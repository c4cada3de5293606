/*
 * Checked exception for an unrecognized layer type string, which is kept in the message and
 * returned by getType.
 */
package pl.com.norveno.android.exceptions;

public class InvalidLayerTypeException extends Exception{
	private static final long serialVersionUID = 6505506330585899264L;

	private final String type;
	
	public InvalidLayerTypeException(String type) {
		super("Invalid layer type: " + type);
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
