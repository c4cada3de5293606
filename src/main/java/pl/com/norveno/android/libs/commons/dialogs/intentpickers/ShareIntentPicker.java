/*
 * Share dialog for one file. It lists an optional save-on-device row, then apps that can view the
 * file, then apps that can receive it through a send intent, and starts the chosen app with a
 * content URI from the app's FileProvider. onCreateDialog fills resolved and sets
 * viewFileResolveInfoLimit, the boundary between view and send entries, and handleClick reads both
 * to pick the action for a row. Choosing save hands the file to FilePickerHelper and keeps its
 * path in state across recreation.
 */
package pl.com.norveno.android.libs.commons.dialogs.intentpickers;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.filepicker.FileToUploadPersistence;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class ShareIntentPicker extends AppCompatDialogFragment {
  public static final String TAG = "ShareIntentPicker";
  public static final String INTENT_PICKER_DIALOG_FRAGMENT = "intent_picker_dialog_fragment";
  public static final String FILE_URI_KEY = "fileUriKey";
  public static final String SUCCESS_MSG_KEY = "successMsgKey";
  private static final String ZIP_FILE_PATH_KEY = "zipFilePath";
  public static final String FILE_MIME_TYPE =
      "fileMimePicker"; // if absent or application/zip only send, otherwise view and send
  public static final String VIEW_FILE = "viewFile";
  public static final String SEND_FILE = "sendFile";
  public static final String SAVE_FILE =
      "saveFile"; // add save/autoupload item to list - requires parent to implement
  // FileToUploadPersistence
  private boolean addViewIntents;
  private boolean addSendIntents;
  private boolean addSaveIntent;
  /**
   * View handlers sit at indices below viewFileResolveInfoLimit and send handlers follow them; row
   * positions, minus one when the save row is shown, index into this list.
   */
  private List<ResolveInfo> resolved;
  private String fileMimeType = "application/zip";
  private int viewFileResolveInfoLimit;
  /**
   * Set only when the save row is chosen, and restored from saved state after recreation.
   */
  protected String zipFilePath;
  protected String successMsg;

  public String getZipFilePath() {
    return zipFilePath;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();
    final String zipPath = args.getString(FILE_URI_KEY);
    fileMimeType = args.getString(FILE_MIME_TYPE, "application/zip");
    addViewIntents = !"application/zip".equals(fileMimeType);
    addSendIntents = true;
    // Saving defaults to on, so callers must either opt out or use a host activity implementing
    // FileToUploadPersistence; otherwise the check below throws.
    addSaveIntent = args.getBoolean(SAVE_FILE, true);

    if (addSaveIntent && !(getActivity() instanceof FileToUploadPersistence))
      throw new IllegalStateException(
          "Parent must implement SavedFilePersistenceForFilePicker: "
              + ((getActivity() != null) ? getActivity().getClass().getName() : "unknown"));

    List<pl.com.norveno.android.libs.commons.dialogs.intentpickers.IntentPickerItem>
        listPickerItems =
        new ArrayList<pl.com.norveno.android.libs.commons.dialogs.intentpickers.IntentPickerItem>();

    // The save row is added first, so when shown it occupies position 0.
    if (canAddSaveOnDevice()) {
      listPickerItems.add(
          new pl.com.norveno.android.libs.commons.dialogs.intentpickers.IntentPickerItem(
              getResources().getDrawable(R.drawable.ic_action_save_dk),
              getString(R.string.intent_picker_save_on_device)));
    }

    if (addViewIntents) resolved = prepareViewIntents(zipPath, fileMimeType);
    // When view handlers are found, the limit equals their count; otherwise it is 0 and a fresh
    // list is used so the send handlers can be appended.
    if (resolved != null && resolved.size() > 0) viewFileResolveInfoLimit = resolved.size();
    else {
      viewFileResolveInfoLimit = 0;
      resolved = new ArrayList<ResolveInfo>();
    }

    // Send handlers are appended after the view handlers, so with 2 view apps and 3 send apps the
    // limit is 2 and indices 2 to 4 are send entries.
    if (addSendIntents) resolved.addAll(prepareIntents(zipPath, fileMimeType));

    if (resolved != null && resolved.size() > 0) {
      // This app's own entry is dropped before the rows are built, so the rows and resolved stay
      // aligned.
      deleteMlas();
      for (ResolveInfo resolveInfo : resolved) {
        pl.com.norveno.android.libs.commons.dialogs.intentpickers.IntentPickerItem pickerItem =
            new pl.com.norveno.android.libs.commons.dialogs.intentpickers.IntentPickerItem(
                resolveInfo.loadIcon(getActivity().getPackageManager()),
                resolveInfo.loadLabel(getActivity().getPackageManager()));
        listPickerItems.add(pickerItem);
      }
    }

    IntentPickerItemsAdapter adapter = new IntentPickerItemsAdapter(getActivity(), listPickerItems);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.share_file);
    builder.setNeutralButton(R.string.cancel, null);

    ListView listView = new ListView(getActivity());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Example with the save row shown and a limit of 2: row 0 saves, and row 3 calls
            // handleClick(2), which sends through resolved.get(2). The check runs again on each
            // click, so the offset assumes availability is unchanged since the list was built.
            if (canAddSaveOnDevice()) {
              // No dismiss follows here because saveToFile dismisses the dialog itself.
              if (position == 0) saveToFile(zipPath);
              else {
                handleClick(position - 1, zipPath);
                ShareIntentPicker.this.dismiss();
              }
            } else {
              handleClick(position, zipPath);
              ShareIntentPicker.this.dismiss();
            }
          }
        });
    builder.setView(listView);

    // After recreation the saved path and message are used; on first creation only the message is
    // read, from the arguments, with a default string.
    if (savedInstanceState != null) {
      zipFilePath = savedInstanceState.getString(ZIP_FILE_PATH_KEY, null);
      successMsg =
          savedInstanceState.getString(
              SUCCESS_MSG_KEY, getString(R.string.intent_picker_save_on_device_success));
    } else {
      successMsg =
          getArguments()
              .getString(
                  SUCCESS_MSG_KEY, getString(R.string.intent_picker_save_on_device_success));
    }

    return builder.create();
  }

  private boolean canAddSaveOnDevice() {
    // Requires both the caller's flag and an available system file picker for saving.
    return addSaveIntent && FilePickerHelper.isSystemFilePickerForSaveAvailable(getActivity());
  }

  /**
   * Removes only the first match and then breaks, which also avoids modifying the list while
   * iterating further. The limit is lowered only when the match lies in the view section.
   */
  private void deleteMlas() {
    for (ResolveInfo info : resolved) {
      if (info.activityInfo
          .packageName
          .equalsIgnoreCase(requireActivity().getApplicationContext().getPackageName())) {
        // For example, with a limit of 3 and the match at index 1, the limit becomes 2, so the
        // first send entry still sits at the limit.
        if (resolved.indexOf(info) < viewFileResolveInfoLimit) viewFileResolveInfoLimit--;
        resolved.remove(info);
        break;
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Null values are skipped, so onCreateDialog falls back to null for the path and to the
    // default text for the message.
    if (zipFilePath != null) outState.putString(ZIP_FILE_PATH_KEY, zipFilePath);

    if (successMsg != null) outState.putString(SUCCESS_MSG_KEY, successMsg);
    super.onSaveInstanceState(outState);
  }

  private List<ResolveInfo> prepareIntents(String zipPath, String mimeType) {
    // The authority is the package name plus ".provider" and must match a FileProvider declared by
    // the app; getUriForFile throws IllegalArgumentException if the file lies outside its
    // configured paths.
    Uri fileURI =
        FileProvider.getUriForFile(
            getActivity(),
            getActivity().getPackageName() + ".provider",
            new File(zipPath));
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_STREAM, fileURI);

    intent.setType(mimeType);

    final PackageManager pm = getActivity().getPackageManager();
    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0x10000);

    return new ArrayList<ResolveInfo>(activities);
  }

  private List<ResolveInfo> prepareViewIntents(String zipPath, String mimeType) {
    Uri fileURI =
        FileProvider.getUriForFile(
            getActivity(),
            getActivity().getPackageName() + ".provider",
            new File(zipPath));
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setDataAndType(fileURI, mimeType);

    final PackageManager pm = getActivity().getPackageManager();
    List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0x10000);

    return new ArrayList<ResolveInfo>(activities);
  }

  private void saveToFile(String zipFilePath) {
    // The path is kept in the field so onSaveInstanceState can preserve it while the file picker
    // is open.
    this.zipFilePath = zipFilePath;
    File fileToPick = new File(zipFilePath);
    FilePickerTypes filePickerType =
        FilePickerTypes.determineByExtension(FileHelper.getExtensionOfFile(fileToPick));
    FilePickerHelper.selectFileToAutoUpload(getActivity(), fileToPick, filePickerType);
    dismissAllowingStateLoss(); // remove dialog
  }

  private void handleClick(int position, String zipPath) {
    Uri fileURI =
        FileProvider.getUriForFile(
            getActivity(),
            getActivity().getPackageName() + ".provider",
            new File(zipPath));
    final Intent intent = new Intent();

    if (position < viewFileResolveInfoLimit) {
      intent.setAction(Intent.ACTION_VIEW);
      intent.setDataAndType(fileURI, fileMimeType);
      // The viewer gets temporary read access to the content URI and is not kept in the back
      // stack.
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, fileURI);
      intent.setType(fileMimeType);
    }

    // The position must already exclude the save row; the explicit class delivers the intent only
    // to the chosen app.
    final ResolveInfo info = resolved.get(position);
    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    getActivity().startActivity(intent);
  }
}
