/*
 * Implemented by an activity that holds the file awaiting upload.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import java.io.File;

public interface FileToUploadPersistence {
	void setFileToUpload(File file);
}
