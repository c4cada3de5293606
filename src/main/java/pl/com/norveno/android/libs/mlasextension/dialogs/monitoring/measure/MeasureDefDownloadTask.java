/*
 * Downloads, on a background thread, either the measure definition file or one zipped shapefile
 * per given layer into the download folder of the external cache. Each request carries the given
 * cookie. The server address, URL templates and folder names are read from resources and stored
 * settings when the task is built. After each layer the task publishes progress, so the feedback's
 * onFileDownloaded runs on the UI thread, and onPostExecute hands the last target file to
 * onDownloadTaskFinished.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginCredentialsPersister;

public class MeasureDefDownloadTask extends AsyncTask<MeasureDefLayer, MeasureDefLayer, File> {

	public interface DownloadTaskFeedback {
		public void onFileDownloaded(MeasureDefLayer layer);
		public void onDownloadTaskFinished(File result);
	}

	private static final String SHP_FILE_EXTENSION = ".shp";
	private static final String ZIP_FILE_EXTENSION = ".zip";

	private static final String DEFAULT_ENCODING = "UTF-8";

	private static final int MIN_CONTENT_LENGTH_DEFAULT = 16000;
	/**
	 * Read chunk size, in bytes, used by copyStream.
	 */
	private static final int BUFFER_SIZE_DEFAULT = 64000;
	
	private static final String DOWNLOAD_DIR = "download";

	private DownloadTaskFeedback feedback; 
	
	private String measureDef = null;
	private File measureDefLocation = null;

	private String serverAddress;
	private File cacheLocation;
	private String shpPath;
	private String shpDownloadUrl;
	private String defaultEpsg;
	private String cookie;

	private boolean isCanceled = false;
	
	public MeasureDefDownloadTask(Context context, DownloadTaskFeedback feedback,String cookie) throws MalformedURLException {
		this.feedback = feedback;
		shpPath = context.getString(R.string.measure_def_measures_shp_dir);
		shpDownloadUrl = context.getString(R.string.measure_shp_download_url);
		defaultEpsg = context.getString(R.string.default_epsg);
		serverAddress = MonitoringLoginCredentialsPersister.getServerAddress(context);
		measureDef = MonitoringLoginCredentialsPersister.getServerAddress(context) + context.getString(R.string.measure_def_download_url);
		cacheLocation = context.getExternalCacheDir();
		measureDefLocation = new File(cacheLocation, DOWNLOAD_DIR);
		// The definition file lands in <external cache>/download/<resource name>.
		measureDefLocation = new File(measureDefLocation, context.getString(R.string.measure_def_measures_def));
		this.cookie = cookie;
	}
	
	/**
	 * cancel(true) makes isCancelled() true. That stops the layer loop before the next layer and
	 * stops copyStream before its next write.
	 */
	public void cancelDownload() {
		isCanceled = true;
		cancel(true);
	}

	/**
	 * @param measureDefLayers layers whose zipped .shp files are downloaded; if none, the measure definition file is downloaded
	 * @return last downloaded file, or null 
	 */
	@Override
	protected File doInBackground(MeasureDefLayer... measureDefLayers) {
		File downloadedFile = null;
		// No layers means definition mode. Null is returned if the server does not answer 200 or
		// the transfer fails.
		if(measureDefLayers == null || measureDefLayers.length == 0) {
			// download measure_def.xml
			try {
				downloadedFile = measureDefLocation; 
				if (!downloadedFile.getParentFile().exists()) {
					measureDefLocation.getParentFile().mkdirs();
				}
				if(! downloadFile(new URL(measureDef), downloadedFile)) {
					return null;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
		} else {			
			// download .zips of .shp files
			for (MeasureDefLayer measureDefLayer : measureDefLayers) {
				if (isCancelled()) {
					return downloadedFile;
				}
				
				// The zip name comes from the layer's file name, so plots.shp becomes plots.zip.
				String zipName = measureDefLayer.file.replace(SHP_FILE_EXTENSION, ZIP_FILE_EXTENSION);
				String zipUrl = getShpUrl(measureDefLayer.name);
				Log.w("dmesg", zipUrl);
				try {
					File downloadDir = new File(cacheLocation,DOWNLOAD_DIR);
					// The shp folder is nested under the download directory (not depending on the
					// working directory); the isInsideDir check drops any layer whose resolved path
					// would leave it.
					File targetFile = new File(new File(downloadDir, shpPath), zipName);
					if (!isInsideDir(downloadDir, targetFile)) {
						continue;
					}
					downloadedFile = targetFile;
					if (!downloadedFile.getParentFile().exists()) {
						downloadedFile.getParentFile().mkdirs();
					}
					// The download result is not used; the file is kept only if it opens as a zip
					// with at least one entry. Progress is published for each layer that passes
					// the path check, and the last such target is returned even if it was deleted.
					downloadFile(new URL(zipUrl), downloadedFile);
					if(!isValidZip(downloadedFile))
						downloadedFile.delete();
					publishProgress(measureDefLayer);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}			
		}
		return downloadedFile;
	}

	/**
	 * Sends the cookie with a 10 second connect timeout. Returns false without writing on any
	 * response code other than 200 or on an I/O failure. The target is overwritten, not appended
	 * to, and the output stream is closed before the input stream.
	 */
	private boolean downloadFile(URL downloadURL, File whereTosaveFile) {
		HttpURLConnection urlConnection;
		try {
			urlConnection = (HttpURLConnection) downloadURL
					.openConnection();
			urlConnection.setRequestProperty("Cookie", cookie);
			urlConnection.setConnectTimeout(10000);
			urlConnection.connect();

			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			InputStream is = urlConnection.getInputStream();
			try {
				final FileOutputStream fileOutputStream = new FileOutputStream(
						whereTosaveFile, false);
				try {
					copyStream(is, fileOutputStream);
				} finally {
					fileOutputStream.close();
				}
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			urlConnection.disconnect();
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(MeasureDefLayer... layers) {
		feedback.onFileDownloaded(layers[0]);
		super.onProgressUpdate(layers);
	}
	
	@Override
	protected void onPostExecute(File result) {
		feedback.onDownloadTaskFinished(result);
		super.onPostExecute(result);
	}

	@SuppressWarnings("unused")
	private void copyStream(InputStream inputStream,
			OutputStream outputStream) throws IOException {

		// Copies chunks of up to 64000 bytes until read returns 0 or -1. After cancellation it
		// stops before writing the chunk just read, so the file ends truncated.
		byte[] data = new byte[BUFFER_SIZE_DEFAULT];
		int readCount = 0;
		while ((readCount = inputStream.read(data)) > 0) {
			if(isCancelled()) {
				break;
			}
			outputStream.write(data, 0, readCount);
		}
	}

	/**
	 * True only when the file exists and its first zip entry can be read, and an I/O error counts
	 * as invalid. Entry contents are not inspected.
	 */
	private boolean isValidZip(final File zipFile) {
		if(! zipFile.exists())
			return false;
		
		boolean result = false;
		FileInputStream fis;
		try {
			fis = new FileInputStream(zipFile);
			ZipInputStream zis = 
					new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry ze;
			try {
				ze = zis.getNextEntry();
				if (ze != null) {
					result = true;
				}
			} finally {
				zis.close();
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return result;
	}

	/**
	 * Compares canonical paths, so .. segments and links are resolved before the check. The added
	 * separator keeps a sibling such as /cache/download2 from matching /cache/download. If either
	 * path can't be resolved, it returns false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Fills the URL template with the layer name, the default EPSG code and UTF-8, in that order,
	 * then prefixes the server address.
	 */
	private String getShpUrl(String layerName) {
		String shapeDownloadUri = String.format(shpDownloadUrl, layerName,
				defaultEpsg, DEFAULT_ENCODING);
		String shapeDownloadURL = serverAddress + shapeDownloadUri;
		return shapeDownloadURL;
	}

}
