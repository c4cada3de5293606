/*
 * Lists files and folders in a file picker's ListView. addAll drops files that fail the extension
 * filter, sorts the batch with folders first and then by name ignoring case, and hands it to
 * ArrayAdapter. getView reuses rows through a tagged ViewHolder. It shows a folder icon for
 * directories, and for files an icon chosen by extension plus a size in B, KB or MB and a
 * last-modified date. The extension list and files-allowed flag are fixed at construction and read
 * by the filter.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.com.norveno.android.libs.commons.R;

/**
 * Adapter used to show files in a ListView.
 */
public class NewFilePickerAdapter extends ArrayAdapter<File> {

    /**
     * When false, filterFilesByExtension keeps only directories, whatever the extension list
     * holds.
     */
    private final boolean listFiles;
    /**
     * Compared ignoring case with the text after a file name's last dot; an empty list lets every
     * file pass when listFiles is true.
     */
    private final List<String> extensions;
    private final LayoutInflater inflater;
    /**
     * One instance per adapter; getView formats each file's last-modified milliseconds with it in
     * the default locale.
     */
    private final DateFormat dateFormat;

    private static final int DEFAULT_FILE_ICON = R.drawable.file_icon_default;
    private static final int FOLDER_ICON = R.drawable.file_icon_folder;

    private static final int RESOURCE_ID = R.layout.list_item_file_picker;
    private static final String DATE_FORMAT = "dd.MM.yyyy  HH:mm";

    /**
     * Keys are lower-case extensions, matched after getFileIcon lowercases the name's extension;
     * tif and tiff share one icon, gpkg maps to the default icon, and unlisted extensions fall
     * back to DEFAULT_FILE_ICON.
     */
    private static final Map<String, Integer> FILE_ICON_MAP = new HashMap<>(6);

    static {
        FILE_ICON_MAP.put("zip", R.drawable.file_icon_zip);
        FILE_ICON_MAP.put("shp", R.drawable.file_icon_shp);
        FILE_ICON_MAP.put("tif", R.drawable.file_icon_tif);
        FILE_ICON_MAP.put("tiff", R.drawable.file_icon_tif);
        FILE_ICON_MAP.put("gpkg", R.drawable.file_icon_default);
        FILE_ICON_MAP.put("mlas", R.drawable.file_icon_mlas);
        FILE_ICON_MAP.put("dxf", R.drawable.file_icon_dxf);
    }

    /**
     * Divisor for each unit step in getSizeInHumanReadableSize, so KB and MB here are powers of
     * 1024.
     */
    private static final long BYTES_IN_KB = 1024;

    private static final String BYTES_SUFFIX = "B";
    private static final String KBYTES_SUFFIX = "KB";
    private static final String MBYTES_SUFFIX = "MB";

    /**
     * Constructor
     *
     * @param context - Current context
     * @param extensionList - Filter for listing only this extensions. Parameter can be null if no filter desired.
     * @param filesAllowed - True if listing files is allowed.
     */
    public NewFilePickerAdapter(final Context context, final String[] extensionList, final boolean filesAllowed) {
        super(context, RESOURCE_ID);

        listFiles = filesAllowed;
        inflater = LayoutInflater.from(context);
        // A null array becomes an empty list, which the filter reads as no extension restriction.
        extensions = extensionList == null ? new ArrayList<String>() : Arrays.asList(extensionList);
        dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
    }

    /**
     * Always one decimal place with the default locale's separator, so 500 becomes 500.0, or 500,0
     * where a comma is used.
     */
    private String toFloatString(final double number) {
        return String.format(Locale.getDefault(), "%.1f", number);
    }

    /**
     * Picks the largest unit that keeps the value under 1024: 500 gives 500.0B, 1536 gives
     * 1536/1024 = 1.5KB, and 3145728 gives 3072 KB, which is not under 1024, so 3072/1024 = 3.0MB.
     * Sizes of a GB or more stay in MB.
     */
    private String getSizeInHumanReadableSize(final long bytes) {
        if (bytes < BYTES_IN_KB) {
            return toFloatString(bytes) + BYTES_SUFFIX;
        } else {
            final double sizeInKb = bytes / 1024.0;
            if (sizeInKb < BYTES_IN_KB) {
                return toFloatString(sizeInKb) + KBYTES_SUFFIX;
            } else {
                return toFloatString(sizeInKb / 1024) + MBYTES_SUFFIX;
            }
        }
    }

