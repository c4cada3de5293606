/*
 * Static helpers that launch file pickers for opening or creating documents, and that read the
 * name, size and MIME type of a picked URI. Opening prefers the system document picker when some
 * activity handles ACTION_OPEN_DOCUMENT. Otherwise it shows a PickFileIntentPicker fragment built
 * from the apps that answer ACTION_GET_CONTENT. The auto variants first store the caller's request
 * code or source file in the activity through DownloadedFileActionPersistence or
 * FileToUploadPersistence. They then launch with DownloadFileFromUriActivity.REQUEST_CODE or
 * UploadFileToUriActivity.REQUEST_CODE, so the result comes back under that shared code and not
 * under the caller's own. The permission check likewise parks a file URI in the activity while
 * permissions are requested.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.PickFileIntentPicker;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class FilePickerHelper {
	
	
	/**
	 * Wczytuje plik podanego typu.
	 */
	public static void selectFileToDownload(Activity currentActivity, FilePickerTypes fileType, int pickFileRequestCode) {
		if(isSystemFilePickerForOpenAvailable(currentActivity)){
			showSystemFilePickerForOpenFile(currentActivity, fileType, pickFileRequestCode);
		} else {
			showIntentPickerForOpenFile(currentActivity, fileType, pickFileRequestCode);
		}
	}

	/**
	 * Builds the fallback chooser from the activities that answer ACTION_GET_CONTENT for the type.
	 * The fragment receives their ResolveInfo list, the type name and the request code under fixed
	 * keys.
	 */
	private static void showIntentPickerForOpenFile(Activity currentActivity, FilePickerTypes fileType, int pickFileRequestCode) {
		List<Intent> fileChooserIntents=new ArrayList<Intent>();
		PackageManager manager = currentActivity.getPackageManager();

		Intent mainIntent = prepareIntentForOpenFile(fileType, Intent.ACTION_GET_CONTENT);
		List<ResolveInfo> list = manager.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		ArrayList<ResolveInfo> listCopy = new ArrayList<ResolveInfo>(list);
		// Launch intents rewritten to ACTION_PICK are collected only to test for emptiness. Apps
		// without a launch intent drop out of that test but stay in listCopy, which is handed to
		// the fragment.
		for (ResolveInfo resInfo: listCopy) {			
			Intent packageLaunchIntent = manager.getLaunchIntentForPackage(resInfo.activityInfo.packageName);
			if(packageLaunchIntent != null) {
			    packageLaunchIntent.setAction(Intent.ACTION_PICK);
			    fileChooserIntents.add(packageLaunchIntent);
			}
		}
		
		// When no matching app has a launch intent, only a toast is shown, nothing is started, and
		// no result arrives for the request code.
		if(fileChooserIntents.isEmpty()) {
			Toast.makeText(currentActivity, R.string.no_file_picker_installed,
					Toast.LENGTH_LONG).show();
		} else {
			PickFileIntentPicker fragPick = new PickFileIntentPicker();
			Bundle args = new Bundle();
			args.putParcelableArrayList("key_resolve_info", listCopy);
			args.putString("key_file_picker_type", fileType.toString());
			args.putInt("key_request_code", pickFileRequestCode);
			fragPick.setArguments(args);

			// Any Activity that is not an AppCompatActivity throws ClassCastException here.
			AppCompatActivity currentActivityCompat = (AppCompatActivity) currentActivity;
			FragmentManager fragManagr = currentActivityCompat.getSupportFragmentManager();
			FragmentTransaction ft = fragManagr.beginTransaction();

			// An earlier picker with the same tag is removed in the same transaction, so it is
			// replaced instead of a second one being stacked.
			Fragment prev = fragManagr.findFragmentByTag("pick_file_intent_picker");
			if (prev != null) {
				ft.remove(prev);
			}

			String tag = "pick_file_intent_picker";
			ft.add(fragPick, tag);
			ft.commit();
		}
	}

	private static void showSystemFilePickerForOpenFile(Activity currentActivity, FilePickerTypes fileType, int pickFileRequestCode) {
		Intent intent = prepareIntentForOpenFile(fileType, Intent.ACTION_OPEN_DOCUMENT);
		// startActivityForResult here!
		currentActivity.startActivityForResult(intent, pickFileRequestCode);
	}

	public static Intent prepareIntentForOpenFile(FilePickerTypes fileType, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if(fileType.hasMultipleMimeTypes()) {
			intent.setType(FilePickerTypes.ALL.getDefaultMime());
			intent.putExtra(Intent.EXTRA_MIME_TYPES, fileType.getAllMimes());
		} else {
			intent.setType(fileType.getDefaultMime());
		}
		return intent;
	}

	/**
	 * Wczytuje plik podanego typu i zapamiętuje kod żądania do obsłużenia po jego pobraniu.
	 */
	public static void selectFileToAutoDownload(Activity currentActivity, FilePickerTypes fileType, int pickFileResultCode) {
		// The activity must implement DownloadedFileActionPersistence. The caller's code is saved
		// there because the picker itself is launched with
		// DownloadFileFromUriActivity.REQUEST_CODE.
		if (currentActivity instanceof DownloadedFileActionPersistence == false) {
			throw new IllegalStateException("Parent must implement DownloadFileFromFilePickerPersistence: " + (currentActivity != null ? currentActivity.getClass().getName() : "unknown"));
		}
		DownloadedFileActionPersistence persistence = (DownloadedFileActionPersistence) currentActivity;
		persistence.setRequestCodeAfterFileDownload(pickFileResultCode);

		if(isSystemFilePickerForOpenAvailable(currentActivity)){
			showSystemFilePickerForOpenFile(currentActivity, fileType, DownloadFileFromUriActivity.REQUEST_CODE);
		} else {
			showIntentPickerForOpenFile(currentActivity, fileType, DownloadFileFromUriActivity.REQUEST_CODE);
		}
	}

	/**
	 * Zapisuje plik podanego typu w miejscu wskazanym przez systemowy wybór pliku.
	 */
	public static void selectFileToAutoUpload(Activity currentActivity, File fileObject, FilePickerTypes fileType) {
		// The file is stored in the activity before launch because the ACTION_CREATE_DOCUMENT
		// result, arriving under UploadFileToUriActivity.REQUEST_CODE, carries only the chosen
		// destination. The file's name is offered as the suggested title.
		if (currentActivity instanceof FileToUploadPersistence == false) {
			throw new IllegalStateException("Parent must implement SavedFilePersistenceForFilePicker: " + (currentActivity != null ? currentActivity.getClass().getName() : "unknown"));
		}
		FileToUploadPersistence persistence = (FileToUploadPersistence) currentActivity;
		persistence.setFileToUpload(fileObject);

		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(fileType.getDefaultMime());
		intent.putExtra(Intent.EXTRA_TITLE, fileObject.getName());
		// startActivityForResult here!
		currentActivity.startActivityForResult(intent, UploadFileToUriActivity.REQUEST_CODE);
	}

    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

	public static String extractFileNameFromUri(ContentResolver contentResolver, Uri uri) {
		String result = null;
		if(uri != null && uri.getPath() != null) {
			result = null;
			Cursor cursor = contentResolver.query(uri, null, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					result = cursor.getString(columnIndex);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
			if (StringUtils.isNullOrEmpty(result)) {
				if (uri.toString().contains("/")) {
					String[] splitPath = uri.toString().split("/");
					result = splitPath[splitPath.length - 1];
				} else {
					result = UUID.randomUUID().toString();
				}
			}
		}
		return result;
	}

	/**
	 * Reads the SIZE column of the first row as text and parses it. The result is null when the
	 * uri or path is null, there is no row, the column is null, or parsing fails, which includes
	 * sizes above Integer.MAX_VALUE.
	 */
	public static Integer getFileSize(ContentResolver contentResolver, Uri uri) {
		Integer result = null;
		if(uri != null && uri.getPath() != null) {
			Cursor cursor = contentResolver.query(uri, null, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
					if(!cursor.isNull(columnIndex))
						result = Integer.valueOf(cursor.getString(columnIndex));
				}
			}catch(NumberFormatException ex) {
				ex.printStackTrace();
			} finally {
				if(cursor != null)
					cursor.close();
			}
		}
		return result;
	}

	public static boolean isSystemFilePickerForSaveAvailable(Activity current){
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(FilePickerTypes.ALL.getDefaultMime());

		PackageManager packageManager = current.getPackageManager();
		List<ResolveInfo> listOfCreateDocumentSupported = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return !new ArrayList<>(listOfCreateDocumentSupported).isEmpty();
	}

	/**
	 * The same probe done for ACTION_OPEN_DOCUMENT, and both select methods use it to pick the
	 * launch path.
	 */
	public static boolean isSystemFilePickerForOpenAvailable(Activity current){
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(FilePickerTypes.ALL.getDefaultMime());

		PackageManager packageManager = current.getPackageManager();
		List<ResolveInfo> listOfCreateDocumentSupported = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return !new ArrayList<>(listOfCreateDocumentSupported).isEmpty();
	}

	/**
	 * Sprawdza, czy mamy dostęp do pliku. Dla URI "file:" potrzebujemy uprawnień {@value Manifest.permission#WRITE_EXTERNAL_STORAGE}
	 * i {@value Manifest.permission#READ_EXTERNAL_STORAGE}; gdy ich brak, prosi o nie.
	 * @return true gdy dostęp do pliku jest umożliwiony
	 */
	public static boolean checkFileAccessPermissionAndAskForItIfRequired(final AppCompatActivity activity, Uri importedFileUri, final int requestFilePathPermissionRequestCode) {
		// A null URI needs no permission and counts as accessible.
		if(importedFileUri == null) {
			return true;
		}
		// Only file: URIs on API 23 or newer need runtime storage permissions here. Content URIs
		// and older systems fall through to true.
		if(importedFileUri.toString().toLowerCase().startsWith("file:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final List<String> requiredPermissions = new ArrayList<>();
			if(activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if(activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			// The URI is parked in the activity before asking, because the answer arrives later in
			// the permission callback under requestFilePathPermissionRequestCode. An activity
			// without PersistedFileUriDuringPermissionRequestHandler throws IllegalStateException.
			if(!requiredPermissions.isEmpty()) {
				if(activity instanceof PersistedFileUriDuringPermissionRequestHandler) {
					((PersistedFileUriDuringPermissionRequestHandler) activity).persistFileUri(importedFileUri);
				} else {
					throw new IllegalStateException("Activity must implement PersistedFileUriDuringPermissionRequestHandler: " +
							activity.getClass().getName());
				}

				// Whether to show the rationale is decided by the first missing permission only,
				// which is WRITE when both are missing. Both branches return false, and the
				// dialog's cancel button requests nothing while the URI stays persisted.
				if (activity.shouldShowRequestPermissionRationale(requiredPermissions.get(0))) {
					new AlertDialog.Builder(activity)
							.setMessage(R.string.pick_file_permission_rationale)
							.setPositiveButton(R.string.pick_file_permission_grant, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.requestPermissions(requiredPermissions.toArray(new String[0]), requestFilePathPermissionRequestCode);
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.show();
					return false;
				} else {
					activity.requestPermissions(requiredPermissions.toArray(new String[0]), requestFilePathPermissionRequestCode);
					return false;
				}
			}
		}
		return true;
	}
}
