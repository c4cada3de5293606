/*
 * Checked exception whose message is the localized layer_already_exists text, a space, then the
 * file name, for example "<text> roads.kml".
 */
package pl.com.norveno.android.libs.commons.exceptions;

import android.content.Context;

import pl.com.norveno.android.libs.commons.R;

/**
 * Warstwa z plikiem {@link #getMessage() ...} została już wcześniej zaimportowana.
 */
public class FileAlreadyImportedException extends Exception {
	private static final long serialVersionUID = 3552697773633971626L;

	public FileAlreadyImportedException(Context context, String fileName) {
		super(context.getString(R.string.layer_already_exists) + " " + fileName);
	}
}
