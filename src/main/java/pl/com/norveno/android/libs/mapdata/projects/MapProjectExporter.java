package pl.com.norveno.android.libs.mapdata.projects;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Creates in background thread .tmap package containing project.
 * To use this class one must implement OnMapProjectExportedHandler. 
 * This handler will receive notification containing file to package and project name.
 * Project file locations are added to exported file with path relative to <b>{@link AppProperties#getBaseFilePath() base file path}</b>.
 * For details about .tmap package and been added to it files see {@link MapProjectExporter#getProjectFiles()} and {@link MapProjectExporter#getMultimediaFiles()}.
 */
public class MapProjectExporter {

	/*----------------------------- CONSTANTS ----------------------------*/
	private static final String TAG = "MapProjectExporter";
	/**
	 * Chunk size for copying each file into the archive; it is also the read size passed to the
	 * buffered input stream.
	 */
	private static final int BUFFER = 1024;

	/**
	 * Procedure, called on package creation end
	 * @see MapProjectExporter#export(String, OnMapProjectExportedHandler)
	 */
	public interface OnMapProjectExportedHandler {
		/**
		 * Runs on the UI thread from onPostExecute; projectPkg is the .tmap file written under the
		 * base file path.
		 */
		public void onMapProjectExported(String projectName, File projectPkg);
		/**
		 * Called with no detail when anything in the background export throws; the cause is only
		 * logged.
		 */
		public void onExportError();
	}

	/**
	 * Project file extension
	 */
	public static final String EXPORT_FILE_EXTENSTION = "tmap";

	/**
	 * @return list of project files that are added to exported .tmap file:
	 * <ul>
	 *  <li>Absolute path to meta db {@link AppProperties#getMetaDbPath()}</li>
	 *  <li>Absolute path to vector DB {@link AppProperties#getVectorDbPath()}</li>
	 *  <li>Absolute path to raster DB {@link AppProperties#getRasterDbPath()}</li>
	 *  <li>Absolute path to project file {@code $BASE_FILE_PATH/prj}</li>
	 *  <li>List of multimedia files placed {@code $BASE_FILE_PATH/media}. {@link #getMultimediaFiles()}</li>
	 * </ul>
	 * 
	 * @see MapProjectImporter#extract(File, String, File)
	 */
	private static List<String> getProjectFiles() {
		AppProperties props = AppProperties.getInstance();
		List<String> projectFiles = new ArrayList<String>(
				Arrays.asList(new String[]{
						props.getMetaDbPath(),
						props.getVectorDbPath(),
						props.getRasterDbPath(),
						new File(props.getBaseFilePath(),"prj").getAbsolutePath()
				})
		);

		// Media files go after the fixed files, so archive entry order is the three databases,
		// prj, media, then timestamp.
		projectFiles.addAll(getMultimediaFiles());

		return projectFiles;
	}

	private static final String MEDIA_DIR = "media";

	/**
	 * Gathers absolute paths of files inside media directory
	 * @return list of paths
	 * @see MapProjectExporter#getProjectFiles()
	 */
	private static List<String> getMultimediaFiles() {
		// Only plain files directly in media are collected; subdirectories and their contents are
		// skipped.
		File multimediaDir = new File(AppProperties.getInstance().getBaseFilePath(), MEDIA_DIR);

		List<String> multimediaFiles = new ArrayList<String>();
		// listFiles returns null when the media directory is missing or unreadable, in which
		// case no media files are collected.
		File[] mediaListing = multimediaDir.listFiles();
		if (mediaListing != null) {
			for(File f : mediaListing) {
				if (!f.isDirectory())
					multimediaFiles.add(f.getAbsolutePath());
			}
		}
		return multimediaFiles;
	}

	/**
	 * Creates timestamp file containing current time in seconds. {@link System#currentTimeMillis()} / 1000
	 * @return created file or null if error occurred.
	 */
	protected static File createTimestamp() {
		File timestampFile = new File(AppProperties.getInstance().getBaseFilePath(), "timestamp");
		FileWriter fileWriter = null;

		try {
			try {
				fileWriter = new FileWriter(timestampFile);
				// Whole seconds since the epoch, e.g. 1700000000123 ms is written as "1700000000".
				long currentTimeMillis = System.currentTimeMillis() / 1000;
				fileWriter.write(String.valueOf(currentTimeMillis));
			} finally {
				if (fileWriter != null) fileWriter.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Cannot create timestamp file, ignoring");
			// A null return means the export goes on without a timestamp entry instead of failing.
			return null;
		}
		return timestampFile;
	}

	/**
	 * Removes time stamp file created via {@link MapProjectExporter#createTimestamp()}
	 */
	protected static void clearTimestamp(File timestampFile) {
		// Accepts the null that createTimestamp returns on failure.
		if ((timestampFile != null) && timestampFile.exists()) {
			//noinspection ResultOfMethodCallIgnored
			timestampFile.delete();
		}
	}

	public static void export(final String projectName, final OnMapProjectExportedHandler handler) {
		new AsyncTask<String, Void, File>() {

			@Override
			protected void onPostExecute(File archiveFile) {
				// A null archive means doInBackground caught an exception.
				if (archiveFile != null)
					handler.onMapProjectExported(projectName, archiveFile);
				else
					handler.onExportError();
			}

			@Override
			protected File doInBackground(String... params) {
				// The project name is used only to name the archive file; the files gathered
				// always come from the current base file path.
				final String projectNameToExport = params[0];
				final String baseFilePath = AppProperties.getInstance().getBaseFilePath();
				try {
					File project = new File(AppProperties.getInstance().getBaseFilePath(), projectNameToExport+'.'+EXPORT_FILE_EXTENSTION);
					FileOutputStream fos = new FileOutputStream(project);
					ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fos));
					byte data[] = new byte[BUFFER];

					List<String> files = getProjectFiles();
					File timestampFile = createTimestamp();
					// The timestamp is the last entry, so it is written after all project files
					// are read.
					if(timestampFile != null)
						files.add(timestampFile.getAbsolutePath());

					for (int i = 0; i < files.size(); i++) {
						String path = files.get(i);
						// Paths that do not exist, such as an absent raster DB, are skipped
						// silently rather than failing the export.
						if( ! new File(path).exists() )
							continue;

						Log.d(TAG, "Adding file: " + path);
						FileInputStream fi = new FileInputStream(path);
						BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
						// Stripping the base path plus its separator gives relative entry names,
						// e.g. "/base/media/a.jpg" becomes "media/a.jpg"; paths outside the base
						// stay absolute.
						if(path.startsWith(baseFilePath))
							path = path.substring((baseFilePath).length() + 1);
						ZipEntry entry = new ZipEntry(path);
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, BUFFER)) != -1) {
							out.write(data, 0, count);
						}
						origin.close();
					}
					// Closing writes the zip central directory, so the archive is valid only after
					// this call.
					out.close();
					// Runs only on success; on an exception the timestamp file stays on disk.
					clearTimestamp(timestampFile);
					return project;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Error while exporting project "+projectNameToExport+": "+e.getMessage());
				}
				return null;
			}

		}.execute(projectName);
	}
}
