/*
 * Returns the app's private files directory on external or internal storage, chosen by the flag.
 */
package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.io.File;

public final class ContextFileHelper {

	public static File getRootDir(Context context, boolean isExternal) {
		if (isExternal) { 
			return context.getExternalFilesDir(null);
		}
		return context.getFilesDir();
	}
}
