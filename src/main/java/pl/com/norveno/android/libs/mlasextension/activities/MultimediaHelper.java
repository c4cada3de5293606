/*
 * Starts camera, recorder and picker activities for photos, movies and audio. It prepares a fresh
 * destination file for each one under the survey's multimedia directory, exposed through a
 * FileProvider URI. It also opens stored items in an external viewer and shows error toasts and
 * dialogs. Capture runs from createNewMultimedia through the per-type method,
 * prepareIntentAvailability, lookForSuitableIntentConsumer and getOutputMediaFileUri, and the
 * intent is started only when a URI comes back. Picking starts the file picker and returns a new
 * destination URI without checking for a handler. Because of the casts, the context must be an
 * Activity, and an AppCompatActivity wherever a dialog is shown.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.multimedia.MultimediaType;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;

public class MultimediaHelper {
	/**
	 * The capture codes are 100, 200 and 300, and each pick code is its capture code plus 50. 999
	 * marks a duplicate file name.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	public static final int CAPTURE_VOICE_ACTIVITY_REQUEST_CODE = 300;
	public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 150;
	public static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 250;
	public static final int PICK_VOICE_ACTIVITY_REQUEST_CODE = 350;
	public static final int MULTIMEDIA_DUPLICATE_CODE = 999;

	/**
	 * Returns the URI the capture app is told to write to. It returns null when no app handles the
	 * capture or the directory cannot be created, and any other type value throws.
	 */
	public static Uri createNewMultimedia(Context context, String projectId, String layerId, String surveyId,
			MultimediaType mediaType) {
		switch (mediaType) {
		case PHOTO:
			return takePhoto(context, projectId, layerId, surveyId);
		case MOVIE:
			return recordVideo(context, projectId, layerId, surveyId);
		case RECORD:
			return recordAudio(context, projectId, layerId, surveyId);
		default:
			throw new IllegalArgumentException("No such multimedia type: " + mediaType.toString());
		}
	}

	/**
	 * Returns a newly named destination URI in the survey directory while the picker is running,
	 * or null if the directory cannot be created. The picked content itself comes back later under
	 * the pick request code.
	 */
	public static Uri addExistingMultimedia(Activity activity, String projectId, String layerId, String surveyId,
			MultimediaType mediaType) {
		switch (mediaType) {
		case PHOTO:
			return addPhoto(activity, projectId, layerId, surveyId);
		case MOVIE:
			return addVideo(activity, projectId, layerId, surveyId);
		case RECORD:
			return addAudio(activity, projectId, layerId, surveyId);
		default:
			throw new IllegalArgumentException("No such multimedia type: " + mediaType.toString());
		}
	}

	/**
	 * Two independent checks run here: the first picks a capture error message, and the second
	 * overwrites it for the pick codes and the duplicate code. A code matching neither leaves the
	 * message null and shows nothing, e.g. 250 shows the pick-movie error, while 42 shows no
	 * toast.
	 */
	public static void showToastOnResultFailed(Context context, int requestCode) {
		String message;
		if (requestCode == CAPTURE_VOICE_ACTIVITY_REQUEST_CODE) {
			message = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_record_voice_error);
		} else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			message = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_take_picture_error);
		} else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
			message = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_record_movie_error);
		} else {
			message = null;
		}
		if (requestCode == PICK_VOICE_ACTIVITY_REQUEST_CODE) {
			message = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_voice_error);
		} else if (requestCode == PICK_IMAGE_ACTIVITY_REQUEST_CODE) {
			message = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_picture_error);
		} else if (requestCode == PICK_VIDEO_ACTIVITY_REQUEST_CODE) {
			message = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_movie_error);
		} else if (requestCode == MULTIMEDIA_DUPLICATE_CODE) {
			message = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_add_multimedia_error);
		}
		if (message != null) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	private static Uri takePhoto(Context context, String projectId, String layerId, String surveyId) {
		Intent intent = prepareIntentAvailability(MultimediaType.PHOTO, true);
		Uri outputFileUri = lookForSuitableIntentConsumer(context, intent, MultimediaType.PHOTO, true, projectId, layerId, surveyId);
		// EXTRA_OUTPUT is set, and the camera started, only once a URI exists, so a failed lookup
		// starts nothing and returns null.
		if (outputFileUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			((Activity) context).startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
		return outputFileUri;
	}

	private static Uri addPhoto(Activity context, String projectId, String layerId, String surveyId) {
		// The picker is started first, and the destination URI is created independently of whether
		// any picker app exists.
		FilePickerHelper.selectFileToDownload(context, FilePickerTypes.PHOTOS, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
		return getOutputMediaFileUri(context, MultimediaType.PHOTO, projectId, layerId, surveyId);
	}

	private static Uri recordVideo(Context context, String projectId, String layerId, String surveyId) {
		Intent intent = prepareIntentAvailability(MultimediaType.MOVIE, true);
		Uri outputFileUri = lookForSuitableIntentConsumer(context, intent, MultimediaType.MOVIE, true, projectId, layerId, surveyId);
		if (outputFileUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			((Activity) context).startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
		}
		return outputFileUri;
	}

	private static Uri addVideo(Activity context, String projectId, String layerId, String surveyId) {
		FilePickerHelper.selectFileToDownload(context, FilePickerTypes.MOVIES, PICK_VIDEO_ACTIVITY_REQUEST_CODE);
		return getOutputMediaFileUri(context, MultimediaType.MOVIE, projectId, layerId, surveyId);
	}

	private static Uri recordAudio(Context context, String projectId, String layerId, String surveyId) {
		Intent intent = prepareIntentAvailability(MultimediaType.RECORD, true);
		Uri outputFileUri = lookForSuitableIntentConsumer(context, intent, MultimediaType.RECORD, true, projectId, layerId, surveyId);
		if (outputFileUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			((Activity) context).startActivityForResult(intent, CAPTURE_VOICE_ACTIVITY_REQUEST_CODE);
		}
		return outputFileUri;
	}

	private static Uri addAudio(Activity context, String projectId, String layerId, String surveyId) {
		FilePickerHelper.selectFileToDownload(context, FilePickerTypes.RECORDS, PICK_VOICE_ACTIVITY_REQUEST_CODE);
		return getOutputMediaFileUri(context, MultimediaType.RECORD, projectId, layerId, surveyId);
	}

	public static void openFullItem(Context ctx, File multimedia, MultimediaType mmtype) {
		openItem(ctx, multimedia, mmtype);
	}

	private static void openItem(Context ctx, File multimedia, MultimediaType mmtype) {
		// A missing file shows an alert naming it instead of launching a viewer.
		if (multimedia.exists()) {
			Intent showPhotoIntent = new Intent(Intent.ACTION_VIEW);
			// The authority is the package name plus ".provider", the same one
			// getOutputMediaFileUri uses. It must match the FileProvider the app declares.
			showPhotoIntent.setDataAndType(
					FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", multimedia),
					getIntentDataType(mmtype)
			);
			// The read grant lets the receiving viewer open the content URI.
			showPhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			PackageManager packageManager = ctx.getPackageManager();
			// Querying first avoids starting an intent nobody handles. When there is no handler, a
			// dialog command with the matching open or play message is shown instead.
			List<ResolveInfo> activities = packageManager.queryIntentActivities(showPhotoIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (activities.size() > 0) {
				ctx.startActivity(showPhotoIntent);
			} else {
				NoActivityForIntentDialog.ExternalIntents msg = getNoSuitablePlayIntentsMessage(mmtype);
				ShowNoActivityForIntentDialogCommand cmd = new ShowNoActivityForIntentDialogCommand(((AppCompatActivity) ctx).getSupportFragmentManager(), new NoActivityForIntentDialog.ExternalIntents[]{msg});
				cmd.executeCommand();
			}
		} else {
			showNoFileError(ctx, multimedia.getName());
		}
	}

	/**
	 * Returns null on both failure paths. If no activity handles the intent, a dialog is shown and
	 * ctx must be an AppCompatActivity. If no output file can be created, a toast is shown.
	 */
	private static Uri lookForSuitableIntentConsumer(Context ctx, Intent intent, MultimediaType mmtype, boolean isTaking,
			String projectId, String layerId, String surveyId) {
		Uri output = null;

		PackageManager packageManager = ctx.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (activities.size() == 0) {
			NoActivityForIntentDialog.ExternalIntents msg = getNoSuitableRecordIntentsMessage(mmtype, isTaking);
			ShowNoActivityForIntentDialogCommand cmd = new ShowNoActivityForIntentDialogCommand(((AppCompatActivity) ctx).getSupportFragmentManager(), new NoActivityForIntentDialog.ExternalIntents[]{msg});
			cmd.executeCommand();
		} else {
			output = getOutputMediaFileUri(ctx, mmtype, projectId, layerId, surveyId);
			if (output == null) {
				Toast.makeText(ctx, R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
				return null;
			}
		}
		return output;
	}

	private static String getIntentDataType(MultimediaType mmtype) {
		switch (mmtype) {
		case PHOTO:
			return FilePickerTypes.PHOTOS.getDefaultMime();
		case MOVIE:
			return FilePickerTypes.MOVIES.getDefaultMime();
		case RECORD:
			return FilePickerTypes.RECORDS.getDefaultMime();
		default:
			throw new IllegalArgumentException("No such multimedia type: " + mmtype.toString());
		}
	}

	private static NoActivityForIntentDialog.ExternalIntents getNoSuitablePlayIntentsMessage(MultimediaType mmtype) {
		switch (mmtype) {
		case PHOTO:
			return NoActivityForIntentDialog.ExternalIntents.OPEN_PHOTO;
		case MOVIE:
			return NoActivityForIntentDialog.ExternalIntents.PLAY_MOVIE;
		case RECORD:
			return NoActivityForIntentDialog.ExternalIntents.PLAY_AUDIO;
		default:
			throw new IllegalArgumentException("No such multimedia type: " + mmtype.toString());
		}
	}

	/**
	 * isTaking chooses between the capture and pick messages. Every call in this file passes true.
	 */
	private static NoActivityForIntentDialog.ExternalIntents getNoSuitableRecordIntentsMessage(MultimediaType mmtype, boolean isTaking) {
		switch (mmtype) {
		case PHOTO:
			return isTaking ? NoActivityForIntentDialog.ExternalIntents.TAKE_PHOTO : NoActivityForIntentDialog.ExternalIntents.PICK_PHOTO;
		case MOVIE:
			return isTaking ? NoActivityForIntentDialog.ExternalIntents.RECORD_MOVIE : NoActivityForIntentDialog.ExternalIntents.PICK_MOVIE;
		case RECORD:
			return isTaking ? NoActivityForIntentDialog.ExternalIntents.RECORD_VOICE : NoActivityForIntentDialog.ExternalIntents.PICK_VOICE;
		default:
			throw new IllegalArgumentException("No such multimedia type: " + mmtype.toString());
		}
	}

	/**
	 * For picking, it builds a GET_CONTENT intent with EXTRA_LOCAL_ONLY and the type's default
	 * MIME. For capturing, that intent is replaced by a bare capture-action intent, so neither the
	 * local-only extra nor the type is carried over.
	 */
	private static Intent prepareIntentAvailability(MultimediaType mmtype, boolean isTaking) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

		switch (mmtype) {
		case PHOTO:
			if (isTaking) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			} else {
				intent.setType(FilePickerTypes.PHOTOS.getDefaultMime());
			}
			break;
		case MOVIE:
			if (isTaking) {
				intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			} else {
				intent.setType(FilePickerTypes.MOVIES.getDefaultMime());
			}
			break;
		case RECORD:
			if (isTaking) {
				intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			} else {
				intent.setType(FilePickerTypes.RECORDS.getDefaultMime());
			}
			break;
		default:
			throw new IllegalArgumentException("No such multimedia type: " + mmtype.toString());
		}
		return intent;
	}


	private static void showNoFileError(Context ctx, String newFileName) {
		// The file name is the single format argument, and Locale.ENGLISH fixes how the format is
		// applied regardless of the device locale.
		String message = String.format(Locale.ENGLISH, ctx.getString(R.string.gps_measurment_save_layer_multimedia_tab_no_file_error), newFileName);
		AlertDialog alertDialog = new AlertDialog.Builder(ctx)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(message)
				.setNeutralButton(R.string.ok, null).create();
		alertDialog.setCanceledOnTouchOutside(true);
		// The no-title feature is requested before show, because window features must be requested
		// before the dialog's content is set.
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.show();
	}

	private static Uri getOutputMediaFileUri(Context ctx, MultimediaType mmtype, String projectId, String layerId, String surveyId) {
		File outputMediaFile = getOutputMediaFile(ctx, mmtype, projectId, layerId, surveyId);
		// A null file, meaning the directory could not be created, gives a null URI instead of
		// calling FileProvider.
		if (outputMediaFile == null) {
			return null;
		}
		return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", outputMediaFile);
	}

	private static File getOutputMediaFile(Context ctx, MultimediaType mmtype, String projectId, String layerId, String surveyId) {
		// The directory comes from MultimediaStorage for the project, layer and survey. It is
		// created with its parents if missing, and null is returned when mkdirs fails.
		File mediaStorageDir = MultimediaStorage.getInstance().getMultimediaDirForSurvey(projectId, layerId, surveyId);
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}
		return new File(mediaStorageDir, getFileName(ctx, mmtype, surveyId));
	}

	private static String getFileName(Context ctx, MultimediaType mmtype, String surveyId) {
		// The name is the current time formatted with the default_file_name pattern, then the
		// first two characters of surveyId, then the type's extension string. For example,
		// surveyId "ab9" appends "ab". A surveyId shorter than two characters throws
		// StringIndexOutOfBoundsException, and an unmatched type gets no extension.
		String fileName = new SimpleDateFormat(ctx.getResources().getString(R.string.default_file_name), Locale.ENGLISH).format(new Date()) + surveyId.substring(0, 2);
		if (MultimediaType.PHOTO.equals(mmtype)) {
			fileName += ctx.getResources().getString(R.string.default_photo_extension);
		} else if (MultimediaType.MOVIE.equals(mmtype)) {
			fileName += ctx.getResources().getString(R.string.default_movie_extension);
		} else if (MultimediaType.RECORD.equals(mmtype)) {
			fileName += ctx.getResources().getString(R.string.default_audio_extension);
		}
		return fileName;
	}

}
