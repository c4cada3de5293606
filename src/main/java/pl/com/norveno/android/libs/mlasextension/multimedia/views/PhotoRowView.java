/*
 * Shows a row of photo items for one attribute and, when the row is editable, lets the user add
 * photos from the camera or the gallery. A click on the first tile of an editable row opens a
 * two-entry dialog. The chosen entry checks that some external activity can handle it, reports the
 * new output path through notifyOnNewItemListener, and starts that activity for a result with one
 * of the two public request codes. A click on any other tile, or on any tile when the row is
 * read-only, goes to the base class, which opens the photo with an image MIME type. The hosting
 * context must be an Activity, and it must be an AppCompatActivity for the dialog shown when no
 * handler exists.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog.ExternalIntents;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.multimedia.MultimediaType;

public class PhotoRowView extends BaseMultimediaRow
{
    /**
     * Request code passed to startActivityForResult; the host activity's result callback uses
     * these two codes to tell camera captures (100) from gallery picks (150).
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 150;

    /**
     * Entries for the add dialog. showDialogOnItem dispatches on titleResource, so each title must
     * stay one of the two strings it checks.
     */
    private final static ActionItem[] actionItemsPhoto = {
            new ActionItem(R.drawable.layer_measurement_take_photo, R.string.gps_measurment_save_layer_multimedia_tab_take_picture),
            new ActionItem(R.drawable.content_new_dark, R.string.gps_measurment_save_layer_multimedia_tab_add_picture)
    };
    private static final String IMAGE_INTENT_DATA_TYPE = "image/*";

    /**
     * Reads photosReadOnly from the layout attributes, defaulting to read-only when the attribute
     * is absent. It then calls inn so the base setup runs with the photo type, and the TypedArray
     * is recycled even if reading fails.
     */
    public PhotoRowView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.PhotoRowView, 0, 0);

        try{
            this.readOnly = a.getBoolean(R.styleable.PhotoRowView_photosReadOnly, true);

            super.inn(MultimediaType.PHOTO);
        }finally {
            a.recycle();
        }
    }

    public PhotoRowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PhotoRowView, 0, 0);

        try{
            this.readOnly = a.getBoolean(R.styleable.PhotoRowView_photosReadOnly, true);

            super.inn(MultimediaType.PHOTO);
        }finally {
            a.recycle();
        }
    }

    /**
     * A row created in code reads no attributes and sets no readOnly value here.
     */
    public PhotoRowView(Context context) {
        super(context);

        super.inn(MultimediaType.PHOTO);
    }

    /**
     * Sets readOnly mode for this component.
     *
     * @param readOnly    true for readOnly, false for read/write
     */
    @Override
    public void setReadOnlyMode(boolean readOnly) {
        updateReadOnly(readOnly);
    }

    private void showDialogOnItem(final ActionItem[] actionItems) {
        ListAdapter adapter = new ActionItemAdapter(getContext(), actionItems);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped row in the same array the adapter shows, but
                // the match is made by title resource rather than by position.
                if (actionItems[which].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_take_picture)
                    takePhoto();
                else if (actionItems[which].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_add_picture)
                    addPhoto();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setAdapter(adapter, onClickListener);
        AlertDialog dialog = builder.create();

        // Tapping outside the dialog dismisses it with no action, and no title bar is shown.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    private void addPhoto() {
        Intent takePictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // When no activity matches the pick intent, a dialog explains this instead, so
        // startActivityForResult is never reached without a handler.
        if (getContext().getPackageManager().queryIntentActivities(takePictureIntent,
                PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
            ShowNoActivityForIntentDialogCommand
                    showPickPhotoNoActivityForIntentDialog = new ShowNoActivityForIntentDialogCommand(
                    ((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    new ExternalIntents[]{ExternalIntents.PICK_PHOTO});
            showPickPhotoNoActivityForIntentDialog.executeCommand();
        }else {
            // A null URI from getOutputMediaFileUri ends the flow with an error toast and creates
            // no new item.
            Uri outputFileUri = getOutputMediaFileUri(1);
            if (outputFileUri == null)
                Toast.makeText((Activity) getContext(), R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
            else {
                // The listener is told about the path before the picker starts.
                notifyOnNewItemListener(1, outputFileUri.getPath(), attrName);
                ((Activity) getContext()).startActivityForResult(takePictureIntent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }

    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        if (getContext().getPackageManager().queryIntentActivities(takePictureIntent,
                PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
            ShowNoActivityForIntentDialogCommand
                    showTakePhotoNoActivityForIntentDialog = new ShowNoActivityForIntentDialogCommand(
                    ((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    new ExternalIntents[]{ExternalIntents.TAKE_PHOTO});
            showTakePhotoNoActivityForIntentDialog.executeCommand();
        }else {
            Uri outputFileUri = getOutputMediaFileUri(1);
            if (outputFileUri == null)
                Toast.makeText((Activity) getContext(), R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
            else {

                // The same path is passed as EXTRA_OUTPUT, so the camera writes the image to the
                // file the listener was given.
                notifyOnNewItemListener(1, outputFileUri.getPath(), attrName);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                ((Activity) getContext()).startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    @Override
    public void addCreateNewItem(String attrName, String attrValue) {
        super.addCreateNewItem(attrName, attrValue);
    }

    @Override
    public void loadItems(List<File> multimediaFiles, int mediaType) {
        super.addItemsToAdapter(multimediaFiles, mediaType);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the add tile only in editable mode; in read-only mode it opens like any
        // other item.
        if (position == 0 && !readOnly)
            showDialogOnItem(actionItemsPhoto);
        else
            super.onItemClick(position, ExternalIntents.OPEN_PHOTO, IMAGE_INTENT_DATA_TYPE);
    }

}
