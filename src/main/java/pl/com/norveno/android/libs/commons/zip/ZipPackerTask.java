/*
 * Packs a list of files into one zip archive on a background thread and reports progress and the
 * result through a ZipPackerFeedback. start stores the inputs in fields that the single embedded
 * AsyncTask then reads in doInBackground, and runs that task on the thread pool executor. The
 * progress and finish callbacks are made from onProgressUpdate and onPostExecute. Because an
 * AsyncTask can be executed only once, each instance supports one start call.
 */
package pl.com.norveno.android.libs.commons.zip;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipPackerTask {
	private static final String TAG = ZipPackerTask.class.getSimpleName();
	private static final int BUFFER = 2048;
	private	List<File> filesToZip;
	private List<File> filesInZip;
	private boolean deleteAfter = true;
	private String zipFile;
	private ZipPackerFeedback zipPackerFeedback;

	public ZipPackerTask(ZipPackerFeedback zipPackerFeedback ) {
		this.zipPackerFeedback = zipPackerFeedback;
	}

	private AsyncTask<Void, Integer, ZipPackerResult> ZipTask = new AsyncTask<Void, Integer, ZipPackerResult>() {

		@Override
		protected ZipPackerResult doInBackground(Void... params) {
			try {
				File dest = new File(zipFile);
				FileOutputStream dos = new FileOutputStream(dest);
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dos));
				BufferedInputStream origin = null;
				try {
					byte data[] = new byte[BUFFER];

					long completeSize = 0;
					for (File f : filesToZip) {
						completeSize += f.length();
					}
					long done = 0;

					// Index into filesInZip, so entry names are paired with source files by
					// position; a shorter filesInZip throws IndexOutOfBoundsException, which the
					// catch below turns into FAILED.
					int i = 0;
					for (File f : filesToZip) {
						Log.d(TAG, "Packaging entry: " + f.getName());
						FileInputStream fi = new FileInputStream(f);
						origin = new BufferedInputStream(fi, BUFFER);
						ZipEntry entry = new ZipEntry(filesInZip.get(i
								).getPath());
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, BUFFER)) != -1) {
							out.write(data, 0, count);
							
							// Published before done grows, and only inside the read loop, so
							// all-empty inputs never divide by zero. Example: one 5000-byte file
							// reads 2048, 2048 and 904 bytes and publishes 0, 40 and 81.
							publishProgress((int) (done * 100 / completeSize) );
							done += BUFFER;
						}
						out.closeEntry();
						origin.close();
						i++;

					}
				} finally {
					out.close();
					dos.close();
					if (origin != null)
						origin.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				return ZipPackerResult.FAILED;
			}

			return ZipPackerResult.SUCCESS;
		}

		@Override
		protected void onPostExecute(ZipPackerResult result) {
			zipPackerFeedback.onZipPackerFinish(result, zipFile);
			// Source files are deleted only when the result is SUCCESS.
			if (deleteAfter && result == ZipPackerResult.SUCCESS) {
				for (File f : filesToZip) {
					f.delete();
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// done grows by the full BUFFER even after a short final read, so the computed
			// percentage can pass 100; it is clamped here.
			zipPackerFeedback.onZipPackerProgressChange((values[0] <= 100 ? values[0] : 100));
			super.onProgressUpdate(values);
		}

	};

	public void start ( List<File> files, List<File> pathsInZip, String zipFile, boolean deleteAfterZipping ) {
		this.filesToZip = files;
		this.filesInZip = pathsInZip;
		this.zipFile = zipFile;
		this.deleteAfter = deleteAfterZipping;
		this.ZipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

}