    @Override
    public void addAll(File... files) {
        // Only this batch is filtered and sorted; items already in the adapter are not re-sorted
        // together with it.
        final List<File> filteredFiles = filterFilesByExtension(new ArrayList<>(Arrays.asList(files)));
        Collections.sort(filteredFiles, new FileTypeComparator());
        super.addAll(filteredFiles);
    }

    /**
     * Filters {@link List} of {@link File}s to show only files with supported extensions or directories.
     *
     * @param files - Files to filter.
     * @return Inputted files filtered to show only specific cases.
     */
    private List<File> filterFilesByExtension(final List<File> files) {
        final List<File> filteredFiles = new ArrayList<>(files.size());
        for (File file : files) {
            // Directories always pass, regardless of listFiles or the extension list.
            if (file.isDirectory()) {
                filteredFiles.add(file);
            } else {
                if (extensions.isEmpty() && listFiles) {
                    filteredFiles.add(file);
                } else {
                    if (listFiles) {
                        String extension = null;
                        // The extension is the text after the last dot, so archive.tar.zip yields
                        // zip; a name with no dot gets no extension and is dropped whenever the
                        // extension list is non-empty.
                        final int lastDotIndex = file.getName().lastIndexOf(".");
                        if (lastDotIndex > -1) {
                            extension = file.getName().substring(lastDotIndex + 1);
                        }
                        if (extension != null) {
                            for (String ext : extensions) {
                                if (ext.equalsIgnoreCase(extension)) {
                                    filteredFiles.add(file);
                                    // Stopping at the first match adds a file once even if the
                                    // list repeats an extension.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return filteredFiles;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(RESOURCE_ID, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.itemName = convertView.findViewById(R.id.item_name);
            viewHolder.itemSize = convertView.findViewById(R.id.item_size);
            viewHolder.itemDate = convertView.findViewById(R.id.item_date);
            viewHolder.itemIcon = convertView.findViewById(R.id.item_icon);
            viewHolder.fileAttrs = convertView.findViewById(R.id.item_file_attrs);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final File file = getItem(position);

        viewHolder.itemName.setText(file.getName());

        // Folders hide the size and date block, so stale texts left from a recycled file row stay
        // invisible; files set it visible again because the row may last have shown a folder.
        if (file.isDirectory()) {
            viewHolder.fileAttrs.setVisibility(View.GONE);
            viewHolder.itemIcon.setImageResource(FOLDER_ICON);
        } else {
            viewHolder.fileAttrs.setVisibility(View.VISIBLE);
            viewHolder.itemIcon.setImageResource(getFileIcon(file));
            viewHolder.itemSize.setText(getSizeInHumanReadableSize(file.length()));
            viewHolder.itemDate.setText(dateFormat.format(file.lastModified()));
        }

        return convertView;
    }

    /**
     * Get file icon for concrete file.
     * 
     * @param file - for which icon will be returned.
     * @return Icon resource ID.
     */
    private int getFileIcon(final File file) {

        String extension = null;
        final int DotIndex = file.getName().lastIndexOf(".");
        if (DotIndex > -1) {
            extension = file.getName().substring(DotIndex + 1);
        }
        if (extension != null) {
            // Lowercasing lets the lower-case keys match names such as MAP.TIF.
            final Integer iconId = FILE_ICON_MAP.get(extension.toLowerCase(Locale.getDefault()));
            return iconId == null ? DEFAULT_FILE_ICON : iconId;
        } else {
            return DEFAULT_FILE_ICON;
        }
    }

    private class ViewHolder {
        /**
         * Name of the file/folder.
         */
        TextView itemName;

        /**
         * Size of the file in Bytes/KB/MB.
         */
        TextView itemSize;

        /**
         * Last modification date of file/folder.
         */
        TextView itemDate;

        /**
         * Small icon of the file/folder.
         */
        ImageView itemIcon;

        /**
         * Attributes of every file (size & date). Wrapping them in one View for easier visibility change.
         */
        View fileAttrs;

    }

    /**
     * Comparator for sorting files in conjunction with file type. In short, this will set folders above files.
     */
    private class FileTypeComparator implements Comparator<File> {

        /**
         * Any directory sorts before any file; two directories or two files compare by name
         * ignoring case, so b.zip comes before C.zip.
         */
        @Override
        public int compare(final File lhs, final File rhs) {
            if (lhs.isDirectory() && rhs.isFile()) {
                return -1;
            } else if (lhs.isFile() && rhs.isDirectory()) {
                return 1;
            } else {
                return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
            }
        }
    }
}
