/*
 * GeoPackage exception that prefixes the caller's reason with a fixed invalid-content message,
 * built on the package-private GpkgException base.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgContentInvalidException extends GpkgException {
	private static final long serialVersionUID = -7964290184956288595L;

	public GpkgContentInvalidException(String reason) {
		super("GeoPackage is invalid: " + reason);
	}
}
