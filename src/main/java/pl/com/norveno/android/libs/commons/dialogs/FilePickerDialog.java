/*
 * Dialog fragment that browses directories, listing subdirectories and only the files whose names
 * end with a configured extension, and reports the choice to an OnFilePickedListener.
 * onCreateDialog builds the view and wires the up button plus the tap and long-press handlers. It
 * then opens a start directory: the parent of mFileUri if set, else the last location kept by
 * FilePickerLocationPersister, else external storage. All navigation goes through openDirectory,
 * which clears any pick, reloads the adapter, updates the up button and stores the location.
 * Tapping a matching file reports it and dismisses at once; the positive button reports the
 * current directory when no file is picked.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.FilePickerLocationPersister;

/**
 * Dialog to select a file view a file manager like appearance. Only files and folders of given file types to search for
 * are shown. If no file type is given, a folder must be chosen.
 * <p/>
 * Supports: - configurable list of FileType objects with name + highlight color - auto detection of last directory
 * - up button in the framework which is grayed out if no further navigation upwards is possible - current
 * dirs list entries get sorted correct (folder on top and files on bottom and all values alphabetically ) - call-back
 * upon user decided to save
 */
public class FilePickerDialog extends AppCompatDialogFragment {
    private static final boolean DEBUG = false;

    public static final String TAG = "FilePickerDialog";

    /**
     * Read once when the class loads and used as the start directory, though the up button can
     * still climb above it to ROOT_DIR.
     */
    private static final String ROOT_PATH =
            Environment.getExternalStorageDirectory().getPath();
    /**
     * Only this exact path disables the up button, via FileDirDataAdapter.isRootDirectory.
     */
    private static final File ROOT_DIR = new File("/");

    /**
     * The directory file entry adapter.
     */
    private FileDirDataAdapter mFileDirDataAdapter;

    /**
     * A textview containing the current path.
     */
    private TextView mCurrentPath;

    /**
     * A textview containing the currently picked file name.
     */
    private TextView mPickedFileView;

    /**
     * Button for navigating one dir upwards.
     */
    private Button mDirectoryUpButton;

    /**
     * Listview with subdirectories and if required the allowed filetypes.
     */
    private ListView mDirectoryFileList;

    /**
     * Alert dialog for this fragment.
     */
    private AlertDialog mDialog;

    /**
     * Current picked directory. Must never be null!
     */
    private File mPickedDirectory;

    /**
     * When non-null, onCreateDialog opens this path's parent and tries to pick the path itself,
     * instead of using the stored last location.
     */
    private String mFileUri;

    /**
     * Pointer to file, if user picked a correct file.
     */
    private File mPickedFile;

    /**
     * List of file types to choose from.
     */
    private List<FileType> mSearchFileTypes;

    /**
     * May be null; both places that report a pick check for it first.
     */
    private OnFilePickedListener mOnFilePickedListener;

