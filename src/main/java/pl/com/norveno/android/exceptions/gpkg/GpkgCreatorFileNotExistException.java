/*
 * Creator exception that takes no arguments and has a fixed message saying the file must be
 * created first.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgCreatorFileNotExistException extends GpkgCreatorException {
	private static final long serialVersionUID = -8663999080338612410L;

	public GpkgCreatorFileNotExistException() {
		super("File not exist. You have to create it first");
	}
}
