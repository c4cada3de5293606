/*
 * Creator exception with a fixed message saying that only the SQLITE_OPEN_READWRITE and
 * SQLITE_OPEN_CREATE open modes are supported.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgCreatorInvalidModeException extends GpkgCreatorException {
	private static final long serialVersionUID = -6132089544749346628L;

	public GpkgCreatorInvalidModeException() {
		super("Invalid open mode. GpkgCreator supports only SQLITE_OPEN_READWRITE and SQLITE_OPEN_CREATE");
	}
}
