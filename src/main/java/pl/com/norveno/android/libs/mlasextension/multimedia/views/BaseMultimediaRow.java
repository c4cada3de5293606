/*
 * Shows a horizontally scrolling row of media thumbnails and lets the user open, add or remove
 * files, passing add and remove requests to a registered MultimediaRowViewFeedback. A subclass
 * sets readOnly and then calls inn, which inflates the list and builds a
 * MultimediaThumbnailsAdapter with that mode; loadItems later fills items and the adapter. When
 * the row is editable, the adapter's list has an extra placeholder at position 0 that items lacks,
 * so click handlers shift positions down by one before indexing items. Dialog actions are matched
 * by their title resource, and new file names combine a timestamp pattern, the first two
 * characters of uuid and a type extension.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.multimedia.MultimediaType;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;

public abstract class BaseMultimediaRow extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = BaseMultimediaRow.class.getSimpleName();

    /**
     * Media type codes: getFileName uses them to pick the extension, and they are passed to the
     * feedback with each new-item request.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_MOVIE = 2;
    public static final int MEDIA_TYPE_AUDIO = 3;
    private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6;

    /**
     * If false - it is possible to take or record multimedia, else we can only
     * show it from sdcard.
     */
    protected boolean readOnly = true;
    protected MultimediaThumbnailsAdapter adapter;
    /**
     * Files shown by the row, without the add placeholder; it stays null until addItemsToAdapter
     * runs, and getItemsList and the click lookups read from it.
     */
    protected ArrayList<File> items;
    /**
     * Set by addCreateNewItem; getFileName reads its first two characters, so it must hold at
     * least two before any output file name is built.
     */
    protected String uuid = null;
    protected static final String CREATE_NEW_TAG = "createNewTag";
    /**
     * Attribute name passed back unchanged with every new-item and remove request.
     */
    protected String attrName = null;
    /**
     * The single entry offered on a long press; showDialogOnItem recognises it by its title
     * resource, not by its index.
     */
    protected static final ActionItem[] actionItemRemove = {
            new ActionItem(R.drawable.ic_delete_grey, R.string.gps_measurment_save_layer_multimedia_tab_remove_item) };
    protected String multimediaFilesDir = Environment.getExternalStorageDirectory().getPath();
    private HorizontalListView horListView;
    private MultimediaRowViewFeedback feedback;

    public BaseMultimediaRow(Context context) {
        super(context);
    }

    public BaseMultimediaRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseMultimediaRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Must run after readOnly has its final value, because the adapter is built with that value
     * here.
     */
    public void inn(MultimediaType multimediaType) {
        initView(getContext(), multimediaType);

    }

    /**
     * Inflates horizontal_list into this layout, attaches the adapter and registers this row as
     * the item click and long-click listener.
     */
    private void initView(Context context, MultimediaType multimediaType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.horizontal_list, this, true);

        horListView = findViewById(R.id.horlistview);
        adapter = new MultimediaThumbnailsAdapter(context, readOnly, multimediaType);

        horListView.setAdapter(adapter);

        horListView.setFocusable(true);
        // Keeps focus on the list itself rather than on the thumbnail views inside it.
        horListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        horListView.setFocusableInTouchMode(true);

        horListView.setOnItemClickListener(this);
        horListView.setOnItemLongClickListener(this);

        // With more than two items, touch down stops the parent from intercepting the gesture, and
        // release allows it again; every event is then passed to the list's own onTouchEvent and
        // reported as handled.
        horListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        if (items.size() > 2) {
                            // Disallow ScrollView to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle HorizontalListView scrolling events

                v.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * MovieRowView passes straight through to addItemsToAdapter here.
     */
    public abstract void loadItems(List<File> items, int imageThumbnailMinHeight);

    protected void addItemsToAdapter(List<File> items, int imageThumbnailMinHeight) {

        // items keeps a copy taken before the placeholder is added, so it holds only real files.
        this.items = new ArrayList<File>(items);
        // When the row is editable, an empty-path File goes to index 0 of the list given to the
        // adapter, which draws it as the add button.
        if (!readOnly) {
            items.add(0, new File(""));
        }

        adapter.setFiles(items, readOnly);
        // A non-empty list gets the fixed thumbnail height, and every editable row has at least
        // the placeholder; an empty read-only list falls back to imageThumbnailMinHeight.
        if (items != null && items.size() > 0) {
            horListView.setMinimumHeight((int) getResources().getDimension(R.dimen.image_thumbnail_size));
        } else if (horListView.getMeasuredHeight() < imageThumbnailMinHeight || (items != null && items.size() == 0)) {
            horListView.setMinimumHeight(imageThumbnailMinHeight);
        }
    }

    public abstract void setReadOnlyMode(boolean readOnly);

    /**
     * Only the adapter gets the new flag. items is not rebuilt; the add placeholder goes into a
     * copy handed to the adapter when editable.
     */
    protected void updateReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // A null items stays null here, and the adapter turns it into an empty list.
        List<File> files = items == null ? null : new ArrayList<File>(items);
        if (files != null && !readOnly) {
            files.add(0, new File(""));
        }
        adapter.setFiles(files, readOnly);
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void registerOnNewItemListener(MultimediaRowViewFeedback feedback) {
        this.feedback = feedback;
    }

    protected void notifyOnNewItemListener(int mediaType, String filePath, String attrName) {
        if (feedback != null) {
            feedback.newItemRequested(mediaType, filePath, attrName);
        }
    }

    /**
     * Unlike the other notifications, a removal with no registered feedback throws
     * IllegalStateException instead of doing nothing.
     */
    protected void removeItemRequest(String itemToRemovePath, String attrName) {
        if (null != feedback) {
            feedback.removeItemRequest(itemToRemovePath, attrName);
        } else {
            throw new IllegalStateException("Can not remove item");
        }
    }

    protected void notifyRefreshMultimediaRows() {
        if (feedback != null) {
            feedback.refreshMultimediaRows();
        }
    }

    public void setMultimediaFilesDir(String multimediaFilesDir) {
        this.multimediaFilesDir = multimediaFilesDir;

    }

    /**
     * Stores the identifiers used for new files: uuid feeds getFileName, and attrName is echoed to
     * the feedback.
     */
    public void addCreateNewItem(String uuid, String attrName) {
        this.uuid = uuid;
        this.attrName = attrName;
    }

    /**
     * Returns the real file names, without directories, joined by ';'.
     */
    public String getItemsList() {
        return mergeItemsWithChar(this.items, ';');
    }

    /**
     * Appends each name plus the separator, then drops the last character: a.jpg and b.mp4 give
     * "a.jpg;b.mp4;" and then "a.jpg;b.mp4". A null or empty list yields an empty string.
     */
    private String mergeItemsWithChar(ArrayList<File> items, char character) {

        if (items == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (File file : items) {
            builder.append(file.getName());
            builder.append(character);
        }

        String files = builder.toString();

        if (!StringUtils.isNullOrEmpty(files)) {
            files = files.substring(0, files.length() - 1);
        } else {
            files = "";
        }

        return files;
    }

    // Create a file Uri for saving an image or video
    protected Uri getOutputMediaFileUri(int type) {
        // Null when the storage directory could not be created; callers then show an error toast
        // instead of starting an activity.
        File output = getOutputMediaFile(type);
        if (output == null) {
            return null;
        }

        return Uri.fromFile(output);
    }

    // Create a File for saving an image or video
    private File getOutputMediaFile(int type) {
        // The directory comes from the MultimediaStorage singleton and is created on first use; if
        // mkdirs fails, a warning is logged and null is returned.
        File mediaStorageDir = MultimediaStorage.getInstance().getMultimediaDir();

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.w(TAG, "failed to create media directory");
                return null;
            }
        }

        return new File(mediaStorageDir.getPath(), getFileName(type));

    }

    private String getFileName(int type) {

        // The pattern comes from a string resource and is formatted with Locale.ENGLISH, so the
        // result does not vary with the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.default_file_name), Locale.ENGLISH);
        String timestamp = sdf.format(new Date());

        String fileName = "";
        // uuid must be non-null with at least two characters, or substring throws; for a uuid
        // starting with "ab" the name is timestamp + "ab" + extension.
        fileName += timestamp + uuid.substring(0, 2);

        // An unknown type code adds no extension.
        if (type == MEDIA_TYPE_IMAGE) {
            fileName += getResources().getString(R.string.default_photo_extension);
        } else if (type == MEDIA_TYPE_MOVIE) {
            fileName += getResources().getString(R.string.default_movie_extension);
        } else if (type == MEDIA_TYPE_AUDIO) {
            fileName += getResources().getString(R.string.default_audio_extension);
        }
        return fileName;
    }

    protected void onItemClick(int positionId, NoActivityForIntentDialog.ExternalIntents externalIntent, String externalIntentMimeType) {
        // Editable rows have the placeholder at adapter position 0, so position 3 maps to items
        // index 2; read-only positions map directly.
        positionId = readOnly ? positionId : positionId - 1;

        File mediaFile = items.get(positionId);
        if (mediaFile.exists()) {
            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
            // The file is shared through a FileProvider whose authority is the package name plus
            // ".provider", and read permission is granted so the viewing app can open the URI.
            mediaIntent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", mediaFile), externalIntentMimeType);
            mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If no activity can handle the view intent, the dialog for the given external intent
            // is shown instead; these casts need the context to be an AppCompatActivity.
            List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(mediaIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                ((Activity) getContext()).startActivity(mediaIntent);
            } else {
                new ShowNoActivityForIntentDialogCommand(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                        new NoActivityForIntentDialog.ExternalIntents[]{externalIntent}).executeCommand();
            }
        } else {
            // A listed file that is missing on disk produces the no-file dialog with its name.
            showNoFileError(mediaFile.getName());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the "add new" item when editable
        if (!readOnly && i > 0) {
            int itemClickedPosition = readOnly ? i : i - 1;
            File multimediaItem = items.get(itemClickedPosition);
            showDialogOnItem(multimediaItem, actionItemRemove);
        }
        // Returning false leaves the long press unconsumed.
        return false;

    }

    /**
     * Builds a dialog without a title from actionItems; tapping the remove entry leads to a yes/no
     * confirmation, and other entries do nothing here.
     */
    protected void showDialogOnItem(final File image, final ActionItem[] actionItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setAdapter(new ActionItemAdapter(getContext(), actionItems), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                if (actionItems[index].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_remove_item) {
                    showConfirmationDialog(image);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();

    }

    /**
     * Only a confirmed yes sends the file path and attrName to the feedback; the row itself
     * deletes nothing and does not change items.
     */
    private void showConfirmationDialog(final File image) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setMessage(R.string.gps_measurment_save_layer_multimedia_tab_remove_item)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        removeItemRequest(image.getPath(), attrName);
                    }
                }).setNegativeButton(R.string.no, null);
        alertDialog.show();

    }



    /**
     * The resource string is a format pattern that takes the file name as its single argument.
     */
    protected void showNoFileError(String filename) {
        String format = getResources().getString(R.string.gps_measurment_save_layer_multimedia_tab_no_file_error);
        String formatedFormat = String.format(Locale.ENGLISH, format, filename);
        AlertDialog noFileDialog = new AlertDialog.Builder(getContext()).setIcon(R.drawable.ic_action_warning)
                .setMessage(formatedFormat).setNeutralButton(R.string.ok, null).create();
        noFileDialog.setCanceledOnTouchOutside(true);
        noFileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noFileDialog.show();
    }

    /**
     * Pairs an icon resource and a title resource for one dialog entry.
     */
    protected static class ActionItem {
        public final int imageResource;
        public final int titleResource;

        public ActionItem(int imageResource, int titleResource) {
            this.imageResource = imageResource;
            this.titleResource = titleResource;
        }
    }

    /**
     * Shows each ActionItem in the platform's dialog list row, with its icon drawn to the left of
     * the title.
     */
    protected class ActionItemAdapter extends ArrayAdapter<ActionItem> {
        public ActionItemAdapter(Context context, ActionItem[] actionItems) {
            super(context, android.R.layout.select_dialog_item, android.R.id.text1, actionItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Use super class to create the View
            View v = super.getView(position, convertView, parent);
            TextView tv = v.findViewById(android.R.id.text1);

            ActionItem actionItem = getItem(position);
            // Put the image on the TextView
            tv.setCompoundDrawablesWithIntrinsicBounds(actionItem.imageResource, 0, 0, 0);

            // Add margin between image and text (support various screen
            // densities)
            int dp6 = (int) (COMPOUND_DRAWABLE_PADDING_DIP * getResources().getDisplayMetrics().density + 0.5f);
            tv.setCompoundDrawablePadding(dp6);
            // translate resource id (int -> string)
            tv.setText(actionItem.titleResource);
            return v;
        }
    }

    /**
     * Host callbacks: newItemRequested carries the media type code and target path,
     * removeItemRequest carries the path to remove, and refreshMultimediaRows asks for the rows to
     * be reloaded.
     */
    public interface MultimediaRowViewFeedback {
        void newItemRequested(int mediaType, String filePath, String attrName);

        void removeItemRequest(String photoFile, String attrName);

        void refreshMultimediaRows();

    }
}