    /**
     * Both resource ids are read only in onCreateDialog, so their setters must be called before
     * the dialog is created.
     */
    private int titleRes = R.string.file_picker_dialog_title;
    private int positiveRes = R.string.save;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Init view and ui components...
        View fileChooserView = getActivity().getLayoutInflater().inflate(R.layout.dialog_file_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleRes);
        builder.setView(fileChooserView);
        // A null listener means this button just closes the dialog, with no report.
        builder.setNeutralButton(R.string.close, null);
        builder.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == AlertDialog.BUTTON_POSITIVE) {
                    if (mOnFilePickedListener != null) {
                        // With no matching file picked, the current directory is reported; this is
                        // how a folder is chosen when no search file types are set.
                        if (mPickedFile == null) {
                            mOnFilePickedListener.onFilePicked(mPickedDirectory);
                        } else {
                            mOnFilePickedListener.onFilePicked(mPickedFile);
                        }
                    }
                }
            }
        });

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);

        // retrieve ui components ...
        mPickedFileView = fileChooserView.findViewById(R.id.file_picker_choosen_file);
        mCurrentPath = fileChooserView.findViewById(R.id.file_picker_current_path);

        mDirectoryUpButton = fileChooserView.findViewById(R.id.file_picker_dir_up);
        mDirectoryUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getParentFile() is null at the filesystem root, where openDirectory has also
                // disabled this button.
                if (mPickedDirectory.getParentFile() != null) {
                    openDirectory(mPickedDirectory.getParentFile());
                }
            }
        });

        // The adapter and the views above must exist before the openDirectory calls at the end of
        // this method, which use all of them.
        mFileDirDataAdapter = new FileDirDataAdapter(getActivity());

        mDirectoryFileList = fileChooserView.findViewById(R.id.file_picker_directory_file_list);
        mDirectoryFileList.setAdapter(mFileDirDataAdapter);
        mDirectoryFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                File pickedFileOrDir = mFileDirDataAdapter.getFile(position);

                // Unreadable directories and non-matching files are ignored; a matching file is
                // reported, and the dialog closes inside setPickedFile.
                if (pickedFileOrDir.isDirectory() && pickedFileOrDir.canRead()) {
                    openDirectory(pickedFileOrDir);
                } else if (pickedFileOrDir.isFile()) {
                    if (findSearchFile(pickedFileOrDir) != null) {
                        setPickedFile(pickedFileOrDir);
                    }
                }
            }
        });

        // Long press offers a single remove action with its own confirmation; returning true keeps
        // the tap handler from also running.
        mDirectoryFileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                final File pickedFileOrDir = mFileDirDataAdapter.getFile(position);

                AlertDialog.Builder actionsDialog = new AlertDialog.Builder(getActivity());
                actionsDialog.setItems(new String[]{getString(R.string.remove)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            if (pickedFileOrDir.isDirectory()) {
                                removeDir(pickedFileOrDir);
                            } else if (pickedFileOrDir.isFile()) {
                                removeFile(pickedFileOrDir);
                            }
                        }
                    }
                });
                actionsDialog.show();
                return true;
            }
        });

        // enable autodetection of last accessed location ...
        if (mFileUri != null) {
            selectFile(mFileUri);
        } else {
            String lastPickedDir = FilePickerLocationPersister.getLastLocation(getActivity());
            // Falls back to external storage when nothing is stored or the stored path is no
            // longer an existing directory.
            if (StringUtils.isNullOrEmpty(lastPickedDir)) {
                openDirectory(new File(ROOT_PATH));
            } else {
                File lastPickedDirectory = new File(lastPickedDir);
                if (lastPickedDirectory.exists() && lastPickedDirectory.isDirectory()) {
                    openDirectory(new File(lastPickedDir));
                } else {
                    openDirectory(new File(ROOT_PATH));
                }
            }
        }

        return mDialog;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setPositiveButtonRes(int positveRes) {
        this.positiveRes = positveRes;
    }

    /**
     * Asks for confirmation, then deletes the folder and everything in it through FileHelper. On
     * success it reopens the parent so the listing drops the removed entry; on failure only a
     * message is shown.
     */
    private void removeDir(final File pickedFileOrDir) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert
                .setTitle(R.string.warning)
                .setMessage(String.format(Locale.ENGLISH, getString(R.string.file_picker_remove_dir), pickedFileOrDir.getName()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (FileHelper.deleteDirectoryWithContent(pickedFileOrDir)) {
                            Toast.makeText(getActivity(), R.string.file_picker_remove_dir_success, Toast.LENGTH_SHORT).show();
                            openDirectory(pickedFileOrDir.getParentFile());
                        } else {
                            Toast.makeText(getActivity(), R.string.file_picker_remove_dir_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Same flow as removeDir but for a single file, using File.delete().
     */
    private void removeFile(final File pickedFileOrDir) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert
                .setTitle(R.string.warning)
                .setMessage(String.format(Locale.ENGLISH, getString(R.string.file_picker_remove_file), pickedFileOrDir.getName()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (pickedFileOrDir.delete()) {
                            Toast.makeText(getActivity(), R.string.file_picker_remove_file_success, Toast.LENGTH_SHORT).show();
                            openDirectory(pickedFileOrDir.getParentFile());
                        } else {
                            Toast.makeText(getActivity(), R.string.file_picker_remove_file_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * The path must have an existing parent directory, or openDirectory fails. If the file matches
     * a search type, setPickedFile reports it and dismisses the fragment while the dialog is still
     * being created.
     */
    private void selectFile(String absolutePathToFile) {
        File pickedFile = new File(absolutePathToFile);
        openDirectory(pickedFile.getParentFile());
        setPickedFile(pickedFile);
    }

    public List<FileType> getSearchFileTypes() {
        return mSearchFileTypes;
    }

    /**
     * Stored by reference and consulted on every listing and tap, so it must be set before the
     * dialog is created; null or empty means no file matches, so only folders are listed and the
     * result is a directory.
     */
    public void setSearchFileTypes(List<FileType> searchFileTypes) {
        this.mSearchFileTypes = searchFileTypes;
    }

    /**
     * Sets the listener for this dialog.
     */
    public void setOnFilePickedListener(OnFilePickedListener fileChooseListener) {
        this.mOnFilePickedListener = fileChooseListener;
    }

    /**
     * Order matters: the old pick is cleared first, a file or missing path makes the adapter throw
     * IllegalArgumentException, and the up button is updated only after the adapter holds the new
     * directory.
     */
    private void openDirectory(File newPickedDirectory) {
        mPickedDirectory = newPickedDirectory;
        // null never matches a search type, so this resets mPickedFile and hides the picked-file
        // label.
        setPickedFile(null);
        mCurrentPath.setText(newPickedDirectory.getAbsolutePath());

        mFileDirDataAdapter.setDirectory(newPickedDirectory);
        mDirectoryUpButton.setEnabled(!mFileDirDataAdapter.isRootDirectory());

        // set last visited dir ...
        FilePickerLocationPersister.setLastLocation(getActivity(), newPickedDirectory.getAbsolutePath());
    }

    /**
     * Sets a parameter as picked and dismisses the dialog if it is a correct file.
     */
    private void setPickedFile(File file) {
        // The listener is called before dismiss(), so a matching file closes the dialog right
        // after it is reported, without the positive button.
        if (findSearchFile(file) != null) {
            mPickedFile = file;
            mPickedFileView.setVisibility(View.VISIBLE);

            if (mOnFilePickedListener != null) {
                mOnFilePickedListener.onFilePicked(file);
            }

            this.dismiss();
        } else {
            mPickedFile = null;
            mPickedFileView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the filetype of the search file the given file matches.
     */
    private FileType findSearchFile(File file) {
        // Returns the first type in list order whose extension ends the file name; e.g.
        // "notes.txt" with types ".csv" then ".txt" yields the ".txt" entry.
        if (file != null && mSearchFileTypes != null) {
            for (FileType fileType : mSearchFileTypes) {
                if (StringUtils.endsWith(file.getName(), fileType.getFileExtension(), true)) {
                    return fileType;
                }
            }
        }

        return null;
    }

    /**
     * Callback notified about the picked file or directory.
     */
    public interface OnFilePickedListener {
        public void onFilePicked(File fileReference);
    }

    /**
     * File extension to search for, with its highlight color.
     */
    public static class FileType {
        /**
         * The extension is tested as a name suffix; the color goes straight to setTextColor, so it
         * is a color value, not a resource id.
         */
        private final String mFileExtension;
        private final int mHighlightColor;

        public FileType(String fileExtension, int highlightColor) {
            this.mFileExtension = fileExtension;
            this.mHighlightColor = highlightColor;
        }

        public String getFileExtension() {
            return mFileExtension;
        }

        public int getHighlightColor() {
            return mHighlightColor;
        }
    }

    /**
     * Keeps the File objects in mFileDirList and their display labels in the ArrayAdapter's own
     * list, both filled in the same sorted order, so one row position indexes both.
     */
    private class FileDirDataAdapter extends ArrayAdapter<String> {
        private File mCurrentDir;
        private ArrayList<File> mFileDirList = new ArrayList<>();

        public FileDirDataAdapter(Context context) {
            super(context, R.layout.dialog_file_picker_list_row, new ArrayList<String>());
        }

        public File getFile(int position) {
            return mFileDirList.get(position);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View rowView = super.getView(position, convertView, parent);
            final TextView tv = rowView.findViewById(R.id.rowtext);

            final File file = mFileDirList.get(position);
            // Reset first because rows are recycled; otherwise a highlight color from a reused row
            // would stay on a directory row.
            tv.setTextColor(getResources().getColor(android.R.color.primary_text_light));
            if (file.isFile()) {
                FileType fileType = findSearchFile(file);
                if (fileType != null) {
                    tv.setTextColor(fileType.getHighlightColor());
                }
            }

            return rowView;
        }

        public void setDirectory(File dir) {
            if (dir == null) {
                throw new IllegalArgumentException("Current dir cannot be a null reference.");
            }

            if (!dir.isDirectory()) {
                throw new IllegalArgumentException("Current dir must be a directory");
            }

            // Compares references, not paths; openDirectory usually passes a fresh File, e.g. from
            // getParentFile(), so reopening the same folder still reloads it, which the remove
            // actions rely on.
            if (this.mCurrentDir == dir) {
                return; // no change
            }

            this.mCurrentDir = dir;
            fillAdapterWithDirsAndFiles();
        }

        public boolean isRootDirectory() {
            // File.equals compares paths, so only a current directory of exactly "/" counts as
            // root.
            return ROOT_DIR.equals(mCurrentDir);
        }

        /**
         * Fills the adapter with all directories and files of the current directory.
         */
        private void fillAdapterWithDirsAndFiles() {
            mFileDirList.clear();

            File[] dirsAndFiles = mCurrentDir.listFiles();
            // listFiles() returns null for directories that cannot be read
            if (dirsAndFiles != null) {
                for (File entry : dirsAndFiles) {
                    if (entry.isDirectory()) {
                        mFileDirList.add(entry);
                    } else {
                        // Files are kept only if they match a search type; directories are always
                        // kept so the user can navigate through them.
                        if (findSearchFile(entry) != null) {
                            mFileDirList.add(entry);
                        }
                    }
                }
            }

            // Directories sort before files, and each group sorts by case-insensitive name; e.g.
            // b.txt, A, a.txt and c (A and c being folders) become A/, c/, a.txt, b.txt.
            Collections.sort(mFileDirList, new Comparator<File>() {

                @Override
                public int compare(File object1, File object2) {
                    if (object1.isDirectory()) {
                        if (object2.isFile()) {
                            return -1;
                        } else {
                            return object1.getName().compareToIgnoreCase(object2.getName());
                        }
                    } else {
                        if (object2.isDirectory()) {
                            return 1;
                        } else {
                            return object1.getName().compareToIgnoreCase(object2.getName());
                        }
                    }
                }
            });

            // Rebuilds the labels from the sorted File list, so position i in the adapter matches
            // mFileDirList.get(i).
            clear();

            for (File entry : mFileDirList) {
                // Folders get a trailing slash; an entry that no longer exists is shown the same
                // way.
                if (entry.isDirectory() || !entry.exists()) {
                    add(entry.getName() + "/");
                } else {
                    add(entry.getName());
                }
            }

            notifyDataSetChanged();
        }
    }
}
