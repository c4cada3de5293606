/*
 * Base for GeoPackage creator errors; it passes the reason through unchanged as the message.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgCreatorException extends GpkgException{
	private static final long serialVersionUID = -8785001572813893212L;

	public GpkgCreatorException(String reason) {
		super(reason);
	}
}
