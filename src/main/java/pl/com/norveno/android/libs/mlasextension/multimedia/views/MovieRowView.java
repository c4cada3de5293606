package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.multimedia.MultimediaType;

public class MovieRowView extends BaseMultimediaRow {

    private static final String VIDEO_INTENT_DATA_TYPE = "video/*";

    /**
     * Public request codes let the host activity's onActivityResult tell capture results apart
     * from pick results.
     */
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    public static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 250;
    /**
     * Menu for the add placeholder; the click handler matches entries by title resource, so their
     * order does not matter.
     */
    private static final BaseMultimediaRow.ActionItem[] actionItems = new BaseMultimediaRow.ActionItem[]{
            new BaseMultimediaRow.ActionItem(R.drawable.layer_measurement_record_video, R.string.gps_measurment_save_layer_multimedia_tab_record_video),
            new BaseMultimediaRow.ActionItem(R.drawable.content_new_dark, R.string.gps_measurment_save_layer_multimedia_tab_add_video)};

    public MovieRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The finally block recycles the attribute array even if reading it fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MoiveRowView, 0, 0);
        try {
            readOnly = a.getBoolean(R.styleable.MoiveRowView_moviesReadOnly, true);
        } finally {
            a.recycle();
        }
        super.inn(MultimediaType.MOVIE);
    }

    public MovieRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MoiveRowView, 0, 0);
        try {
            readOnly = a.getBoolean(R.styleable.MoiveRowView_moviesReadOnly, true);
        } finally {
            a.recycle();
        }
        super.inn(MultimediaType.MOVIE);
    }

    /**
     * No attributes here, so readOnly keeps its default of true and the row shows no add
     * placeholder.
     */
    public MovieRowView(Context context) {
        super(context);
        super.inn(MultimediaType.MOVIE);
    }

    /**
     * Menu for the add placeholder; unlike the base version, it takes no file and sends each
     * choice to recordVideo or addVideo.
     */
    private void showDialogOnItem(final BaseMultimediaRow.ActionItem[] actionItems) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
        builder1.setAdapter(new BaseMultimediaRow.ActionItemAdapter(getContext(), actionItems), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                if (actionItems[index].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_record_video) {
                    recordVideo();
                } else if (actionItems[index].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_add_video) {
                    addVideo();
                }
            }
        });

        AlertDialog alert = builder1.create();
        alert.setCanceledOnTouchOutside(true);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }

    private void addVideo() {
        // Picks an existing video from the shared media store; the context must be an
        // AppCompatActivity for the fallback dialog and an Activity to start the picker.
        Intent mediaIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(mediaIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) {
            new ShowNoActivityForIntentDialogCommand(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    new NoActivityForIntentDialog.ExternalIntents[]{NoActivityForIntentDialog.ExternalIntents.PICK_MOVIE})
                    .executeCommand();
        } else {
            // A null URI means the storage directory could not be made, so a toast is shown and
            // nothing starts.
            Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_MOVIE);
            if (fileUri == null) {
                Toast.makeText((Activity) getContext(), R.string.gps_measurment_save_layer_multimedia_tab_take_error,
                        Toast.LENGTH_LONG).show();
                return;
            } else {
                // This is reported with MEDIA_TYPE_MOVIE, the type the file was made with.
                notifyOnNewItemListener(MEDIA_TYPE_MOVIE, fileUri.getPath(), attrName);
                ((Activity) getContext()).startActivityForResult(mediaIntent, PICK_VIDEO_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    @Override
    public void loadItems(List<File> items, int imageThumbnailMinHeight) {
        super.addItemsToAdapter(items, imageThumbnailMinHeight);
    }

    @Override
    public void setReadOnlyMode(boolean readOnly) {
        updateReadOnly(readOnly);
    }

    @Override
    public void addCreateNewItem(String uuid, String attrName) {
        super.addCreateNewItem(uuid, attrName);
    }

    /**
     * Starts video capture with EXTRA_OUTPUT pointing at a newly named file under the multimedia
     * directory.
     */
    private void recordVideo() {

        Intent mediaFileIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(mediaFileIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {

            // Null only when the storage directory cannot be created.
            Uri mediaFileUri = getOutputMediaFileUri(MEDIA_TYPE_MOVIE);
            if (mediaFileUri == null) {
                Toast.makeText((Activity) getContext(), R.string.gps_measurment_save_layer_multimedia_tab_take_error,
                        Toast.LENGTH_LONG).show();
                return;
            } else {
                // set the video file name
                mediaFileIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
                // The feedback gets the expected path before the capture activity starts; the
                // result itself arrives later in the host activity.
                notifyOnNewItemListener(MEDIA_TYPE_MOVIE, mediaFileUri.getPath(), attrName);
                // start the video capture Intent
                ((Activity) getContext()).startActivityForResult(mediaFileIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
            }
        } else {
            // With no capture app available, the dialog for the RECORD_MOVIE external intent is
            // shown instead.
            new ShowNoActivityForIntentDialogCommand(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    new NoActivityForIntentDialog.ExternalIntents[]{NoActivityForIntentDialog.ExternalIntents.RECORD_MOVIE})
                    .executeCommand();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Position 0 is the add placeholder only when the row is editable; the base onItemClick
        // shifts the other positions down by one.
        if (i == 0 && !readOnly) {
            showDialogOnItem(actionItems);
        } else {
            super.onItemClick(i, NoActivityForIntentDialog.ExternalIntents.PLAY_MOVIE, VIDEO_INTENT_DATA_TYPE);
        }

        return;
    }

}
