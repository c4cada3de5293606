/*
 * Extracts the file entries of a ZIP stream into a target directory and refuses any entry whose
 * canonical destination falls outside that directory. Directory entries are skipped, and the ZIP
 * stream is closed whether extraction ends normally or fails.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class DecompressHelper {

	private static final String TAG = "DecompressHelper";

	public static void unzip(InputStream is, String targetDirectory) throws IOException {
		// A trailing separator is appended so that concatenating it with an entry name later forms
		// a path inside the directory, e.g. "/data/x" plus "a.txt" becomes "/data/x/a.txt".
		if (!targetDirectory.endsWith(File.separator)) {
			targetDirectory += File.separator;
		}

		ZipInputStream zis = new ZipInputStream(is);

		try {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {

				if (!ze.isDirectory()) {

					File newFile = new File(targetDirectory, ze.getName());
					String destinationPath = newFile.getCanonicalPath();

					// compare against the directory with a trailing separator so sibling directories sharing the prefix are rejected
					String targetPath = new File(targetDirectory).getCanonicalPath();
					if (!targetPath.endsWith(File.separator)) {
						targetPath += File.separator;
					}

					// Example: entry "../y/a.txt" under "/data/x/" canonicalises to
					// "/data/y/a.txt", which lacks the "/data/x/" prefix, so the whole extraction
					// stops with a SecurityException.
					if (!destinationPath.startsWith(targetPath)) {
						throw new SecurityException(
										"Traversal Zip Path "
												+ "   canonical: " + destinationPath
												+ "   target: " + targetDirectory);
					}

					FileOutputStream out = new FileOutputStream(targetDirectory + ze.getName());
					IOUtils.copy(zis, out);
					zis.closeEntry();
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
