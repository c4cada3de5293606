/*
 * Copies assets out of the APK into the file system. copyAssetToFileStorage streams one asset into
 * a file, and the directory methods call it per listed entry: copyDirFromAsset handles one level,
 * while copyDirWholePathFromAsset recurses into entries that list children. dirExist looks only at
 * the top level of the assets.
 */
package pl.com.norveno.android.libs.commons.content;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import pl.com.norveno.android.libs.commons.io.StreamHelper;

public final class AssetManagerHelper {

	public static void copyAssetToFileStorage(Context context, String assetPath, String outputPathOnFileStorage) throws IOException {
		AssetManager assetManager = context.getAssets();
		copyAssetToFileStorage(assetManager, assetPath, outputPathOnFileStorage);
	}

	public static void copyAssetToFileStorage(AssetManager assetManager, String assetPath, String outputPathOnFileStorage) throws IOException {
		// false makes FileOutputStream overwrite an existing file instead of appending to it.
		boolean appendFileRealFile = false;

		InputStream sqlReader = assetManager.open(assetPath);
		try {
			OutputStream sqlWriter = new FileOutputStream(outputPathOnFileStorage, appendFileRealFile);
			try {
				StreamHelper.copyStream(sqlReader, sqlWriter);
			}
			finally {
				// The nested finally blocks close the output, then the input, even when copying
				// throws.
				sqlWriter.close();
			}
		}
		finally {
			sqlReader.close();
		}
	}

	public static void copyDirFromAsset(AssetManager assetManager, String pathInAsset, String pathInSdcard) throws IOException {
		String[] files = assetManager.list(pathInAsset);
		File dir = new File(pathInSdcard);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file;
		// Every listed name goes to copyAssetToFileStorage, with no check for subdirectories.
		for (String fileAsset : files) {
			file = new File(dir, fileAsset);
			copyAssetToFileStorage(assetManager, pathInAsset + "/" + fileAsset, file.getAbsolutePath());
		}
	}

	public static void copyDirWholePathFromAsset(AssetManager assetManager, String pathInAsset, String pathInSdcard)	throws IOException {
		String[] files = assetManager.list(pathInAsset);
		File dir = new File(pathInSdcard);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file;
		for (String fileAsset : files) {
			String[] filesInAsset = assetManager.list(pathInAsset + "/" + fileAsset);

			// An entry whose own listing is non-empty is mirrored as a directory under the
			// matching output path; any other entry is copied as a file.
			if(filesInAsset.length > 0) {
				copyDirWholePathFromAsset(assetManager, pathInAsset + "/" + fileAsset, pathInSdcard + "/" + fileAsset);
			} else {
				file = new File(dir, fileAsset);
				String path = pathInAsset + "/" + fileAsset;
				copyAssetToFileStorage(assetManager, path, file.getAbsolutePath());
			}
		}
	}

	public static boolean dirExist(AssetManager assetManager, String dirPath) throws IOException {
		// Only names directly under the assets root are compared, so a nested path such as "a/b"
		// never matches.
		String[] files = assetManager.list("");
		return Arrays.asList(files).contains(dirPath);
	}
}
