/*
 * Dialog that lists the apps able to supply a file, given as ResolveInfo entries, and launches the
 * chosen one with a get-content intent. Its settings come from the fragment arguments on first
 * creation and from the saved state after recreation. onSaveInstanceState writes the same three
 * keys back, so both sources are read the same way. The chosen app's result goes to the host
 * activity under the stored request code.
 */
package pl.com.norveno.android.libs.commons.dialogs.intentpickers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;

public class PickFileIntentPicker extends AppCompatDialogFragment {
  public static final String INTENT_PICK_FILE_INTENT_PICKER = "pick_file_intent_picker";

  public static final String KEY_REQUEST_CODE = "key_request_code";
  public static final String KEY_FILE_PICKER_TYPE = "key_file_picker_type";
  public static final String KEY_RESOLVE_INFO = "key_resolve_info";

  private ArrayList<ResolveInfo> resolveInfoList;
  private int requestCode;
  private FilePickerTypes filePickerType;

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A missing key, or a null or empty list, in either bundle makes the loaders throw
    // IllegalArgumentException, so callers must supply all three arguments.
    resolveInfoList = loadList(savedInstanceState == null ? getArguments() : savedInstanceState);
    filePickerType = loadFilePickerType(savedInstanceState == null ? getArguments() : savedInstanceState);
    requestCode = loadRequestCode(savedInstanceState == null ? getArguments() : savedInstanceState);
    // Rows keep the order of resolveInfoList, so the clicked row index can be used directly as an
    // index into that list.
    List<IntentPickerItem> listItems = makeListItems(resolveInfoList);
    IntentPickerItemsAdapter adapter = new IntentPickerItemsAdapter(getActivity(), listItems);

    Dialog dialog =
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.pick_file_picker_title)
            .setAdapter(
                adapter,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    Intent intent = FilePickerHelper.prepareIntentForOpenFile(filePickerType, Intent.ACTION_GET_CONTENT);
                    ResolveInfo resolveInfo = resolveInfoList.get(which);
                    // Setting the class makes the intent explicit, so only the app the user picked
                    // handles it.
                    intent.setClassName(
                        resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    // The intent is started from the activity rather than the fragment, so the
                    // result arrives in the activity's onActivityResult under requestCode.
                    getActivity().startActivityForResult(intent, requestCode);
                  }
                })
            .setNeutralButton(R.string.cancel, null)
            .create();

    return dialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putParcelableArrayList(KEY_RESOLVE_INFO, resolveInfoList);
    // The type is stored as text because loadFilePickerType reads it back with valueOf, which
    // accepts only the constant's name.
    outState.putString(KEY_FILE_PICKER_TYPE, filePickerType.toString());
    outState.putInt(KEY_REQUEST_CODE, requestCode);
  }

  private List<IntentPickerItem> makeListItems(List<ResolveInfo> resolveInfoList) {
    List<IntentPickerItem> result = new ArrayList<pl.com.norveno.android.libs.commons.dialogs.intentpickers.IntentPickerItem>();
    for (ResolveInfo resolveInfo : resolveInfoList) {
      // The icon and label come from the package manager of the hosting activity.
      pl.com.norveno.android.libs.commons.dialogs.intentpickers.IntentPickerItem pickerItem = new pl.com.norveno.android.libs.commons.dialogs.intentpickers.IntentPickerItem(
          resolveInfo.loadIcon(getActivity().getPackageManager()),
          resolveInfo.loadLabel(getActivity().getPackageManager()));
      result.add(pickerItem);
    }

    return result;
  }

  private ArrayList<ResolveInfo> loadList(Bundle args) {
    if (!args.containsKey(KEY_RESOLVE_INFO)
        || args.getParcelableArrayList(KEY_RESOLVE_INFO) == null
        || args.getParcelableArrayList(KEY_RESOLVE_INFO).isEmpty())
      throw new IllegalArgumentException("No argument key_resolve_info");
    return args.getParcelableArrayList(KEY_RESOLVE_INFO);
  }

  private FilePickerTypes loadFilePickerType(Bundle args) {
    if (!args.containsKey(KEY_FILE_PICKER_TYPE) || args.getString(KEY_FILE_PICKER_TYPE) == null)
      throw new IllegalArgumentException("No argument key_file_picker_type");
    // valueOf throws IllegalArgumentException for a string that names no FilePickerTypes constant.
    return FilePickerTypes.valueOf(args.getString(KEY_FILE_PICKER_TYPE));
  }

  private int loadRequestCode(Bundle args) {
    if (!args.containsKey(KEY_REQUEST_CODE))
      throw new IllegalArgumentException("No argument key_request_code");
    // containsKey is checked first because getInt returns 0 for a missing key, which could not be
    // told apart from a real code of 0.
    return args.getInt(KEY_REQUEST_CODE);
  }
}
