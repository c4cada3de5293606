/*
 * Copies one picked media item, given as a content URI, into a multimedia directory on a
 * background thread while a non-cancelable progress dialog covers the activity. onPreExecute adds
 * the dialog, doInBackground builds the target name and copies the bytes, and onPostExecute
 * removes the dialog and reports back to the activity. The activity field is used in all three
 * steps and must implement MultimediaCopyListener. dstFile is written in the background step and
 * read in the last one.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * The Integer result is null on success, MULTIMEDIA_DUPLICATE_CODE when a file with the target
 * name already exists, or the task's request code when the copy throws.
 */
public class MultimediaCopyTask extends AsyncTask<Uri, Void, Integer> {
	public interface MultimediaCopyListener {
		void onFinishMultimediaCopyTask(Integer errorMessageId, String fileName, int requestCode);
	}

	private File multimediaDir;
	private AppCompatActivity activity;
	private File dstFile;
	private int requestCode;
	private Uri requestUri;

	public MultimediaCopyTask(AppCompatActivity activity, File multimediaDir, int requestCode, Uri requestUri) {
		this.requestCode = requestCode;
		this.requestUri = requestUri;
		this.activity = activity;
		this.multimediaDir = multimediaDir;
	}

	/**
	 * Replaces the activity that onPostExecute later casts to the listener and uses to remove the
	 * dialog, so a different activity instance can take over a running task.
	 */
	public void setActivity(AppCompatActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
		progress.setCancelable(false);
		progress.setProgressInfo(activity.getString(R.string.gps_measurment_save_layer_multimedia_tab_preparing_files));

		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// A dialog already under the same tag is removed in the same transaction so only one
		// progress dialog exists. commitAllowingStateLoss keeps the commit from throwing if the
		// activity state has already been saved.
		Fragment prev = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.add(progress, ProgressInfoDialogFragment.TAG);
		ft.commitAllowingStateLoss();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Uri... uris) {
		Uri srcUri = uris[0];
		File srcFile = determineSrcFileName(activity, srcUri);
		File requestFile = new File(requestUri.getPath());
		//take name from FILE_PROVIDER and extension from gallery/intent
		requestFile = new File(FileHelper.getFileWithoutExtension(requestFile) + "." + FileHelper.getExtensionOfFile(srcFile));
		// Only the file name is kept, so the copy always lands directly in multimediaDir. A name
		// matching any existing entry stops the task before anything is copied.
		dstFile = new File(multimediaDir, requestFile.getName());
		for (File file : multimediaDir.listFiles()) {
			if (file.getName().equals(dstFile.getName())) {
				return MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE;
			}
		}
		try {
			FileHelper.copyWithProgress(activity.getContentResolver(), srcUri, dstFile, null, null);
		} catch (IOException e) {
			e.printStackTrace();
			// A copy failure reaches the listener as errorMessageId equal to the request code.
			// Success falls through to null.
			return this.requestCode;
		}
		return null;
	}

	/**
	 * Only the name and extension of the returned File matter. When the resolver yields no name, a
	 * random UUID is used with an extension taken from the MIME type, e.g. "image/png" gives
	 * "<uuid>.jpg" and "audio/mpeg" gives "<uuid>.mp4".
	 */
	private File determineSrcFileName(AppCompatActivity activity, Uri srcUri) {
		String srcFileName = FilePickerHelper.extractFileNameFromUri(activity.getContentResolver(), srcUri);
		String extension;
		if (StringUtils.isNullOrEmpty(srcFileName)) {
			srcFileName = UUID.randomUUID().toString();

			//derive extension from the MIME type
			String mime = FilePickerHelper.getMimeType(activity, srcUri);
			extension = tryToDetermineExtensionByMime(mime);
			if (StringUtils.isNullOrEmpty(extension)) {
				try {
					srcFileName += ".";
					srcFileName += FileHelper.getExtensionOfFile(new File(this.requestUri.getPath()));
				} catch (Exception e) {
					e.printStackTrace();
					srcFileName += ".mp4";
				}
			} else {
				srcFileName += "." + extension;
			}
		}
		return new File(srcFileName);
	}

	/**
	 * Any MIME containing "image", in any case, maps to jpg; null, empty and every other MIME map
	 * to mp4.
	 */
	private String tryToDetermineExtensionByMime(String mime) {
		if (StringUtils.isNullOrEmpty(mime)) return "mp4";
		if (mime.toLowerCase().contains("image")) return "jpg";
		return "mp4";
	}


	@Override
	protected void onPostExecute(Integer result) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.commitAllowingStateLoss();
		// The copied file's name is passed only on success; on a duplicate or a failure the
		// listener gets null as the name.
		if (result == null) {
			((MultimediaCopyListener) activity).onFinishMultimediaCopyTask(result, dstFile.getName(), requestCode);
		} else {
			((MultimediaCopyListener) activity).onFinishMultimediaCopyTask(result, null, requestCode);
		}
		super.onPostExecute(result);
	}
}
