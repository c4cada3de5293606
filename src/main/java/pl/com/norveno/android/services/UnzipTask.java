/*
 * Extracts a zip archive into a fresh directory on an AsyncTask and reports throttled percentage
 * progress and a final success flag to a listener that can be replaced. The constructor starts the
 * work at once, so the listener should be ready before it is created.
 */
package pl.com.norveno.android.services;

import android.os.AsyncTask;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import pl.com.norveno.android.libs.commons.io.FileHelper;

public class UnzipTask {
	private Task task;

	public UnzipTask(File zipFileToDecompress, File whereToDecompress,
			UnzipTaskFeedback taskFeedback) {
		// Removes any existing file or directory at the destination on the calling thread, so
		// extraction starts from an empty folder.
		if (whereToDecompress.exists()) {
			if (whereToDecompress.isDirectory()) {
				FileHelper.deleteDirectoryWithContent(whereToDecompress);
			} else {
				whereToDecompress.delete();
			}
		}
		whereToDecompress.mkdirs();
		task = new Task(taskFeedback);
		// The destination is passed second, matching the order in which doInBackground reads its
		// parameters.
		task.execute(zipFileToDecompress, whereToDecompress);
	}
	
	/**
	 * Swaps the listener, so later progress and the finish call go to the new one; null silences
	 * them.
	 */
	public void updateFeedback(UnzipTaskFeedback taskFeedback) {
		task.updateFeedback(taskFeedback);
	}
	
	private class Task extends AsyncTask<File, Integer, Boolean> {
		private File zipFile;
		private File whereToExtract;

		Long lastProgress = Long.valueOf(0);

		private UnzipTaskFeedback feedback;

		public Task(UnzipTaskFeedback taskFeedback) {
			feedback = taskFeedback;

		}

		@Override
		protected Boolean doInBackground(File... params) {
			zipFile = params[0];
			whereToExtract = params[1];

			try {
				ZipFile zipFileObj = new ZipFile(zipFile);
				zipFileObj.setRunInThread(true);
				ProgressMonitor progressMonitor = zipFileObj
						.getProgressMonitor();

				// Extraction runs in its own thread; poll its progress until done
				zipFileObj.extractAll(whereToExtract.getAbsolutePath());
				while (progressMonitor.getState() == ProgressMonitor.State.BUSY) {
					publishProgress(progressMonitor.getPercentDone());
				}
				// Any result other than SUCCESS, such as an error or a cancellation, returns
				// false.
				if (progressMonitor.getResult() != ProgressMonitor.Result.SUCCESS) {
					return false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (feedback != null) {
				// Updates less than 500 ms after the last delivered one are dropped, and values
				// are clamped to 0..100, so -5 is reported as 0. The first update always passes
				// because lastProgress starts at 0.
				if (System.currentTimeMillis() - lastProgress >= 500) {
					if (values[0] < 0) {
						feedback.unzipProgress(0);
					} else if (values[0] > 100) {
						feedback.unzipProgress(100);
					} else {
						feedback.unzipProgress(values[0]);
					}
					lastProgress = System.currentTimeMillis();
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (feedback != null) {
				feedback.unzipFinished(result);
			}
		}
		
		public void updateFeedback(UnzipTaskFeedback taskFeedback) {
			feedback = taskFeedback;
		}
		
	}

	public interface UnzipTaskFeedback {
		void unzipFinished(boolean result);

		void unzipProgress(Integer progressInPercent);
	}

}
