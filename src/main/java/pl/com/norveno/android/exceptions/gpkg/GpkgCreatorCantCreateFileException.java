/*
 * Creator exception raised with the path that could not be created; the message shows the path in
 * single quotes.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgCreatorCantCreateFileException extends GpkgCreatorException {
	private static final long serialVersionUID = 4785141710529497217L;

	public GpkgCreatorCantCreateFileException(String path) {
		super("Can't create file here: '" + path + "'");
	}
}
